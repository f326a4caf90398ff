/*
 * Holds the player's position, ammo, health, score counters and sprite animation, and drives them
 * from key events and the game loop. KeyDown and KeyUp set the keysPressed flags and curDir.
 * Update turns the held flags into movement scaled by Globals.deltaMs, undoes moves the map
 * rejects, scrolls the map and queues the draw item. Render picks a frame range from animMode and
 * curDir and steps it on tick timers before blitting. FireWeapon aims at nearby enemies through
 * the enemy manager and hands projectiles to the projectile manager. ModifyDamage starts the die
 * animation and the game-over state when health runs out. Init must load the sprite before Render
 * is called, since Render blits graphic directly.
 */
package mwnw.sg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class SGPlayer
{
	
////////////////////////////////////////////////////////////////////////////////
//	DEFINES
////////////////////////////////////////////////////////////////////////////////	
	//animation modes
	public static final byte ANIM_MODE_IDLE = 0;
	public static final byte ANIM_MODE_WALK = 1;
	public static final byte ANIM_MODE_SHOOT = 2;
	public static final byte ANIM_MODE_DIE = 3;

	//control levels
	public static final byte CONTROL_NORMAL = 0;		//player can move
	public static final byte CONTROL_FREEZE = 1;		//player cannot move
	public static final byte CONTROL_FREEZE_AND_HIDE = 2;	//player cannot move and not render
	
	public static final byte STATUS_NORMAL = 0;
	public static final byte STATUS_FAILED = 1;

	public static final short NORMAL_ANIM_SPEED = 150;
	public static final short IDLE_ANIM_SPEED = 400;
	public static final short DEATH_ANIM_SPEED = 500;
	
	public static final byte MAX_HEALTH = 50;
	public static final short TIME_TO_RELOAD = 2000;
	public static final byte CIVILIAN_CASUALTIES_TO_LOSE = 10;
	public static final short MAP_SCROLL_PADDING = 0;				//padding between player and screen

	
////////////////////////////////////////////////////////////////////////////////
//	member data
////////////////////////////////////////////////////////////////////////////////	
	public short reloadTimeMs = 0;
	public short bullets = 100;
	public short maxBullets = 250;
	public short startingBullets = 100;
	public byte bulletId = 2;		//type of bullets aka projectile type

	public int health, armor;		//current health
	
	
	short x, y;						//current location of player
	
	byte activeWeapon = 0;			//currently selected weapon

	public byte controlLevel = CONTROL_NORMAL;			//how much player input affects the player
	
	DrawOrderItem di = new DrawOrderItem();				//used for the drawing order list
	
	public Graphic graphic = null;
	
	public short civilianDeaths = 0;
	
	/**
	 * Indices 0 to 3 are up, down, left and right, and 4 is fire, as KeyDown sets them; Update and
	 * Render read only the first four.
	 */
	public boolean[] keysPressed = new boolean[5];		//keys currently pressed
	public byte curDir = Globals.DIR_RIGHT;
	public byte lastLeftRight = Globals.DIR_RIGHT;		//when idle this is the direction to map base frame to
	public byte animMode = ANIM_MODE_IDLE;
	public byte status = STATUS_NORMAL;
	public int playerHealth = 100;
	public int playerArmor = 100;
	public boolean haveKeycard = false;
	
	/**
	 * Milliseconds between frame steps; Render sets it for walk and idle, and ModifyDamage sets
	 * the death speed.
	 */
	private short animDelay = NORMAL_ANIM_SPEED;
	
	long idleTimer = 0;
	long dieTimer = 0;
	long shotTimer = 0;			//don't allow continual rapid firing
	/**
	 * These timers hold absolute tick values compared against Globals.GetTick(); a reloadTimer of
	 * 0 means no reload is pending.
	 */
	long reloadTimer = 0;
	long animTimer = 0;
	int finalScore = 0;
	int shotsFired = 0;
	int hits = 0;
	int kills = 0;
	/**
	 * curFrame is kept inside [curStartFrame, curStartFrame + curFrameCount) by the anim updaters;
	 * Render or SetupDieAnim picks the range.
	 */
	int curFrame = 0; int curStartFrame = 0, curFrameCount = 0;
	
	/**
	 * Cap applied when ModifyDamage heals.
	 */
	private static int PLAYER_MAX_HEALTH = MAX_HEALTH;

////////////////////////////////////////////////////////////////////////////////
//	Constructor
////////////////////////////////////////////////////////////////////////////////
	public SGPlayer()
	{
		di.type = 0;	//player draw item
	}
	public void Init()
	{
		graphic = new Graphic(); 
		// The frame ranges used by Render and SetupDieAnim index this sheet as 0-1 facing right,
		// 2-3 facing left, and 4-6 and 7-9 for dying.
		graphic.Load("/chars/jack.png", 10, 1);
	}
	public void Kill()
	{
		if (graphic != null)
			graphic.Kill();
		graphic = null;
		System.gc();
	}
	/**
	 * Restores ammo, health, score counters and status for a new game; position, facing, keys and
	 * control level are reset by ResetForNewLevel instead.
	 */
	public void ResetGame()
	{
		bullets = 100;
		startingBullets = 100;
		animDelay = NORMAL_ANIM_SPEED;
		reloadTimer = 0;
		finalScore = 0;
		shotsFired = 0;
		hits = 0;
		kills = 0;
		health = MAX_HEALTH;
		status = STATUS_NORMAL;
		civilianDeaths = 0;
	}

	public void ResetKeys()
	{
		//pretend all previously held keys were released
		for (int k = 0; k < keysPressed.length; k++)
		{
			keysPressed[k] = false;
		}
		// The idle frame shows on the next Render because the cued timer lets UpdateAnim step at
		// once.
		CueNewFrame();	//get idle animation
		animMode = ANIM_MODE_IDLE;
	}
	
	public int GetAccuracy()
	{
		if (shotsFired == 0)
			return 0;
		
		// Integer percent, truncated: 7 hits from 9 shots gives 700 / 9 = 77.
		return (hits * 100) / shotsFired;
	}
	public void ReloadWeapon()
	{
		if (reloadTimer != 0)	//already reloading
			return;

		Globals.GetGameCanvas().SetMessage("Reloading...", TIME_TO_RELOAD);
		// Update sees this deadline pass, refills through PickedUpAmmo and clears the timer so
		// another reload can start.
		reloadTimer = Globals.GetTick() + TIME_TO_RELOAD;
	}

	public void FireWeapon()
	{
		if (shotTimer > Globals.GetTick())	//can't shoot yet, still on cooldown
			return;

		// An empty gun starts a reload instead of firing, and the shot is not counted.
		if (bullets < 1)
		{
			ReloadWeapon();
			return;
		}

		// no map loaded
		if (Globals.curMap == null)
			return;

		
		// With reloadTimeMs at 0 the cooldown ends on the same tick, so the check above never
		// blocks a shot.
		shotTimer = Globals.GetTick() + reloadTimeMs;
		shotsFired++;
		bullets--;
		
		// Kept so a change of facing can cue a fresh frame at the end.
		byte prevDir = curDir;
		
		Point enemy;
		
		// If an enemy is very close, shoot at it
		enemy = Globals.enemyMgr.GetXYOffsetToClosestEnemy(x, y, (short) 16);
		// An x offset of FARTHEST_AWAY skips aiming at that enemy.
		if (enemy.x != EnemyMgr.FARTHEST_AWAY && Globals.curMap.PositionIsOnScreen((short)(x + enemy.x), y, (byte)30))
		{
			// In this close range the player only turns toward the enemy, then falls through to
			// the horizontal shot below.
			if (enemy.x > 0)
				curDir = Globals.DIR_RIGHT;
			else
				curDir = Globals.DIR_LEFT;
		}
		else
		{
			// Revert to normal logic
			// If an enemy is close, shoot at it diagonally
			enemy = Globals.enemyMgr.GetXYOffsetToClosestEnemy(x, y, (short) 80);
			// An enemy found in this wider search gets one diagonal shot, upward when its y offset
			// is negative, and the method returns before the facing-change check.
			if (enemy.x != EnemyMgr.FARTHEST_AWAY && Globals.curMap.PositionIsOnScreen((short)(x + enemy.x), y, (byte)0))
			{
				if (enemy.x > 0)
				{
					curDir = Globals.DIR_RIGHT;
					if (enemy.y < 0)
						Globals.projectileMgr.Add(Globals.DIR_UP_RIGHT, Globals.ENT_TYPE_PLAYER, bulletId, x, y, null);
					else
						Globals.projectileMgr.Add(Globals.DIR_DOWN_RIGHT, Globals.ENT_TYPE_PLAYER, bulletId, x, y, null);
					return;
				}
				curDir = Globals.DIR_LEFT;
				if (enemy.y < 0)
					Globals.projectileMgr.Add(Globals.DIR_UP_LEFT, Globals.ENT_TYPE_PLAYER, bulletId, x, y, null);
				else
					Globals.projectileMgr.Add(Globals.DIR_DOWN_LEFT, Globals.ENT_TYPE_PLAYER, bulletId, x, y, null);
				return;				
			}
		}
		
		// A horizontal shot needs left or right, so up and down use the last left/right facing.
		if (curDir == Globals.DIR_UP || curDir == Globals.DIR_DOWN)
			curDir = lastLeftRight;	//facing left/right when firing
		
		//always shoot horizontal
		Globals.projectileMgr.Add(curDir, Globals.ENT_TYPE_PLAYER, bulletId, x, y, null);
		
		// Only the close-range turn or the up/down mapping can change curDir here, so a new frame
		// is cued only then.
		if (prevDir != curDir)
		{
			CueNewFrame();
		}
	}

	public void UpdateAnimStopOnLastFrame()
	{
		// Like UpdateAnim but holds the last frame of the range: with start 7 and count 3 it steps
		// 7, 8, 9 and stays at 9.
		if (animTimer < Globals.GetTick())
		{
			if (curFrame+1 == curStartFrame + curFrameCount)
				return;

			curFrame = ((curFrame + 1) - curStartFrame) % curFrameCount + curStartFrame;
			animTimer = Globals.GetTick() + animDelay;
		}
	}

	public void UpdateAnim()
	{
		if (animTimer < Globals.GetTick())
		{
			// Wraps within the range: start 2, count 2 takes frame 3 to (4-2)%2+2 = 2. Math.abs
			// covers curFrame below a new range, e.g. curFrame 0 into start 2 gives |(1-2)%2|+2 =
			// 3.
			curFrame = Math.abs(((curFrame + 1) - curStartFrame) % curFrameCount) + curStartFrame;
			animTimer = Globals.GetTick() + animDelay;
		}
	}
	public void Update()
	{
		if (Globals.curMap == null)
			return;

		//check for reload completed
		if (reloadTimer != 0 && reloadTimer < Globals.GetTick())
		{
			// A finished reload adds startingBullets, capped at maxBullets.
			PickedUpAmmo();
			reloadTimer = 0;
		}

		// Previous position, restored when the new one is not valid.
		short bx = x;
		short by = y;
		
		// Movement is deltaMs / 15 in integer division: a 45 ms frame moves 3 pixels, and a frame
		// under 15 ms moves none.
		int speed = 15;
		// modify x,y depending on key presses
		if (controlLevel == CONTROL_NORMAL)
		{
			// Opposite keys held together cancel out.
			if (keysPressed[0])
				y -= (int)(Globals.deltaMs / speed);
			if (keysPressed[1])
				y += (int)(Globals.deltaMs / speed);
			if (keysPressed[2])
				x -= (int)(Globals.deltaMs / speed);
			if (keysPressed[3])
				x += (int)(Globals.deltaMs / speed);
		}
		// On map 0 beyond x 664, y snaps to 118 unless it is already between 115 and 122.
		if (Globals.curMap.mapId == 0)
			if (x > 664)
			{
				if (y <= 114 || y >= 123)
				{
					y = 118;
				}
			}
		
		
		// Both axes are restored together, so a blocked diagonal move does not slide along the
		// obstacle.
		if (!Globals.curMap.ValidPositionAccurate(x, y))
		{
			x = bx; y = by;
		}


		// The camera targets a point 32 pixels above the player's y.
		Globals.curMap.ScrollFollowXY(x, (short) (y - 32), MAP_SCROLL_PADDING);

		//sort by y in the drawing order list
		di.y = y;

		Globals.drawSort.Add(di);

	}
	public void CueNewFrame()
	{
		// Any tick above 1 passes the animTimer < GetTick test, so the next update steps the frame
		// at once.
		animTimer = 1;
	}
	public void Render(Graphics g)
	{
		if (Globals.curMap == null)
			return;

		if (controlLevel == CONTROL_FREEZE_AND_HIDE)
		{
			return;
		}

		// Holding any direction switches to walking; the return to idle happens in UpdateDirection
		// when all are released.
		if (keysPressed[0] || keysPressed[1] || keysPressed[2] || keysPressed[3])
		{
			if (animMode != ANIM_MODE_WALK)
			{
				CueNewFrame();
				animMode = ANIM_MODE_WALK;
			}
		}


		// Shoot and die keep the range already set; the die range comes from SetupDieAnim.
		switch (animMode)
		{
			case ANIM_MODE_SHOOT:
				break;
			case ANIM_MODE_DIE:
				break;
			case ANIM_MODE_WALK:
				animDelay = NORMAL_ANIM_SPEED;
				switch (curDir)
				{
					case Globals.DIR_LEFT:
						curStartFrame = 2; curFrameCount = 2;
						break;
					case Globals.DIR_RIGHT:
						curStartFrame = 0; curFrameCount = 2;
						break;
					case Globals.DIR_UP:		//up or down: face last left/right
					case Globals.DIR_DOWN:
						if (lastLeftRight == Globals.DIR_LEFT)
						{
							curStartFrame = 2; curFrameCount = 2;
						}
						else
						{
							curStartFrame = 0; curFrameCount = 2;									
						}
						break;
				}
				break;
			case ANIM_MODE_IDLE:
				// Idle uses a one-frame range, so UpdateAnim holds curFrame on the facing's base
				// frame.
				animDelay = IDLE_ANIM_SPEED;
				switch (curDir)
				{
					case Globals.DIR_LEFT:
						curStartFrame = 2; curFrameCount = 1;
						break;
					case Globals.DIR_RIGHT:
						curStartFrame = 0; curFrameCount = 1;
						break;
					case Globals.DIR_UP:		//up or down: face last left/right
					case Globals.DIR_DOWN:
						if (lastLeftRight == Globals.DIR_LEFT)
						{
							curStartFrame = 2; curFrameCount = 1;
						}
						else
						{
							curStartFrame = 0; curFrameCount = 1;									
						}
						break;
				}
				break;
		}
		// Dying stops on its last frame; every other mode loops.
		switch (animMode)
		{
			case ANIM_MODE_DIE:
				UpdateAnimStopOnLastFrame();
				break;
			default:
				UpdateAnim();
				break;

		}

		Point screen = Globals.curMap.WorldToScreen(x, y);

		graphic.blit(g, screen.x, screen.y, curFrame, 0, true);
	}

	public void RenderOverlay(Graphics g)
	{
		// The clip is reset to the full screen before the HUD is drawn.
		g.setClip(0,0,Globals.screenWidth,Globals.screenHeight);
		g.setColor(200,0,0);
		// Bar width equals health in pixels, so at MAX_HEALTH 50 it fills the 50-pixel outline.
		g.fillRect(3,3,health,6);
		g.setColor(255,0,0);
		g.drawRect(3,3,50,6);
		if (Globals.curMap.mapId == 4)
		{
			g.setColor(255,255,0);
		}
		else
		{
			g.setColor(255,255,255);
		}
		g.drawString("" + bullets, Globals.screenWidth - 23, 2, Graphics.TOP | Graphics.LEFT);

	}
	
	public void SetStatus(int newStatus)
	{
		status = (byte)newStatus;
	}
	public void ModifyDamage(int amount)
	{
		// A hidden player takes no damage or healing, and a player at 0 health ignores further
		// changes.
		if (controlLevel == CONTROL_FREEZE_AND_HIDE)
			return;
		if (health <= 0)
		{
			return;
		}
		health += amount;
		if (amount < 0)
		{
			// Death stops input, starts the death frames and the game-over state, and sets
			// dieTimer 2600 ms ahead so KeyDown leaves the game only after it passes.
			if (health < 1)
			{
				health = 0;
				ResetKeys();
				SetupDieAnim();

				SoundPlayer.playEffect(SoundPlayer.PDEAD);
				GameCanvas gc = Globals.GetGameCanvas();
				Globals.ClearCommands(gc);
				Globals.SetCommands(Globals.STATE_DIE, gc, gc);	//game over commands
				gc.SetState(Globals.STATE_DIE);			//game over state
				dieTimer = Globals.GetTick() + 2600;
				animDelay = DEATH_ANIM_SPEED;
				animTimer = Globals.GetTick() + DEATH_ANIM_SPEED;
			}
			else
			{
				switch (Globals.RandInt(3))
				{
					case 0: Globals.GetGameCanvas().SetMessage("Ouch!", 0); break;
					case 1: Globals.GetGameCanvas().SetMessage("Ahhh!", 0); break;
					case 2: Globals.GetGameCanvas().SetMessage("Urgh!", 0); break;
				}
				Globals.Vibrate(200);
			}
		}
		else
		{
			// Healing is capped: 45 plus 10 gives 50.
			if (health > PLAYER_MAX_HEALTH)
				health = PLAYER_MAX_HEALTH;
		}
	}
	public void AddHit()
	{
		hits++;
	}
	public void AddKill()
	{
		kills++;
	}
	public void SetXY(short inX, short inY)
	{
		x = inX;
		y = inY;
		// Update saves the just-set position as its fallback, so the new spot is kept even if the
		// map rejects it, while the camera and draw item follow it.
		Update();
	}
	public void SetX(short inX)
	{
		// Unlike SetXY this does not run Update.
		x = inX;
	}
	boolean CheckCollision(short objX, short objY, short dist)
	{
		// The x distance is compared in screen space and the y distance in world space; both must
		// be below dist.
		short dX = (short)Math.abs(Globals.curMap.WorldToScreenX(objX) - Globals.curMap.WorldToScreenX(x));
		short dY = (short)Math.abs(objY - y);
		if (dX < dist && dY < dist)
			return true;
		return false;
	}
	void SetupDieAnim()
	{
		animMode = ANIM_MODE_DIE;
		// Three death frames: 7-9 when facing left or down, 4-6 otherwise.
		curFrameCount = 3;
		switch (curDir)
		{
			case Globals.DIR_LEFT:
			case Globals.DIR_DOWN:
				curStartFrame = 7;
				break;
			case Globals.DIR_RIGHT:
			case Globals.DIR_UP:
				curStartFrame = 4;									
				break;
			default:
				curStartFrame = 4;
				break;
		}
		// ModifyDamage sets animTimer again after this call, so the first death frame is held for
		// DEATH_ANIM_SPEED.
		curFrame = curStartFrame;
		CueNewFrame();
	}

	public void PickedUpAmmo()
	{
		// Adds one starting load, capped: 200 plus 100 gives 250.
		if (bullets + startingBullets > maxBullets)
			bullets = maxBullets;
		else
			bullets += startingBullets;
	}

	public void ResetIdleTimer() {
		idleTimer = Globals.GetTick();
	}

	/**
	 * Resets facing, input and control for a new map; ammo and score are left to ResetGame.
	 */
	public void ResetForNewLevel()
	{
		animMode = ANIM_MODE_IDLE;
		haveKeycard = false;
		lastLeftRight = curDir = Globals.DIR_RIGHT;
		shotTimer = 0;
		controlLevel = CONTROL_NORMAL;

		ResetIdleTimer();
		ResetKeys();
	}

	public void GiveItem(byte itemId)
	{

	}
	public void KeyDown(int key)
	{
		// The idle timer resets on any key, even while controls are frozen.
		idleTimer = Globals.GetTick();

		if (controlLevel != CONTROL_NORMAL)
			return;

		// After death a key press only returns to the mission menu once dieTimer has passed.
		if (Globals.gameState == Globals.STATE_DIE)	//game over
		{
			if (dieTimer < Globals.GetTick())
			{
				Globals.KillGame();
				Globals.GetGameCanvas().KillTimer();
				Globals.app.ShowMenu(Globals.STATE_MISSION_MENU, Globals.missionId);
				SoundPlayer.playMidi(SoundPlayer.THEME);
			}
			return;
		}
		
		switch (key)
		{
			case Canvas.UP:
				keysPressed[0] = true;
				// Up and down change curDir but not lastLeftRight, which Render and FireWeapon
				// fall back to.
				curDir = Globals.DIR_UP;
				break;
			case Canvas.LEFT:
				keysPressed[2] = true;
				curDir = Globals.DIR_LEFT;
				lastLeftRight = curDir;
				break;
			case Canvas.DOWN:
				keysPressed[1] = true;
				curDir = Globals.DIR_DOWN;
				break;
			case Canvas.RIGHT:
				keysPressed[3] = true;
				curDir = Globals.DIR_RIGHT;
				lastLeftRight = curDir;
				break;
			case Canvas.FIRE:
				keysPressed[4] = true;
				FireWeapon();
				break;
		}
	}

	public void KeyUp(int key)
	{
		// Releasing a direction re-picks curDir from the keys still held, in the order up, down,
		// left, right.
		switch (key)
		{
			case Canvas.UP:
				keysPressed[0] = false;
				UpdateDirection();
				break;
			case Canvas.LEFT:
				keysPressed[2] = false;
				UpdateDirection();
				break;
			case Canvas.DOWN:
				keysPressed[1] = false;
				UpdateDirection();
				break;
			case Canvas.RIGHT:
				keysPressed[3] = false;
				UpdateDirection();
				break;
			case Canvas.FIRE:
				keysPressed[4] = false;
				break;

		}
	}

	public void UpdateDirection() {
		if (keysPressed[0])		//up
		{
			curDir = Globals.DIR_UP;
		} 
		else if (keysPressed[1])		//down
		{
			curDir = Globals.DIR_DOWN;
		} 
		else if (keysPressed[2])		//left
		{
			curDir = Globals.DIR_LEFT;
		} 
		else if (keysPressed[3])		//right
		{
			curDir = Globals.DIR_RIGHT;
		}
		else
		{
			// With no direction held, walking or shooting returns to idle; dying is left as is.
			if (animMode != ANIM_MODE_IDLE && animMode != ANIM_MODE_DIE)
			{
				CueNewFrame();
				animMode = ANIM_MODE_IDLE;
			}
		}
	}
}
