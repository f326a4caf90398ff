/*
 * Loads a level from a binary resource and then serves it for drawing, collision and scrolling.
 * Load reads the title, message, size, initial scroll position, tile records, top limits and
 * collision rectangles in that order, then loads one PNG per image index and prepares animated and
 * special tiles. DrawMap draws the grid cells under screenRect plus any tiles stored after the
 * grid, advancing animations at most once per 50 ms tick. The position checks test map bounds, the
 * top limits and, in soft mode, the rectangles, while the scroll methods move screenRect and clamp
 * it inside the map. tiles, tileGfx and rects stay null until Load has filled them, and Kill
 * releases them.
 */
package mwnw.sg;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

class Map {
    /**
     * Values held in Tile.frameDelay after Load remaps the file value; DrawMap never animates a
     * tile holding NOT_ANIMATED, and other values count 50 ms ticks between frames.
     */
    public static final byte LEVEL_TILE_NOT_ANIMATED = 1;

    public static final byte LEVEL_TILE_ANIMATED_FAST = 2;

    public static final byte LEVEL_TILE_ANIMATED_MEDIUM = 3;

    public static final byte LEVEL_TILE_ANIMATED_SLOW = 4;

    public static final byte MAX_COLLISION_RECTS = 10;

    /**
     * In soft mode, ValidPositionAccurate treats every collision rectangle as a blocked area; any
     * other value ignores the rectangles.
     */
    public static final byte COLLISION_DEFAULT_SOFT = 0;

    public static final byte COLLISION_DEFAULT_HARD = 1;

    public static final byte SEAM_CHECK_SIZE = 50;

    public static final byte AUTO_SCROLL_MAX_AMOUNT = 16;

    public static final short AUTO_SCROLL_START_DELAY = 400;

    /**
     * In normal mode, ScrollFollowXY shifts the horizontal follow target by autoScrollMod.
     */
    public static final byte AUTO_SCROLL_DISABLED = 0;

    public static final byte AUTO_SCROLL_NORMAL = 1;

    /**
     * stargateTile keeps this value until Load finds a stargate tile.
     */
    public static final byte TILE_NONE = -1;

    /**
     * Stays -1 until Load runs; DrawMap compares it with 0 to choose the stargate frame rule.
     */
    public byte mapId = -1;

    /**
     * Map size in the same units as screenRect; Load divides both by 32 to get the tile grid size.
     */
    public short width;

    public short height;

    public short widthInTiles;

    public short heightInTiles;

    /**
     * Top-left of the visible area in world coordinates; Load replaces x and y from the file, and
     * CheckRenderPosBounds keeps it inside the map.
     */
    public Rect screenRect = new Rect((short) 0, (short) 0, Globals.screenWidth, Globals.screenHeight);

    /**
     * Load sets 16,160 first, then the player sprite tile overrides this if the level has one.
     */
    public short startX;

    public short startY;

    byte numImages = 0;

    short numTiles = 0;

    Tile[] tiles = null;

    Graphic[] tileGfx = null;

    /**
     * Tick after which DrawMap may next advance animations.
     */
    long animTimer = 0;

    /**
     * True only during the one DrawMap call that passed the 50 ms gate, so each animated tile
     * steps its countdown at most once per window.
     */
    boolean animNextFrame = false;

    byte hardnessDefault = 0;

    int totalRects = 0;

    /**
     * Rectangles read by Load; ValidPositionAccurate checks them only in soft mode.
     */
    Rect[] rects = null;

    int numRects = 0;

    /**
     * Smallest y that ValidPosition accepts; playerTopHardness plays the same role in
     * ValidPositionAccurate.
     */
    short monsterTopHardness;

    short playerTopHardness;

    short minPlayerY = 0;

    short maxPlayerY = 0;

    short minMonsterY = 0;

    short maxMonsterY = 0;

    public byte autoScrollMode = AUTO_SCROLL_DISABLED;

    short autoScrollMod = 0;

    long timerAutoScroll = 0;

    boolean autoScrollTriggered = false;

    /**
     * Index into tiles of the stargate tile, or TILE_NONE.
     */
    int stargateTile = TILE_NONE;

    /**
     * Smallest screenRect.y that CheckRenderPosBounds allows.
     */
    short mapTop;

    /**
     * Title and message are filled from length-prefixed strings in the level file.
     */
    String mapTitle = "";

    String mapMessage = "";

    public Map() {

    }

    /**
     * Frees the three arrays Load built, calling Kill on each loaded graphic; it dereferences
     * every array, so it must follow a Load that reached them.
     */
    public void Kill() {
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = null;
        }
        tiles = null;
        System.gc();

        for (int i = 0; i < tileGfx.length; i++) {
            if (tileGfx[i] != null) {
                tileGfx[i].Kill();
            }
            tileGfx[i] = null;
        }
        tileGfx = null;
        System.gc();

        for (int i = 0; i < rects.length; i++) {
            rects[i] = null;
        }
        rects = null;
        System.gc();
    }

    public void SetPlayerStart(short startX, short startY) {
        this.startX = startX;
        this.startY = startY;
    }

    /**
     * Reads /lvl<id>/<id>.dat and loads /lvl<id>/<n>.png images. Any exception is caught and
     * handed to Globals.ShowError, so a bad file leaves the fields read so far updated and the
     * rest as before, and the method returns normally.
     */
    public void Load(byte mapId) throws IOException {
        try {
            this.mapId = mapId;
            startX = 16;
            startY = 160;
            // Each level load clears the player's keycard.
            Globals.thePlayer.haveKeycard = false;
            int pos = 0;
            byte[] level = Globals.resources
                    .LoadBytes("/lvl" + mapId + "/" + mapId + ".dat");
            ByteArrayInputStream fin = new ByteArrayInputStream(level);
            DataInputStream din = new DataInputStream(fin);
            int i = 0;
            short size = 0;
            String s = "";

            // A string is a short length followed by that many bytes, one char per byte, so a
            // length of 5 consumes 5 bytes.
            size = din.readShort();
            s = "";
            for (i = 0; i < size; i++) {
                s += (char) din.readByte();
            }
            mapTitle = s;

            size = din.readShort();
            s = "";
            for (i = 0; i < size; i++) {
                s += (char) din.readByte();
            }
            mapMessage = s;

            width = din.readShort();
            height = din.readShort();
            screenRect.x = din.readShort();
            screenRect.y = din.readShort();
            numImages = din.readByte();
            numTiles = din.readShort();

            // Each tile record takes 14 bytes. The first widthInTiles × heightInTiles records form
            // the row-major grid that DrawMap indexes, and any further records are extra tiles
            // drawn in a separate pass.
            tiles = new Tile[numTiles];
            for (i = 0; i < numTiles; i++) {
                Tile tile = new Tile();
                tile.gfxIndex = din.readByte();
                tile.x = din.readShort();
                tile.y = din.readShort();
                tile.w = din.readByte();
                tile.h = din.readByte();
                // Width and height are stored as unsigned bytes, so 0..255 survives the signed
                // read; 200 reads as -56 and is restored here.
                if (tile.w < 0) {
                    tile.w += 256;
                }
                if (tile.h < 0) {
                    tile.h += 256;
                }
                tile.behavior = din.readByte();
                tile.frames = din.readByte();
                tile.frameWidth = din.readByte();
                tile.frameDelay = din.readByte();
                tile.curFrame = din.readByte();
                tile.frameSpeed = din.readByte();
                tile.frameFlag = din.readByte();
                tiles[i] = tile;
            }

            playerTopHardness = din.readShort();
            monsterTopHardness = din.readShort();

            // Each rectangle is four shorts, 8 bytes.
            numRects = din.readShort();

            rects = new Rect[numRects];
            for (i = 0; i < numRects; i++) {
                Rect r = new Rect();
                r.x = din.readShort();
                r.y = din.readShort();
                r.w = din.readShort();
                r.h = din.readShort();
                rects[i] = r;
            }

            // Integer division drops a partial column or row, so a width of 650 gives 20 columns.
            widthInTiles = (short) (width / 32);
            heightInTiles = (short) (height / 32);


            // load gfx
            tileGfx = new Graphic[numImages];
            // Image b comes from /lvl<id>/<b>.png, and Tile.gfxIndex selects an entry of this
            // array.
            for (byte b = 0; b < numImages; b++) {
                tileGfx[b] = new Graphic();
                tileGfx[b].Load("/lvl" + mapId + "/" + b + ".png");
            }

            // setup animated tiles
            for (i = 0; i < numTiles; i++) {
                Tile tile = tiles[i];
                if (tile != null) {
                    // set frame info for animated tiles
                    if (tile.frames > 1) {

                        // continue also skips the behavior handling below, so this tile gets no
                        // special setup.
                        if (tileGfx[tile.gfxIndex] == null) {
                            continue;
                        }

                        tileGfx[tile.gfxIndex].SetFrameInfo(tile.frames, (byte) 1);

                        // Remaps the file delay. 0, 4 and 5 become not animated, 6 and 7 become
                        // fast, and 8 to 10 become medium, while any other value is kept. For
                        // example, 9 becomes 3, so the frame advances every third tick.
                        switch (tile.frameDelay) {
                            case 0:
                                tile.frameDelay = LEVEL_TILE_NOT_ANIMATED;
                                break;
                            case 4:
                            case 5:
                                tile.frameDelay = LEVEL_TILE_NOT_ANIMATED;
                                break;
                            case 6:
                            case 7:
                                tile.frameDelay = LEVEL_TILE_ANIMATED_FAST;
                                break;
                            case 8:
                            case 9:
                            case 10:
                                tile.frameDelay = LEVEL_TILE_ANIMATED_MEDIUM;
                                break;
                            default:
                                break;
                        }

                        // The countdown starts full, so the first frame change waits a whole
                        // delay.
                        tile.frameDelayCount = tile.frameDelay;
                    }

                    // do special handling for certain tile types
                    switch (tile.behavior) {
                        // hide starting tile, set player start
                        case Tile.SPECIAL_PLAYER_SPRITE:
                            // The player starts at the tile's left edge and bottom; a tile at y
                            // 100 with h 32 gives startY 132.
                            startX = tile.x;
                            startY = (short) (tile.y + tile.h);
                            tile.visible = false;
                            break;

                        // set up the stargate
                        case Tile.SPECIAL_STARGATE:
                            stargateTile = i; // globally refer to this tile
                            // The stargate projectile sits 15 right of the tile's x and 8 above
                            // its bottom.
                            Globals.projectileMgr.Add(
                                    (byte) 1,
                                    (byte) 1,
                                    ProjectileMgr.PROJECTILE_STARGATE,
                                    (short) (tile.x + 15),
                                    (short) (tile.y - 8 + tile.h),
                                    null
                            );
                            break;

                        // set up swirly things
                        case Tile.SPECIAL_DEPTHCUED:
                            // load for use in animation system
                            Globals.projectileMgr.Add(
                                    (byte) 1,
                                    (byte) 1,
                                    ProjectileMgr.PROJECTILE_SCENERY,
                                    (short) (tile.x + (tile.w / tile.frames / 2)),
                                    (short) (tile.y + tile.h),
                                    tileGfx[tile.gfxIndex]
                            );
                            tile.visible = false;
                            break;

                        // hide these tiles
                        case 99:
                            // Tiles with behavior 99 are never drawn.
                            tile.visible = false;
                            break;

                        default:
                            break;
                    }
                }
            }

        }
        catch (Exception e) {
            // The error is reported here, and the caller sees a normal return.
            Globals.ShowError(e.getMessage());
        }
    }

    /**
     * Each call draws the grid cells overlapping the screen and then every extra tile, advancing
     * animations only on the call that passed the 50 ms gate. Columns past the last one wrap to
     * the start of the same row.
     */
    public void DrawMap(Graphics g) {

        // set next frame
        if (animTimer < Globals.GetTick()) {
            animNextFrame = true;
            // The next window opens 50 ms after this tick.
            animTimer = Globals.GetTick() + 50L;
        }
        else {
            animNextFrame = false;
        }

        Tile tile = null;
        short x, y, w, h;
        int screenX, screenY;
        int tx;
        int row = 0, col = 0, index = 0;

        // set clip area so we don't draw outside of screen
        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);

        // adjust drawing in rows and columns to account for row wrapping.
        // only works for visible tiles

        for (row = screenRect.y / 32; row <= (screenRect.y + Globals.screenHeight) / 32; row++) {
            // Both bounds are inclusive, covering partly visible cells. With screenRect.x 40 and a
            // screen width of 176, columns 1 to 6 are visited.
            for (col = screenRect.x / 32; col <= (screenRect.x + Globals.screenWidth) / 32; col++) {

                tx = col;
                // It wraps only once; with 20 columns, column 20 becomes 0 and column 21 becomes
                // 1.
                if (tx >= widthInTiles) {
                    tx -= widthInTiles;
                }

                // Row-major index; row 2, column 3, width 20 gives 43.
                index = row * widthInTiles + tx;
                // A row past the last one gives an index past the tile array and is skipped here.
                if (index < numTiles) {
                    tile = tiles[index];
                    if (tile.visible) {

                        if (tile.frameDelay != LEVEL_TILE_NOT_ANIMATED) {
                            if (animNextFrame) {
                                tile.frameDelayCount--;
                                if (tile.frameDelayCount < 1) {
                                    tile.frameDelayCount = tile.frameDelay;
                                    tile.curFrame++;
                                    // On map 0 the stargate cycles frames 0 to frames-2, so the
                                    // frame at index frames-1 is never reached by the animation.
                                    if (stargateTile == index && mapId == 0) {
                                        tile.curFrame %= tile.frames - 1;
                                    }
                                    else {
                                        tile.curFrame %= tile.frames;
                                    }
                                }
                            }
                        }

                        if (index >= 0) {
                            x = tile.x;
                            y = tile.y;
                            w = tile.w;
                            h = tile.h;

                            // scroll to screen position
                            screenX = x - screenRect.x;
                            // World position minus the scroll offset gives the screen position.
                            screenY = y - screenRect.y;

                            // adjust clipping area b4 drawing
                            if (tile.frames > 1) {
                                // use sliding animation
                                g.setClip(screenX, screenY, tile.frameWidth, tile.h);

                                // The clip is one frame wide, and the strip image shifts left by
                                // curFrame × frameWidth; frame 2 with width 32 draws the image at
                                // screenX - 64.
                                g.drawImage(tileGfx[tile.gfxIndex].img, (screenX - tile.curFrame * tile.frameWidth), screenY, 0);

                                // The full-screen clip is restored so later tiles are not cut to
                                // this frame's window.
                                g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                            }
                            else {
                                g.drawImage(tileGfx[tile.gfxIndex].img, (screenX - tile.curFrame * tile.frameWidth), screenY, 0);
                            }
                        }
                    }
                }
            }
        }

        // draw extra tiles stored after the tile grid
        for (index = widthInTiles * heightInTiles; index < numTiles; index++) {
            // Extra tiles are drawn whatever their position, with the clip hiding off-screen
            // parts. Because they come after the grid, they appear on top of it.
            tile = tiles[index];
            if (tile.visible) {

                // update animation sequence
                if (tile.frameDelay != LEVEL_TILE_NOT_ANIMATED) {
                    if (animNextFrame) {
                        tile.frameDelayCount--;
                        if (tile.frameDelayCount < 1) {
                            tile.frameDelayCount = tile.frameDelay;
                            tile.curFrame++;

                            if (stargateTile == index && mapId == 0) {
                                tile.curFrame %= tile.frames - 1;
                            }
                            else {
                                tile.curFrame %= tile.frames;
                            }
                        }
                    }
                }

                if (index >= 0) {
                    x = tile.x;
                    y = tile.y;
                    w = tile.w;
                    h = tile.h;

                    // scroll to screen position
                    screenX = x - screenRect.x;
                    screenY = y - screenRect.y;

                    // adjust clipping area b4 drawing
                    if (tile.frames > 1) {
                        // use sliding animation
                        g.setClip(screenX, screenY, tile.frameWidth, tile.h);

                        g.drawImage(tileGfx[tile.gfxIndex].img, (screenX - tile.curFrame * tile.frameWidth), screenY, 0);

                        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
                    }
                    else {
                        g.drawImage(tileGfx[tile.gfxIndex].img, (screenX - tile.curFrame * tile.frameWidth), screenY, 0);
                    }
                }
            }
        }
    }

    /**
     * Checks bounds only, using the monster top limit; the edges are inclusive, so x equal to
     * width passes.
     */
    boolean ValidPosition(short x, short y) {

        // check if too high        
        if (y < monsterTopHardness) {
            return false;
        }

        // check if too low
        if (y > height) {
            return false;
        }

        // check if too far left
        if (x < 0) {
            return false;
        }

        // check if too far right
        if (x > width) {
            return false;
        }

        return true;
    }

    /**
     * Like ValidPosition, but it uses the player top limit and, in soft mode, rejects a point
     * inside any collision rectangle.
     */
    public boolean ValidPositionAccurate(short x, short y) {

        // check if too high
        if (y < playerTopHardness) {
            return false;
        }

        // check if too low
        if (y > height) {
            return false;
        }

        // check if too far left
        if (x < 0) {
            return false;
        }

        // check if too far right
        if (x > width) {
            return false;
        }

        // with soft default collision, check if in any bad places
        if (hardnessDefault == COLLISION_DEFAULT_SOFT) {
            for (int i = 0; i < rects.length; i++) {
                if (rects[i].Collide(x, y)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Delegates to screenRect.Collide, passing radius as both extra arguments.
     */
    boolean PositionIsOnScreen(short x, short y, byte radius) {
        return screenRect.Collide(x, y, radius, radius);
    }

    short WorldToScreenX(short x) {
        return (short) (x - screenRect.x);
    }

    /**
     * x 300 with screenRect.x 256 gives screen x 44.
     */
    Point WorldToScreen(short x, short y) {
        Point p = new Point();
        p.y = (short) (y - screenRect.y);
        p.x = (short) (x - screenRect.x);
        return p;
    }

    /**
     * A relative scroll, clamped afterwards.
     */
    public void ModRenderPos(short x, short y) {
        screenRect.x += x;
        screenRect.y += y;
        CheckRenderPosBounds();
    }

    /**
     * Centres the target and applies a horizontal dead zone of ±scrollPad, while vertical
     * scrolling follows exactly. With a centred target of 200, pad 10 and screenRect.x 180, the
     * camera moves to 190.
     */
    public void ScrollFollowXY(short x, short y, short scrollPad) {
        x -= Globals.screenCenterX;
        y -= Globals.screenCenterY;

        if (autoScrollMode == Map.AUTO_SCROLL_NORMAL) {
            x -= autoScrollMod;
        }

        if (screenRect.x < x - scrollPad) {
            screenRect.x = (short) (x - scrollPad);
        }
        else if (screenRect.x > x + scrollPad) {
            screenRect.x = (short) (x + scrollPad);
        }

        screenRect.y = y;
        CheckRenderPosBounds();
    }

    /**
     * The far edge is checked last, so it wins when the map is smaller than the screen; a width of
     * 100 with a screen of 176 gives x -76, and the same holds for y against mapTop.
     */
    private void CheckRenderPosBounds() {
        if (screenRect.y < mapTop) {
            screenRect.y = mapTop;
        }

        if (screenRect.y > height - Globals.screenHeight) {
            screenRect.y = (short) (height - Globals.screenHeight);
        }

        if (screenRect.x < 0) {
            screenRect.x = 0;
        }

        if (screenRect.x > width - Globals.screenWidth) {
            screenRect.x = (short) (width - Globals.screenWidth);
        }
    }

    /**
     * Makes a single attempt and returns null when the point is within the 15-wide screen test or
     * fails ValidPositionAccurate, so callers must cope with null.
     */
    public Point GetRandomPositionOffScreen() {
        Point p = new Point();
        p.x = Globals.RandShort(width);
        p.y = (short) (Globals.RandShort(height - (playerTopHardness + 20)) + (playerTopHardness - 10));

        if (!PositionIsOnScreen(p.x, p.y, (byte) 15) && ValidPositionAccurate(p.x, p.y)) {
            return p;
        }
        else {
            return null;
        }
    }

    /**
     * Resets the countdown. Switching to not animated also parks the tile on its graphic's last
     * horizontal frame, framesX - 1.
     */
    void SetTileAnimation(short tileIndex, byte frameDelay) {
        tiles[tileIndex].frameDelay = frameDelay;
        tiles[tileIndex].frameDelayCount = frameDelay;
        if (frameDelay == LEVEL_TILE_NOT_ANIMATED) {
            tiles[tileIndex].curFrame = (byte) (tileGfx[tiles[tileIndex].gfxIndex].framesX - 1);
        }
    }

    byte GetTileAnimation(short tileIndex) {
        return tiles[tileIndex].frameDelay;
    }
}
