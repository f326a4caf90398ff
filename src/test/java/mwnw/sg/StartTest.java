/*
 * JUnit tests that drive the game MIDlet through the Phone helper: they start it, press keys,
 * choose list entries and commands, then read screen titles, entries, text and game class fields
 * to check what is shown. Each test assigns the shared phone field, and JUnit runs tearDown even
 * after a failed assertion. Most tests reach the main menu with toMainMenu before acting.
 */
package mwnw.sg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class StartTest {
	/**
	 * Shared with tearDown; restart replaces it, so tearDown always sees the latest instance.
	 */
	Phone phone;

	@After
	public void tearDown() throws Exception {
		// Null when the test never got a Phone, for example if start threw.
		if (phone != null) phone.exit();
	}

	@Test
	public void splashShowsFourImagesThenMainMenu() throws Exception {
		phone = Phone.start();
		// Polls for up to 5000 ms until a Canvas is the current screen.
		phone.await("splash", 5000, () -> phone.current() instanceof Canvas);
		Object splash = phone.call("Globals", "GetSplashCanvas");
		// The splash starts at nextImage 2, and one FIRE press moves it to 3.
		assertEquals(2, Phone.get(splash, "nextImage"));
		phone.key(Canvas.FIRE);
		assertEquals(3, Phone.get(splash, "nextImage"));
		// a resource step slower than the splash delay: its record store is held
		Object data = Phone.get(phone.get("Globals", "resources"), "rsData");
		// Holding this monitor blocks the resource step until the block ends.
		synchronized (data) {
			phone.key(Canvas.KEY_NUM1);
			phone.key(Canvas.FIRE);
			// Two presses, KEY_NUM1 then FIRE, move nextImage from 3 to 5.
			assertEquals(5, Phone.get(splash, "nextImage"));
			// image 4 waits for the resource step, whatever is pressed
			phone.key(Canvas.FIRE);
			assertEquals(5, Phone.get(splash, "nextImage"));
			// 3500 ms of waiting while the lock is held checks that the splash stays current past
			// its own delay.
			Thread.sleep(3500);
			assertSame(splash, phone.current());
		}
		// Leaving the synchronized block releases the resource step, so the main menu may now
		// appear within 6000 ms.
		phone.await("main menu", 6000, () -> phone.current() instanceof List);
		assertEquals("Stargate SG-1(TM)", phone.title());
		assertEquals("New Game, Settings, Help, Credits, Exit", phone.entries());
	}

	@Test
	public void helpAndCreditsOpenAndBackReturns() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		phone.choose("Help");
		assertEquals("Help:", phone.title());
		assertTrue(phone.text().contains("5 - Fire"));
		phone.command("Back");
		assertEquals("New Game, Settings, Help, Credits, Exit", phone.entries());
		phone.choose("Credits");
		assertEquals("Credits:", phone.title());
		assertTrue(phone.text(), phone.text().contains("Version 1.0.0"));
		phone.command("Back");
		assertEquals("Stargate SG-1(TM)", phone.title());
	}

	@Test
	public void soundSettingIsSavedAndReadBackOnNextStart() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		assertEquals(true, phone.get("Globals", "vibrateActive"));
		phone.choose("Settings");
		assertEquals("Sound, Back", phone.entries());
		phone.choose("Sound");
		assertEquals("On, Off", phone.entries());
		phone.choose("Off");
		assertEquals("Settings Menu: ", phone.title());
		assertEquals(false, phone.get("Globals", "vibrateActive"));

		// restart returns a new Phone on the same record store, so vibrateActive being false here
		// shows the setting was read back.
		phone = phone.restart();
		assertEquals(false, phone.get("Globals", "vibrateActive"));
		phone.toMainMenu();
		phone.choose("Settings");
		phone.choose("Sound");
		phone.command("Back");
		assertEquals("Settings Menu: ", phone.title());
		phone.choose("Back");
		assertEquals("Stargate SG-1(TM)", phone.title());
	}

	@Test
	public void aMissingMusicFileLeavesTheOtherTrackAndSoundCanBeTurnedOn() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		// as at the start, before any music plays
		phone.call("SoundPlayer", "stopPlayer");
		((String[]) phone.get("SoundPlayer", "MIDI_NAME"))[0] = "/missing.mid";
		phone.call("SoundPlayer", "loadSounds");
		// Slot 1 must still hold a loaded track despite slot 0 failing.
		assertNotNull(((Object[]) phone.get("SoundPlayer", "midi"))[1]);
		phone.choose("Settings");
		phone.choose("Sound");
		phone.choose("On");
		assertEquals("Settings Menu: ", phone.title());
	}

	@Test
	public void aFullRecordStoreShowsMemoryIsFullInsteadOfSaving() throws Exception {
		// a phone whose record store has no room
		phone = new Phone(new MemoryRecordStoreManager() {
			// Reporting 0 bytes free makes the save after choosing Off fail.
			public int getSizeAvailable(RecordStoreImpl store) {
				return 0;
			}
		});
		phone.toMainMenu();
		phone.choose("Settings");
		phone.choose("Sound");
		phone.choose("Off");
		assertEquals("Message:", phone.title());
		assertTrue(phone.text(), phone.text().contains("Memory is Full"));
		phone.command("Ok");
		assertEquals("Stargate SG-1(TM)", phone.title());
	}

	@Test
	public void exitAsksFirstThenEndsTheMidlet() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		phone.choose("Exit");
		assertEquals("Exit?", phone.title());
		phone.choose("No");
		assertEquals("Stargate SG-1(TM)", phone.title());
		phone.command("Exit");
		assertEquals("No, Yes", phone.entries());
		phone.choose("Yes");
		assertFalse(phone.running());
	}

	@Test
	public void hostPauseAndResumeComeBackWhereTheyWere() throws Exception {
		phone = Phone.start();
		phone.await("splash", 5000, () -> phone.current() instanceof Canvas);
		Object splash = phone.current();
		phone.pauseApp();
		phone.startApp();
		// The same Canvas object must return after pause and resume, not a new splash.
		assertSame(splash, phone.current());
		phone.toMainMenu();
		phone.choose("Settings");
		phone.pauseApp();
		phone.startApp();
		assertEquals("Settings Menu: ", phone.title());
		assertEquals("Sound, Back", phone.entries());
	}

	@Test
	public void newGameLeadsThroughDifficultyToTheMissionList() throws Exception {
		phone = Phone.start();
		phone.toMainMenu();
		phone.choose("New Game");
		assertEquals("Difficulty: ", phone.title());
		assertEquals("Super Easy, Easy, Normal, Hard, Very Hard", phone.entries());
		phone.choose("Hard");
		// Hard is the fourth entry and is stored as difficulty 3, so the stored values count from
		// 0 (Super Easy = 0).
		assertEquals(3, ((Number) phone.get("Globals", "difficulty")).intValue());
		assertEquals("Choose Mission: ", phone.title());
		assertEquals("Mission 1, Mission 2, Mission 3, Mission 4, Mission 5, Mission 6", phone.entries());
		phone.command("Back");
		assertEquals("Difficulty: ", phone.title());
	}
}
