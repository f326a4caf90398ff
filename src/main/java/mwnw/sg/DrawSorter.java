package mwnw.sg;

import javax.microedition.lcdui.Graphics;

/**
 * Collects the draw items of one frame and renders them lowest y first, so what stands lower on
 * the screen covers what stands higher.
 */
class DrawSorter {
    /**
     * One player, MAX_PROJECTILES projectiles and eight enemies.
     */
    public static final byte MAX_ITEMS = 1 + ProjectileMgr.MAX_PROJECTILES + 8;

    private DrawOrderItem[] items = new DrawOrderItem[MAX_ITEMS];

    private int count = 0;

    public void Reset() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    /**
     * Inserts in y order; an item with the same y as earlier ones goes after them.
     */
    public void Add(DrawOrderItem item) {
        if (count >= MAX_ITEMS) {
            return;
        }
        int i = count;
        while (i > 0 && items[i - 1].y > item.y) {
            items[i] = items[i - 1];
            i--;
        }
        items[i] = item;
        count++;
    }

    public void RenderList(Graphics g) {
        for (int i = 0; i < count; i++) {
            switch (items[i].type) {
                case 0:
                    Globals.thePlayer.Render(g);
                    break;
                case 1:
                    Globals.projectileMgr.RenderProjectile(g, items[i].index);
                    break;
                case 2:
                    Globals.enemyMgr.RenderEnemy(g, items[i].index);
                    break;
            }
        }
    }
}
