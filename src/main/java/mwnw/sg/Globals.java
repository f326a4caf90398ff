/*
 * Holds the game's shared state in static fields: screen metrics, soft-key commands, the current
 * STATE_ code, the singletons that GameCanvas creates, and a clock that excludes paused time.
 * UpdateTime sets tick to wall time minus the accumulated pause total and clamps deltaMs;
 * PauseTimer adds each paused span to that total, so GetTick skips time spent paused. SetCanvas
 * stores the active canvas together with a type tag, which the getters and KillCurrentCanvas check
 * before casting. SetCommands adds every non-null command field, so ClearCommands normally runs
 * first.
 */
package mwnw.sg;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;


class Globals
{
  



 public static boolean enterInput = true;

  /**
   * Build-target selectors; phone_build holds one of them.
   */
  public static int PB_SPRINT = 0;
  public static int PB_3650 = 1;
  public static int PB_S40 = 2;
 
  public static int phone_build = Globals.PB_S40;

  public static boolean splashLoading = true;
 public static boolean buildStargate = false; /* <--stargate mode enabled*/
  
  /* ############################################################################ */



  public static boolean isLoading = false;
  /**
   * Source of downloadId, which GameCanvas uses for the mission number on the death screen.
   */
  public static ResMgr resources = null;


  public static Stargate app = null;
  public static Display display = null;

  private static Canvas activeCanvas = null;
  /**
   * 1 for a GameCanvas, 2 for a SplashCanvas, 0 for none; SetCanvas and KillCurrentCanvas keep it
   * in step with activeCanvas.
   */
  private static byte canvasType = 0;

  /**
   * Commands on the current screen, or null when absent. GameCanvas.commandAction identifies a
   * command by reference against these fields, so they must be the objects that were added to the
   * displayable.
   */
  public static Command cmdOK = null;
  public static Command cmdBack = null;
  public static Command cmdExit = null;
  public static Command cmdPause = null;

  public static Random rand = null;

  public static short screenWidth = 0;
  public static short screenHeight = 0;
  public static short screenCenterX = 0;
  public static short screenCenterY = 0;

  public static boolean soundActive = false;
  public static boolean vibrateActive = true;

  public static byte difficulty = 0;
  public static byte missionId = 0;

  public static final byte ANIM_NOT_USED = 127;

  // Game States
  public static final byte STATE_PLAY = 0;
  public static final byte STATE_SPLASH = 1;
  public static final byte STATE_MAIN_MENU = 2;
  public static final byte STATE_OPTIONS_MENU = 4;
  public static final byte STATE_OPTIONS_FRAMESKIP_MENU = 5;
  public static final byte STATE_OPTIONS_VIBRATE_MENU = 6;
  public static final byte STATE_DIFF_MENU = 7;
  public static final byte STATE_CUTSCENE = 8;
  public static final byte STATE_DIE = 9;
  public static final int STATE_RUNLOGIC = 10;
  public static final byte STATE_QUIT_MENU = 11;
  public static final byte STATE_ABOUT_MENU = 12;
  public static final byte STATE_HELP_MENU = 13;
  public static final byte STATE_OPTIONS_SOUND = 14;
  public static final byte STATE_SAVE_ERROR = 18;
  public static final byte STATE_MISSION_MENU = 20;
  public static final byte STATE_END_OF_GAME_MENU = 21;
  public static final byte STATE_PAUSED = 22;
  public static final byte STATE_FAILED_DOWNLOAD = 23;
  public static final byte STATE_ERROR = 24;
  public static final byte STATE_MEMORY_FULL = 25;

  /**
   * Holds one of the STATE_ codes; GameCanvas.paint and its key handlers branch on it.
   */
  public static byte gameState;

  /**
   * Appended to error reports by ShowError as the last known status.
   */
  public static String statusMessage = "";
  public static String errorString = "";


   /* ENTITY STUFF */

   public static final byte ENT_STATE_DELETED = 0;
   public static final byte ENT_STATE_NONE = 1;
   public static final byte ENT_STATE_DEAD = 2;
   public static final byte ENT_STATE_HURT = 3;
   public static final byte ENT_STATE_SHOOT = 4;
   public static final byte ENT_STATE_CHASE = 5;
   public static final byte ENT_STATE_RUN = 6;
   public static final byte ENT_STATE_IDLE = 7;
   public static final byte ENT_STATE_LOOK_FOR_BAIT = 8;

   public static final byte ENT_SUBSTATE_STOPPED = 0;
   public static final byte ENT_SUBSTATE_RUNNING = 1;
   public static final byte ENT_SUBSTATE_SHOOTING = 2;
   
   public static final byte ENT_TYPE_PLAYER = 0;
   public static final byte ENT_TYPE_ENEMY = 1;
   

   public static final byte DIR_LEFT = 0;
   public static final byte DIR_RIGHT = 1;
   public static final byte DIR_UP = 2;
   public static final byte DIR_DOWN = 3;
   public static final byte DIR_UP_RIGHT = 4;
   public static final byte DIR_DOWN_RIGHT = 5;
   public static final byte DIR_UP_LEFT= 6;
   public static final byte DIR_DOWN_LEFT = 7;

  public static boolean paused = false;

  public static Map curMap = null;

  public static SGPlayer thePlayer = null;

  public static EnemyMgr enemyMgr = null;
  
  public static CutScene cutScene = null;

  public static Logic logic = null;

  public static ProjectileMgr projectileMgr = null;

  public static DrawSorter drawSort = null;
  
  /**
   * Set to request a script run; GameCanvas.paint starts the script at the end of the next PLAY
   * frame and clears the flag.
   */
  public static boolean runScriptASAP = false;


        // milliseconds too long for delta.
        private static final long MAXIMUM_DELTA_ALLOWED = 100L;

        // Timing
        public static long deltaMs = 1;
        /**
         * Wall-clock milliseconds minus pauseTime, as of the last UpdateTime.
         */
        private static long tick = 0;
        /**
         * Total milliseconds spent paused since the last ResetTime.
         */
        private static long pauseTime = 0;
        private static long pauseStart = 0;

	/* #################################################################################### */
	/* Main Init/Destroy game functions */

   public static boolean InitGame() {
    // Casts without checking canvasType, so the active canvas must be a GameCanvas.
    return ((GameCanvas)activeCanvas).InitGame();
   }
/* ############################################################################ */
   public static void KillGame() {

    // Tears down level state but keeps the singletons: the map is dropped, the managers and
    // cutscene are reset, and the player is moved to x 20.
    curMap = null;

    if( enemyMgr != null )
      enemyMgr.Kill();

    if( projectileMgr != null )
      projectileMgr.Reset();
    
    if( cutScene != null )
      cutScene.KillAll();

    if( thePlayer != null )
      thePlayer.SetX((short)20);
   
    System.gc();
   }


 /* ############################################################################ */
 /* Generic Game functions */
 
 public static void SetCanvas( GameCanvas c )
  {
   // Overloads are chosen at compile time, so the recorded tag always matches the canvas class;
   // the getters return null instead of failing a cast.
   activeCanvas = c;
   canvasType = 1;
  }

 public static void SetCanvas( SplashCanvas c )
  {
   activeCanvas = c;
   canvasType = 2;
  }

 public static GameCanvas GetGameCanvas()
  {
   if( canvasType == 1 )
     return (GameCanvas) activeCanvas;
   else
     return null;
  }
 
 public static SplashCanvas GetSplashCanvas()
  {
   if( canvasType == 2 )
     return (SplashCanvas) activeCanvas;
   else
     return null;
  }



  /**
   * serviceRepaints blocks until the pending paint has run, so the caller continues only after the
   * screen is updated.
   */
  public static void Repaint() {
	if (activeCanvas != null) {
                activeCanvas.repaint();
                activeCanvas.serviceRepaints();
	}
  }

   public static Canvas CurrentCanvas()
   {
    return activeCanvas;
   }

  public static void KillCurrentCanvas() {
    
    // For a GameCanvas, the timer is stopped before Destroy clears the shared singletons, so no
    // later frame uses them.
    switch( canvasType )
     {
      case 1: // GameCanvas
        ((GameCanvas) activeCanvas).pause();
        ((GameCanvas) activeCanvas).KillTimer();
        ((GameCanvas) activeCanvas).Destroy();
        break;
      case 2: // SplashCanvas
        ((SplashCanvas) activeCanvas).pause();
	break;
     default:
	break;
     }
    
    activeCanvas = null;
    canvasType = 0;
   
}
/* ################################################################ */
   /* Get a random number 0 to n -1 */
   public static int RandInt( int n )
     {
	int r;
        // Returns 0..n-1 for positive n by flipping the sign of a raw 32-bit value and taking the
        // remainder, e.g. -17 with n 5 gives 17 % 5 = 2. An n of 0 reports an error and returns 0
        // instead of dividing by zero.
        if( n == 0 ) {
            Globals.ShowError("RandInt\"0\"");
            return 0;
        }
	
	r = rand.nextInt();
	
	if (r < 0) r = -r;
	return r % n;
   }
/* ################################################################ */
   public static short RandShort( int n )
     {
       // The same folding via Math.abs, narrowed to short; n must be non-zero, since the remainder
       // is taken directly.
       return (short) (Math.abs(rand.nextInt()) % n);
     }
/* ############################################################################ */

  public static void ClearCommands( Displayable s)
   {
	 // The commands are removed from the displayable and then nulled, so the next SetCommands
	 // starts from no commands.
	 s.removeCommand( Globals.cmdBack );
         s.removeCommand( Globals.cmdExit );
         s.removeCommand( Globals.cmdOK );
         s.removeCommand( Globals.cmdPause );

        
        Globals.cmdBack = null;			
        Globals.cmdExit = null;			
        Globals.cmdOK = null;			
        Globals.cmdPause = null;	
   }
	
/* ############################################################################ */
	
   public static void SetCommands( int state, Displayable s, CommandListener c )
   {
   
	 // Creates only the commands for the given state, then adds every non-null field. Any command
	 // left from an earlier state is therefore added again unless ClearCommands ran first; only
	 // STATE_MAIN_MENU clears on its own.
	 switch( state )		
          {
   		   case STATE_PLAY:
                   case STATE_CUTSCENE:
			cmdPause = new Command("Pause", Command.SCREEN, 1);
			break;
		   case STATE_MAIN_MENU:
                        ClearCommands(s);

                        cmdExit = new Command("Exit", Command.EXIT, 2);

                        cmdOK = new Command("Select", Command.OK, 1);
		   break;

		   case STATE_MISSION_MENU:
                   case STATE_QUIT_MENU:
		   case STATE_OPTIONS_MENU:
		   case STATE_DIFF_MENU:
		   case STATE_OPTIONS_VIBRATE_MENU:
                   case STATE_OPTIONS_SOUND:
	
			cmdBack = new Command("Back", Command.BACK, 2);

			cmdOK = new Command("Select", Command.OK, 1);
		   break;

		   case STATE_ABOUT_MENU:
                   case STATE_HELP_MENU:
			cmdBack = new Command("Back", Command.BACK, 1);
		   break;

		   case STATE_DIE:
				// On the death screen, OK reads Continue and BACK reads Exit;
				// GameCanvas.commandAction sends these to the mission menu and the end-of-game
				// menu.
				cmdOK = new Command("Continue", Command.OK, 1);
			
				cmdBack = new Command("Exit", Command.BACK, 2);
		   break;
		   case STATE_FAILED_DOWNLOAD:
                    cmdExit = new Command("Exit", Command.EXIT, 2);
		    break;
		   case STATE_ERROR:
                    cmdOK = new Command("Continue", Command.OK, 1);
		    break;

                    case STATE_PAUSED:
                        cmdOK = new Command("Select", Command.OK, 1);
                    break;
			  case STATE_MEMORY_FULL:
                    cmdBack = new Command("Ok", Command.OK, 1);
		    break;

	
                  default:
                  break;
	  }

        if( cmdBack != null )
		 s.addCommand(cmdBack);

        if( cmdExit != null )
		 s.addCommand(cmdExit);
        
        if( cmdOK != null )
		 s.addCommand(cmdOK);

        if( cmdPause != null )
		 s.addCommand(cmdPause);


	// The listener is set for every state, including states that add no command.
	s.setCommandListener(c);
    }

/* ############################################################################ */

  public static void ShowError( String msg ) {
	// Only the first error is reported: once gameState is STATE_ERROR, further calls are ignored.
	// The player and canvas references are dropped and the level torn down before the error menu
	// opens with the message plus the last status text.
	if( gameState != Globals.STATE_ERROR) {
	 thePlayer = null;
	 activeCanvas = null;
	 KillGame();
         errorString = msg + " Last Status=" + statusMessage;
	 Globals.app.ShowMenu( Globals.STATE_ERROR, 0 );
        		
	}
  }
/* ############################################################################ */
  public static void ChangeStatusMessage( String msg )
  {
    // If a canvas is active, the new text is painted synchronously, followed by a 40 ms sleep that
    // ignores interruption.
    statusMessage = msg;
	if (activeCanvas != null) {
         Repaint();
			try {
				Thread.sleep( 40 );
			} catch( Exception e )
                              { }
       }
  }


/* ############################################################################ */
  public static void Vibrate( int ms ) {
	  // Vibration is not implemented
  }
/* ############################################################################ */		

        public static void ResetTime() {
                // Restarts the clock from zero; the next UpdateTime sees the whole wall time as
                // delta and clamps it to 100.
                pauseTime = 0;
		pauseStart = 0;
                deltaMs = 1;
                tick = 0;

		paused = false;
        }
/* ############################################################################ */
        public static void PauseTimer(boolean pause) {
                // Only state changes act, so pausing twice keeps the first start time. For
                // example, pausing at 10000 and resuming at 13000 adds 3000 ms to pauseTime.
                if (pause && !paused) {
			pauseStart = System.currentTimeMillis();

                        paused = true;
                } else if(!pause && paused) {
			pauseTime = pauseTime + (System.currentTimeMillis() - pauseStart);

			pauseStart = 0;
			
                        paused = false;
                }             
        }

/* ############################################################################ */		
        public static void UpdateTime() {
                // Subtracting the pause total makes the clock resume where it stopped. deltaMs is
                // clamped to 1..100: a frame after a 300 ms stall yields 100, and a repeat call in
                // the same millisecond yields 1.
                long curTick = System.currentTimeMillis() - pauseTime;

                deltaMs = curTick - tick;

                if (deltaMs < 1) deltaMs = 1;
                if (deltaMs > MAXIMUM_DELTA_ALLOWED) deltaMs = MAXIMUM_DELTA_ALLOWED;

                tick = curTick;
        }

/* ############################################################################ */		

        public static long GetTick() {
                // Returns the value from the last UpdateTime rather than the current time, so it
                // advances only when UpdateTime runs, as on each timer frame or in LoadMission.
                return tick;
        }

}
