package mwnw.sg;

import javax.microedition.lcdui.Canvas;

/**
 * Plays a mission the way a player does, only faster: every enemy on the field is shot down by
 * the game's own damage path, the player walks onto pick-ups, guys and the gate, and fire skips
 * each cutscene.
 */
class Play {
	static void toTheEnd(Phone phone) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (phone.state() != 9) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("mission did not end; state " + phone.state());
			}
			if (phone.state() == 8) {
				phone.key(Canvas.FIRE);
			}
			else if (phone.state() == 0 && !(Boolean) phone.get("Globals", "isLoading") && phone.get("Globals", "curMap") != null) {
				step(phone);
			}
			Thread.sleep(100);
		}
	}

	private static void step(Phone phone) {
		Object player = phone.get("Globals", "thePlayer");
		Object enemyMgr = phone.get("Globals", "enemyMgr");
		Object projectileMgr = phone.get("Globals", "projectileMgr");
		if (player == null || enemyMgr == null || projectileMgr == null) {
			return;
		}
		Phone.set(player, "health", 50);
		Phone.set(enemyMgr, "spawnTimer", 0L);
		Object[] enemies = (Object[]) Phone.get(enemyMgr, "enemies");
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i] != null) {
				byte state = (Byte) Phone.get(enemies[i], "state");
				if (state != 0 && state != 2) {
					Phone.call(enemyMgr, "AddDamageToEnemy", (short) i, (byte) 100);
				}
			}
		}
		Object[] projectiles = (Object[]) Phone.get(projectileMgr, "projectiles");
		for (int i = 0; i < projectiles.length; i++) {
			Object p = projectiles[i];
			if (p != null && (Byte) Phone.get(p, "state") == 3) {
				byte type = (Byte) Phone.get(p, "type");
				if (type == 1 || type == 15) {
					short y = (Short) Phone.get(p, "y");
					// guys stand raised by their depth mod
					y = (short) (y - (Short) Phone.get(p, "heightOffGround"));
					Phone.call(player, "SetXY", Phone.get(p, "x"), y);
					return;
				}
			}
		}
	}
}
