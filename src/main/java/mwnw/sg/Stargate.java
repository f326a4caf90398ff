/*
 * Runs the MIDlet's lifecycle and its menu screens. The constructor fills the shared state in
 * Globals and loads settings and sounds. startApp either starts the splash sequence or restores
 * the active screen after a pause, and SplashCanvas hands control back through EndSplash. ShowMenu
 * replaces the current List or Form, attaches commands and records the state in Globals.gameState.
 * commandAction turns commands into HandleMenuSelect calls, which switch on that stored state to
 * pick the next menu or to start a game through StartGame.
 */
package mwnw.sg;

import java.util.Random;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class Stargate extends MIDlet implements CommandListener {
	private Form menuForm;
	private List menuList;	

	/**
	 * Selection value that commandAction sends for BACK commands; each menu handler treats it as
	 * its back or cancel entry.
	 */
	public static final int MENU_PREVIOUS = -1;
	/**
	 * gameState captured when the quit menu opens, so that choosing No there can return through
	 * ShowMenu(prevState,0).
	 */
	private int prevState = 0;
	
	/**
	 * Multiplied by the resource manager's downloadId in the mission menu; for example, downloadId
	 * 3 gives 6.
	 */
	private static final byte MISSIONS_PER_DOWNLOAD = 2;
	
	/**
	 * Set once startApp has taken its resume path; after that, a startApp call with paused false
	 * does not start the splash again.
	 */
	private boolean isFirst = false;
	
	public Stargate() {
		super();		
		
		// start display
		Globals.display = Display.getDisplay(this);
		Globals.paused = false;
	        
    	Globals.app = this;   
    	
    	// random generator
    	Globals.rand = new Random();
    	// Seeding from the clock gives a different random sequence on each launch.
    	Globals.rand.setSeed(System.currentTimeMillis());
		
		// An exception from settings or sound loading is reported through Globals.ShowError
		// instead of ending construction.
		try{
			//start the resource handler
			InitResourceManager();
			Globals.resources.LoadSettings();
			ResMgr.checkIfSavable();

			// load audio
			SoundPlayer.loadSounds();

			// Forced false after loading, so the Settings menu shows only Sound and Back. The
			// STATE_OPTIONS_MENU case of HandleMenuSelect then takes its else branch.
			SoundPlayer.valid = false;
		}catch (Exception e){
			Globals.ShowError(e.getMessage());
		}	
	}
	
	/**
	 * Closes and drops an existing resource manager before creating a new one, so a repeated call
	 * replaces the old manager. The MIDlet exits if the record store cannot be opened.
	 */
	private void InitResourceManager(){
		
		if(Globals.resources!=null) {
			Globals.resources.Close();
			Globals.resources = null;
			System.gc();
		}
		Globals.resources = new ResMgr();
		
		if(!Globals.resources.InitRecordStore())ExitMIDlet();
	}
	
	/**
	 * The platform calls this at first launch and again after each resume. With paused false and
	 * no earlier resume, it starts the splash. Otherwise it clears the flag and restores a screen:
	 * a splash resumes its timer; a game canvas with no timer and no load in progress falls back
	 * to a menu; a running game is either paused behind the pause menu or resumed, except in the
	 * die and cutscene states.
	 */
	public void startApp() {
		if(Globals.paused == false) {
			if(!isFirst)
			{
				// start enumerator
				StartSplash(1,false,Globals.STATE_MAIN_MENU);
			}
		}
		else{			
			isFirst = true;
			Globals.paused = false;

			// if coming back to a canvas
			if(Globals.CurrentCanvas() != null){
				// if coming back from splash
				if(Globals.GetSplashCanvas() != null) {
					Globals.display.setCurrent(Globals.CurrentCanvas());
					Globals.GetSplashCanvas().resume();
				}

				//game not running: return to the menu
				else if(Globals.GetGameCanvas().timer==null&&!Globals.isLoading){
					// A value still true means no ShowMenu call has run to its end since the flag
					// was set, so the main menu is shown rather than the stored gameState.
					if(Globals.splashLoading){
						ShowMenu(Globals.STATE_MAIN_MENU,0);
					}else{
						ShowMenu(Globals.gameState,0);
					}
				}
				else{
					Globals.display.setCurrent(Globals.CurrentCanvas());					
					// In STATE_PLAY with no load in progress, the game is paused and the pause
					// menu shown instead of resuming play.
					if(Globals.gameState==Globals.STATE_PLAY&&Globals.isLoading==false){
						Globals.GetGameCanvas().pause();
						Globals.app.ShowMenu(Globals.STATE_PAUSED,0);						
					}
					else if(Globals.isLoading==false&&Globals.gameState!=Globals.STATE_DIE&&Globals.gameState!=Globals.STATE_CUTSCENE)Globals.GetGameCanvas().resume();
				}
			}else if(Globals.splashLoading){
				ShowMenu(Globals.STATE_MAIN_MENU,0);
			}else
				ShowMenu(Globals.gameState,0);
			 
			}
	}
	
	/**
	 * Kills the current canvas and runs the collector before building the splash, so the old
	 * canvas can be reclaimed first. The enter argument becomes the splash's download flag, and
	 * nextState names the menu shown when the splash ends.
	 */
	public void StartSplash(int image,boolean enter,byte nextState){
		Globals.KillCurrentCanvas();
		System.gc();
		
		Globals.SetCanvas(new SplashCanvas(image,enter,nextState));
		Globals.display.setCurrent(Globals.CurrentCanvas());		
	}
		
	/**
	 * Called from SplashCanvas.EndSplash when the splash images run out or the resource load ends.
	 * It kills the splash canvas, shows the requested menu and starts the theme.
	 */
	public void EndSplash(byte state)
	{
		//kill splash screen
		Globals.KillCurrentCanvas();

		ShowMenu(state, 0); 
		SoundPlayer.playMidi(SoundPlayer.THEME);
		System.gc();
    }
	
	/**
	 * Setting paused makes the next startApp take its restore path instead of restarting the
	 * splash.
	 */
	public void pauseApp() {
		SoundPlayer.stopPlayer();	
		Globals.paused = true;
	}
	
	/**
	 * Closes the resource manager if one exists, then tells the platform the MIDlet is finished;
	 * ExitMIDlet also goes through here.
	 */
	public void destroyApp(boolean unconditional) {		
		if(Globals.resources!=null) {
			Globals.resources.Close();
			Globals.resources = null;
			System.gc();
		}
		notifyDestroyed();
	}
	
	public void ExitMIDlet() {
		destroyApp(true);
	}
	
	/**
	 * SELECT and OK pick the highlighted List entry, or index 0 when the screen is a Form such as
	 * Help or Credits. BACK sends MENU_PREVIOUS, and EXIT opens the quit menu unless it is already
	 * showing.
	 */
	public void commandAction( Command c, Displayable d)
	{
		// All commands are ignored until enterInput is true. The main menu sets it.
		if(Globals.enterInput==false)return;
				
		//process input in menu style apps
		if (c == List.SELECT_COMMAND||c.getCommandType()==Command.OK){
			if(menuList!=null)HandleMenuSelect(menuList.getSelectedIndex());
			else HandleMenuSelect(0);
		}
		else if(c.getCommandType()==Command.BACK){
			HandleMenuSelect(MENU_PREVIOUS);
		}
		else if(c.getCommandType()==Command.EXIT){
				if(Globals.gameState!=Globals.STATE_QUIT_MENU) ShowMenu(Globals.STATE_QUIT_MENU,0);
		}	
	}
	
	/**
	 * Switches on the state of the screen being shown, so Selection must be read with the index
	 * order that ShowMenu built for that same state. For example, in the main menu index 3 opens
	 * Credits, and index 4 or BACK opens the quit menu.
	 */
	public void HandleMenuSelect(int Selection){		
		switch(Globals.gameState){	
		
			case Globals.STATE_MAIN_MENU:
			{					
				switch(Selection){
				case MENU_PREVIOUS:case 4:					
					ShowMenu(Globals.STATE_QUIT_MENU,0);					
					break;
				case 0: // New Game
					ShowMenu(Globals.STATE_DIFF_MENU,0);
					break;	
				case 1: // Settings multimedia
					ShowMenu(Globals.STATE_OPTIONS_MENU,0);
					break;
				case 2: // Help
					ShowMenu(Globals.STATE_HELP_MENU,0);
					break;
				case 3: // credits
					ShowMenu(Globals.STATE_ABOUT_MENU,0);
					break;
				}
			}
			break;
			
			// Index meanings depend on SoundPlayer.valid, matching the option arrays built in
			// ShowMenu for STATE_OPTIONS_MENU.
			case Globals.STATE_OPTIONS_MENU:
			{		
				// Three entries: index 0 opens the sound list, 2 or BACK returns to the main menu,
				// and 1 opens the vibrate list.
				if(SoundPlayer.valid){
					if(Selection==2||Selection==MENU_PREVIOUS)ShowMenu(Globals.STATE_MAIN_MENU,0);
					else if(Selection==0)ShowMenu(Globals.STATE_OPTIONS_SOUND,0);
					else ShowMenu(Globals.STATE_OPTIONS_VIBRATE_MENU,0);
					break;
				}					
				else {
					// Two entries: 1 or BACK returns to the main menu, while 0, labelled Sound,
					// opens the vibrate state, which shows the same On/Off list.
					if(Selection==1||Selection==MENU_PREVIOUS)
						ShowMenu(Globals.STATE_MAIN_MENU,0);
					else ShowMenu(Globals.STATE_OPTIONS_VIBRATE_MENU,0);	
				}			
			}
			break;
			
			case Globals.STATE_OPTIONS_VIBRATE_MENU:
			{
				switch(Selection){
				case MENU_PREVIOUS:
					ShowMenu(Globals.STATE_OPTIONS_MENU,0);
					return;
				// On sets vibrateActive and starts the theme; Off stops the player and clears the
				// flag.
				case 0:
					SoundPlayer.playMidi(SoundPlayer.THEME);
					Globals.vibrateActive = true;
					SoundPlayer.playMidi(SoundPlayer.THEME);
					break;
				case 1:
					SoundPlayer.stopPlayer();
					Globals.vibrateActive = false;
					break;	
				}
				
				// When memory is full, settings are not saved and the memory full message is shown.
				if(ResMgr.memoryFull)
				{
					ShowMenu(Globals.STATE_MEMORY_FULL,0);	
				}else
				{
					Globals.resources.SaveSettings();
					ShowMenu(Globals.STATE_OPTIONS_MENU,0);
				}
			}
			break;

			case Globals.STATE_QUIT_MENU:
				{
					// BACK leads to the main menu, while No returns to the state saved in
					// prevState.
					if(Selection==MENU_PREVIOUS) ShowMenu(Globals.STATE_MAIN_MENU,0);
					else {
						switch(Selection){
						case 0:ShowMenu(prevState,0);break;
						case 1:ExitMIDlet();return;
						}
					}
				}
				break;
			
			case Globals.STATE_ABOUT_MENU:case Globals.STATE_HELP_MENU: ShowMenu(Globals.STATE_MAIN_MENU,0); break;			
			case Globals.STATE_OPTIONS_SOUND:
			{
				switch(Selection){
				case MENU_PREVIOUS:
					ShowMenu(Globals.STATE_OPTIONS_MENU,0);
					return;
				case 0:
					Globals.soundActive = true;
					break;
				case 1:
					Globals.soundActive = false;
					break;
				}
				
				Globals.resources.SaveSettings();
				ShowMenu(Globals.STATE_OPTIONS_MENU,0);
			}
			break;
			case Globals.STATE_PAUSED:
			{	
				// The pause list is dropped first. Continue puts the game canvas back and resumes
				// it. End Mission resets the level through the logic object, or kills the game
				// when there is none, then restarts the theme, unpauses the timer and shows the
				// main menu.
				KillActiveMenu();
				switch(Selection)
				{
				case 0:	// back to game
					Globals.display.setCurrent(Globals.CurrentCanvas());
					Globals.GetGameCanvas().resume();
			
					break;
				case 1:	//end mission,return to menu
					if(Globals.logic != null)
						Globals.logic.ResetLevel();	
					else
						Globals.KillGame();	
					SoundPlayer.playMidi(SoundPlayer.THEME);
					Globals.PauseTimer(false);
							
					ShowMenu(Globals.STATE_MAIN_MENU,0);
					break;
				}
				
			}break;
			
			case Globals.STATE_ERROR:
				ShowMenu(Globals.STATE_MAIN_MENU,0);
				break;
			
			// Any selection on the download error screen returns to Settings.
			case Globals.STATE_FAILED_DOWNLOAD:
				ShowMenu(Globals.STATE_OPTIONS_MENU,0);
				break;
			case Globals.STATE_MEMORY_FULL:ShowMenu(Globals.STATE_MAIN_MENU,0);break;
			case Globals.STATE_DIFF_MENU:
			{
				if(Selection==MENU_PREVIOUS)
				{
					ShowMenu(Globals.STATE_MAIN_MENU,0);
					break;
				}
				// The list index becomes the difficulty directly: 0 for Super Easy through 4 for
				// Very Hard.
				Globals.difficulty = (byte)Selection;
				ShowMenu(Globals.STATE_MISSION_MENU,0);
			}
			break;
			case Globals.STATE_MISSION_MENU:
			{
				if(Selection==MENU_PREVIOUS)
				{
					ShowMenu(Globals.STATE_DIFF_MENU,0);
					break;
				}				
				// Index 0 to 5 becomes the mission id, so the entry labelled Mission 1 starts
				// mission 0.
				Globals.missionId = (byte)Selection;
				StartGame(Globals.missionId);
			}
			break;	
		}
	}
	
	/**
	 * Removes commands from whichever menu screen exists and drops both references, so the null
	 * checks in ShowMenu and commandAction only see the screen built last.
	 */
	public void KillActiveMenu(){
		if(menuForm!=null) {
			Globals.ClearCommands(menuForm);
			menuForm = null;
		}
		if(menuList!=null) {
			Globals.ClearCommands(menuList);
			menuList = null;
		}
		System.gc();
	}
	
	/**
	 * Each state builds either a text Form or an IMPLICIT List, and the closing block makes it
	 * current and attaches commands for that state. isLoading is cleared at the start, so showing
	 * any menu ends a load. A state with no case leaves the display as it was but still becomes
	 * gameState.
	 */
	public void ShowMenu(int state,int extra)
	{
		KillActiveMenu();				
		String str = "In order to download a mission pack, enable network access when prompted.";		
		Globals.isLoading = false;
			
		switch(state)
		{
		case Globals.STATE_FAILED_DOWNLOAD:
		{		
			str = "Required resources failed to download.\n"+str;
			str = str + '\n'+"Please exit the game and restart.";
			StringItem stringItem = new StringItem(null, str);
			menuForm = new Form("Download Error");
			menuForm.append(stringItem);
		}
		break;
		case Globals.STATE_MEMORY_FULL:
		{			
			StringItem stringItem = new StringItem(null, "Memory is Full\nCannot Save\nInformation\n");
			menuForm = new Form("Message:");
			menuForm.append(stringItem);
		}
		break;
		case Globals.STATE_MAIN_MENU:{	
			menuList = new List("Stargate SG-1(TM)", Choice.IMPLICIT,new String[]{"New Game", "Settings","Help","Credits","Exit"}, null);
			// Turning enterInput on lets commandAction act on commands; the splash turns it off
			// while resources load.
			Globals.enterInput = true;
		}break;
		case Globals.STATE_QUIT_MENU:
		{	
			// Records the state that was showing when the quit menu opened, for the No choice to
			// go back to.
			prevState = Globals.gameState;
			menuList = new List("Exit?", Choice.IMPLICIT,new String[]{"No", "Yes"}, null);
		}break;
		case Globals.STATE_MISSION_MENU:
		{
			String missionLabel = "Mission ";
			int firstMission = Globals.resources.downloadId*MISSIONS_PER_DOWNLOAD;
			// Six fixed entries; HandleMenuSelect stores the chosen index as missionId.
			menuList = new List("Choose Mission: ", Choice.IMPLICIT,new String[]{missionLabel+1, missionLabel+2, missionLabel+3, missionLabel+4, missionLabel+5, missionLabel+6}, null);
			Globals.buildStargate = false;
		}
		break;
		case Globals.STATE_DIFF_MENU:
			menuList = new List("Difficulty: ", Choice.IMPLICIT,new String[]{"Super Easy", "Easy","Normal","Hard","Very Hard"}, null);
			break;
			
		// Both sound submenus share this list, so index 0 means On and 1 means Off in both
		// handlers.
		case Globals.STATE_OPTIONS_VIBRATE_MENU:case Globals.STATE_OPTIONS_SOUND:
			menuList = new List("Sound: ", Choice.IMPLICIT,new String[]{"On", "Off"}, null);
			break;
		case Globals.STATE_OPTIONS_MENU:
			{
				String [] options = null;
				if(SoundPlayer.valid){
					options = new String[]{"Sound", "Vibration","Back"};
				}
				else options = new String[]{"Sound","Back"};
				menuList = new List("Settings Menu: ", Choice.IMPLICIT,options, null);
			}
			break;
			
		case Globals.STATE_ABOUT_MENU:
		{
			// The version line reads the MIDlet-Version property; getAppProperty returns null when
			// the property is absent, and that null is concatenated as the text null.
			String credits = "Stargate SG-1 (TM)" + '\n'+ '\n'+ "Version " + getAppProperty("MIDlet-Version") + '\n'+ '\n'
							+"J2ME Version licensed to Bluepeak Games." + '\n'+'\n' 
							+"www.bluepeak.example" + '\n'+'\n'
							+"Produced under license from MGM Interactive." + '\n' + "-------------"+ '\n'
							+"Producer:" + '\n' + "Dana Whitfield" + '\n' + '\n'
							+"ironleaf.example" + '\n' + '\n'
							+"Project Manager:" + '\n' + "Lee Carver" + '\n' + '\n'
							+"Programmer:" + '\n' + "Pat Donnelly" + '\n' + '\n'
							+"BREW Programming:" + '\n' + "Sasha Brandt" + '\n' + '\n'
							+"Level Editor:" + '\n' + "Nico Ferrand" + '\n' + '\n'
							+"Artists:" + '\n' + "Rory Ellison"+ '\n' + "Jules Marlow" + '\n' + "Kim Ashford" + '\n'+ '\n'
							+"QA:" + '\n'	+ "Terry Okafor"+ '\n'+ '\n'
							+"Ported by:" + '\n'	+ "Robin Hale";
			
            StringItem stringItem = new StringItem(null, credits);
										 
            menuForm = new Form("Credits:");
            menuForm.append(stringItem);
		}
        break;
		case Globals.STATE_HELP_MENU:
		{
			String instructions = "Select/OK - Fire" + '\n'
								  +"Control Pad - Movement" +'\n' +'\n'
								  +"-- Numeric Pad --" + '\n' 
								  + '\n'+ "2(up) - Move Up" + '\n'
								  +"8(down) - Move Down" + '\n'
								  +"4(left) - Move Left" + '\n'
								  +"6(right) - Move Right" + '\n'
								  +"5 - Fire" + '\n'
								  +'\n'+"Skip cutscenes with the fire button"
								  + '\n'+'\n'+ "Help:" + '\n' + "support@bluepeak.example";	// support email address
			// Screens wider than 200 pixels get letter-key instructions instead of the numeric-pad
			// list.
			if(Globals.screenWidth>200)
			{
				instructions = "Select/OK - Fire" + '\n'
				+"Control Pad - Movement" +'\n' +'\n' + '\n'
				+ "W(up) - Move Up" + '\n'
				+"X(down) - Move Down" + '\n'
				+"A(left) - Move Left" + '\n'
				+"D(right) - Move Right" + '\n'
				+"S - Fire" + '\n'
				+'\n'+"Skip cutscenes with the fire button"
				+ '\n'+'\n'+ "Help:" + '\n' + "support@bluepeak.example";	// support email address
			}
			
			StringItem instruction = new StringItem(null, instructions);
            
			menuForm = new Form("Help:");
            menuForm.append(instruction);
		}
		break;
		
		case Globals.STATE_PAUSED:
			menuList = new List("Paused:", Choice.IMPLICIT,new String[]{"Continue","End Mission"}, null);
			break;
		// Redirects to the main menu and returns early, so gameState ends as STATE_MAIN_MENU, set
		// by the inner call.
		case Globals.STATE_END_OF_GAME_MENU:
			ShowMenu(Globals.STATE_MAIN_MENU,0);
			
			SoundPlayer.playMidi(SoundPlayer.THEME);
			SoundPlayer.playMidi(SoundPlayer.THEME);
			return;
		case Globals.STATE_ERROR:
			{
				StringItem stringItem = new StringItem(null, Globals.errorString);				
				menuForm = new Form("Error");
				menuForm.append(stringItem);
			}
			break;
			
		}
		
	
		// After the switch, at most one of menuForm and menuList is set, because KillActiveMenu
		// cleared both and each case builds only one.
		if(menuForm!=null){
			Globals.display.setCurrent(menuForm);
			Globals.SetCommands(state,menuForm,this);
		}
		if(menuList!=null){
			Globals.display.setCurrent(menuList);
			Globals.SetCommands(state,menuList,this);
		}	
					
		// gameState is stored after the screen is shown, so the next command is handled under the
		// new state.
		Globals.gameState = (byte)state;
		Globals.splashLoading = false;
	}

	/**
	 * Clears the menus and any canvas, then creates a GameCanvas. isLoading is set before the
	 * canvas is shown, so a startApp during the load neither pauses nor resumes it. The mission is
	 * then loaded and the canvas resumed.
	 */
	public void StartGame(byte missionId){
		KillActiveMenu();
		if(Globals.CurrentCanvas() != null){
			Globals.KillCurrentCanvas();
			System.gc();
		}
		Globals.SetCanvas(new GameCanvas());
		GameCanvas gc = Globals.GetGameCanvas();
		Globals.isLoading = true;
		Globals.display.setCurrent(gc);
		gc.LoadMission(missionId);
		gc.resume();
	}
}
