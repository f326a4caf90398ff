/*
 * Drives the real game through the Phone harness: each test starts a fresh phone, reaches a
 * mission through the menus, then moves, fires or places objects and checks the game's fields
 * through reflection and the screen through single pixels. The helpers read Globals anew on each
 * call, so they follow the objects the game currently holds. Most tests first clear the field with
 * noSpawns, then add exactly the enemies or objects they check. tearDown exits the phone so the
 * next test's MIDlet starts alone.
 */
package mwnw.sg;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Play, through the real MIDlet: a mission chosen from the menu, the player's keys, and what the
 * game does with them.
 */
public class PlayTest {
	/**
	 * Phone.pixel masks off alpha, so these are plain 0xRRGGBB values; JACK is checked where the
	 * player stands, SNAKE where an added type 0 enemy stands, and HEALTH_BAR in the top bar.
	 */
	static final int JACK = 0x3ca03c, SNAKE = 0xc8aa28, HEALTH_BAR = 0xc80000;

	Phone phone;

	@After
	public void tearDown() throws Exception {
		// phone stays null only when Phone.start itself failed; exit does nothing once the MIDlet
		// is no longer current.
		if (phone != null) phone.exit();
	}

	void play(int difficulty, int mission) throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		// startMission returns only after state 0, a loaded map and isLoading false, so a test may
		// read the level right away.
		phone.startMission(difficulty, mission);
	}

	/** Ends the mission from the pause menu and starts another. */
	void playAgain(int difficulty, int mission) throws Exception {
		// End Mission on the pause menu leads back to the main menu, which is where startMission
		// begins.
		phone.command("Pause");
		phone.choose("End Mission");
		phone.startMission(difficulty, mission);
	}

	Object player() {
		return phone.get("Globals", "thePlayer");
	}

	Object enemyMgr() {
		return phone.get("Globals", "enemyMgr");
	}

	Object projectileMgr() {
		return phone.get("Globals", "projectileMgr");
	}

	Object canvas() {
		// GetGameCanvas is called as a static method, so Phone.call passes a null target.
		return phone.call("Globals", "GetGameCanvas");
	}

	/**
	 * Fields are byte, short, int or long; going through Number reads any of them as an int.
	 */
	static int num(Object o, String field) {
		return ((Number) Phone.get(o, field)).intValue();
	}

	int px() {
		return num(player(), "x");
	}

	int py() {
		return num(player(), "y");
	}

	void moveTo(int x, int y) {
		// Phone.call matches by name and argument count only, and reflection will not narrow an
		// Integer to a short, so the casts must match the parameter types.
		Phone.call(player(), "SetXY", (short) x, (short) y);
	}

	void hold(int key, long ms) throws Exception {
		phone.press(key);
		Thread.sleep(ms);
		phone.release(key);
		// The pause after the release gives frames time to run before the caller reads the
		// position.
		Thread.sleep(100);
	}

	/** No more enemies come, so a test sees only the ones it places. */
	void noSpawns() {
		// With nothing left to spawn and every slot at state 0, which marks it free, the field
		// stays empty.
		Phone.set(enemyMgr(), "monstersToSpawn", (byte) 0);
		for (Object e : (Object[]) Phone.get(enemyMgr(), "enemies")) {
			if (e != null) Phone.set(e, "state", (byte) 0);
		}
	}

	/** Waits for the first enemy, trying to spawn on every frame. */
	void awaitSpawn() throws Exception {
		Object mgr = enemyMgr();
		Object[] enemies = (Object[]) Phone.get(mgr, "enemies");
		// a spawn is tried once a spawn period, and a third of the tries find no place
		phone.await("a spawn", 5000, () -> {
			Phone.set(mgr, "spawnTimer", 0L);
			return enemies[0] != null && num(enemies[0], "state") != 0;
		});
	}

	/** Waits for a cutscene that its script has set up. */
	void awaitCutscene() throws Exception {
		// Waiting for scriptRunning to fall as well means the script has finished filling in the
		// scene.
		phone.await("the cutscene", 5000, () -> phone.state() == 8 && !(Boolean) Phone.get(phone.get("Globals", "logic"), "scriptRunning"));
	}

	Object addEnemy(int type, int x, int y) {
		assertEquals(true, Phone.call(enemyMgr(), "Add", (byte) type, (byte) 2, (short) x, (short) y, null));
		Object[] enemies = (Object[]) Phone.get(enemyMgr(), "enemies");
		for (Object e : enemies) {
			// The first enemy at exactly this point is returned, so two enemies added at the same
			// point cannot be told apart.
			if (e != null && num(e, "x") == x && num(e, "y") == y) return e;
		}
		throw new AssertionError("enemy not added");
	}

	/** Adds a still object (0 health, 1 keycard) where the player stands. */
	void dropAtPlayer(int type) {
		Phone.call(projectileMgr(), "Add", (byte) 1, (byte) 1, (byte) type, (short) px(), (short) py(), null);
	}

	int countProjectiles(int type, int state) {
		int n = 0;
		for (Object p : (Object[]) Phone.get(projectileMgr(), "projectiles")) {
			// State 3 is what Play walks the player onto; for example, countProjectiles(1, 3)
			// counts keycards lying on the ground.
			if (p != null && num(p, "type") == type && num(p, "state") == state) n++;
		}
		return n;
	}

	/** The colour at a point of the world, where the view shows it. */
	int onScreen(int x, int y) {
		Object rect = Phone.get(phone.get("Globals", "curMap"), "screenRect");
		// World to screen: for a player at x 400 with screenRect.x 312, the pixel read is at x 88.
		return phone.pixel(x - num(rect, "x"), y - num(rect, "y"));
	}

	Object canvasField(String field) {
		return Phone.get(canvas(), field);
	}

	@Test
	public void missionStartsInPlayWithHealthBarAndAmmo() throws Exception {
		play(2, 0);
		assertEquals(2, ((Number) phone.get("Globals", "difficulty")).intValue());
		assertEquals(0, num(phone.get("Globals", "curMap"), "mapId"));
		assertEquals(40, px());
		assertEquals(170, py());
		assertEquals(50, num(player(), "health"));
		assertEquals(100, num(player(), "bullets"));
		Thread.sleep(200);
		assertEquals(HEALTH_BAR, phone.pixel(20, 5));
		assertEquals(JACK, onScreen(px(), py() - 10));
	}

	@Test
	public void movesWithArrowsAndKeypadWithinTheLevelAndTheViewFollows() throws Exception {
		play(0, 0);
		noSpawns();
		int x = px();
		hold(Canvas.RIGHT, 400);
		assertTrue(px() > x);
		x = px();
		hold(Canvas.KEY_NUM4, 300);
		assertTrue(px() < x);
		int y = py();
		hold(Canvas.KEY_NUM8, 300);
		assertTrue(py() > y);
		// the top limit of the level
		hold(Canvas.UP, 300);
		hold(Canvas.KEY_NUM2, 2000);
		// Two seconds of up cannot pass the top limit, so y settles between 100 and 110.
		assertTrue(py() >= 100 && py() < 110);
		// the left edge
		moveTo(6, 170);
		hold(Canvas.LEFT, 600);
		assertTrue(px() >= 0 && px() < 4);
		// a collision rectangle: the block at 288..320, 160..192
		moveTo(270, 176);
		hold(Canvas.KEY_NUM6, 800);
		// Walking right into the block at x 288 stops the player at most at 288, not inside it.
		assertTrue(px() <= 288 && px() > 280);
		// the view follows the player
		hold(Canvas.DOWN, 200);
		moveTo(400, 176);
		Object rect = Phone.get(phone.get("Globals", "curMap"), "screenRect");
		// The view keeps the player 88 px from its left edge: 400 − 88 = 312.
		assertEquals(400 - 88, num(rect, "x"));
		Thread.sleep(150);
		assertEquals(JACK, onScreen(400, 166));
	}

	@Test
	public void firesWithSelectAnd5AndReloadsWhenEmpty() throws Exception {
		play(0, 0);
		noSpawns();
		Object snake = addEnemy(0, px() + 70, py());
		// 127 is the largest byte, so the snake hardly moves and the shots meet it where it was
		// placed.
		Phone.set(snake, "speedDivisor", (byte) 127);
		phone.key(Canvas.FIRE);
		assertEquals(99, num(player(), "bullets"));
		// A type 0 enemy starts with 10 health: one shot leaves 5, and the second sets state 2 and
		// adds its 100 points.
		phone.await("the shot to hit", 2000, () -> num(snake, "health") == 5);
		phone.key(Canvas.KEY_NUM5);
		assertEquals(98, num(player(), "bullets"));
		phone.await("the second shot to kill", 2000, () -> num(snake, "state") == 2);
		assertEquals(100, num(player(), "finalScore"));
		assertEquals(1, num(player(), "kills"));

		// With the magazine empty, fire shows the message and leaves bullets at 0 until the reload
		// fills them back to 100.
		Phone.set(player(), "bullets", (short) 0);
		phone.key(Canvas.FIRE);
		assertEquals("Reloading...", canvasField("message"));
		assertEquals(0, num(player(), "bullets"));
		phone.await("the reload", 3000, () -> num(player(), "bullets") == 100);

		// a close enemy is aimed at, the closest one whatever its slot
		Object far = addEnemy(0, px() - 60, py());
		Object near = addEnemy(0, px() + 30, py());
		Phone.set(far, "speedDivisor", (byte) 127);
		Phone.set(near, "speedDivisor", (byte) 127);
		phone.key(Canvas.FIRE);
		// far was added first and holds the lower slot, yet the player turns to near, which stands
		// to the right.
		assertEquals(1, num(player(), "curDir"));
	}

	@Test
	public void enemyLivesFromSpawnThroughPainAndDeathToScoreAndDrop() throws Exception {
		play(0, 0);
		Object mgr = enemyMgr();
		Phone.call(mgr, "SetMonstersToKillCount", (byte) 1);
		awaitSpawn();
		Object[] enemies = (Object[]) Phone.get(mgr, "enemies");
		Object snake = enemies[0];
		assertEquals(10, num(snake, "health"));
		// A spawned enemy appears at least 176 px from the player in x.
		assertTrue(Math.abs(num(snake, "x") - px()) >= 176);

		Phone.call(mgr, "AddDamageToEnemy", (short) 0, (byte) 5);
		assertEquals(5, num(snake, "health"));
		assertEquals(0, num(snake, "subState"));
		long tick = ((Number) phone.call("Globals", "GetTick")).longValue();
		// The first hit leaves the enemy alive but stunned: subState goes back to 0 and stateTimer
		// lies in the future.
		assertTrue(((Number) Phone.get(snake, "stateTimer")).longValue() > tick);

		Phone.call(mgr, "AddDamageToEnemy", (short) 0, (byte) 5);
		assertEquals(2, num(snake, "state"));
		// Frame 8 is where the snake sheet's right-facing death starts, as set in EnemySettings.
		assertEquals(8, num(snake, "curFrame"));
		assertEquals(100, num(player(), "finalScore"));
		// the last enemy to kill drops the keycard where it fell
		phone.await("the drop", 3000, () -> countProjectiles(1, 3) == 1);
		phone.await("the slot to free", 7000, () -> num(snake, "state") == 0);
	}

	@Test
	public void enemiesComeByDifficultyChaseAndHurtThePlayer() throws Exception {
		play(0, 0);
		Object mgr = enemyMgr();
		// Difficulty 0 in mission 0: a spawn period of 2100 ms, at most 4 enemies on screen, 3 to
		// spawn.
		assertEquals(2100, num(mgr, "spawnRate"));
		assertEquals(4, num(mgr, "maxEnemiesOnScreen"));
		assertEquals(3, num(mgr, "monstersToSpawn"));
		awaitSpawn();
		Object[] enemies = (Object[]) Phone.get(mgr, "enemies");
		int distance = Math.abs(num(enemies[0], "x") - px());
		phone.await("the snake to come closer", 4000, () -> Math.abs(num(enemies[0], "x") - px()) < distance - 30);
		phone.await("a shot at the player", 10000, () -> num(player(), "health") < 50);

		// tarantulas at the hardest level: more, faster, and in melee
		playAgain(4, 2);
		mgr = enemyMgr();
		// Difficulty 4 in mission 2: 525 ms, 7 on screen, 12 to spawn, and bullet type −2 for
		// melee.
		assertEquals(525, num(mgr, "spawnRate"));
		assertEquals(7, num(mgr, "maxEnemiesOnScreen"));
		assertEquals(12, num(mgr, "monstersToSpawn"));
		assertEquals(-2, num(mgr, "monsterBulletType"));
		phone.await("a strike", 15000, () -> num(player(), "health") < 50);
		// The player is hurt while no type 2 projectile is in state 1, so the damage comes from a
		// strike.
		assertEquals(0, countProjectiles(2, 1));
	}

	@Test
	public void aMeleeSwingThatMissesStrikesOnce() throws Exception {
		play(0, 2);
		noSpawns();
		moveTo(400, 176);
		// a tarantula as the level sends them, in melee
		Phone.call(enemyMgr(), "Add", (byte) 3, (byte) -2, (short) 410, (short) 176, null);
		Object spider = ((Object[]) Phone.get(enemyMgr(), "enemies"))[0];
		phone.await("the swing", 2000, () -> num(spider, "subState") == 2);
		// the player steps out of reach before the swing ends
		moveTo(250, 176);
		Thread.sleep(700);
		// The swing counts once in timesShot but deals no damage, since the player has left its
		// reach.
		assertEquals(1, num(spider, "timesShot"));
		assertEquals(50, num(player(), "health"));
	}

	@Test
	public void civiliansComeWhenTheLevelAsksForThem() throws Exception {
		play(0, 0);
		noSpawns();
		Object logic = phone.get("Globals", "logic");
		((byte[]) Phone.get(logic, "monsters"))[0] = 2;
		Phone.set(logic, "forceSpawnX", (short) (px() + 40));
		Phone.set(logic, "forceSpawnY", (short) py());
		// "se" sets the enemies up again for the new type
		Phone.call(enemyMgr(), "Init");
		awaitSpawn();
		Object civilian = ((Object[]) Phone.get(enemyMgr(), "enemies"))[0];
		assertEquals(2, num(civilian, "type"));
		assertNotNull(Phone.get(civilian, "graphic"));
	}

	@Test
	public void pickUpsHealTheKeycardAndAGuyGoOnWithTheScript() throws Exception {
		play(0, 0);
		noSpawns();
		Phone.set(player(), "health", 40);
		dropAtPlayer(0);
		// A health pick-up adds 5: 40 becomes 45.
		phone.await("health", 1000, () -> num(player(), "health") == 45);
		assertEquals("Got Health", canvasField("message"));
		dropAtPlayer(1);
		phone.await("the keycard", 1000, () -> "Got Naquadria".equals(canvasField("message")));
		awaitCutscene();

		// mission 3: the scientist is a guy who goes on with the script when reached
		phone.exit();
		play(0, 2);
		noSpawns();
		moveTo(500, 180);
		awaitCutscene();
		// Reaching the guy at 500, 180 runs the script on to a scene captioned with his name.
		assertEquals("Scientist", Phone.get(phone.get("Globals", "cutScene"), "caption"));
	}

	@Test
	public void triggersFireOnceWhenThePlayerPassesTheirX() throws Exception {
		play(0, 0);
		noSpawns();
		moveTo(130, 170);
		// Passing x 130 fires the first trigger; going back to 60 and passing it again shows
		// nothing, and the next trigger fires by 260.
		phone.await("say", 1000, () -> "Stay sharp.".equals(canvasField("message")));
		Phone.set(canvas(), "message", "");
		moveTo(60, 170);
		moveTo(140, 170);
		Thread.sleep(700);
		assertEquals("", canvasField("message"));
		moveTo(260, 170);
		phone.await("message", 1000, () -> "Find the Naquadria".equals(canvasField("statusMessage")));

		// mission 2: a monsters trigger sets how many come
		playAgain(0, 1);
		assertEquals(3, num(enemyMgr(), "monstersToSpawn"));
		moveTo(210, 180);
		// The monsters trigger reached at x 210 raises the count to spawn from 3 to 4.
		phone.await("monsters", 1000, () -> num(enemyMgr(), "monstersToSpawn") == 4);
	}

	@Test
	public void cutsceneShowsItsTextIgnoresKeysAwhileAndFireReturnsToTheLevel() throws Exception {
		play(0, 0);
		noSpawns();
		Object map = phone.get("Globals", "curMap");
		// shots that have flown off are not counted down again when the cutscene clears shots;
		// the keycard takes the slot of the first
		phone.key(Canvas.FIRE);
		phone.key(Canvas.FIRE);
		phone.await("the shot to go", 3000, () -> num(projectileMgr(), "curBulletsActive") == 0);
		dropAtPlayer(1);
		awaitCutscene();
		// Once the cutscene has cleared the shots, the active count stays at 0 rather than
		// dropping below it.
		assertEquals(0, num(projectileMgr(), "curBulletsActive"));
		Object scene = phone.get("Globals", "cutScene");
		assertEquals("Got it. Now back to the gate, sir.", Phone.get(scene, "text"));
		assertEquals("Carter", Phone.get(scene, "caption"));
		Thread.sleep(150);
		// The cutscene paints the whole screen black, so the left edge is black even where the
		// level drew.
		assertEquals(0, phone.pixel(2, 170));
		// "ik": keys are dropped for 700 ms
		phone.key(Canvas.FIRE);
		Thread.sleep(300);
		// The fire press comes inside the 700 ms in which keys are ignored, so the scene stays
		// open; about 900 ms later key 5 ends it.
		assertEquals(8, phone.state());
		Thread.sleep(600);
		phone.key(Canvas.KEY_NUM5);
		phone.await("play", 2000, () -> phone.state() == 0);
		assertSame(map, phone.get("Globals", "curMap"));
		// "ss|ret" went back to the level, which now has a gate
		assertEquals(1, countProjectiles(15, 3));
	}

	@Test
	public void timedCutsceneEndsByItselfAndTheScriptLoadsTheNextLevel() throws Exception {
		play(0, 3);
		noSpawns();
		// Mission 3 starts on map 1; its cutscene has a time, so CutScene.Update ends it without a
		// key and the script loads map 0.
		assertEquals(1, num(phone.get("Globals", "curMap"), "mapId"));
		dropAtPlayer(1);
		awaitCutscene();
		assertEquals("On to the outpost.", Phone.get(phone.get("Globals", "cutScene"), "text"));
		phone.await("the next level", 5000, () -> phone.state() == 0 && !(Boolean) phone.get("Globals", "isLoading")
				&& num(phone.get("Globals", "curMap"), "mapId") == 0);
		assertEquals(60, px());
		assertEquals(150, py());
	}

	@Test
	public void playerEntersTheGateAndTheMissionIsCompleted() throws Exception {
		play(0, 0);
		noSpawns();
		dropAtPlayer(1);
		awaitCutscene();
		// The 800 ms wait outlasts the 700 ms key block, so this fire press ends the scene.
		Thread.sleep(800);
		phone.key(Canvas.FIRE);
		phone.await("play", 2000, () -> phone.state() == 0);
		// "as" built the gate, "ae" opened it: its front animates
		Object[] projectiles = (Object[]) Phone.get(projectileMgr(), "projectiles");
		Object front = projectiles[num(phone.get("Globals", "logic"), "sgFrontIndex")];
		phone.await("the gate to open", 1000, () -> num(front, "curFrame") < 2);
		moveTo(530, 175);
		phone.press(Canvas.RIGHT);
		// controlLevel 2 shows that the gate has taken over the player; the key is released only
		// after that.
		phone.await("the player to step in", 2000, () -> num(player(), "controlLevel") == 2);
		phone.release(Canvas.RIGHT);
		phone.await("the end of the mission", 4000, () -> phone.state() == 9);
		assertTrue(num(player(), "health") > 0);
		Thread.sleep(200);
		// Any white pixel where the completion screen draws its text is accepted.
		assertTrue(phone.pixel(70, 35) == 0xffffff || phone.pixel(88, 35) == 0xffffff || hasWhite(40, 28, 100, 14));
		phone.command("Continue");
		assertEquals("Choose Mission: ", phone.title());
	}

	boolean hasWhite(int x, int y, int w, int h) {
		// Scans the rectangle column by column and stops at the first pure white pixel.
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				if (phone.pixel(i, j) == 0xffffff) return true;
			}
		}
		return false;
	}

	@Test
	public void pauseMenuContinuesOrEndsTheMissionAndTheHostPauseShowsIt() throws Exception {
		play(0, 0);
		phone.command("Pause");
		assertEquals("Paused:", phone.title());
		assertEquals("Continue, End Mission", phone.entries());
		phone.choose("Continue");
		assertTrue(phone.current() instanceof Canvas);
		assertEquals(0, phone.state());
		assertNotNull(canvasField("timer"));
		int x = px();
		hold(Canvas.RIGHT, 300);
		assertTrue(px() > x);

		// A host pause followed by a resume returns to the pause menu, not straight to play.
		phone.pauseApp();
		phone.startApp();
		assertEquals("Paused:", phone.title());
		phone.choose("End Mission");
		assertEquals("Stargate SG-1(TM)", phone.title());
	}

	@Test
	public void deathShowsGameOverThenContinueOrExit() throws Exception {
		play(0, 0);
		// −50 damage against 50 health kills the player at once, so state 9 holds as soon as the
		// call returns.
		Phone.call(player(), "ModifyDamage", -50);
		assertEquals(9, phone.state());
		phone.await("game over", 4000, () -> hasWhite(40, 20, 100, 12));
		phone.command("Continue");
		assertEquals("Choose Mission: ", phone.title());
		phone.chooseMission(0);
		Phone.call(player(), "ModifyDamage", -50);
		phone.command("Exit");
		assertEquals("Stargate SG-1(TM)", phone.title());
	}

	@Test
	public void lowerOnTheScreenIsDrawnOverHigher() throws Exception {
		play(0, 0);
		noSpawns();
		moveTo(200, 176);
		Object snake = addEnemy(0, 204, 186);
		Phone.set(snake, "speedDivisor", (byte) 127);
		// With stateTimer at its maximum, the snake never leaves its current AI state while the
		// test runs.
		Phone.set(snake, "stateTimer", Long.MAX_VALUE);
		Thread.sleep(200);
		// The snake stands 10 px lower than the player, so it is drawn later and covers the point
		// they share.
		assertEquals(SNAKE, onScreen(202, 170));
		Object sorter = phone.get("Globals", "drawSort");
		Object[] items = (Object[]) Phone.get(sorter, "items");
		int count = num(sorter, "count");
		for (int i = 1; i < count; i++) {
			// DrawSorter keeps its items in non-decreasing y order.
			assertTrue(num(items[i - 1], "y") <= num(items[i], "y"));
		}
		Phone.set(snake, "y", (short) 166);
		Thread.sleep(200);
		// Moved 10 px above the player, the snake is now drawn first and the player covers it.
		assertEquals(JACK, onScreen(202, 160));
	}
}
