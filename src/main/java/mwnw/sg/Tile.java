/*
 * Holds one map tile's graphics index, position, size, behaviour code and animation counters. The
 * constructor makes it visible with one frame and leaves every other field zero, and the constants
 * name the behaviour codes.
 */
package mwnw.sg;

class Tile {
	// rendering
	byte gfxIndex;
	short x, y;
	short w, h;

	// behaviour
	byte behavior;

	// animation
	byte frames;
	byte frameWidth;
	byte frameDelay;
	byte curFrame;
	byte frameSpeed;
	byte frameFlag;
	byte frameDelayCount;

	boolean visible;

	public Tile()
	{
		gfxIndex = 0;
		x = 0;
		y = 0;
		w = 0;
		h = 0;
		behavior = 0;	
		frames = 1;	  
		frameWidth = 0;
		frameDelay = 0;
		curFrame = 0;
		visible = true;
	}

	// behavior
	public static final byte MOVE_FREELY         = 0;
	public static final byte SWITCH              = 4;
	public static final byte SPECIAL_PLAYER_SPRITE	   = 6;
	public static final byte ENEMY_SPRITE	   = 7;
	public static final byte NPC                 = 8;
	public static final byte SPECIAL_STARGATE	   =16;
	public static final byte SPECIAL_DEPTHCUED   =17;
 }
