package mwnw.sg;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Each of the six missions played from the menu to its "COMPLETED" screen: enemies shot down as
 * they come, pick-ups and the gate walked to, cutscenes skipped with fire.
 */
public class MissionTest {
	Phone phone;

	@After
	public void tearDown() throws Exception {
		if (phone != null) phone.exit();
	}

	@Test
	public void everyMissionCanBePlayedToItsEnd() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		for (int mission = 0; mission < 6; mission++) {
			if (mission > 0) {
				phone.command("Continue");
				phone.command("Back");
				phone.command("Back");
			}
			phone.startMission(0, mission);
			Play.toTheEnd(phone);
			assertEquals(9, phone.state());
			Object player = phone.get("Globals", "thePlayer");
			assertTrue(((Number) Phone.get(player, "health")).intValue() > 0);
			assertEquals((byte) 0, Phone.get(player, "status"));
			assertTrue(((Number) Phone.get(player, "finalScore")).intValue() > 0);
		}
	}

	@Test
	public void aScriptOfTheLargestSizeLoads() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		phone.startMission(0, 0);
		// script 6, of 47 lines, the most that MAX_SCRIPT_SIZE holds
		File dir = Files.createTempDirectory("script").toFile();
		StringBuffer script = new StringBuffer();
		for (int i = 0; i < 47; i++) {
			script.append("mc|").append(i).append('\n');
		}
		Files.write(new File(dir, "m6.txt").toPath(), script.toString().getBytes());
		phone.loader.addURL(dir.toURI().toURL());
		Object logic = phone.get("Globals", "logic");
		assertEquals(true, Phone.call(logic, "LoadScript", (byte) 6));
		assertEquals(47, Phone.get(logic, "scriptSize"));
	}
}
