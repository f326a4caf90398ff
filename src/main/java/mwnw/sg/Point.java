/*
 * Mutable pair of short coordinates, used by Map for screen positions.
 */
package mwnw.sg;

class Point {
    public short x = 0;

    public short y = 0;

    public Point(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public Point() {

    }
}
