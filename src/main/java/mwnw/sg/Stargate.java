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

/**
 * MIDlet driving a menu state machine. Globals.gameState holds the current screen number, ShowMenu
 * builds that screen, and HandleMenuSelect routes its selections.
 */
public class Stargate extends MIDlet implements CommandListener {
	private Form menuForm;
	private List menuList;	

	public static final int MENU_PREVIOUS = -1;
	private int prevState = 0;
	
	private static final byte MISSIONS_PER_DOWNLOAD = 2;
	
	/**
	 * Set on the first resume from a pause. After that, startApp never restarts the splash.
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
    	// Seeded from the clock so each run gets a different sequence.
    	Globals.rand.setSeed(System.currentTimeMillis());
		
		try{
			//start the resource handler
			InitResourceManager();
			Globals.resources.LoadSettings();
			ResMgr.checkIfSavable();

			// load audio
			SoundPlayer.loadSounds();

			// Forced false after loading, so the Settings menu shows only Sound and Back. Case 4
			// of HandleMenuSelect then takes its else branch.
			SoundPlayer.valid = false;
		}catch (Exception e){
			Globals.ShowError(e.getMessage());
		}	
	}
	
	/**
	 * Closes any existing manager before replacing it. The app exits if the record store cannot be
	 * opened.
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
	 * Called at launch and again after each pauseApp. Globals.paused tells the two apart.
	 */
	public void startApp() {
		if(Globals.paused == false) {
			if(!isFirst)
			{
				// start enumerator
				StartSplash(1,false,(byte)2);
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
					if(Globals.splashLoading){
						ShowMenu(2,0);
					}else{
						ShowMenu(Globals.gameState,0);
					}
				}
				else{
					Globals.display.setCurrent(Globals.CurrentCanvas());					
					// With gameState 0 and no load in progress, the game is paused and the pause
					// menu (22) shown instead of resuming play.
					if(Globals.gameState==0&&Globals.isLoading==false){
						Globals.GetGameCanvas().pause();
						Globals.app.ShowMenu(22,0);						
					}
					else if(Globals.isLoading==false&&Globals.gameState!=9&&Globals.gameState!=8)Globals.GetGameCanvas().resume();
				}
			}else if(Globals.splashLoading){
				ShowMenu(2,0);
			}else
				ShowMenu(Globals.gameState,0);
			 
			}
	}
	
	public void StartSplash(int image,boolean enter,byte nextState){
		// The old canvas is released before the new one is built, so its memory can be reclaimed
		// first.
		Globals.KillCurrentCanvas();
		System.gc();
		
		Globals.SetCanvas(new SplashCanvas(image,enter,nextState));
		Globals.display.setCurrent(Globals.CurrentCanvas());		
	}
		
	public void EndSplash(byte state)
	{
		//kill splash screen
		Globals.KillCurrentCanvas();

		ShowMenu(state, 0); 
		SoundPlayer.playMidi(SoundPlayer.THEME);
		System.gc();
    }
	
	public void pauseApp() {
		SoundPlayer.stopPlayer();	
		Globals.paused = true;
	}
	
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
	
	public void commandAction( Command c, Displayable d)
	{
		// All commands are ignored until enterInput is true. ShowMenu(2) sets it.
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
				// The exit prompt is not reopened when it is already showing.
				if(Globals.gameState!=11) ShowMenu(11,0);
		}	
	}
	
	/**
	 * Selection is the chosen list index, or MENU_PREVIOUS for Back.
	 */
	public void HandleMenuSelect(int Selection){		
		switch(Globals.gameState){	
		
			case 2:
			{					
				switch(Selection){
				// Index 4 is the Exit entry of the main menu.
				case MENU_PREVIOUS:case 4:					
					ShowMenu(11,0);					
					break;
				case 0: // New Game
					ShowMenu(7,0);
					break;	
				case 1: // Settings multimedia
					ShowMenu(4,0);
					break;
				case 2: // Help
					ShowMenu(13,0);
					break;
				case 3: // credits
					ShowMenu(12,0);
					break;
				}
			}
			break;
			
			// Index meanings depend on SoundPlayer.valid, matching the option arrays built in
			// ShowMenu case 4.
			case 4:
			{		
				if(SoundPlayer.valid){
					if(Selection==2||Selection==MENU_PREVIOUS)ShowMenu(2,0);
					else if(Selection==0)ShowMenu(14,0);
					else ShowMenu(6,0);
					break;
				}					
				else {
					if(Selection==1||Selection==MENU_PREVIOUS)
						ShowMenu(2,0);
					else ShowMenu(6,0);	
				}			
			}
			break;
			
			case 6:
			{
				switch(Selection){
				case MENU_PREVIOUS:
					ShowMenu(4,0);
					return;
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
				
				// When memory is full, settings are not saved and message 25 is shown instead.
				if(ResMgr.memoryFull)
				{
					ShowMenu(25,0);	
				}else
				{
					Globals.resources.SaveSettings();
					ShowMenu(4,0);
				}
			}
			break;

			case 11:
				{
					if(Selection==MENU_PREVIOUS) ShowMenu(2,0);
					else {
						switch(Selection){
						// prevState is the screen that was current when the exit prompt opened.
						case 0:ShowMenu(prevState,0);break;
						case 1:ExitMIDlet();return;
						}
					}
				}
				break;
			
			case 12:case 13: ShowMenu(2,0); break;			
			case 14:
			{
				switch(Selection){
				case MENU_PREVIOUS:
					ShowMenu(4,0);
					return;
				case 0:
					Globals.soundActive = true;
					break;
				case 1:
					Globals.soundActive = false;
					break;
				}
				
				Globals.resources.SaveSettings();
				ShowMenu(4,0);
			}
			break;
			case 22:
			{	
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
							
					ShowMenu(2,0);
					break;
				}
				
			}break;
			
			case 24:
				ShowMenu(2,0);
				break;
			
			case 23:
				ShowMenu(4,0);
				break;
			case 25:ShowMenu(2,0);break;
			case 7:
			{
				if(Selection==MENU_PREVIOUS)
				{
					ShowMenu(2,0);
					break;
				}
				// The list index 0 to 4 becomes the difficulty.
				Globals.difficulty = (byte)Selection;
				ShowMenu(20,0);
			}
			break;
			case 20:
			{
				if(Selection==MENU_PREVIOUS)
				{
					ShowMenu(7,0);
					break;
				}				
				// The list index 0 to 5 is used as the mission id.
				Globals.missionId = (byte)Selection;
				StartGame(Globals.missionId);
			}
			break;	
		}
	}
	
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
	 * Drops the previous menu, builds one Form or List for state, makes it current with its
	 * commands, then records state in gameState. extra is not read.
	 */
	public void ShowMenu(int state,int extra)
	{
		KillActiveMenu();				
		String str = "In order to download a mission pack, enable network access when prompted.";		
		// Every menu screen clears the loading flag.
		Globals.isLoading = false;
			
		switch(state)
		{
		case 23:
		{		
			str = "Required resources failed to download.\n"+str;
			str = str + '\n'+"Please exit the game and restart.";
			StringItem stringItem = new StringItem(null, str);
			menuForm = new Form("Download Error");
			menuForm.append(stringItem);
		}
		break;
		case 25:
		{			
			StringItem stringItem = new StringItem(null, "Memory is Full\nCannot Save\nInformation\n");
			menuForm = new Form("Message:");
			menuForm.append(stringItem);
		}
		break;
		case 2:{	
			menuList = new List("Stargate SG-1(TM)", Choice.IMPLICIT,new String[]{"New Game", "Settings","Help","Credits","Exit"}, null);
			Globals.enterInput = true;
		}break;
		case 11:
		{	
			// gameState is still the old screen here, because ShowMenu writes it only at the end.
			prevState = Globals.gameState;
			menuList = new List("Exit?", Choice.IMPLICIT,new String[]{"No", "Yes"}, null);
		}break;
		case 20:
		{
			String missionLabel = "Mission ";
			// For example, downloadId 3 gives first mission 6.
			int firstMission = Globals.resources.downloadId*MISSIONS_PER_DOWNLOAD;
			menuList = new List("Choose Mission: ", Choice.IMPLICIT,new String[]{missionLabel+1, missionLabel+2, missionLabel+3, missionLabel+4, missionLabel+5, missionLabel+6}, null);
			Globals.buildStargate = false;
		}
		break;
		case 7:
			menuList = new List("Difficulty: ", Choice.IMPLICIT,new String[]{"Super Easy", "Easy","Normal","Hard","Very Hard"}, null);
			break;
			
		case 6:case 14:
			menuList = new List("Sound: ", Choice.IMPLICIT,new String[]{"On", "Off"}, null);
			break;
		case 4:
			{
				String [] options = null;
				if(SoundPlayer.valid){
					options = new String[]{"Sound", "Vibration","Back"};
				}
				else options = new String[]{"Sound","Back"};
				menuList = new List("Settings Menu: ", Choice.IMPLICIT,options, null);
			}
			break;
			
		case 12:
		{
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
		case 13:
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
			// Screens wider than 200 px get the letter-key layout instead of the numeric pad.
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
		
		case 22:
			menuList = new List("Paused:", Choice.IMPLICIT,new String[]{"Continue","End Mission"}, null);
			break;
		// Redirects to the main menu and returns early, so gameState ends as 2, set by the inner
		// call.
		case 21:
			ShowMenu(2,0);
			
			SoundPlayer.playMidi(SoundPlayer.THEME);
			SoundPlayer.playMidi(SoundPlayer.THEME);
			return;
		case 24:
			{
				StringItem stringItem = new StringItem(null, Globals.errorString);				
				menuForm = new Form("Error");
				menuForm.append(stringItem);
			}
			break;
			
		}
		
	
		// At most one of these is set, because KillActiveMenu cleared both and each case builds
		// one.
		if(menuForm!=null){
			Globals.display.setCurrent(menuForm);
			Globals.SetCommands(state,menuForm,this);
		}
		if(menuList!=null){
			Globals.display.setCurrent(menuList);
			Globals.SetCommands(state,menuList,this);
		}	
					
		// Stored as a byte. All state numbers used here are below 128.
		Globals.gameState = (byte)state;
		Globals.splashLoading = false;
	}

	/**
	 * isLoading is set before LoadMission, so a startApp during loading neither resumes nor shows
	 * a menu.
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
