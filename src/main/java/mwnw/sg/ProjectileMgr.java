/*
 * Keeps a fixed pool of projectiles and drives them each frame: bullets fired by the player or by
 * enemies, and still pickups such as health, keycards, scenery and the stargate. Add claims the
 * first free slot and counts it against a bullet or powerup cap. Update moves bullets, resolves
 * hits and pickups, steps explosions and queues each live slot into Globals.drawSort, and
 * RenderProjectile later draws a slot by its index. KillProjectile frees single slots and gives
 * back the cap counts, while Reset frees all slots at once. Add falls back on the shared per-type
 * images that Init loads, so Init comes first.
 */
package mwnw.sg;

import javax.microedition.lcdui.Graphics;

class ProjectileMgr
{
	/**
	 * Size of the pool; slots are never nulled, only marked STATE_DELETED and reused by Add.
	 */
	public final static byte MAX_PROJECTILES = 17;
	/**
	 * Checked with > before the increment in Add, so up to six bullets can be live: at 5 active
	 * the check passes and the count becomes 6, and at 6 it fails.
	 */
	public final static byte MAX_BULLETS = 5;
	/**
	 * Uses the same > test as bullets, but keycards, scenery and stargates skip the test while
	 * still adding to the count.
	 */
	public final static byte MAX_POWERUPS = 5;
	/**
	 * Milliseconds between explosion frame steps; one shared timer paces every exploding
	 * projectile.
	 */
	public final static short EXPLOSION_ANIM_TIMER = 110;
	
	/**
	 * Types below MAX_PROJECTILE_GFX also index the graphics array, whose images load from
	 * "/misc/<type>.png".
	 */
	public final static byte PROJECTILE_HEALTH = 0;
	public final static byte PROJECTILE_KEYCARD = 1;
	public final static byte PROJECTILE_BULLET = 2;
	
	public final static byte MAX_PROJECTILE_GFX = 3;
	public final static byte PROJECTILE_STARGATE = 15;
	public final static byte PROJECTILE_SCENERY = 16;
	
	/**
	 * Values of Projectile.special, read only when a keycard is picked up.
	 */
	public final static byte PROJECTILE_SPECIAL_NORMAL = 0;
	public final static byte PROJECTILE_SPECIAL_GUY = 1;

	/** The projectile slot is free */
	public final static byte STATE_DELETED = 0;	
	
	/** The projectile is traveling and may collide */
	public final static byte STATE_NORMAL = 1;	
	
	/** The projectile has exploded or otherwise needs to not be used anymore */
	public final static byte STATE_EXPLODE = 2;		

	/** The projectile is still and needs to do collision detection */
	public final static byte STATE_STILL = 3;	
	
	/**
	 * Shared images used when Add is given no graphic of its own, and as the fallback in
	 * RenderProjectile.
	 */
	Graphic[] graphics = new Graphic[MAX_PROJECTILE_GFX];
	Projectile[] projectiles = new Projectile[MAX_PROJECTILES];
	
	/**
	 * Kept in step with Add by KillProjectile, which decrements only when a slot leaves a live
	 * state.
	 */
	byte curBulletsActive = 0;
	byte powerupsActive = 0; //how many powerups are active
	
	/**
	 * Tick after which the next explosion frame step happens; it is pushed forward only after
	 * every slot has been checked against it.
	 */
	long animTimer = 0;
	
	
	public boolean Init()
	{
		// Reset runs first, so a repeated Init starts with zeroed counters.
		Reset();
		
		//create our graphical items
		for(int i=0;i < MAX_PROJECTILE_GFX;i++)
		{
			graphics[i] = new Graphic();
			
			 graphics[i].Load("/misc/"+i+".png");
		}
		
		
		graphics[PROJECTILE_BULLET].SetFrameInfo((byte)4,(byte)1);
	
		
		return true;
	}

	public void Update()
	{
		//movement steps scaled by the frame time
		final short xSpeedStep = (short)(Globals.deltaMs/4);
		final short ySpeedStep = (short)(Globals.deltaMs/8);
		
		for(int i=0;i<MAX_PROJECTILES;i++)
		{
			if(projectiles[i] == null)
				continue;
			
			//see if we hit any entities if we are supposed to
			if(projectiles[i].state == STATE_NORMAL)
			{
				if(projectiles[i].shooterId == Globals.ENT_TYPE_PLAYER)
				{
					// Only STATE_NORMAL slots, which are bullets, test for hits. A player shot
					// checks enemies with size 16, and on a hit it turns into an explosion and
					// deals GetDamage, which is 5.
					final short enemyHit = Globals.enemyMgr.CheckCollision(projectiles[i].x, projectiles[i].y, (short)16);
					
					if(enemyHit != -1)
					{
						projectiles[i].state = STATE_EXPLODE;					
						Globals.enemyMgr.AddDamageToEnemy(enemyHit, GetDamage(projectiles[i].type));
						
					}
					else
					{
						//no collision, see if we hit the map
						if(!Globals.curMap.ValidPosition(projectiles[i].x, projectiles[i].y))
						{
							//bullet hit the side of the map
							projectiles[i].state = STATE_EXPLODE;
					
						}
					}
				
				}
				else if(projectiles[i].shooterId == Globals.ENT_TYPE_ENEMY)
				{
				//check collision with player
					if(Globals.thePlayer.CheckCollision(projectiles[i].x, projectiles[i].y, (short)16))
					{
						projectiles[i].state = STATE_EXPLODE;
						// Enemy shots pass the negated damage, -5.
						Globals.thePlayer.ModifyDamage(-GetDamage(projectiles[i].type));
					}
				}
			}
			
			//run general animation update for graphics that need it
			if(projectiles[i].animSpeedMs != 0)
				UpdateAnim(projectiles[i]);
			
			//what shall we do?
			if(projectiles[i].state == STATE_STILL)
			{
				//add to sort
				projectiles[i].di.y = projectiles[i].y;
				// Still items are queued for depth sorting by their y on every update.
				Globals.drawSort.Add(projectiles[i].di);
								
				//see if the player collided
				if(projectiles[i].type != PROJECTILE_SCENERY)
				{				
					// Scenery is skipped, so only pickups react to the player touching them.
					if(Globals.thePlayer.CheckCollision(projectiles[i].x, projectiles[i].y, (short)16))
					{
						
						switch(projectiles[i].type)
						{
							case PROJECTILE_KEYCARD:
								switch(projectiles[i].special)
								{
									case PROJECTILE_SPECIAL_NORMAL:
										Globals.GetGameCanvas().SetMessage("Got Naquadria",0);
										// A keycard's special value picks which script number is
										// run, and the slot is freed afterwards.
										Globals.enemyMgr.ExitAndRunScript(3000);
										break;
									case PROJECTILE_SPECIAL_GUY:
										Globals.enemyMgr.ExitAndRunScript(20);
										break;
								}
								KillProjectile(i);
								break;
							case PROJECTILE_HEALTH:
								Globals.GetGameCanvas().SetMessage("Got Health",0);
								// Health passes +5 and is also handed over as an item.
								Globals.thePlayer.ModifyDamage(5);
								Globals.thePlayer.GiveItem(projectiles[i].type);
								KillProjectile(i);
								break;
							// The stargate is not freed here, so it stays and can trigger again on
							// later frames; entering needs either no stargate tile on the map or
							// that tile being animated.
							case PROJECTILE_STARGATE:									
								if(Globals.curMap.stargateTile == Map.TILE_NONE || Globals.curMap.tiles[Globals.curMap.stargateTile].frameDelay != Map.LEVEL_TILE_NOT_ANIMATED)								
									Globals.logic.EnteredStargate();
								break;
							// Any other type is given to the player as an item by its type and
							// then removed.
							default:
							
								Globals.thePlayer.GiveItem(projectiles[i].type);
								KillProjectile(i);
						}
					}					   
				}
			} //end still
			else
			{					
				if(projectiles[i].state == STATE_NORMAL) //normal
				{
					//update position				
					switch(projectiles[i].dir)
					{
						case Globals.DIR_LEFT:
							projectiles[i].x -= xSpeedStep;
							break;
						case Globals.DIR_RIGHT:
							projectiles[i].x += xSpeedStep;
							break;
						case Globals.DIR_UP:
							projectiles[i].y -= ySpeedStep;
							break;
						case Globals.DIR_DOWN:
							projectiles[i].y += ySpeedStep;
							break;
						case Globals.DIR_UP_RIGHT:
							projectiles[i].x += xSpeedStep;
							projectiles[i].y -= ySpeedStep;
							break;
						case Globals.DIR_DOWN_RIGHT:
							projectiles[i].x += xSpeedStep;
							projectiles[i].y += ySpeedStep;
							break;
						case Globals.DIR_UP_LEFT:
							projectiles[i].x -= xSpeedStep;
							projectiles[i].y -= ySpeedStep;
							break;
						case Globals.DIR_DOWN_LEFT:
							projectiles[i].x -= xSpeedStep;
							projectiles[i].y += ySpeedStep;
							break;
					}
					
					//delete if outside area
					if(!Globals.curMap.PositionIsOnScreen(projectiles[i].x, projectiles[i].y, (byte)20))
					{
						
						// A bullet more than 20 off screen is freed, and continue keeps it out of
						// the draw sort.
						KillProjectile(i);
						continue;
					}
					
				}
				else if(projectiles[i].state == STATE_EXPLODE) //explosion
				{
					//do explosion anim
					byte frameLength = 4;
					
					// For a five-frame graphic, frame 0 is skipped so the explosion starts at
					// frame 1.
					if(graphics[projectiles[i].type].framesX == 5 && projectiles[i].curFrame == 0)
						projectiles[i].curFrame++;
					
					//update next frame handled here					
					if(animTimer < Globals.GetTick())
					{
						// curFrame advances once per shared-timer step and the slot is freed after
						// frame 3, so an explosion lasts about four steps of 110 ms.
						projectiles[i].curFrame++;
						
						if(projectiles[i].curFrame > frameLength-1)
						{
							//done with our state-based graphics work, just kill the projectile
							KillProjectile(i);
						}
						
					}					
					
					
					if(projectiles[i].animSpeedMs != 0)
						UpdateAnim(projectiles[i]);					
					
				} //end normal, explode
				
				//render only halted/moving meaningful dynamic objects into the sort layer for proper depth effect
				if(projectiles[i].state != STATE_DELETED)
				{
					//add to sort layer
					projectiles[i].di.y = projectiles[i].y;
					// Freed slots are not queued.
					Globals.drawSort.Add(projectiles[i].di);					
				}				
			}
		}
		
		//global projectile animation
		if(animTimer < Globals.GetTick())
			animTimer = Globals.GetTick() + EXPLOSION_ANIM_TIMER;
		
	} //end update
	
	/**
	 * Cycles curFrame through graphic.framesX once every animSpeedMs; with 4 frames, frame 3 wraps
	 * to 0. A slot with animSpeedMs of 0 keeps its frame.
	 */
	private void UpdateAnim(Projectile p)
	{
		if(p.animSpeedMs != 0)
		{
			if(p.animTimer < Globals.GetTick())
			{
					// The deadline is rescheduled from now, not from the old deadline, so a late
					// step delays the later ones.
					p.animTimer = Globals.GetTick() + p.animSpeedMs;
					
					//run to total frames
					p.curFrame = (byte)((p.curFrame+1) % p.graphic.framesX);
			}
		}
	}

  /** Reset our projectiles to a clean slate reference-wise */
	public void Reset()
	{
		// Slots stay allocated for reuse. Only state and the graphic reference are cleared, and
		// the counters are zeroed directly instead of through KillProjectile.
		for(int i=0;i < MAX_PROJECTILES;i++)
		{
			if(projectiles[i] == null)
				continue;
			
			projectiles[i].state = STATE_DELETED;
			
			if(projectiles[i].graphic != null)			
				projectiles[i].graphic = null;			
		}
		
		curBulletsActive = 0;
		powerupsActive = 0;
		
		System.gc();
	}
	
	/**
	 * Covers already-deleted slots too, which KillProjectile ignores.
	 */
	public void KillProjectileByType(byte type)
	{
		for(int i=0;i<MAX_PROJECTILES;i++)
			if(projectiles[i] != null && projectiles[i].type == type)
				KillProjectile(i);		
	}
	
	public void KillProjectile(int id)
	{
		// The early return keeps a counter from being decremented twice for one projectile.
		if(projectiles[id] == null || projectiles[id].state == STATE_DELETED)
			return;
		
		projectiles[id].state = STATE_DELETED;
		
		switch(projectiles[id].type)
		{
			// Mirrors Add: bullets count in curBulletsActive and every other type in
			// powerupsActive.
			case PROJECTILE_BULLET:
				curBulletsActive--;
				break;
			default:
				powerupsActive--;
				break;
		}
	}
	
	/**
	 * Draws one slot at its screen position, raised by heightOffGround; id is the slot index Add
	 * stored in di.index.
	 */
	public void RenderProjectile(Graphics g, byte id)
	{
		if(projectiles[id] == null)
			return;
			Point offs = Globals.curMap.WorldToScreen(projectiles[id].x, projectiles[id].y);
		
		if(projectiles[id].graphic != null)
		{			
			// Rendering also advances the slot's own animation, in addition to Update.
			UpdateAnim(projectiles[id]);
			projectiles[id].graphic.blit(g, offs.x, offs.y-projectiles[id].heightOffGround, projectiles[id].curFrame, 0, true);
		}
		else if(projectiles[id].type < MAX_PROJECTILE_GFX)
		{		
			// Fallback for slots whose graphic was cleared, for example by Reset, when the type
			// has a shared image.
			graphics[projectiles[id].type].blit(g, offs.x, offs.y-projectiles[id].heightOffGround, projectiles[id].curFrame, 0, true);
		}
			
	}
	
	/**
	 * Shifts the sort key without moving the image. With y 100, height 0 and n 10, y becomes 110
	 * and height 10, so it is drawn at 110-10=100 but sorted as 110.
	 */
	public void SetDepthSortMod(int pId, short n)
	{
		if(projectiles[pId] == null)
			return;
		
		projectiles[pId].heightOffGround += n;
		projectiles[pId].y += n;
	}
	
	public void SetFrame(int pId, byte frame)
	{
		if(projectiles[pId] == null)
			return;
		
		projectiles[pId].curFrame = frame;		
	}
	
	public void SetSpecial(int pId, byte val)
	{
		if(projectiles[pId] == null)
			return;
		
		projectiles[pId].special = val;
	}

	/**
	 * Returns the slot index used, or -1 when every slot is live or the type's cap is reached;
	 * callers pass that index to SetFrame, SetSpecial and SetDepthSortMod.
	 */
	public int Add(byte dir, byte shooterId, byte type, short x, short y, Graphic g)
	{
		short sx = x;
		short sy = y;
		
		int retVal = -1;
		
		for(int i=0;i<MAX_PROJECTILES;i++)
		{
			if(projectiles[i] == null)		
			{
				// Slots are created on first use, and di.index ties the draw-sort entry back to
				// its slot.
				projectiles[i] = new Projectile();
				projectiles[i].di.index = (byte) i;
			}
			
			if(projectiles[i].state == STATE_DELETED)
			{
					//startup these vars
					projectiles[i].curFrame = 0;
					projectiles[i].animSpeedMs = 0;
					projectiles[i].animTimer = 0;
					projectiles[i].special = PROJECTILE_SPECIAL_NORMAL;
					retVal = i;
					
					switch(type)
					{	
						case PROJECTILE_BULLET:
							// A rejected bullet leaves the slot deleted, so the slot stays free
							// even though its fields were reset above.
							if(curBulletsActive > MAX_BULLETS)
										return -1;
							
							curBulletsActive++;
							projectiles[i].state = STATE_NORMAL;
							// Bullets fly at height 15 above their ground position, and only
							// player shots play the fire sound.
							projectiles[i].heightOffGround = 15;
							
							if(shooterId == Globals.ENT_TYPE_PLAYER)
		            SoundPlayer.playEffect(SoundPlayer.PFIRE);
							
							break;
						default:
							//keycards, scenery and stargates are never limited
							if(type != PROJECTILE_KEYCARD && type != PROJECTILE_SCENERY && powerupsActive > MAX_POWERUPS && type != PROJECTILE_STARGATE)
								return -1;
							
							powerupsActive++;
							// Non-bullets start still, on the ground.
							projectiles[i].state = STATE_STILL;
							projectiles[i].heightOffGround = 0;						
							
							break;
					}

					
					
					projectiles[i].shooterId = shooterId;
					projectiles[i].dir = dir;
					projectiles[i].x = sx;
					projectiles[i].y = sy;										
					// Setting di.y here makes the sort key match y before the first Update.
					projectiles[i].di.y = sy;
					projectiles[i].type = type;	

					
					
					//set our pointer to the graphic
					if(g != null)
					{
						// A graphic passed by the caller wins over the shared image; types 15 and
						// 16 get none unless one is passed.
						projectiles[i].graphic = g;
					}
					else if(projectiles[i].type < MAX_PROJECTILE_GFX)
					{
						projectiles[i].graphic = graphics[projectiles[i].type];
					}
					else
					{				
						projectiles[i].graphic = null;
					}
					
					//startup anything else important
					switch(projectiles[i].type)
					{
						case PROJECTILE_SCENERY: //never animates
							projectiles[i].state = STATE_STILL;
							break;
						default:
							break;
					}
										
					return retVal;
			}
		}
		
		return -1;
	}
	
	/**
	 * The type is ignored.
	 */
	byte GetDamage(byte type)
	{		
		//every type does the same damage
		return 5;
	}
	
}
