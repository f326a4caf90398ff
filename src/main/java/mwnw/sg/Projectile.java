/*
 * Per-projectile position, animation and shooter state; each instance owns a DrawOrderItem whose
 * type the constructor sets to 1.
 */
package mwnw.sg;

class Projectile {
    Graphic graphic = null;

    long animTimer = 0;

    short x;

    short y;

    short shooterId;

    short animSpeedMs = 0;

    byte dir;

    byte state = 0;

    byte curFrame = 0;

    byte type;

    short heightOffGround;

    byte special;

    DrawOrderItem di = new DrawOrderItem();

    public Projectile() {
        di.type = 1;
    }
}
