package mwnw.sg;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash sequence: shows /splashN.png for N = 1..4, advancing after splashDelay ms or on a key or
 * command once enterInput is set. Moving past image 4 ends the splash and hands off to nextState.
 */
class SplashCanvas extends Canvas implements CommandListener{
	String			line1;
	String			line2;
	Timer			timer;
	SplashTimer		splashTimer;
	Timer			dataTimer = null;
	UpdateTimer		updateTimer = null;
	
	/**
	 * Each image stays this long. At the 50 ms tick that is about 60 repaints per image.
	 */
	private long	splashDelay = 3000;
	/**
	 * Zero means not yet stamped. The next SplashTimer tick stores the current time here.
	 */
	private long	startSplash = 0;
	private boolean	ended = false;
	private boolean doDownload,downloading = false;
	int				nextImage = 1;
	private Image 	img = null;
	int  			frame = 0;
	byte			nextState = Globals.STATE_MAIN_MENU;
	
	public SplashCanvas(int image,boolean downloadFlag,byte nextState){
		super();	
		this.nextState = nextState;
		doDownload = false;
		
		Init(image);
	}
	public SplashCanvas()
	{
		super();
		Init(1);
	}
	private void Init(int image){
		nextImage = image;
		Globals.screenWidth = (short)getWidth();
		Globals.screenHeight = (short)getHeight();
		Globals.screenCenterX = (short)(Globals.screenWidth/2);
		Globals.screenCenterY = (short)(Globals.screenHeight/2);
	
		setCommandListener(this);
		
		// timer used to redraw and advance the splash screens
		timer = new Timer();
		splashTimer = new SplashTimer(this);
		
		// Starting at image 5 ends the splash on the LoadNextImage call below, because only images
		// 1 to 4 are shown.
		if(image!=5)timer.schedule(splashTimer,0,50);
		else timer.schedule(splashTimer,0,20);
	
		LoadNextImage();
	}
	
	/**
	 * Returns false once past image 4, and ends the splash only once, guarded by ended. Resetting
	 * startSplash gives each new image a full delay.
	 */
	private boolean LoadNextImage()
	{		
		startSplash = 0;
		
		//stop enumerator and advance to next state
		if(nextImage>4){
			if(!ended)EndSplash();
			return false;
		}
		
		// On the last image the resource-loading task starts. The null checks keep it to one
		// start. Clearing enterInput stops keys and commands from skipping ahead until something
		// sets it again.
		if(nextImage==4){
			if(dataTimer==null&&updateTimer==null){
				dataTimer = new Timer();
				updateTimer = new UpdateTimer(this);		
				// A 1 ms delay runs the load almost at once on the timer's own thread, so splash
				// ticks keep painting.
				dataTimer.schedule(updateTimer,1);	
				//initialize resource data before we enter the menu
			}
			Globals.enterInput = false;
		}	
		
		//load the next splash image, or fall back to text lines
		try{
			if(nextImage>0){
				img =  Image.createImage("/splash"+nextImage+".png");
			}else{
				img = null;
				switch(this.nextImage){
				case 1:
					line1 = "Bluepeak";
					line2 = "Games";
					break;
				case 2:
					line1 = "Ironleaf";
					line2 = "Studios";
					break;
				case 3:
					line1 = "";
					line2 = "";
					break;
				}
			}
		}catch (IOException e){
			// If createImage throws, img keeps the previous image and nextImage still advances, so
			// the sequence does not stall.
			Globals.ShowError(e.getMessage());
		}
	
		// After this, nextImage is one past the image on screen, which paint relies on.
		nextImage++;
		return true;
	}	
	
	public void pause()
	{
		if(timer != null)
			timer.cancel();
	}
	/**
	 * Always reschedules at 50 ms, even if the splash started with the 20 ms tick.
	 */
	public void resume()
	{
		// a cancelled Timer can't be scheduled again
		if(timer != null)
			timer.cancel();
		timer = new Timer();
		splashTimer = new SplashTimer(this);
		timer.schedule(splashTimer,0,50);
	}
	/**
	 * ended is set first, so any tick, key or paint arriving during the handoff does nothing.
	 */
	public void EndSplash(){
		//kill timers and hand off to the next menu state
		ended = true;
		
		timer.cancel();
		timer = null;
		
		if(dataTimer!=null){
			dataTimer.cancel();
			dataTimer = null;
		}
		
		img = null;
		
		Globals.app.EndSplash(nextState);
	}
	
	public void commandAction( Command c, Displayable d)
	{
		// Input is ignored after the end, while resources load, and while enterInput is false.
		if(ended)return;
		if(downloading)return;
		if(Globals.enterInput==false)return;
		
		LoadNextImage();		
	}
	protected void keyPressed(int keyCode){
		// Key code -10 never advances the splash, even when input is enabled.
		if(keyCode==-10){
			return;
		}
		
		if(ended)return;
		if(downloading)return;
		if(Globals.enterInput==false)return;
		
		//advance to next splash image
		LoadNextImage();
	}

	public void paint(Graphics g)
	{	
		if(ended)return;
		
		//set default font
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		frame++;
		int yPos;
	
		g.setClip(0,0,Globals.screenWidth,Globals.screenHeight);
		// nextImage > 3 means image 3 or later is showing, so the fill turns black. Earlier images
		// get white.
		if(nextImage>3)
		{
			g.setColor(0x0);
		}else
		{
			g.setColor(0xFFFFFF);
		}
		g.fillRect(0,0,Globals.screenWidth,Globals.screenHeight);
		// Text offset is the font height plus 9. For example, a 13 px font gives 22.
		yPos = g.getFont().getHeight();
		yPos+=9;
		if(img!=null)
		{
			g.drawImage(img,Globals.screenWidth/2-img.getWidth()/2,Globals.screenHeight/2-img.getHeight()/2,0);
		}else
		{
			// MIDP setColor ignores the high-order byte, so this is plain red.
			g.setColor(0xffff0000);
			g.drawString(line1,Globals.screenCenterX,Globals.screenCenterY-yPos,Graphics.HCENTER|Graphics.TOP);
			g.drawString(line2,Globals.screenCenterX,Globals.screenCenterY,Graphics.HCENTER|Graphics.TOP);	
		}
		
		g.setColor(0xffff0000);
	
		String message = "Failed Download";
		g.drawString(Globals.errorString,Globals.screenCenterX,Globals.screenHeight-yPos,Graphics.HCENTER|Graphics.TOP);
		// The download error screen's note sits 46 px above the bottom edge.
		if(nextState==Globals.STATE_FAILED_DOWNLOAD)g.drawString(message,Globals.screenCenterX,Globals.screenHeight-46,Graphics.HCENTER|Graphics.TOP);
	}
	/**
	 * One-shot loader. It cancels its own Timer first so it never runs again. downloading blocks
	 * skipping while resources load.
	 */
	static class UpdateTimer extends TimerTask {
        boolean started;
        private final SplashCanvas canvas;
	
        UpdateTimer(SplashCanvas canvas) {
            this.canvas = canvas;
			started = false;
        }
		
		public final void run() {		
			if(!started){
				canvas.dataTimer.cancel();
				started = true;
				canvas.downloading = true;
				//download update data and load resource file
				if(!Globals.resources.InitResources(canvas.doDownload)&&canvas.doDownload){
					//update failed, show the download error next
					canvas.nextState = Globals.STATE_FAILED_DOWNLOAD;
				}
				if(canvas.doDownload){
					//end splash
					canvas.EndSplash();
				}
				canvas.downloading = false;
			}
        }		
	}
	
	
    /**
     * The first tick stamps the time, and later ticks advance once more than splashDelay has
     * passed. For example, with a start of 1000 and a 3000 ms delay, it advances on the first tick
     * after 4000. The advancing tick skips repaint. No tick advances while resources load.
     */
    static class SplashTimer extends TimerTask {
        private final SplashCanvas canvas;
        SplashTimer(SplashCanvas canvas){
            this.canvas = canvas;
        }
		
        public final void run() {		
			Globals.UpdateTime();
			long presentTime = Globals.GetTick();
			if(canvas.startSplash==0)canvas.startSplash = presentTime;
			else{
				// wait 'splashDelay'ms. and go next intro image
				if((presentTime-canvas.splashDelay)>canvas.startSplash&&!canvas.downloading){
					canvas.startSplash = presentTime;
					canvas.LoadNextImage();
					return;
				}
			}
			
			canvas.repaint();
        }		
	} 	
}
