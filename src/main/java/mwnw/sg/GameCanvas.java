/*
 * Runs the game screen: a java.util.Timer fires a GameTimer every 50 ms, which advances the
 * Globals clock and requests a repaint, and paint() then updates and draws the world according to
 * Globals.gameState (play, death screen or cutscene). Key presses and releases are turned into
 * KeyDown/KeyUp calls on the shared player, using game actions first and the 2/4/6/8/5 keypad
 * digits as a fallback. pause() stops the timer, freezes the Globals clock and saves the state;
 * resume() restores them, rebuilds the soft keys and starts a new timer. StartLoad and EndLoad
 * bracket blocking work such as LoadMission, so that paint shows only a loading screen and
 * releases any held keys once loading ends. Timed text set through SetMessage and SetStatusMessage
 * is drawn by RenderMessages until its expiry tick passes.
 */
package mwnw.sg;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;


/**
 * Acts both as the drawing surface and as the listener for its own soft-key commands; the objects
 * it builds are stored in Globals static fields, not in this object.
 */
class GameCanvas extends Canvas implements CommandListener 
{

  Logic gameLogic = null;
  /**
   * Text floated above the player until msgTimer, an absolute tick compared with
   * Globals.GetTick(), has passed.
   */
  String message = null;
  /**
   * Top-left status text shown until statusMsgTimer passes; separate from Globals.statusMessage.
   */
  String statusMessage = null;
  long msgTimer = 0L;
  long statusMsgTimer = 0L;
  /**
   * Non-null only while the frame timer runs; pause(), KillGame() and KillTimer() cancel and clear
   * both, and pause() uses timer != null to tell whether the game is running.
   */
  GameCanvas.GameTimer gameTimer = null;
  Timer timer = null;
  public boolean keysPressed[] = new boolean[5];
  byte lastState = 0; /* saved on pause and on state changes, restored on resume */

  /**
   * While true, paint draws only the loading screen and runs no updates; StartLoad sets it and
   * EndLoad clears it.
   */
  boolean loading = false;
  /**
   * Progress counters kept by StartLoad and UpdateLoad; paint does not read them.
   */
  public int amtToLoad = 1;
  public int amtLoaded = 0;
  java.util.Timer loadingTimer = null;
  
  /**
   * Set while the loading screen is painted, so that the first normal paint afterwards releases
   * every direction and fire key once.
   */
  public boolean pickOneTime = false;
  
  
  public GameCanvas() 
    {
      // Screen metrics go into Globals before any game object is created. For example, a 176x208
      // screen gives a centre of 88,104.
      Globals.screenWidth = (short) this.getWidth();
      Globals.screenHeight = (short) this.getHeight();
      Globals.screenCenterX = (short) (Globals.screenWidth / 2);
      Globals.screenCenterY = (short) (Globals.screenHeight / 2);
		

      gameLogic = new Logic();

      // The shared draw sorter, logic, enemy manager, player and projectile manager are created
      // here. The player and projectile manager are initialised now, while the enemy manager is
      // only initialised later by InitGame.
      Globals.drawSort = new DrawSorter();

      Globals.logic = new Logic();
      Globals.enemyMgr = new EnemyMgr();
      Globals.thePlayer = new SGPlayer();
      Globals.thePlayer.Init();
      Globals.projectileMgr = new ProjectileMgr();
      Globals.projectileMgr.Init();

    }



   public void Destroy()
     {
      // Drops the references made by the constructor, including the Globals singletons.
      // Globals.KillCurrentCanvas stops the timer before calling this, so no frame runs against
      // the cleared fields.
      gameLogic = null;
      
      Globals.drawSort = null;
      Globals.logic = null;
      Globals.enemyMgr = null;
      Globals.thePlayer = null;
      Globals.projectileMgr = null;

      System.gc();
     }      

/* ############################################################################ */	
  public void pause()
	{
                // Acts only while the frame timer runs, so a second pause() leaves lastState and
                // the clock untouched.
                if( timer != null )
                  {
		    timer.cancel();
                    timer = null;
                    gameTimer = null;

                    // Freezing the clock keeps the paused time out of GetTick, so message and
                    // death timers don't run down while the pause menu is open.
                    Globals.PauseTimer(true);
                    lastState = Globals.gameState;

                    // resume() rebuilds the soft keys for whatever state is current at that point.
                    Globals.ClearCommands(this);
                  }
	}
/* ############################################################################ */	
  public void resume()
	{
		// Only the three in-game states are restored; after a pause from any other state,
		// Globals.gameState keeps whatever value the menu code set.
		if( lastState == Globals.STATE_PLAY ||
                    lastState == Globals.STATE_CUTSCENE ||
                    lastState == Globals.STATE_DIE )
                 {
		  Globals.gameState = lastState;
		 }

                // Unpausing adds the paused span to the clock's pause total, so GetTick continues
                // from where it stopped.
                Globals.PauseTimer(false);

                Globals.ClearCommands(this);
	        // Clearing first matters because SetCommands re-adds every non-null command field.
	        Globals.SetCommands(Globals.gameState, this, this );

                // START TIMER
                gameTimer = new GameTimer(this);
                timer = new Timer(); 
                // The first frame runs at once (delay 0), then one every 50 ms, i.e. at most 20
                // frames per second.
                timer.schedule(gameTimer, 0, 50);
                
                Globals.paused = false;

                if( Globals.gameState == Globals.STATE_PLAY )
                 {
		  // Releases every control so that a key held at pause time, whose release this canvas may
		  // not have received, does not keep the player moving or firing.
		  Globals.thePlayer.KeyUp( Canvas.UP );
		  Globals.thePlayer.KeyUp( Canvas.LEFT );
		  Globals.thePlayer.KeyUp( Canvas.RIGHT );
		  Globals.thePlayer.KeyUp( Canvas.FIRE );
		  Globals.thePlayer.KeyUp( Canvas.DOWN );
		 }	 

	}
/* ############################################################################ */		
  public void SetState( byte state )
    {
	// The outgoing state goes into lastState, the same field pause() fills.
	lastState = Globals.gameState;
        Globals.gameState = state;
    }
/* ############################################################################ */		
  public boolean InitGame()
  {
       // Requires Globals.curMap to be loaded, since the player is placed at its start position.
       // If the enemy manager fails to initialise, the timer is cancelled and false is returned;
       // otherwise play begins with a Pause soft key.
       Globals.runScriptASAP = false; /* We dont want to run it straight */

       // Zeroed expiry ticks mean no message left over from an earlier level is drawn.
       msgTimer = 0;
       statusMsgTimer = 0;

       
       Globals.thePlayer.ResetForNewLevel();
       Globals.thePlayer.SetXY( Globals.curMap.startX, Globals.curMap.startY );
       
       

       if( !Globals.enemyMgr.Init() )
         {
	  KillGame();
	  return false;	  
	 }

       // ClearCommands also nulls the other Globals command fields; without it, a Back or Select
       // left over from the previous screen would be re-added next to Pause.
       Globals.ClearCommands(this);
       SetState(Globals.STATE_PLAY);
       Globals.SetCommands(Globals.STATE_PLAY, this, this );

       return true;
  }
  
/* ############################################################################ */		
   public void KillGame()
    {
       // Requires the timer to have been started; KillTimer is the variant that tolerates a
       // stopped timer.
       timer.cancel();
       timer = null;
       gameTimer = null;       
    }
/* ############################################################################ */		
 public void KillTimer()
 {
   // Can be called repeatedly: after the first call timer is null and later calls do nothing.
   if( timer != null ) {
     timer.cancel();
     timer = null;
     gameTimer = null;
   }
 }



/* ############################################################################ */	
    // Respond to commands, including exit
    public void commandAction(Command c, Displayable s) 
    {
	if(c == Globals.cmdPause) {
		// The timer is cancelled before the pause menu opens, so no further frames are scheduled
		// while it is shown.
		pause();

                Globals.app.ShowMenu(Globals.STATE_PAUSED, 0);   
                return;
	  }
	// On the death screen, Continue tears down the level and returns to the mission menu with the
	// theme music, while Exit (a BACK command here) goes to the end-of-game menu. Both checks
	// require STATE_DIE, so the same commands do nothing here in other states.
	if( c == Globals.cmdOK && Globals.gameState == Globals.STATE_DIE )
           {
             Globals.KillGame();
             KillTimer();
             Globals.app.ShowMenu(Globals.STATE_MISSION_MENU, 0);
             SoundPlayer.playMidi(SoundPlayer.THEME);
           }
        if( c == Globals.cmdBack && Globals.gameState == Globals.STATE_DIE )
           {
            Globals.KillGame();
            KillTimer();
            Globals.app.ShowMenu(Globals.STATE_END_OF_GAME_MENU, 0);
           }
    }

/* ############################################################################ */		
    protected void keyPressed( int keyCode )
      {
	// The user pressed a key

         if( (Globals.gameState == Globals.STATE_PLAY || Globals.gameState == Globals.STATE_DIE) && Globals.logic != null && !Globals.logic.scriptRunning)
               {
		// Presses made while loading are dropped; the loading screen also arms pickOneTime, so
		// keys are released once loading ends.
		if( !Globals.isLoading )
                 {
                  // The five game actions are tried first. Only a key whose game action is none of
                  // them falls through to the keypad digits, so a device that maps 2 to UP is
                  // handled by the first switch.
                  switch( getGameAction(keyCode) )
			{
			  case Canvas.LEFT:
			  	Globals.thePlayer.KeyDown( Canvas.LEFT );
				break;
			  case Canvas.RIGHT:
				Globals.thePlayer.KeyDown( Canvas.RIGHT );
				break;
                          case Canvas.UP:
				Globals.thePlayer.KeyDown( Canvas.UP );
				break;
			  case Canvas.DOWN:
				Globals.thePlayer.KeyDown( Canvas.DOWN );
				break;				
                          case Canvas.FIRE:
				Globals.thePlayer.KeyDown( Canvas.FIRE );
				break;				
			default:
                		switch(keyCode) {
					case Canvas.KEY_NUM4:
                                                Globals.thePlayer.KeyDown( Canvas.LEFT );
						break;
					case Canvas.KEY_NUM6:
                                                Globals.thePlayer.KeyDown( Canvas.RIGHT );
						break;
					case Canvas.KEY_NUM2:
						Globals.thePlayer.KeyDown( Canvas.UP );
                                                break;
					case Canvas.KEY_NUM8:
						Globals.thePlayer.KeyDown( Canvas.DOWN );
                                                break;						
					case Canvas.KEY_NUM5:
						Globals.thePlayer.KeyDown( Canvas.FIRE );
                                                break;						
				}
			}
	       }
	   }
          else if( Globals.gameState == Globals.STATE_CUTSCENE )
           {
              // skip the soft key codes
              if( keyCode != -21 && keyCode != -22 &&
                  keyCode != 22 && keyCode != 21 )
		{
                  // The cutscene receives the raw key code, not a game action.
                  Globals.cutScene.OnKeyDown(keyCode);   
		 }
	   }
	
   }

/* ############################################################################ */
    protected void keyReleased( int keyCode )
      {
	// Key up events

        if( Globals.gameState == Globals.STATE_PLAY )
          {
            // Releases are handled only in STATE_PLAY. Both switches run for every release, so a
            // digit that also maps to a game action sends KeyUp for that control twice.
            switch( getGameAction(keyCode) )
			{
			  case Canvas.LEFT:
			  	Globals.thePlayer.KeyUp( Canvas.LEFT );
				break;
			  case Canvas.RIGHT:
				Globals.thePlayer.KeyUp( Canvas.RIGHT );
                                break;
                          case Canvas.UP:
                          	Globals.thePlayer.KeyUp( Canvas.UP );
				break;			   
			  case Canvas.DOWN:
                                Globals.thePlayer.KeyUp( Canvas.DOWN );   
				break;				
                          case Canvas.FIRE:
				Globals.thePlayer.KeyUp( Canvas.FIRE );
				break;				
				default:
				break;
			}

            switch(keyCode) {
                                        case Canvas.KEY_NUM4:
                                                Globals.thePlayer.KeyUp( Canvas.LEFT );   
						break;
					case Canvas.KEY_NUM6:
                                                Globals.thePlayer.KeyUp( Canvas.RIGHT );
						break;
					case Canvas.KEY_NUM2:
                                                Globals.thePlayer.KeyUp( Canvas.UP );
                                                break;
					case Canvas.KEY_NUM8:
						Globals.thePlayer.KeyUp( Canvas.DOWN );
                                                break;						
					case Canvas.KEY_NUM5:
						Globals.thePlayer.KeyUp( Canvas.FIRE );
                                                break;						
				}
	  }
      }


/* ############################################################################ */		
    public void paint( Graphics g )
     {
	// Clear background
         g.setColor( 0, 0, 0 );
         // Each frame starts by clearing the whole screen to black, so every branch below redraws
         // all it shows.
         g.fillRect( 0, 0, Globals.screenWidth, Globals.screenHeight );
         g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );

         // While loading, only the text is drawn and no update runs, so the world stays frozen
         // until EndLoad.
         if( loading )
          {
            g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);

            g.setColor(255,0,0);
            g.drawString("Loading...", Globals.screenCenterX, Globals.screenCenterY, Graphics.TOP|Graphics.HCENTER );

            pickOneTime = true;
            // keyPressed checks this flag; it is cleared on the first normal paint after loading
            // ends.
            Globals.isLoading = true;
		
            return;
          }
         else if( pickOneTime )
          {
           Globals.thePlayer.KeyUp( Canvas.UP );
           Globals.thePlayer.KeyUp( Canvas.LEFT );
           Globals.thePlayer.KeyUp( Canvas.RIGHT );
           Globals.thePlayer.KeyUp( Canvas.FIRE );
           Globals.thePlayer.KeyUp( Canvas.DOWN );
           pickOneTime = false;
          }

      Globals.isLoading = false;
      
      // In PLAY, the game is updated inside paint: logic first, then enemies, projectiles and the
      // player, then the map, then the sorted list, so listed sprites are drawn over the map.
      // While a script runs, the frame shows only the black clear.
      if( Globals.gameState == Globals.STATE_PLAY )
        {
          if( !Globals.logic.scriptRunning )
           {		
            Globals.drawSort.Reset();
	    Globals.logic.Update();

            // Without a map, the entity updates and drawing are skipped and only messages are
            // drawn.
            if( Globals.curMap != null ) 
              {
                Globals.enemyMgr.Update();
                Globals.projectileMgr.Update();
                Globals.thePlayer.Update();
		Globals.curMap.DrawMap(g);
                Globals.drawSort.RenderList( g );
                Globals.thePlayer.RenderOverlay(g);
               }

            RenderMessages(g);

            if( Globals.runScriptASAP )
              {
		// A requested script starts only after the frame has been drawn. The flag is cleared
		// before the run so that the same request doesn't start it twice.
		Globals.runScriptASAP = false;
	
                if( !Globals.logic.RunScript() )
		  {
                   // script failed: stop the game and show the main menu
		   Globals.KillGame();
                   KillTimer();
                   Globals.app.ShowMenu(Globals.STATE_MAIN_MENU, 0);
		   return;
	          }
		
	      }
          }
	}	
        else if( Globals.gameState == Globals.STATE_DIE )
          {
            if( !Globals.logic.scriptRunning )
	      {	
	        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

                // dieTimer is compared with the pause-adjusted tick. Until it passes, the player
                // keeps updating and is drawn alone; after that, the result screen is redrawn
                // every frame.
                if( Globals.thePlayer.dieTimer < Globals.GetTick() )
                  {
	            /* show mission result and score */
                    g.setColor(0,0,0);
		    g.fillRect(0,0,Globals.screenWidth, Globals.screenHeight);

		    g.setColor(255,255,255);
		
		    if( Globals.thePlayer.health > 0) {
		                  
                        // Mission number shown is downloadId * 2 + missionId + 1, e.g. downloadId
                        // 1 and missionId 0 give "Mission 3".
                        g.drawString("Mission " + (Globals.resources.downloadId * 2 + ( Globals.missionId + 1)), Globals.screenCenterX, 40, Graphics.BASELINE | Graphics.HCENTER);
                    
			String text = "COMPLETED";
                	// A status of 1 shows Failed; any other value shows COMPLETED.
                	if ( Globals.thePlayer.status == 1 ) {
                    		text = "Failed!!!";
			}
                    	g.drawString(text, Globals.screenCenterX, 58, Graphics.BASELINE | Graphics.HCENTER);
                      
		    }
                    else
		      {
		       /* gameover */		
                        	if( Globals.thePlayer.y > 170 )
                        	  Globals.thePlayer.SetXY( Globals.thePlayer.x, (short) 170 ); 
                		// The clamp above moves the player itself through SetXY, not just its
                		// drawing.
                		Globals.thePlayer.Render(g);
				
		    		// The clip is reset after Render so the text is not cut by any clip Render
		    		// leaves set.
		    		g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                    		g.drawString("GAME OVER", Globals.screenCenterX, 30, Graphics.BASELINE | Graphics.HCENTER );
			
		      }

		
		    // The final score appears for both outcomes, 20 px above the bottom edge.
		    g.drawString("SCORE: " + Globals.thePlayer.finalScore, Globals.screenCenterX, Globals.screenHeight-20, Graphics.TOP|Graphics.HCENTER);
		
	          }	
		else
                 {
		  Globals.thePlayer.Update();
	
		  g.setColor(0,0,0);
                  g.fillRect(0,0,Globals.screenWidth, Globals.screenHeight);
		
                  Globals.thePlayer.Render(g);
                 }                
	      }		

	  }
         else if( Globals.gameState == Globals.STATE_CUTSCENE )
           {		
             if( !Globals.logic.scriptRunning )
              {
	        // The cutscene updates and draws only while no script is running.
	        Globals.cutScene.Update();

		if( Globals.gameState == Globals.STATE_CUTSCENE ) /* Update may change the state */
                 Globals.cutScene.Render(g);
              }		

           }
	
	
     }


/* ############################################################################ */
    public void DrawStatusMessage( Graphics g )
    {
      // Draws Globals.statusMessage, not this canvas's statusMessage field, on a 16-pixel black
      // band starting at y 23.
      g.setColor( 0, 0, 0 );
      g.fillRect( 0, 23, Globals.screenWidth, 16 );
      g.setColor( 255, 255, 255 );
      g.drawString( Globals.statusMessage, Globals.screenCenterX, 23, Graphics.HCENTER | Graphics.TOP );
    }

/* ############################################################################ */	
/* Loader stuff */

  public void StartLoad(int amtToLoad) 
   {
        // Shows the loading screen synchronously: repaint plus serviceRepaints runs paint before
        // returning, then the method sleeps 50 ms, ignoring any interruption.
        loading = true;
        this.amtToLoad = amtToLoad;
        amtLoaded = 0;
        repaint();
        serviceRepaints(); // Service the paint call immediately
		try {
			Thread.sleep( 50 );
                      } catch( Exception e )
                              { }

   }


/* ############################################################################ */

  public void UpdateLoad(int add) 
   {
    // Adds to the progress count and forces an immediate repaint; while loading is true, that
    // repaint shows only the loading screen.
    amtLoaded += add;
    repaint();
    serviceRepaints(); // Service paint to show update immediately
   }


/* ############################################################################ */

  public void EndLoad() 
   {
	// Clearing loading lets the next paint return to the game and release held keys through
	// pickOneTime; any playing sound is also stopped.
	if( loadingTimer != null ) {
		loadingTimer.cancel();
		loadingTimer = null;
	}
	loading = false;
   	SoundPlayer.stopPlayer();
   }


/* ############################################################################ */
  public void RenderMessages( Graphics g )
  {
	g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
      g.setColor( 255, 255, 255 );
      // The floating message is placed 20 px left of and 50 px above the player in world
      // coordinates, converted to screen coordinates, then kept inside the screen horizontally.
      // For example, on a 176-wide screen a 60-px message at x 140 moves to 176 - 60 = 116.
      if( msgTimer > Globals.GetTick() ) 
        {
          Point pos = null;
	  short px = (short) (Globals.thePlayer.x - 20);
	  short py = (short) (Globals.thePlayer.y - 50);
		  
	  int w = g.getFont().stringWidth(message);
          pos = Globals.curMap.WorldToScreen(px, py);
		  
	  if( pos.x < 0 )
            pos.x = 0;		
		  
	  if( (pos.x + w) > Globals.screenWidth )
            pos.x = (short) (Globals.screenWidth - w);		
		  
          g.drawString( message, pos.x, pos.y, 0 );
         } else
		msgTimer = 0;
		

	  // The status line sits at a fixed position near the top left; its timer is reset to 0 once
	  // expired.
	  if( statusMsgTimer > Globals.GetTick() ) {
                    g.drawString( statusMessage, 1, 18, 0 );
		}
	      else
		{
                  statusMsgTimer = 0;
		}

  }
/* ############################################################################ */
 public boolean LoadMission( byte missionId )
   {
    // StartLoad(0) shows the loading screen while the clock is updated, the player is reset and
    // Logic.InitNewGame loads the mission. EndLoad runs whatever InitNewGame returns, so a failed
    // load also leaves the loading screen.
    StartLoad( 0 );   
	   
    Globals.UpdateTime();
    Globals.thePlayer.ResetGame();

    boolean ret = Globals.logic.InitNewGame( missionId );

    EndLoad();

   return ret;
  }
/* ############################################################################ */
   public void SetMessage( String msg, int timeMs )
   {
     message = msg;

     // A duration of 0 means the default 2000 ms. The expiry is absolute: at tick 5000, timeMs 0
     // gives msgTimer 7000, and timeMs 500 gives 5500.
     if(timeMs == 0) {
     
      msgTimer = Globals.GetTick() + 2000;
     
     } else {
     
      msgTimer = Globals.GetTick() + timeMs;
     
     }
   }
/* ############################################################################ */
   public void SetStatusMessage( String msg, int timeMs )
   {
     statusMessage = msg;

	// Same rule as SetMessage: 0 means 2000 ms from the current tick.
	if(timeMs == 0) {
     
      statusMsgTimer = Globals.GetTick() + 2000;
     
     } else {
     
      statusMsgTimer = Globals.GetTick() + timeMs;
     
     }


   }
  
/* ############################################################################ */

   static class GameTimer extends TimerTask {

   	private final GameCanvas canvas;
    
    	GameTimer(GameCanvas gamecanvas) {
    		canvas = gamecanvas;
    	}

    	public final void run()
    	{
     	 Globals.UpdateTime();
      	 canvas.repaint();
    	}
  }


}
