package mwnw.sg;

/**
 * One entry in the draw order: type says whose it is (0 player, 1 projectile, 2 enemy), y is the
 * depth it is sorted by and index the slot in its manager.
 */
class DrawOrderItem {
    byte type = 0;

    short y = 0;

    byte index = 0;

    public DrawOrderItem() {

    }
}
