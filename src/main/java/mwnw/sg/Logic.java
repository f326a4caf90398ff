/*
 * Runs a level script: LoadScript reads a numbered text resource into lines, and RunScript feeds
 * them one at a time through SeparateCurrentLine and ProcessNextLine, which split each line on '|'
 * and act on its first field, until an "ac" line pauses the script, a command fails, or the lines
 * run out. The script can place position triggers, which Update fires once each as the player's x
 * passes them. It can also build or activate a stargate, whose animation and exit timer Update
 * advances. scriptIndex persists between calls, so a later RunScript resumes where the last one
 * stopped, while InitNewGame starts again at line zero.
 */
package mwnw.sg;

import java.io.DataInputStream;
import java.io.IOException;

class Logic {
    /**
     * Slots in the line array; LoadScript opens a new slot after every newline, so a script can
     * run at most 47 lines.
     */
    private static final byte MAX_SCRIPT_SIZE = 48;
    private static final int LOGIC_ACCURACY_MS = 300;
    /**
     * Capacity of the trigger array, which AddTrigger fills in order.
     */
    private static final int MAX_TRIGGERS = 4;
    private static final int SG_EFFECT_DISABLED = -2;
    private static final int SG_EFFECT_PRE_STARTING_UP = -1;
    private static final int SG_EFFECT_STARTING_UP = 0;
    private static final int SG_EFFECT_WAIT = 8;
    private static final int SG_POWER_DOWN = 9;
    private static final int SG_EFFECT_SIMPLE_MODE = 10;
    private static final int SG_EFFECT_WAITING_FOREVER = 11;
    private static final int SG_EFFECT_NEW = 12;
    /**
     * Stargate state; Update runs the stargate step only while it is not SG_EFFECT_DISABLED.
     */
    private int sgMode;
    private static final int SG_NEW_TYPE_DISABLED = 0;
    private static final int SG_NEW_TYPE_ACTIVATED = 1;
    private static final int SCRIPT_RESULT_CONTINUE = 0;
    private static final int SCRIPT_RESULT_ERROR = 1;
    private static final int SCRIPT_RESULT_EXIT = 2;
    public static final int KILL_ALL_SPAWN_KEYCARD = 0;
    public static final int KILL_ALL_DO_NOTHING = 1;
    public static final int KILL_ALL_RUN_SCRIPT = 2;
    private static final int SG_PRE_STARTUP_WAIT = 1500;
    private static final int SG_STARTUP_WAIT = 4000;
    private static final int SG_PASS_THROUGH_TIME = 6000;
    private static final int SG_SHOW_RESTART_MESSAGE = 4000;
    private static final int SG_LOCK_SET_DELAY_MS = 2800;
    private static final int STARGATE_ANIM_DELAY = 2;
    private static final int STARGATE_ANIM_DELAY_MS = 300;
    private static final int LOGIC_DEFAULT_MONSTERS_TO_KILL = 8;
    private static final int LOGIC_MONSTER_INDEX_SIZE = 2;
    private static final int LOGIC_GRAPHIC_SG_FRONT = 0;
    private static final int LOGIC_GRAPHIC_SG_BACK = 1;
    private static final int LOGIC_GRAPHIC_SG_BASE = 2;
    private static final int LOGIC_GRAPHIC_GUY = 3;
    private static final int LOGIC_GRAPHIC_GUY2 = 4;
    private static final int LOGIC_GRAPHIC_COUNT = 5;
    public boolean scriptRunning;
    /**
     * Tick at which the script should resume after the player enters the gate; 0 means no exit is
     * pending.
     */
    private long exitTimer;
    /**
     * Tick at which the next stargate step is due.
     */
    private long sgTimer;
    public byte mission;
    public byte gameMode;
    /**
     * Two bytes set by the "cm" command; ResetLevel fills both with Byte.MAX_VALUE.
     */
    public byte[] monsters;
    byte monstersToKill;
    /**
     * Script lines; SeparateCurrentLine nulls each line once the next one is read, so lines that
     * have already run can't be run again.
     */
    private String[] script;
    private Trigger[] triggers;
    /**
     * Index of the next line to run.
     */
    private int scriptIndex;
    /**
     * Count of runnable lines, set by LoadScript.
     */
    private int scriptSize;
    /**
     * Number of trigger slots in use, which is also the slot AddTrigger writes next.
     */
    private byte activeTriggers;
    /**
     * Tick after which Update may check triggers again.
     */
    private long timerThink;
    /**
     * Set by "ss|ret" so that the next "ac" skips Globals.InitGame; cleared by that "ac" and by
     * InitNewGame.
     */
    boolean ignoreLevelReinit;
    byte spawnOdds;
    byte killAllBehavior;
    byte stargateNewType;
    /**
     * Projectile indices of the gate's front and back pieces, which ProcessStargateEffectNew
     * animates.
     */
    int sgFrontIndex;
    int sgBackIndex;
    short forceSpawnX;
    short forceSpawnY;
    /**
     * Slots indexed by the LOGIC_GRAPHIC_ constants.
     */
    private Graphic[] graphic;
    
    Logic() {
        this.sgMode = SG_EFFECT_DISABLED;
        this.scriptRunning = false;
        this.script = null;
        this.triggers = null;
        this.scriptIndex = 0;
        this.scriptSize = 0;
        this.activeTriggers = 0;
        this.ignoreLevelReinit = false;
        this.spawnOdds = 0;
        this.killAllBehavior = 0;
        this.stargateNewType = 0;
        this.sgFrontIndex = 0;
        this.sgBackIndex = 0;
        this.forceSpawnX = 0;
        this.forceSpawnY = 0;
        this.graphic = new Graphic[LOGIC_GRAPHIC_COUNT];
        this.mission = 0;
        this.gameMode = 0;
        this.timerThink = 0L;
        this.exitTimer = 0L;
        this.sgTimer = 0L;
        this.monsters = new byte[LOGIC_MONSTER_INDEX_SIZE];
        this.monstersToKill = 0;
    }
    
    /**
     * Drops only the script and the triggers; the gate and character graphics stay loaded.
     */
    public void Unload() {
        this.script = null;
        this.triggers = null;
        System.gc();
    }
    
    /**
     * Keeps the Trigger objects so that AddTrigger can reuse them, but marks no slot as in use.
     */
    public void ResetTriggers() {
        if (this.triggers != null) {
            for (int i = 0; i < MAX_TRIGGERS; ++i) {
                if (this.triggers[i] != null) {
                    this.triggers[i].Reset();
                }
            }
        }
        this.activeTriggers = 0;
    }
    
    /**
     * At most MAX_TRIGGERS triggers may be added between ResetTriggers calls, since the slot index
     * is not bounded here; the array and each Trigger are created on first use.
     */
    public void AddTrigger(final byte type, final int x, final String text) {
        if (this.triggers == null) {
            this.triggers = new Trigger[MAX_TRIGGERS];
        }
        if (this.triggers[this.activeTriggers] == null) {
            this.triggers[this.activeTriggers] = new Trigger();
        }
        this.triggers[this.activeTriggers].type = type;
        this.triggers[this.activeTriggers].x = x;
        this.triggers[this.activeTriggers].text = text;
        this.triggers[this.activeTriggers].active = true;
        ++this.activeTriggers;
    }
    
    /**
     * Restores per-level defaults: stargate off, eight monsters to kill, the kill-all behavior set
     * to spawning a keycard, and no pending exit.
     */
    public void ResetLevel() {
        Globals.KillGame();
        this.ResetTriggers();
        this.sgMode = SG_EFFECT_DISABLED;
        this.sgTimer = 0L;
        this.monstersToKill = LOGIC_DEFAULT_MONSTERS_TO_KILL;
        this.spawnOdds = -2;
        this.killAllBehavior = KILL_ALL_SPAWN_KEYCARD;
        this.exitTimer = 0L;
        this.forceSpawnX = 0;
        this.forceSpawnY = 0;
        if (this.monsters != null) {
            for (int i = 0; i < LOGIC_MONSTER_INDEX_SIZE; ++i) {
                this.monsters[i] = Byte.MAX_VALUE;
            }
        }
    }
    
    /**
     * A malformed number or a missing field throws out of this method instead of producing a false
     * result.
     */
    boolean RunScript() {
        this.scriptRunning = true;
        // An empty line still holds the "" literal it was created with, so a blank line ends the
        // loop just as the end of the script does; a nulled slot ends it too.
        while (this.scriptIndex < this.scriptSize && this.script[this.scriptIndex] != null && this.script[this.scriptIndex] != "") {
            switch (this.ProcessNextLine()) {
                case SCRIPT_RESULT_EXIT: {
                    this.scriptRunning = false;
                    return true;
                }
                case SCRIPT_RESULT_ERROR: {
                    this.scriptRunning = false;
                    return false;
                }
            }
        }
        // Reaching the end of the script switches to STATE_DIE, resets the level and plays the
        // theme.
        final GameCanvas gameCanvas = Globals.GetGameCanvas();
        Globals.ClearCommands(gameCanvas);
        Globals.SetCommands(Globals.STATE_DIE, gameCanvas, gameCanvas);
        this.ResetLevel();
        gameCanvas.SetState(Globals.STATE_DIE);
        SoundPlayer.playMidi(SoundPlayer.THEME2);
        this.scriptRunning = false;
        return true;
    }
    
    /**
     * scriptNumber is combined with the download id in LoadScript to choose the resource.
     */
    boolean InitNewGame(final byte scriptNumber) {
        Globals.runScriptASAP = false;
        this.ignoreLevelReinit = false;
        this.LoadScript(scriptNumber);
        return this.RunScript();
    }
    
    boolean InitAndRunLevel(final byte mapIndex) {
        // The loading flag is set and a repaint forced, followed by a 50 ms pause, before the
        // current map is freed.
        Globals.GetGameCanvas().loading = true;
        Globals.GetGameCanvas().repaint();
        Globals.GetGameCanvas().serviceRepaints();
        try {
            Thread.sleep(50L);
        }
        catch (Exception ex) {}
        // The old map is killed and collected before the new Map is allocated, so two maps are not
        // held together.
        if (Globals.curMap != null) {
            Globals.curMap.Kill();
            Globals.curMap = null;
            System.gc();
        }
        Globals.curMap = new Map();
        try {
            Globals.curMap.Load(mapIndex);
        }
        catch (Exception ex) {
            // On failure the partly loaded map is discarded, the canvas resumed and the message
            // shown; ProcessNextLine then ends the load and returns SCRIPT_RESULT_ERROR.
            Globals.curMap.Kill();
            Globals.curMap = null;
            System.gc();
            Globals.GetGameCanvas().resume();
            Globals.ShowError(ex.getMessage());
            return false;
        }
        Globals.GetGameCanvas().loading = false;
        return true;
    }
    
    public int ProcessNextLine() {
        final String[] separateCurrentLine = this.SeparateCurrentLine();
        // Commands are matched exactly on the first field, and an unrecognized command is passed
        // over. "load|n" resets level state, then loads map n between StartLoad and EndLoad;
        // EndLoad runs on both outcomes.
        if (separateCurrentLine[0].compareTo("load") == 0) {
            Globals.GetGameCanvas().StartLoad(0);
            Globals.GetGameCanvas().SetState(Globals.STATE_PLAY);
            this.ResetLevel();
            this.ResetTriggers();
            if (!this.InitAndRunLevel((byte)Integer.parseInt(separateCurrentLine[1]))) {
                Globals.GetGameCanvas().EndLoad();
                return SCRIPT_RESULT_ERROR;
            }
            Globals.GetGameCanvas().EndLoad();
        }
        else if (separateCurrentLine[0].compareTo("as") == 0) {
            // Fields are read by position, so "as|120|80|1" builds an activated gate at (120, 80).
            final int gateX = Integer.parseInt(separateCurrentLine[1]);
            final int gateY = Integer.parseInt(separateCurrentLine[2]);
            final int gateType = Integer.parseInt(separateCurrentLine[3]);
            if (!this.BuildStargate(gateX, gateY, gateType)) {
                return SCRIPT_RESULT_ERROR;
            }
            // SG_EFFECT_NEW makes Update drive the gate animation every STARGATE_ANIM_DELAY_MS.
            this.sgMode = SG_EFFECT_NEW;
        }
        else if (separateCurrentLine[0].compareTo("ae") == 0) {
            // "ae|x|y" leaves sgMode as it is.
            this.ActivateExistingStargate(Integer.parseInt(separateCurrentLine[1]), Integer.parseInt(separateCurrentLine[2]));
        }
        else if (separateCurrentLine[0].compareTo("dm") == 0) {
            Globals.enemyMgr.Kill();
        }
        else if (separateCurrentLine[0].compareTo("ik") == 0) {
            Globals.cutScene.IgnoreKeysForAwhile(700);
        }
        else if (separateCurrentLine[0].compareTo("se") == 0) {
            Globals.enemyMgr.Init();
        }
        else if (separateCurrentLine[0].compareTo("ac") == 0) {
            // InitGame is skipped in STATE_CUTSCENE or after "ss|ret". The exit leaves
            // scriptIndex past this line, so the next RunScript resumes after it.
            if (Globals.gameState != Globals.STATE_CUTSCENE && !this.ignoreLevelReinit && !Globals.InitGame()) {
                return SCRIPT_RESULT_ERROR;
            }
            this.ignoreLevelReinit = false;
            Globals.ResetTime();
            Globals.thePlayer.ResetKeys();
            return SCRIPT_RESULT_EXIT;
        }
        else if (separateCurrentLine[0].compareTo("mc") == 0) {
            this.monstersToKill = Byte.parseByte(separateCurrentLine[1]);
            Globals.enemyMgr.SetMonstersToKillCount(this.monstersToKill);
        }
        else if (separateCurrentLine[0].compareTo("cm") == 0) {
            // The index must be 0 or 1, matching the size of monsters.
            final int monsterIndex = Integer.parseInt(separateCurrentLine[1]);
            this.monsters[monsterIndex] = Byte.parseByte(separateCurrentLine[2]);
        }
        else if (separateCurrentLine[0].compareTo("ss") == 0) {
            // Live bullets are removed on every "ss", whatever the second field holds.
            if (Globals.projectileMgr != null) {
                Globals.projectileMgr.KillProjectileByType(ProjectileMgr.PROJECTILE_BULLET);
            }
            if (separateCurrentLine[1].compareTo("cut") == 0) {
                Globals.GetGameCanvas().SetState(Globals.STATE_CUTSCENE);
            }
            else if (separateCurrentLine[1].compareTo("ret") == 0) {
                Globals.GetGameCanvas().SetState(Globals.STATE_PLAY);
                this.ResetTriggers();
                this.ignoreLevelReinit = true;
            }
        }
        else if (separateCurrentLine[0].compareTo("st") == 0) {
            // The duration field is optional; without it SetText receives 0.
            int time = 0;
            if (separateCurrentLine.length == 3) {
                time = Integer.parseInt(separateCurrentLine[2]);
            }
            if (Globals.cutScene == null) {
                Globals.cutScene = new CutScene();
            }
            Globals.cutScene.SetText(separateCurrentLine[1], time);
        }
        else if (separateCurrentLine[0].compareTo("sk") == 0) {
            this.killAllBehavior = Byte.parseByte(separateCurrentLine[1]);
        }
        else if (separateCurrentLine[0].compareTo("sp") == 0) {
            final short startX = Short.parseShort(separateCurrentLine[1]);
            final short startY = Short.parseShort(separateCurrentLine[2]);
            // Sets both the map's recorded start point and the player's current position.
            Globals.curMap.SetPlayerStart(startX, startY);
            Globals.thePlayer.SetXY(startX, startY);
        }
        else if (separateCurrentLine[0].compareTo("sy") == 0) {
            if (Globals.cutScene == null) {
                Globals.cutScene = new CutScene();
            }
            String text = null;
            if (separateCurrentLine.length == 3) {
                text = separateCurrentLine[2];
            }
            Globals.cutScene.SetType(Byte.parseByte(separateCurrentLine[1]), text);
        }
        else if (separateCurrentLine[0].compareTo("tr") == 0) {
            // Each trigger name maps to a type that ProcessTrigger handles; any other trigger name
            // adds nothing.
            final int triggerX = Integer.parseInt(separateCurrentLine[2]);
            if (separateCurrentLine[1].compareTo("say") == 0) {
                this.AddTrigger(Trigger.TYPE_SAY, triggerX, separateCurrentLine[3]);
            }
            else if (separateCurrentLine[1].compareTo("message") == 0) {
                this.AddTrigger(Trigger.TYPE_MESSAGE, triggerX, separateCurrentLine[3]);
            }
            else if (separateCurrentLine[1].compareTo("monsters") == 0) {
                this.AddTrigger(Trigger.TYPE_MONSTERS, triggerX, separateCurrentLine[3]);
            }
        }
        else if (separateCurrentLine[0].compareTo("sg") == 0 && !this.ScriptAddGuy(LOGIC_GRAPHIC_GUY, separateCurrentLine)) {
            return SCRIPT_RESULT_ERROR;
        }
        return SCRIPT_RESULT_CONTINUE;
    }
    
    /**
     * Splits the line at scriptIndex on '|' and advances scriptIndex; e.g. "st|Hello|3000" gives
     * "st", "Hello" and "3000". A line with no separator yields one field, and adjacent separators
     * yield an empty field between them.
     */
    public String[] SeparateCurrentLine() {
        System.out.println("ParseLine: " + this.script[this.scriptIndex]);
        // Once a later line is being read, the previous one is released.
        if (this.scriptIndex > 0) {
            this.script[this.scriptIndex - 1] = null;
        }
        int separatorCount = 0;
        // The first pass counts separators to size the array; pos is stepped past each match so
        // that indexOf moves on.
        for (int pos = this.script[this.scriptIndex].indexOf("|", 0); pos >= 0; pos = this.script[this.scriptIndex].indexOf("|", pos)) {
            ++separatorCount;
            ++pos;
        }
        final String[] parts = new String[separatorCount + 1];
        int start = 0;
        int partIndex = 0;
        for (int pos = this.script[this.scriptIndex].indexOf("|", 0); pos >= 0; pos = this.script[this.scriptIndex].indexOf("|", start)) {
            parts[partIndex] = new String(this.script[this.scriptIndex].substring(start, pos));
            start = pos + 1;
            ++partIndex;
        }
        parts[partIndex] = new String(this.script[this.scriptIndex].substring(start, this.script[this.scriptIndex].length()));
        ++this.scriptIndex;
        return parts;
    }
    
    /**
     * type 1 adds the character as a keycard projectile marked PROJECTILE_SPECIAL_GUY; any other
     * type adds plain scenery. Returns false only when the projectile manager returns a negative
     * index.
     */
    public boolean AddGuy(final int graphicIndex, final int charId, final int x, final int y, final byte type, final int depthMod) {
        // The slot's old graphic is dropped and collected before the new image is loaded.
        this.graphic[graphicIndex] = null;
        System.gc();
        this.graphic[graphicIndex] = new Graphic();
        this.graphic[graphicIndex].Load("/chars/" + charId + ".png");
        int projectileIndex = -1;
        if (type == 1) {
            projectileIndex = Globals.projectileMgr.Add((byte)1, (byte)1, ProjectileMgr.PROJECTILE_KEYCARD, (short)x, (short)y, this.graphic[graphicIndex]);
            if (projectileIndex < 0) {
                return false;
            }
            Globals.projectileMgr.SetSpecial(projectileIndex, ProjectileMgr.PROJECTILE_SPECIAL_GUY);
        }
        else {
            projectileIndex = Globals.projectileMgr.Add((byte)1, (byte)1, ProjectileMgr.PROJECTILE_SCENERY, (short)x, (short)y, this.graphic[graphicIndex]);
            if (projectileIndex < 0) {
                return false;
            }
        }
        Globals.projectileMgr.SetDepthSortMod(projectileIndex, (short)depthMod);
        return true;
    }
    
    private boolean ScriptAddGuy(final int graphicIndex, final String[] args) {
        return this.AddGuy(graphicIndex, Integer.parseInt(args[1]), Integer.parseInt(args[2]), Integer.parseInt(args[3]), Byte.parseByte(args[4]), Integer.parseInt(args[5]));
    }
    
    /**
     * Places three scenery pieces: the base at (x, y), the front at (x-8, y-25) and the back at
     * (x+7, y-22), with depth modifiers -40, -9 and 5. The gate graphics are loaded only when
     * their slots are empty, and front and back are cut into three frames each.
     */
    public boolean BuildStargate(final int x, final int y, final int type) {
        Globals.buildStargate = true;
        if (this.graphic[LOGIC_GRAPHIC_SG_FRONT] == null) {
            this.graphic[LOGIC_GRAPHIC_SG_FRONT] = new Graphic();
            this.graphic[LOGIC_GRAPHIC_SG_FRONT].Load("/chars/gate_front.png");
            this.graphic[LOGIC_GRAPHIC_SG_FRONT].SetFrameInfo((byte)3, (byte)1);
        }
        if (this.graphic[LOGIC_GRAPHIC_SG_BACK] == null) {
            this.graphic[LOGIC_GRAPHIC_SG_BACK] = new Graphic();
            this.graphic[LOGIC_GRAPHIC_SG_BACK].Load("/chars/gate_back.png");
            this.graphic[LOGIC_GRAPHIC_SG_BACK].SetFrameInfo((byte)3, (byte)1);
        }
        if (this.graphic[LOGIC_GRAPHIC_SG_BASE] == null) {
            this.graphic[LOGIC_GRAPHIC_SG_BASE] = new Graphic();
            this.graphic[LOGIC_GRAPHIC_SG_BASE].Load("/chars/gate_base.png");
        }
        this.stargateNewType = (byte)type;
        final int baseIndex = Globals.projectileMgr.Add((byte)1, (byte)1, ProjectileMgr.PROJECTILE_SCENERY, (short)x, (short)y, this.graphic[LOGIC_GRAPHIC_SG_BASE]);
        Globals.projectileMgr.SetDepthSortMod(baseIndex, (short)-40);
        this.sgFrontIndex = Globals.projectileMgr.Add((byte)1, (byte)1, ProjectileMgr.PROJECTILE_SCENERY, (short)(x - 8), (short)(y - 25), this.graphic[LOGIC_GRAPHIC_SG_FRONT]);
        Globals.projectileMgr.SetDepthSortMod(this.sgFrontIndex, (short)-9);
        Globals.projectileMgr.SetFrame(this.sgFrontIndex, (byte)4);
        this.sgBackIndex = Globals.projectileMgr.Add((byte)1, (byte)1, ProjectileMgr.PROJECTILE_SCENERY, (short)(x + 7), (short)(y - 22), this.graphic[LOGIC_GRAPHIC_SG_BACK]);
        Globals.projectileMgr.SetDepthSortMod(this.sgBackIndex, (short)5);
        Globals.projectileMgr.SetFrame(this.sgBackIndex, (byte)4);
        // An activated gate also adds the same stargate object that ActivateExistingStargate adds.
        if (type == SG_NEW_TYPE_ACTIVATED) {
            Globals.projectileMgr.Add((byte)1, (byte)1, ProjectileMgr.PROJECTILE_STARGATE, (short)(x + 7), (short)(y - 25), null);
        }
        return true;
    }
    
    public void ActivateExistingStargate(final int x, final int y) {
        // Marks the gate activated so that ProcessStargateEffectNew animates it, and adds the
        // stargate object at the same offset BuildStargate uses.
        this.stargateNewType = SG_NEW_TYPE_ACTIVATED;
        Globals.projectileMgr.Add((byte)1, (byte)1, ProjectileMgr.PROJECTILE_STARGATE, (short)(x + 7), (short)(y - 25), null);
    }
    
    public boolean ProcessStargateEffectNew() {
        // The next step is scheduled 300 ms from now.
        this.sgTimer = Globals.GetTick() + STARGATE_ANIM_DELAY_MS;
        if (this.stargateNewType == SG_NEW_TYPE_ACTIVATED) {
            final Projectile frontProjectile = Globals.projectileMgr.projectiles[this.sgFrontIndex];
            final Projectile backProjectile = Globals.projectileMgr.projectiles[this.sgBackIndex];
            // Frames advance modulo framesX - 1. With the three-frame gate graphics that is modulo
            // 2, so a piece starting at frame 4 goes 1, 0, 1, 0, and frame 2 is not shown.
            frontProjectile.curFrame = (byte)((frontProjectile.curFrame + 1) % (frontProjectile.graphic.framesX - 1));
            backProjectile.curFrame = (byte)((backProjectile.curFrame + 1) % (backProjectile.graphic.framesX - 1));
        }
        // A pending exit is noticed only during these steps. The timer is cleared when it fires so
        // that runScriptASAP is set once.
        if (this.exitTimer != 0L && this.exitTimer < Globals.GetTick()) {
            Globals.runScriptASAP = true;
            this.exitTimer = 0L;
        }
        return true;
    }
    
    /**
     * Returns false only when a step is due and sgMode is not SG_EFFECT_NEW; Update then skips
     * trigger checks for that call.
     */
    public boolean ProcessStargateEffect() {
        if (this.sgTimer <= Globals.GetTick()) {
            if (this.sgMode != SG_EFFECT_NEW) {
                return false;
            }
            return this.ProcessStargateEffectNew();
        }
        return true;
    }
    
    public boolean EnteredStargate() {
        // controlLevel is set to 2 on every call.
        Globals.thePlayer.controlLevel = 2;
        // From SG_EFFECT_WAITING_FOREVER the gate moves to SG_POWER_DOWN for SG_PASS_THROUGH_TIME.
        // Otherwise, on a map with no stargate tile, a 2200 ms exit timer starts; the exitTimer ==
        // 0 check stops repeated entries from pushing it back.
        if (this.sgMode == SG_EFFECT_WAITING_FOREVER) {
            this.sgTimer = Globals.GetTick() + SG_PASS_THROUGH_TIME;
            this.sgMode = SG_POWER_DOWN;
            SoundPlayer.playEffect(SoundPlayer.GOPEN);
        }
        else if (Globals.curMap.stargateTile == Map.TILE_NONE && this.exitTimer == 0L) {
            SoundPlayer.playEffect(SoundPlayer.GOPEN);
            this.exitTimer = Globals.GetTick() + 2200L;
        }
        return true;
    }
    
    public boolean ProcessTrigger(final int index) {
        // A TYPE_MONSTERS trigger's text must parse as a byte.
        switch (this.triggers[index].type) {
            case Trigger.TYPE_SAY: {
                Globals.GetGameCanvas().SetMessage(this.triggers[index].text, 0);
                break;
            }
            case Trigger.TYPE_MESSAGE: {
                Globals.GetGameCanvas().SetStatusMessage(this.triggers[index].text, 0);
                break;
            }
            case Trigger.TYPE_MONSTERS: {
                Globals.enemyMgr.SetMonstersToKillCount(Byte.parseByte(this.triggers[index].text));
                break;
            }
        }
        // Deactivating the trigger makes it fire only once until it is reset.
        this.triggers[index].active = false;
        return true;
    }
    
    public boolean LoadScript(final byte scriptNumber) {
        // The resource is /m<downloadId*3 + scriptNumber>.txt; e.g. download id 1 and script 2
        // read /m5.txt.
        final int fileIndex = Globals.resources.downloadId * 3 + scriptNumber;
        final DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/m" + fileIndex + ".txt"));
        final byte[] data = new byte[32767];
        try {
            // A file shorter than the buffer makes readFully throw EOFException after storing the
            // bytes it read. The rest of the buffer stays zero, and the first zero byte ends
            // parsing below.
            in.readFully(data);
        }
        catch (IOException ex) {
            System.err.println(ex.getMessage());
        }
        try {
            in.close();
        }
        catch (IOException ex) {}
        // Room for MAX_SCRIPT_SIZE lines; comment lines use no slot.
        this.script = new String[MAX_SCRIPT_SIZE];
        this.script[0] = "";
        int lineIndex = 0;
        int skippingComment = 0;
        // Lines beginning with '#' are skipped as comments
        for (int i = 0; i < data.length; ++i) {
            final char c = (char)data[i];
            if (c != '\r' && c != '\n' && c != '\0') {
                if (skippingComment != 0) {
                    continue;
                }
                this.script[lineIndex] += c;
            }
            else if (c == '\n') {
                skippingComment = 0;
                if (i + 1 >= data.length) {
                    this.script[++lineIndex] = "";
                    break;
                }
                // A comment is recognized only right after a newline, so a '#' on the file's first
                // line is kept as text. The break before a comment opens no slot but the one after
                // it does; e.g. "a\n#c\nb\n" yields "a" and "b".
                if ((char)data[i + 1] == '#') {
                    skippingComment = 1;
                }
                if (skippingComment != 0) {
                    continue;
                }
                this.script[++lineIndex] = "";
            }
            else {
                // Carriage returns are dropped, and a zero byte ends the text.
                if (c != '\0') {
                    continue;
                }
                break;
            }
        }
        for (int j = 0; j < this.script.length; ++j) {
            System.out.println(j + ":" + this.script[j]);
        }
        // The slot opened after the last newline is not counted, and neither is a final line with
        // no newline after it; e.g. "a\nb" gives a scriptSize of 1.
        this.scriptSize = lineIndex;
        this.scriptIndex = 0;
        return true;
    }
    
    /**
     * Fires every active trigger whose x the player has reached, in slot order, so several can
     * fire in one pass. ProcessTrigger as shown always returns true.
     */
    boolean CheckTriggers() {
        boolean result = true;
        for (int i = 0; i < this.activeTriggers; ++i) {
            if (this.triggers[i].active && Globals.thePlayer.x >= this.triggers[i].x) {
                result = this.ProcessTrigger(i);
                if (!result) {
                    return false;
                }
            }
        }
        return result;
    }
    
    void Update() {
        if (this.sgMode != SG_EFFECT_DISABLED && !this.ProcessStargateEffect()) {
            return;
        }
        // Triggers are checked at most every LOGIC_ACCURACY_MS, and only in STATE_PLAY.
        if (this.timerThink < Globals.GetTick()) {
            // The next check is timed from now, so checks are at least LOGIC_ACCURACY_MS apart
            // however often Update is called.
            this.timerThink = Globals.GetTick() + LOGIC_ACCURACY_MS;
            if (Globals.gameState == Globals.STATE_PLAY) {
                this.CheckTriggers();
            }
        }
    }
}
