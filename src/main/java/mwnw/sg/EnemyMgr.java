package mwnw.sg;

import javax.microedition.lcdui.Graphics;

class EnemyMgr 
{
	private byte monstersSpawned = 0;
	private byte monstersToSpawn = 0;
	private byte monstersToKill = 0; 

	private static final byte MAX_ENEMIES = 8;

	//specifies the behaior of the monster when they get near bait...or do other non-standard movements
	public static final byte AI_TYPE_NORMAL=0;
	public static final byte AI_TYPE_MOVE_AROUND=1;//after attacking the player, run away in another direction
	public static final byte AI_TYPE_MOVE_AROUND_SOMETIMES=2;//after attacking the player more than once, 1/2 chance to run away
	public static final byte AI_TYPE_BAIT = 3; //sit and wait
	//monster types
	//these are used as an "index" for the enemy specific settings
	public static final byte ENEMY_SNAKEMAN	= 0;
	public static final byte ENEMY_APOPHIS = 1;
	public static final byte ENEMY_PEASANT = 2; //does not attack
	public static final byte ENEMY_TARANTULA = 3;
	public static final byte ENEMY_PEON = 4;
	public static final byte ENEMY_ATEN = 5;
	public static final byte ENEMY_TARANTULA2 = 6;//version of tarantula that always uses melee
	//gfx only types...these have no preloaded graphic, one must be passed to Add, so keep them in high indexes
	public static final byte ENEMY_GRAPHIC_TYPES=7;
	public static final byte ENEMY_GRAPHIC_ROBOGUN=7;
	public static final byte ENEMY_GRAPHIC_EXPLODING=8;
	public static final byte ENEMY_GRAPHIC_BAIT = 9;
	public static final byte ENEMY_GRAPHIC_ATTRACTOR = 10;
	public static final byte ENEMY_SETTINGS_COUNT=11;//should always be the highest number plus one
	
	public static final short ENEMY_DEFAULT_ANIM_DELAY = 200;
	public static final byte ENEMY_SHOOT_DISTANCE_PIXELS = 0;//how close do we need to be to shoot
	public static final byte ENEMY_SHOOT_TOO_CLOSE_DISTANCE_PIXELS=0; //this is the "melee" distance where enemy just hits the player
	public static final byte ENEMY_HEIGHT_SHOOT_SPACING=16;//how many vertical pixels can be off and still attack
	public static final short FARTHEST_AWAY=10000; //starting value when searching for the closest enemy
	public static final short RUN_AWAY_MS=2200; //how long to run away after a shot/melee
	public static final byte ANIM_NOT_USED=127;
	private static final byte MELEE_ATTACK=-2;
	public static final byte SPAWN_BOSS_LAST=-2;
	
	private static final byte DISTANCE_REQUIRED_FOR_BAIT_X=30;
	private static final byte DISTANCE_REQUIRED_FOR_BAIT_Y=20;
	
	private static final byte ENEMY_LOGIC_NORMAL=0;
	private static final byte ENEMY_LOGIC_WAIT_TO_EXIT=1;
	private static final byte ENEMY_LOGIC_SPAWN_BOSS=2;
	
	private static final byte ENEMY_FANMAN_HIT_DISTANCE=12;
	
	private long spawnTimer=0;
	private short spawnRate = 2100;
	
	
	// an array of enemies
	private Enemy[] enemies = new Enemy[MAX_ENEMIES];
	private long curTick;
	private short playerConvertedX;
	private short playerY;
	private EnemySettings[] settings = new EnemySettings[ENEMY_SETTINGS_COUNT];
	private byte monsterTypeToSpawn;//what monster to spawn
	private byte monsterTypeToSpawnSecondary;//what monster to spawn
	private byte oddsOfSpawningSecondary;//chance out of 100 to spawn the secondary type
	private byte totalMonstersToKill;
	private byte monstersKilled; //how many monsters have we killed?
	private byte maxEnemiesOnScreen;
	private byte monstersActiveNow; //how many monsters alive now?
	private byte monsterBulletType;
	private short tempOldX, tempOldY;//for use in update when moving and checking boundaries
	private byte monsterBulletTypeSecondary;
	private byte logic;
	private long logicTimer; //uesd for delays
	
	
	
	
	//one preloaded graphic per enemy type
	private Graphic[] images = new Graphic[ENEMY_GRAPHIC_TYPES];
	public EnemyMgr()
	{
		//init our enemy settings array
		for (byte a=0;a<ENEMY_SETTINGS_COUNT;a++)
		{
			settings[a]=new EnemySettings(a);//create our enemy settings object...these hold data for reference in our images and such
		}
		
	}

	
	
	//re-initialize all of our enemies and other crap
	public boolean Init()
	{
	try
	{
		Kill();//start over
		monstersKilled=0;
		monstersSpawned=0;
		monstersActiveNow=0;
		logic = ENEMY_LOGIC_NORMAL;
		SetMonstersToKillCount(Globals.logic.monstersToKill);
		// A base of 4 enemies on screen becomes 5 at difficulty 1 or 2, 6 at 3 and 7 at 4. It
		// never goes above MAX_ENEMIES because Add only has 8 slots.
		maxEnemiesOnScreen = (byte)MaxEnemiesOnScreenAdjusted(4); 
		// A base of 2100 ms becomes 1400 at difficulty 1, 1050 at 2, 700 at 3 and 525 at 4.
		spawnRate	= (short)SpawnRateAdjusted(2100);
		monsterBulletType=ProjectileMgr.PROJECTILE_BULLET;
		monsterBulletTypeSecondary=MELEE_ATTACK;//melee...
		//default to no secondary type
		monsterTypeToSpawnSecondary=ANIM_NOT_USED;
		
		// Only monsters[0] is spawned. The secondary type fields are set to unused values here.
		monsterTypeToSpawn = Globals.logic.monsters[0]; 
	
		//FIXME??? setup secondary monster type..
		//TODO:need to know what this logic package is asking for, and just setup settings related to that
		monsterTypeToSpawnSecondary=ANIM_NOT_USED;
		oddsOfSpawningSecondary = Globals.logic.spawnOdds;
		//hard-code special cases
		switch(Globals.logic.monsters[0])
		{
			// Tarantulas spawned by this manager use melee, so their swing does the damage instead
			// of a projectile.
			case ENEMY_TARANTULA:monsterBulletType=MELEE_ATTACK;
			break;
					
		}
		
		//load the graphics for the enemy type the logic asked for
		if (LoadMonsterType(monsterTypeToSpawn)==true)
		{
			
			return true;
		}
		else
			return false;
		
	}
	catch (Exception e)
	{
		return true;
	}	
	}
	
	/**
	 * Empties every slot and releases all enemy and preloaded graphics. LoadMonsterType rebuilds
	 * the image entry for a type before that type can draw again.
	 */
	public void Kill()
	{
		
		for (int c=0;c<MAX_ENEMIES;c++)
		{
			if (enemies[c]!=null)
			{
				enemies[c].state=Globals.ENT_STATE_DELETED;
				if (enemies[c].graphic!=null)
				{
					enemies[c].graphic.Kill();
				}
				enemies[c].graphic=null;
			}
		}//enemy loop
		for (int c=0;c<ENEMY_GRAPHIC_TYPES;c++)
		{
			if (images[c]!=null)
				images[c].Kill();
			images[c]=null;
		}
		
		System.gc();
	}//kill
	
	
	//puts a new enemy into the first free slot, returns false if there is none
	public boolean Add(byte type, byte projectileType, short x, short y, Graphic graphic)
	{
		for (int c=0;c<MAX_ENEMIES;c++)
		{
			if (enemies[c]==null)
			{
				enemies[c] = new Enemy();//create the object 1 time
				// The slot index is stored once, when the slot object is first created. Slots are
				// reused afterwards, never reallocated.
				enemies[c].di.index=(byte)c;//sets the sub index for drawsort
			}
			if (enemies[c].state==Globals.ENT_STATE_DELETED)
			{
				//this is a new guy that will express themselves on the screen
				enemies[c].type=type;
				enemies[c].x=x;
				enemies[c].y=y;
				enemies[c].health = settings[type].defaultHealth;
				enemies[c].subState=Globals.ENT_SUBSTATE_STOPPED;
				//state is the "behavior" or AI state...monster could be chasing, running away, whatever
				enemies[c].state=Globals.ENT_STATE_LOOK_FOR_BAIT; 
				enemies[c].stateTimer=0;
				enemies[c].animTimer=0;
				enemies[c].speedDivisor = settings[type].speedDivider;
				enemies[c].spawnedItem=0;
				enemies[c].curAnim=0;
				enemies[c].curFrame=0;
				enemies[c].projectileType=projectileType;
				// TARANTULA2 is always melee, whatever projectile type the caller passes.
				if (type==ENEMY_TARANTULA2)
					enemies[c].projectileType=MELEE_ATTACK;
				enemies[c].timesShot=0;
				enemies[c].animSpeedMs = ENEMY_DEFAULT_ANIM_DELAY;
				enemies[c].hitTimer=0;
				
				// Only types below ENEMY_GRAPHIC_TYPES have a preloaded image. Types 7 and up must
				// be given a graphic here.
				if (graphic == null)
				{
					//only the preloaded types have a graphic of their own
					if (type<ENEMY_GRAPHIC_TYPES)
						enemies[c].graphic = images[enemies[c].type];
				}
				else
				{
					enemies[c].graphic=graphic;
				}
				monstersActiveNow++;
				return true;
			}
		}//enemy loop
		return false;
	}
	
	public void Update()
	{
		
		curTick=Globals.GetTick();
		
		playerConvertedX=Globals.curMap.WorldToScreenX(Globals.thePlayer.x);
		playerY = Globals.thePlayer.y;
		

		
		// Spawning stops only during WAIT_TO_EXIT. Once logicTimer passes, the logic switches to
		// SPAWN_BOSS, which takes the else branch and spawns again.
		if (logic==ENEMY_LOGIC_WAIT_TO_EXIT)
		{
			if (logicTimer<curTick)
			{
				logic=ENEMY_LOGIC_SPAWN_BOSS;
				Globals.runScriptASAP=true;
			}
		}
		else
		{
			//if there are still monsters left to spawn, then do so at our rate.....
			if (spawnTimer<curTick)
			{
				// The next spawn check is one full spawnRate away plus a random extra from
				// RandInt(spawnRate). With the base 2100 ms and difficulty 0, that is 2100 ms plus
				// the random part.
				spawnTimer=curTick+spawnRate+Globals.RandInt(spawnRate);//between one and two spawn periods
				
				
				
				if (monstersSpawned<monstersToSpawn)
				{
					if (monstersActiveNow<maxEnemiesOnScreen)
					{
						short x = 0;
						short y = 0;
						boolean validPosition = false;
						// A forced spawn point of (0,0) is read as "not set", so forced spawns
						// can't be at the world origin.
						if (Globals.logic.forceSpawnX!=0|| Globals.logic.forceSpawnY!=0)
						{
							x=Globals.logic.forceSpawnX;
							y=Globals.logic.forceSpawnY;
							validPosition=true;
						}
						else //normal random spawing
						{
								
							//pick a random x and y at about the same location as the player
							x=(short)(Globals.thePlayer.x+Globals.screenWidth+Globals.RandInt(20));
							// The spawn point is one screen width plus a random offset to the
							// player's right, within about 25 pixels of the player's y.
							y=(short)(Globals.thePlayer.y+(Globals.RandInt(50))-25);
							//see if it's a descent position
							if (Globals.RandInt(3)!=0)
								validPosition=Globals.curMap.ValidPosition(x,y);
							if (validPosition==false)
							{
								x=(short)(Globals.thePlayer.x-Globals.screenWidth-Globals.RandInt(20));
								validPosition=Globals.curMap.ValidPosition(x,y);
							}
						}					
							if (validPosition==true)
							{
								if (Add(monsterTypeToSpawn, monsterBulletType, x, y, null)==true)
								{
									monstersSpawned++;
								}
								else
								{
									// Add only fails when all MAX_ENEMIES slots are busy,
									// including dying ones, so spawning backs off 3500 ms before
									// trying again.
									spawnTimer=curTick+3500;
								}
							}//enemy spawn
						}//mensters active less than max monsters on screen
					
				}//enough monsters on screen
				
			}//can spawn another ??
		}
		
		if (enemies==null)
			return;
		
		
		
		for (byte c=0;c<MAX_ENEMIES;c++)
		{
			//do some simple updates and checks
			if (enemies[c] != null)//in use ??
			{
				if (enemies[c].state!=Globals.ENT_STATE_DELETED)
				{
					switch (enemies[c].type)
					{
						//do some stuff for special case baddies
						case ENEMY_PEASANT:
						{
							PeasantThink(enemies[c]);
							break;
						}
						default:
						{
							EnemyThink(enemies[c]);
							break;
						}
					}//switch monster type
					// The draw sort uses y, so enemies lower on screen are drawn over higher ones.
					enemies[c].di.y = enemies[c].y;
					//set up our drawinfo object to insert into the list..
					Globals.drawSort.Add(enemies[c].di);
				}
			}//enemy[c] useed
		}//loop
	}//update
	
	public void RenderEnemy(Graphics g, byte enemy)
	{
		if (enemies[enemy]==null || enemies[enemy].state==Globals.ENT_STATE_DELETED)
			return;
		Point p = Globals.curMap.WorldToScreen(enemies[enemy].x,enemies[enemy].y);
		
		//FIXME: hardcoding alpha on statiks
		enemies[enemy].graphic.blit(g,p.x,p.y,enemies[enemy].curFrame,enemies[enemy].curAnim,true);
	}
	
	 // checks collision with an enemy.
	 short CheckCollision(short x, short y, short radius) 
	 {
			short curConvertedX=Globals.curMap.WorldToScreenX(x);

			short lengthX;
			short lengthY;

			// loop through our enemies
			for (short c=0; c < MAX_ENEMIES; c++) 
			{
			    // if this enemy exists
		        if (enemies[c] != null && enemies[c].state!=Globals.ENT_STATE_DELETED && enemies[c].state!=Globals.ENT_STATE_DEAD)  
		        {
		            // check for collision
		        	lengthX=(short)Math.abs(curConvertedX-Globals.curMap.WorldToScreenX(enemies[c].x));
		        	lengthY=(short)Math.abs(y-enemies[c].y);
		        	
		        	//simple square check
		            if (lengthX < radius && lengthY < radius) 
		            	return c;
		        }
			}//enemy free space check
			// no collision
			return -1;
	}	
 
	    /**
	     * The player's hit counter increases before the index is checked, so every call counts as
	     * a hit, even for an empty slot.
	     */
	    void AddDamageToEnemy(short damagedEnemyIndex, byte damage) 
	    {
	    	Globals.thePlayer.AddHit();
	    	Enemy damagedEnemy=enemies[damagedEnemyIndex];
	        if (damagedEnemy == null)
	        {
	        	return;
	        }
	    	damagedEnemy.health -= damage;
	        // Health below 1 kills. The enemy enters state 2 and keeps its slot for 5000 ms.
	        if (damagedEnemy.health<1) 
	        {
	        	damagedEnemy.animSpeedMs=settings[damagedEnemy.type].deathAnimMs;
	        	Globals.thePlayer.AddKill();
	        	damagedEnemy.state=Globals.ENT_STATE_DEAD; 

	            //add trophy
	        	AddTrophy(damagedEnemy);
	            damagedEnemy.stateTimer=Globals.GetTick()+5000;

	            //select the death animation for the direction we last faced
	            if (damagedEnemy.lastDir==Globals.DIR_LEFT)
	            {
	            	damagedEnemy.curAnim=settings[damagedEnemy.type].leftDeathAnim;
	           	 damagedEnemy.curFrame=settings[damagedEnemy.type].dieLeftStartFrame;
	            }
	            else
	            {
	             damagedEnemy.curAnim=settings[damagedEnemy.type].rightDeathAnim;
		           	 damagedEnemy.curFrame=settings[damagedEnemy.type].dieRightStartFrame;
	            }
	            damagedEnemy.framesInAnim=settings[damagedEnemy.type].deathFrames;
	            damagedEnemy.animStartFrame = damagedEnemy.curFrame;
	            damagedEnemy.animTimer = Globals.GetTick()+damagedEnemy.animSpeedMs;
	            if (damagedEnemy.type==ENEMY_PEASANT)//peasant
	            {
	            	Globals.GetGameCanvas().SetStatusMessage("Civilian Killed!", (byte)0);
	            	// Taking one off monstersSpawned lets the spawner make one more enemy to
	            	// replace the civilian.
	            	monstersSpawned--;
	            	Globals.thePlayer.civilianDeaths++;
	            	// The tenth civilian death loads script 4 and asks for it to run at once.
	            	if (Globals.thePlayer.civilianDeaths>=SGPlayer.CIVILIAN_CASUALTIES_TO_LOSE)//check to see if we have killed enough civilians..bad bad bad
	            	{
	            		//game over time
	                	if (Globals.logic.LoadScript((byte)4)==false)
	                	{
	                		//nothing to do if the script fails to load
	                	}
	                	Globals.runScriptASAP=true;
	            	}
	            }
	        } // end dead
	        else
	        {
	        	//au yowww.
	        	damagedEnemy.targetY=0;
	        	damagedEnemy.stateTimer=Globals.GetTick()+settings[damagedEnemy.type].painStunMs;
	        	damagedEnemy.subState=Globals.ENT_SUBSTATE_STOPPED;//not walking for the moment
	        	if (damagedEnemy.lastDir==Globals.DIR_LEFT)
	            {
	            	damagedEnemy.curAnim=settings[damagedEnemy.type].walkLeftAnim;
	           	 damagedEnemy.curFrame=settings[damagedEnemy.type].walkLeftStartFrame;
	            }
	            else
	            {
	             damagedEnemy.curAnim=settings[damagedEnemy.type].walkRightAnim;
		           	 damagedEnemy.curFrame=settings[damagedEnemy.type].walkRightStartFrame;
	            }
	        	if (damagedEnemy.hitTimer<curTick)
	        	{
	        		// The pain animation can restart at most once per two painStunMs. The stun in
	        		// stateTimer above still applies on every hit. curTick is the value from the
	        		// last Update.
	        		damagedEnemy.hitTimer=curTick+(settings[damagedEnemy.type].painStunMs*2);
	        		
	        		//play the pain anim if this type has one
	        		if (settings[damagedEnemy.type].painFrames!=ANIM_NOT_USED)
	        		{
	        			if (damagedEnemy.lastDir==Globals.DIR_LEFT)
	        			{
	        				damagedEnemy.curAnim=settings[damagedEnemy.type].painLeftAnim;
	        				damagedEnemy.curFrame=settings[damagedEnemy.type].painLeftStartFrame;
	        			}
	        			else
	        			{
	        				damagedEnemy.curAnim=settings[damagedEnemy.type].painRightAnim;
	        				damagedEnemy.curFrame=settings[damagedEnemy.type].painRightStartFrame;
	        			}
	        		
	        			damagedEnemy.framesInAnim=settings[damagedEnemy.type].painFrames;
	        			damagedEnemy.animStartFrame = damagedEnemy.curFrame;
	        			damagedEnemy.animTimer = Globals.GetTick()+200;
	        			//we dont want to attack right away so give him el time out go
	        			if (damagedEnemy.state==Globals.ENT_STATE_LOOK_FOR_BAIT)
	        				damagedEnemy.state=Globals.ENT_STATE_CHASE;
	        		}
	        	}
	        }	
	    }	
	    
	    //returns out the X and Y distance to a close enemy
	    //required-x and y is where the bullet is for reference
	    //this returns x and y means offset, it does not return absolute coords
	    //x of FARTHEST_AWAY means no enemies near bullet
	    Point GetXYOffsetToClosestEnemy(short x, short y, short radius)
	    {
	    	Point closestOffset= new Point();
	    	closestOffset.x=FARTHEST_AWAY;
	    	short lengthX, lengthY;

            short curConvertedX=Globals.curMap.WorldToScreenX(x);
			for (int c=0; c < MAX_ENEMIES; c++) 
			{
			    // if this enemy exists
		        if (enemies[c] != null  && enemies[c].state!=Globals.ENT_STATE_DELETED && enemies[c].state!=Globals.ENT_STATE_DEAD && settings[enemies[c].type].aiType!=AI_TYPE_BAIT) 
		        {
		        	//calculate the x and y distance to this enemy
		        	short enemyConvertedX=Globals.curMap.WorldToScreenX(enemies[c].x);
		        	
		        	lengthX=(short)(Math.abs(enemyConvertedX- curConvertedX));
		        	lengthY=(short)(Math.abs(enemies[c].y - y));
		        	//if we have found a closer enemy so far than set to our closest one yet
		    		if (lengthX<Math.abs(closestOffset.x) )
		    		{
			        	if (lengthY<radius)
		        		{
		        			closestOffset.x=(short)(enemyConvertedX-curConvertedX);
		        			closestOffset.y=(short)(enemies[c].y-y);
		        		}
		    		}
		        }//calculattion
			}//enemy free space check
			return closestOffset;
	    }
	    
	    void ExitAndRunScript(int ms)
	    {
	    	logicTimer=Globals.GetTick()+ms;
	    	logic=ENEMY_LOGIC_WAIT_TO_EXIT;
	    }
	    //how many things to kill total for this level?
	    public void SetMonstersToKillCount(byte newAmount)
		{
			// Resets both counters and makes the kill target equal to the spawn count after the
			// difficulty adjustment.
			monstersSpawned=0;//didn't spawn them yet
			monstersKilled=0;//didn't kill them yet
			monstersToSpawn=AdjustForDifficulty(newAmount);
			monstersToKill=monstersToSpawn;
		}
	    
		
		
		//--------------------
		//just spawns whatever we wanna spawn
		private void SpawnRandomItem(Enemy spawnFrom)
		{
			if (spawnFrom==null)
				return;
			if (spawnFrom.type==ENEMY_PEASANT)
				return;//civilans dont spawn items
			if (Globals.RandInt(5)==1)//1 in 5
			{
				Globals.projectileMgr.Add((byte)1, (byte)1,ProjectileMgr.PROJECTILE_HEALTH,spawnFrom.x,spawnFrom.y,null);	
			}
				
		}
		
	    //called by EnemyThink to update the animation FRAME based on its timer...does not switch animations or timers
	    private void EnemyUpdateAnim(Enemy d)
	    {
	    	if (d==null)
	    		return;
	    	//see if we have hit the next animation frame	
	 	   if (d.animTimer<Globals.GetTick())
	 	   {
	 		 //select our next animation frame
	 		   
	 		  d.curFrame=(byte)(Math.abs(((d.curFrame+1)- d.animStartFrame)%d.framesInAnim)+ d.animStartFrame);
	 		 	//reset our animation timer
	 		  d.animTimer=Globals.GetTick()+d.animSpeedMs;
	 	   }		
	    }
	    
	    //think goign on right here happening in the very bones
	    private void EnemyThink(Enemy d)
	    {
	    	if (d==null)
	    		return;
	    	
	        short curConvertedX=Globals.curMap.WorldToScreenX(d.x);
	        if (d.state==Globals.ENT_STATE_DEAD)
	        {
	        	ProcessEnemyDeath(d);
	        	return;
	        }
	        if (d.stateTimer<curTick)
	        {
	        	if (d.state==Globals.ENT_STATE_LOOK_FOR_BAIT)
	        	{
		        	//find a new target or take action!
		        	Enemy closest = GetClosestBait(d);
		        	if (closest!=null)//see if we have some stunt bait
		        	{
		        		d.convertedTargetX=Globals.curMap.WorldToScreenX(closest.x);
		        		d.targetY=closest.y;
	        			d.subState=Globals.ENT_SUBSTATE_RUNNING;
		        	}
		        	else
		        	{
		        		d.state=Globals.ENT_STATE_CHASE;//no bait, go after the player
		        	}
		        	d.stateTimer=0;
	        	}
	        	else
	        	if (d.subState==Globals.ENT_SUBSTATE_SHOOTING)//we were shooting? - or attacking
	        	{
	        		//aiType
	        		if (settings[d.type].aiType==AI_TYPE_MOVE_AROUND && d.timesShot>0)//attak!
	        		{
	        			//move away for a second
	        			RunAwayFromPlayer(d);
	    	        	// Running away lasts RUN_AWAY_MS plus a random extra, then the enemy
	    	        	// rethinks from subState 1.
	    	        	d.stateTimer=(curTick+RUN_AWAY_MS+(Globals.RandInt(RUN_AWAY_MS)));
	        			d.timesShot=0;
	        		}
	        		else
	        		if (settings[d.type].aiType==AI_TYPE_MOVE_AROUND_SOMETIMES && d.timesShot>1 && Globals.RandInt(2)==1)//attak!
	        		{
	        			//move away for a second
	        			RunAwayFromPlayer(d);
	    	        	d.stateTimer=(curTick+RUN_AWAY_MS+(Globals.RandInt(RUN_AWAY_MS)));
	        			d.timesShot=0;
	        		}
	        		else
	        		{
	        			HitCloseBait(d);
	        			//didn't run away, start moving again
	        		 	d.subState=Globals.ENT_SUBSTATE_RUNNING;
			        	d.stateTimer=(curTick+200+(Globals.RandInt(400)));
			        	
	        		}//look for bait or attack
	        	}
	        	else//normal move to target
	        	{
	        	// While a bait target is set, each rethink pushes stateTimer 200 ms or more ahead,
	        	// and the bait walk below only runs once that timer has passed.
	        	if (d.targetY != 0) 
	        		d.stateTimer=(curTick+200+(Globals.RandInt(400)));
	        	
	        	if (d.state==Globals.ENT_STATE_CHASE)
	        	{
	        	//stalk the poor soul, horribly horribly!
	            MoveTowardsTargetDiagonal(d, playerConvertedX, playerY);
		        
		        //are we close enough to attack ??
	            if (Math.abs(playerConvertedX-curConvertedX) < ENEMY_SHOOT_DISTANCE_PIXELS+settings[d.type].enemyAttackDistancePixelsMod)
		        {
		        	//see if we are too close to attack
	            	if (Math.abs(playerConvertedX-curConvertedX) < ENEMY_SHOOT_TOO_CLOSE_DISTANCE_PIXELS+settings[d.type].enemyAttackTooClosePixelsMod )
	            	{
	            		//too close, so walk away from the player for a while
	            		if (curConvertedX<playerConvertedX)
	                 		 SetDir(d,Globals.DIR_LEFT);
	                 	 else
	                 		 SetDir(d,Globals.DIR_RIGHT);
	            		d.subState=Globals.ENT_SUBSTATE_RUNNING;
	            		d.stateTimer=curTick+600+(Globals.RandInt(2000));
	            		
	            		
	            	}
	            	else
	            	{
	            		//we are close enough on the X axis,
	                	//so lets see if we shoot or...something else
	                	boolean shoot = IsOnSameYAsPlayer(d);
	                	 d.subState=Globals.ENT_SUBSTATE_STOPPED;
	                	 if (shoot==false)
	                	 {
		                	 d.framesInAnim=settings[d.type].framesInDirAnim;
		 	        		 d.stateTimer=(curTick+100);
		 	        		 d.subState=Globals.ENT_SUBSTATE_RUNNING;//no shoot, not aligned, stupid monster
	                	 }	
	                	 else
		                 {
		                 	 if (curConvertedX-playerConvertedX<0)
		                 		 d.dir=Globals.DIR_RIGHT;
		                 	 else
		                 		 d.dir=Globals.DIR_LEFT;
		 	        		 //set next frame to shoot
		 	        		 SetupSwing(d,d.dir);

			                 // Melee enemies fire no projectile here. Their damage is applied when
			                 // the swing reaches its last frame.
			                 if (d.projectileType!=MELEE_ATTACK)
				                 Globals.projectileMgr.Add(d.dir, Globals.ENT_TYPE_ENEMY,d.projectileType,d.x,d.y,null);
					        d.animTimer=Globals.GetTick()+200;
					        d.subState=Globals.ENT_SUBSTATE_SHOOTING;
		 	        		// The attack lasts the whole swing plus a cooldown. For example, 3
		 	        		// shoot frames at 200 ms plus shootSpeedMs 500 gives 1100 ms.
		 	        		d.stateTimer=((settings[d.type].shootAnimFrames*d.animSpeedMs)+Globals.GetTick()) + settings[d.type].shootSpeedMs;
		 	        		d.alreadyAttacked=0;
		                 }
	            	}//close or farther
            	
	            }   // no attack     
		        else
		        {
		        	//start moving again
		        	d.subState=Globals.ENT_SUBSTATE_RUNNING;
		        }
	        	}//attack enemy
	        	}//normal move
	        }//state timer
	        
	        //are we stalking the player
	        if (d.subState==Globals.ENT_SUBSTATE_RUNNING)
	        {
	        	//do we have a delayed targetY? if so then use that instead
                if (d.targetY != 0 && d.stateTimer<curTick)
                {
                	MoveTowardsTargetDiagonal(d, d.convertedTargetX, d.targetY);
	                // The bait counts as reached inside a 30 by 20 pixel box, the same box
	                // HitCloseBait uses to apply damage.
	                if (Math.abs(curConvertedX - d.convertedTargetX) < DISTANCE_REQUIRED_FOR_BAIT_X && Math.abs(d.y-d.targetY) < DISTANCE_REQUIRED_FOR_BAIT_Y) 
	                {
	                	// A targetY of 0 means no bait target, so bait standing exactly at y 0 can
	                	// never be walked to.
	                	d.targetY=0;
			        //set next frame to shoot
			        SetupSwing(d, d.lastDir);
			        //start animation
			        d.animTimer = Globals.GetTick() + 200;
			        d.state=Globals.ENT_STATE_CHASE;
			        d.subState=Globals.ENT_SUBSTATE_SHOOTING;
			        
	                d.stateTimer=((settings[d.type].shootAnimFrames*d.animSpeedMs)+Globals.GetTick())+ settings[d.type].shootSpeedMs;  
	                d.alreadyAttacked=0;
	                return;
	                }
                }
	        }
	        
	        //ok now we do our normal biz
	        if (d.subState==Globals.ENT_SUBSTATE_RUNNING)
	        {
	       	 EnemyUpdateAnim(d);
	       	 //set the old x
	       	 tempOldX = d.x;
	         tempOldY = d.y;
				// The step is in whole pixels: deltaMs 50 with speedDivisor 8 moves 6 pixels. Any
				// frame shorter than speedDivisor moves nothing. Diagonal directions move the full
				// step on both axes.
				int amountToMove=(int)(Globals.deltaMs/d.speedDivisor);
				switch (d.dir) 
				{
				case Globals.DIR_LEFT:
					d.curAnim  = settings[d.type].walkLeftAnim;
					d.lastAnim = d.curAnim;
					d.lastDir  = Globals.DIR_LEFT;
					d.x -= amountToMove;
					break;
				case Globals.DIR_RIGHT:
					d.curAnim  = settings[d.type].walkRightAnim;
					d.lastAnim = d.curAnim;
					d.lastDir  = Globals.DIR_RIGHT;
					d.x += amountToMove;
					break;
				case Globals.DIR_UP:
					d.curAnim=d.lastAnim;
					d.y -= amountToMove;
					break;
				case Globals.DIR_DOWN:
					d.curAnim=d.lastAnim;
					d.y += amountToMove;
					break;
				case Globals.DIR_UP_RIGHT:
					d.curAnim  = settings[d.type].walkRightAnim;
					d.lastAnim = d.curAnim;
					d.lastDir  = Globals.DIR_RIGHT;
					d.x += amountToMove;
					d.y -= amountToMove;
					break;
				case Globals.DIR_DOWN_RIGHT:
					d.curAnim  = settings[d.type].walkRightAnim;
					d.lastAnim = d.curAnim;
					d.lastDir  = Globals.DIR_RIGHT;
					d.x += amountToMove;
					d.y += amountToMove;
					break;
				case Globals.DIR_UP_LEFT:
					d.curAnim  = settings[d.type].walkLeftAnim;
					d.lastAnim = d.curAnim;
					d.lastDir  = Globals.DIR_LEFT;
					d.x -= amountToMove;
					d.y -= amountToMove;
					break;
				case Globals.DIR_DOWN_LEFT:
					d.curAnim  = settings[d.type].walkLeftAnim;
					d.lastAnim = d.curAnim;
					d.lastDir  = Globals.DIR_LEFT;
					d.x -= amountToMove;
					d.y += amountToMove;
					break;
					
				}//switch on walking direction
	
				//FIXME: BIG HACK TO JUST KEEP THE GUYS THE HELL OFF THE BLACKBOARD
				if (Globals.curMap.mapId==0)
				{
					// On map 0, right of x 664, any y outside 115..122 is pulled back to 120.
					if (d.x>664) 
					{
						if (d.y>=123 || d.y<=114)
						{
							d.y=120;//FIXME: Need to write a ValidPositionForRect or somesuch....
						}
					}
				}
				//END HACK
				
				
				//now check for a valid position to see if we just walked in to a wall
				if (Globals.curMap.ValidPosition(d.x, d.y)==false) 
				{
					//no good walking there son
					d.x = tempOldX;
					d.y = tempOldY;
					//move up or down for a second

		 			if (Globals.RandInt(2)==1) //up and down
		        	{
			        	d.dir=Globals.DIR_DOWN;
		                
			        }else                         	
			        	d.dir=Globals.DIR_UP;
				    d.stateTimer=curTick + 1000+(Globals.RandInt(1000));        	
			    	
				}
	        }
	        else
	        if (d.subState==Globals.ENT_SUBSTATE_SHOOTING)
	        {
	        	//kick back and enjoy the swing...
				if ((d.lastDir==Globals.DIR_LEFT && d.curFrame+1 < settings[d.type].leftShootAnimStartFrame+settings[d.type].shootAnimFrames)||
					(d.lastDir==Globals.DIR_RIGHT && d.curFrame+1<  settings[d.type].rightShootAnimStartFrame+settings[d.type].shootAnimFrames))
					 EnemyUpdateAnim(d);
				else
				{
					if (d.projectileType==MELEE_ATTACK)
					{
						//should only be 1 attack even if muliple anim frames
			        	if ( d.alreadyAttacked==0)
						{
							if (Math.abs(curConvertedX - playerConvertedX) < ENEMY_SHOOT_DISTANCE_PIXELS+ settings[d.type].enemyAttackDistancePixelsMod)
						      {
							       if (Math.abs(curConvertedX - playerConvertedX) >= ENEMY_SHOOT_TOO_CLOSE_DISTANCE_PIXELS+ settings[d.type].enemyAttackTooClosePixelsMod) 
							        {
							       	 
							        	 if (IsOnSameYAsPlayer(d))
										{
											Globals.thePlayer.ModifyDamage(-settings[d.type].damage);//hit the main dude	
										}
							        }
							        
						      }//check to be sure im close enough for the final swing
							//see if I hit bait
							HitCloseBait(d);
							d.timesShot++;
							d.alreadyAttacked=1;
						}
						
					}//melee attack
				}
	        }
	        
		    
	    }
	    
	    /**
	     * Directions 2 and 3 keep the current animStartFrame, so vertical moves go on with the
	     * last horizontal walk frames.
	     */
	    private void SetDir(Enemy d, byte newDir) 
	    {
	    	if (d == null)
	    		return;
	    	
	    	d.dir			=newDir;
			d.framesInAnim	=settings[d.type].framesInDirAnim;
			switch(newDir)
			{
			
				case Globals.DIR_UP_LEFT:
				case Globals.DIR_LEFT:
				case Globals.DIR_DOWN_LEFT:
					d.animStartFrame=settings[d.type].walkLeftStartFrame;
					break;
				case Globals.DIR_RIGHT:
				case Globals.DIR_UP_RIGHT:
				case Globals.DIR_DOWN_RIGHT:
					d.animStartFrame=settings[d.type].walkRightStartFrame;
					break;
			}
	    }
	    
	    //right quick we can just load whatever we need here, in early versions we can hard code and have simple logic
	    //paths in here, in later versions we should look up what was passed to us via the logic system
	    //returns true on success or false on fail, cant fail right now
		private boolean LoadMonsterType(byte type)
		{
			
			
			switch (type)
			{
				case ENEMY_SNAKEMAN:
				{
					if (images[ENEMY_SNAKEMAN]==null)
					{
						images[ENEMY_SNAKEMAN] = new Graphic();
					}			
			        images[ENEMY_SNAKEMAN].Load("/chars/snake.png",10,1);   
			        break;
				}
				case ENEMY_APOPHIS:
				{
					if (images[ENEMY_APOPHIS]==null)
					{
						images[ENEMY_APOPHIS] = new Graphic();
					}			
			        images[ENEMY_APOPHIS].Load("/chars/apophis.png",12,1);   
			        break;
				}
				case ENEMY_PEASANT:
				{
					if (images[ENEMY_PEASANT]==null)
					{
						images[ENEMY_PEASANT] = new Graphic();
					}			
			        images[ENEMY_PEASANT].Load("/chars/peasant.png",12,1);   
			        break;
				}
				
				case ENEMY_TARANTULA:
				{
					if (images[ENEMY_TARANTULA]==null)
					{
						images[ENEMY_TARANTULA] = new Graphic();
					}			
			        images[ENEMY_TARANTULA].Load("/chars/taran.png",6,1);   
			        break;
				}				

				case ENEMY_PEON:
				{
					if (images[ENEMY_PEON]==null)
					{
						images[ENEMY_PEON] = new Graphic();
					}			
			        images[ENEMY_PEON].Load("/chars/snake.png",10,1);   
			        break;
				}				
				case ENEMY_ATEN:
				{
					if (images[ENEMY_ATEN]==null)
					{
						images[ENEMY_ATEN] = new Graphic();
					}			
			        images[ENEMY_ATEN].Load("/chars/apophis.png",12,1);   
			        break;
				}

				case ENEMY_TARANTULA2:
				{
					if (images[ENEMY_TARANTULA2]==null)
					{
						images[ENEMY_TARANTULA2] = new Graphic();
					}			
			        images[ENEMY_TARANTULA2].Load("/chars/taran.png",6,1);   
			        break;
				}				

			}
			return true;
		}

		private byte AdjustForDifficulty(byte amount)
		{
			// Counts of 2 or less are never scaled, so small boss waves keep their size.
			if (amount<=2)
				return amount;
			
			switch (Globals.difficulty)
			{
				case 0:			return amount;
				// For 6 monsters this gives 9, 12, 14 and 18 for difficulties 1 to 4. The result
				// is cast to byte, so difficulty 4 needs amount at most 42 to stay within 127.
				case 1:			return (byte)(amount+(amount/2));
				case 2:			return (byte)(amount+amount);
				case 3:			return (byte)(amount+amount+(amount/3));
				case 4:			return (byte)(amount*3);
			}
			return amount;
		}
		//counts a dead enemy once and spawns the exit, runs the next script or drops a random item
		private void SpawnKeycardOrAnim(Enemy d)
		{
			if (d==null) return;
			if (d.spawnedItem==0)
        	{		//have we already spawned an item? 
        		d.spawnedItem=1;
				monstersKilled++;
				// Exactly the adjusted spawn count must die. killAllBehavior 0 drops the exit
				// where the last enemy fell, 2 runs the next script after 3000 ms, and anything
				// else does nothing.
				if (monstersKilled==monstersToKill)
				{
					switch(Globals.logic.killAllBehavior)
					{
						
						case Logic.KILL_ALL_SPAWN_KEYCARD:
						{
							//spawn the exit where the last enemy died, with no message
							Globals.projectileMgr.Add((byte)1,(byte)1,ProjectileMgr.PROJECTILE_KEYCARD,d.x,d.y,null);
							break;
							
						}
						case Logic.KILL_ALL_RUN_SCRIPT:
						{
							ExitAndRunScript(3000);
							break;
						}
						default:
						{
							//nothing
							break;
						}
					}//what to do behavior
				}//killed all
				else
	        	{
	        		 SpawnRandomItem(d);
	        	}
        	}
        	
		}
		/**
		 * Counts as aligned within 16 pixels above or below, inclusive. A null enemy counts as
		 * aligned.
		 */
		private boolean IsOnSameYAsPlayer(Enemy d)
		{
			 
			if (d==null)
					return true;
			
			 boolean shoot=true;
             if (d.y<playerY-ENEMY_HEIGHT_SHOOT_SPACING)
             {
            	 shoot=false;
             }
             else
             {
            	 
                     if (d.y>playerY+ENEMY_HEIGHT_SHOOT_SPACING)
                     {
                    	 shoot=false;
                     }
             }  
             return shoot;
		}
		//add trophy to player for dying monster
		private void AddTrophy(Enemy d)
		{
			if (d==null)
				return;
            Globals.thePlayer.finalScore+=settings[d.type].points;
		}
		
		//just get away from the plawyer for a second
		private void RunAwayFromPlayer(Enemy d)
		{
			if (d==null)
				return;
			//just go the opposite direction
			if (Globals.curMap.WorldToScreenX(d.x)<playerConvertedX)
     		 	SetDir(d,Globals.DIR_LEFT);
        	else
        		SetDir(d,Globals.DIR_RIGHT);
			
        	// The direction is set to head away from the player on screen x. subState 1 makes the
        	// walking code carry it out.
        	d.subState =Globals.ENT_SUBSTATE_RUNNING;//moving
		}
		
		private void MoveTowardsTargetDiagonal(Enemy d, short targetX, short targetY)
		{
			if (d==null)
				return;
		    short convertedX=(short)(Globals.curMap.WorldToScreenX(d.x)-targetX);
			short yPen = (short)(d.y-targetY);

		    //close enough vertically, so just walk straight
		    if (yPen<10 && yPen>-10)
		    {
		    	if (convertedX<0)
		    	{
		    		SetDir(d,Globals.DIR_RIGHT);
		    	}
		    	else
		    	{
		    		SetDir(d, Globals.DIR_LEFT);
		    	}
		    	return;
		    }
			 
			 
			   if (convertedX<0)
			   {
	                  //right...
		            	if (yPen>0)//up
		            	{
		            		SetDir(d, Globals.DIR_UP_RIGHT);
		            	}
		            	else//down
		            	{
		            		SetDir(d,Globals.DIR_DOWN_RIGHT);
		            	}
			    }//
			    else//goin left !!!
			    {
			    	
		            	if (yPen>0)
		            	{
		            		SetDir(d,Globals.DIR_UP_LEFT);
		            	}
		            	else
		            	{
		            		SetDir(d,Globals.DIR_DOWN_LEFT);
		            	}
			    }
		}
		
		private void SetupSwing(Enemy d, byte dir) 
		{
			if (d==null)
				return;
		
	        if (dir == Globals.DIR_RIGHT) 
	        {
	        	d.curAnim = settings[d.type].rightShootAnim;
	        	d.curFrame = settings[d.type].rightShootAnimStartFrame;
	        }
	        else if (dir == Globals.DIR_LEFT)  
	        {
	        	d.curAnim = settings[d.type].leftShootAnim;
	        	d.curFrame = settings[d.type].leftShootAnimStartFrame;
	        }
	        d.animStartFrame=d.curFrame;
	        d.framesInAnim=settings[d.type].shootAnimFrames;
	        
		}
		
		//returns true if there was enen a close by monster to do damage to
		private boolean HitCloseBait(Enemy d)
		{
			if (d==null)
				return false;
			short curConvertedX=Globals.curMap.WorldToScreenX(d.x);
			byte damage = settings[d.type].damage;
			boolean foundEnemy=false;
			for (short c=0;c<MAX_ENEMIES;c++)
			{
				if (enemies[c] != null  && enemies[c].state!=Globals.ENT_STATE_DELETED && settings[enemies[c].type].aiType==AI_TYPE_BAIT && enemies[c].health>0) 
                {
                	if (Math.abs(curConvertedX-Globals.curMap.WorldToScreenX(enemies[c].x))<DISTANCE_REQUIRED_FOR_BAIT_X)
                	{
                		if (Math.abs(d.y-enemies[c].y)<DISTANCE_REQUIRED_FOR_BAIT_Y)
                		{
                			foundEnemy=true;
                			AddDamageToEnemy(c, damage);
                		}
                	}
                	
                }
			}//bait search
			return foundEnemy; 
			 
		}
		
		private void ProcessEnemyDeath(Enemy d)
		{
			if (d==null)
				return;
			// The death animation plays to its last frame. After that SpawnKeycardOrAnim is called
			// every update until the slot is freed, and its spawnedItem flag keeps the kill count
			// and item drop to one.
			if ((((d.curFrame+1)))< (d.framesInAnim+d.animStartFrame))
     	   		EnemyUpdateAnim(d);
     	   else
     	   {
     		   SpawnKeycardOrAnim(d);
     	   }
     	   
     	   // The slot is freed only after the 5000 ms set at death, so a dying enemy still fills a
     	   // slot and still counts in monstersActiveNow until then.
     	   if (d.stateTimer<curTick)
     	   {
     		  d.state=Globals.ENT_STATE_DELETED;
     		 monstersActiveNow--;
     	   }
		}
		
		private int MaxEnemiesOnScreenAdjusted(int curSettingValue)
		{
			// A setting of exactly 1 is never scaled, at any difficulty.
			if (curSettingValue==1)
				return 1;
			switch (Globals.difficulty)
			{
				case 0:			return curSettingValue;
				case 1:			return (curSettingValue+1);
				case 2:			return (curSettingValue+1);
				case 3:			return (curSettingValue+2);
				case 4:			return (curSettingValue+3);
			}
			return curSettingValue;
		}
		
		private int SpawnRateAdjusted(int curSettingValue)
		{
			if (curSettingValue==1)
				return 1;
			switch (Globals.difficulty)
			{
				case 0:			return curSettingValue;
				case 1:			return (curSettingValue-(curSettingValue/3));
				case 2:			return (curSettingValue/2);
				case 3:			return (curSettingValue/3);
				case 4:			return (curSettingValue/4);
			}
			return curSettingValue;
		}
		
	    private void PeasantThink(Enemy d)
	    {
	    	if (d==null)
	    		return;
	    	
	        short curConvertedX=Globals.curMap.WorldToScreenX(d.x);
	      
	        if (d.state==Globals.ENT_STATE_DEAD)
	        {
	        	ProcessEnemyDeath(d);
	        	return;
	        }
	        else
	        if (d.stateTimer<curTick)
	        {
	        	// Civilians rethink every 1000 ms plus a random extra from RandInt(800).
	        	d.stateTimer=(curTick+1000+(Globals.RandInt(800)));      	
	        	
	        	if (d.state == Globals.ENT_STATE_LOOK_FOR_BAIT)//put us back on our mission of lifesaving
	        	{
	        		d.state=Globals.ENT_STATE_RUN;
	        		d.subState=Globals.ENT_SUBSTATE_RUNNING;
	        	}
	        	
	        	//far away??
	        	if (Math.abs(playerConvertedX-curConvertedX)>80)//we are too far away, go directly to new position
	        	{
	        		if (Math.abs(playerConvertedX-curConvertedX)>170)	
	        		{
	        			//we are too far away, so just disable the guy by setting the state to EMPTY
	        			//and running the death step right away with its statetimer at 0
	        			d.state=Globals.ENT_STATE_DELETED;
	        			d.curFrame=127;// 127 means empty in the drawing
	        			d.stateTimer=0;
	        			ProcessEnemyDeath(d);
	        			return;
	        		}
	        		else
	 	        	{
			        	if (playerConvertedX>curConvertedX)
			        		SetDir(d,Globals.DIR_RIGHT);
			        	else
			        		SetDir(d,Globals.DIR_LEFT);
			        	
	 	        	}		        	
	        	}
	        	else//we are in relatively close proximity, so lets do some silly antics near the bad guy
	 	{	        		
		        	
	        	if (d.subState==Globals.ENT_SUBSTATE_STOPPED)//do some diddly dooo
        		{
	        		// Only a result of 1 starts a walk. Otherwise the civilian stays idle until
	        		// its next rethink.
	        		switch (Globals.RandInt(2))
	        		{
	        	
	        		case 1:
	        			//start walking in a random direction
	        			d.animSpeedMs=200;
	        		    d.animTimer=0;
	        			d.subState=Globals.ENT_SUBSTATE_RUNNING;
	        			if (Globals.RandInt(2)==0) //left or right
	        	        {
	        	        	SetDir(d, Globals.DIR_LEFT);
	        	        	}
	        	        else
	        	        {
	        	        	SetDir(d, Globals.DIR_RIGHT);
	        	        	}	
	        			break;
	        		}
	        	}       		
	        	else//we are already doing something nice
	        	{
	        		//lets randomly calm down and stop dicking around
	        		if (Globals.RandInt(2)==0)
	        		{
	        			d.subState=Globals.ENT_SUBSTATE_STOPPED;
	        			d.animTimer=0;
	        			SetIdle(d,d.dir);
	        		}
	        	}
	 	}	        		           
	        }
	       
	        //ok now we do our normal biz, and sit still
	        if (d.subState==Globals.ENT_SUBSTATE_STOPPED)
	        {
	        	EnemyUpdateAnim(d);
	       	 
	       		return;
	       	 
	         }
	       	 
	       	 EnemyUpdateAnim(d);
	       	 //set the old x
	       	 tempOldX = d.x;
	         tempOldY = d.y;
				int amountToMove=(int)(Globals.deltaMs/d.speedDivisor);
				if (d.dir==Globals.DIR_RIGHT)
				{
					d.curAnim  	= settings[d.type].walkRightAnim;
					d.lastAnim 	= d.curAnim;
					d.lastDir  	= Globals.DIR_RIGHT;
					d.x 		+= amountToMove;
				
				}
				else
				if (d.dir==Globals.DIR_LEFT)
				{
					d.curAnim  	= settings[d.type].walkLeftAnim;
					d.x 		-= amountToMove;
					d.lastAnim 	= d.curAnim;
					d.lastDir  	= Globals.DIR_LEFT;
					
					}
				else
				if (d.dir==Globals.DIR_UP)
				{
					d.curAnim=d.lastAnim;
					d.y -= amountToMove;
				}
				else
				if (d.dir==Globals.DIR_DOWN)
				{
					d.curAnim=d.lastAnim;
					d.y += amountToMove;
				}					
			
					
			//now check for a valid position
				if (Globals.curMap.ValidPosition(d.x,d.y)==false) 
				{
					//no good walking there son, go back and pick a new direction
					d.x = tempOldX;
					d.y = tempOldY;
					if (Globals.RandInt(2)==0) //left or right
					{
		    			SetDir(d, Globals.DIR_LEFT);
		    			}
		    		else
		    		{
		    			SetDir(d, Globals.DIR_RIGHT);
		    		}
	        	
				}
		    	
			    	
				
			
	    }
	    
	    
	    /**
	     * Idle uses a two-frame loop at 600 ms, with frames 8-9 facing right and 10-11 facing
	     * left. Any other dir keeps the previous start frame.
	     */
	    private void SetIdle(Enemy d, byte dir) 
	    {
	    	if (d == null)
	    		return;
	    	
	    	d.dir			=dir;
			d.framesInAnim	=2;
			d.animSpeedMs	= 600;
			
			
			//left=10-11
			//right=8-9
			if (d.dir==Globals.DIR_RIGHT)
     		 {
 					d.animStartFrame	=8;
 				
 					
     		 }
    		 else
    		 if (d.dir==Globals.DIR_LEFT)
    		 {
				d.animStartFrame=10;
    		 }
	    }	    
	    
	
	
	    /**
	     * Chooses bait by horizontal screen distance only, ignoring y. On a tie the lower slot
	     * index wins.
	     */
	    private Enemy GetClosestBait(Enemy d)
		{
	    	if (d==null)
	    		return null;
	    	//iterate through all the bady guys and find out who the closest bait is
	    	int closestDistance =FARTHEST_AWAY;
			short convertedX=Globals.curMap.WorldToScreenX(d.x);
			
			Enemy best=null;
			for (int c=0;c<MAX_ENEMIES;c++)
			{
				if (enemies[c] != null  && enemies[c].state!=Globals.ENT_STATE_DELETED && enemies[c].state!=Globals.ENT_STATE_DEAD && settings[enemies[c].type].aiType==AI_TYPE_BAIT) 
                {
                	if (Math.abs(convertedX-Globals.curMap.WorldToScreenX(enemies[c].x))<closestDistance)
                	{
                		best=enemies[c];
                		closestDistance=Math.abs(Globals.curMap.WorldToScreenX(enemies[c].x)-convertedX);
                	}
                	
                }
			}
			return best;
			
		}
	    

}//class
