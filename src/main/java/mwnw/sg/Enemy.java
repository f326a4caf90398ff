package mwnw.sg;

/**
 * State of one enemy slot; its own draw-order entry is tagged type 2.
 */
class Enemy {
    Graphic graphic = null;

    short x;

    short y;

    short health;

    byte type;

    byte projectileType;

    /** AI state (ENT_STATE_*); 0 means the slot is free */
    byte state = 0;

    byte subState = 0;

    long stateTimer = 0;

    long hitTimer = 0;

    byte dir = 1;

    byte lastDir = 1;

    /** target set when walking to bait; 0 means none */
    short convertedTargetX;

    short targetY = 0;

    byte speedDivisor = 1;

    byte timesShot = 0;

    byte alreadyAttacked = 0;

    byte spawnedItem = 0;

    // animation
    long animTimer = 0;

    short animSpeedMs = 0;

    byte curAnim = 0;

    byte lastAnim = 0;

    byte curFrame = 0;

    byte animStartFrame = 0;

    /** One frame until an animation is chosen, so a frame step never divides by zero. */
    byte framesInAnim = 1;

    DrawOrderItem di = new DrawOrderItem();

    public Enemy() {
        di.type = 2;
    }
}
