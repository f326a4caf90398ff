package mwnw.sg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Screen of state 8: a picture of the speaker, a caption and a text on black. The scene lasts its
 * time, or until the fire key when the time is 0, then the mission script goes on.
 */
class CutScene implements Runnable {
    String text = null;
    String caption = null;
    Graphic picture = null;

    /** 0 shows the text until the fire key */
    int showMs = 0;
    int ignoreKeysMs = 0;

    /**
     * The clocks start on the first Update, so time spent loading or paused before the scene
     * shows does not count.
     */
    boolean started = false;
    long endTimer = 0;
    long ignoreKeysTimer = 0;
    /** set once the end is under way, so a scene ends only once */
    boolean ending = false;

    public void SetText(String text, int ms) {
        this.text = text;
        showMs = ms;
        started = false;
    }

    /**
     * type names the picture /chars/<type>.png; text, when given, is the caption.
     */
    public void SetType(byte type, String text) {
        caption = text;
        picture = new Graphic();
        if (!picture.Load("/chars/" + type + ".png")) {
            picture = null;
        }
    }

    public void IgnoreKeysForAwhile(int ms) {
        ignoreKeysMs = ms;
        ignoreKeysTimer = Globals.GetTick() + ms;
    }

    /**
     * Fire (select or 5) ends the scene.
     */
    public void OnKeyDown(int keyCode) {
        if (ending || ignoreKeysTimer > Globals.GetTick()) {
            return;
        }
        if (keyCode == Canvas.KEY_NUM5 || Globals.GetGameCanvas().getGameAction(keyCode) == Canvas.FIRE) {
            ending = true;
            End();
        }
    }

    public void Update() {
        long now = Globals.GetTick();
        if (!started) {
            started = true;
            endTimer = now + showMs;
            ignoreKeysTimer = now + ignoreKeysMs;
            ignoreKeysMs = 0;
        }
        if (!ending && showMs != 0 && endTimer <= now) {
            ending = true;
            // Update runs inside paint, and a script line such as "load" waits for a repaint, so
            // the script goes on from the event thread once this paint is done.
            Globals.display.callSerially(this);
        }
    }

    public void run() {
        End();
    }

    /**
     * Goes on with the mission script, which may set the next scene or change the state; a failed
     * script ends the game to the main menu.
     */
    private void End() {
        ending = false;
        started = false;
        showMs = 0;
        text = null;
        if (!Globals.logic.RunScript()) {
            Globals.KillGame();
            Globals.GetGameCanvas().KillTimer();
            Globals.app.ShowMenu(Globals.STATE_MAIN_MENU, 0);
        }
    }

    public void Render(Graphics g) {
        g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, Globals.screenWidth, Globals.screenHeight);

        int y = 10;
        if (picture != null && picture.img != null) {
            picture.blit(g, Globals.screenCenterX, y + picture.frameHeight, 0, 0, true);
            y += picture.frameHeight + 4;
            g.setClip(0, 0, Globals.screenWidth, Globals.screenHeight);
        }
        Font font = g.getFont();
        if (caption != null) {
            g.setColor(255, 255, 0);
            g.drawString(caption, Globals.screenCenterX, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight() + 2;
        }
        if (text == null) {
            return;
        }
        // word wrap to the screen width
        g.setColor(255, 255, 255);
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastBreak = -1;
            while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= Globals.screenWidth - 8) {
                if (text.charAt(end) == ' ') {
                    lastBreak = end;
                }
                end++;
            }
            if (end < text.length() && lastBreak > start) {
                end = lastBreak;
            }
            if (end == start) {
                end++;
            }
            g.drawString(text.substring(start, end), Globals.screenCenterX, y, Graphics.TOP | Graphics.HCENTER);
            y += font.getHeight();
            start = end;
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
    }

    public void KillAll() {
        text = null;
        caption = null;
        if (picture != null) {
            picture.Kill();
        }
        picture = null;
        started = false;
        ending = false;
        showMs = 0;
        ignoreKeysMs = 0;
        ignoreKeysTimer = 0;
    }
}
