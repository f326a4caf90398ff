package mwnw.sg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.fail;

/**
 * The real MIDlet in MicroEmulator 2.0.1, in-process and headless, worked like a player would: keys,
 * soft-key commands, the host's pause and resume, and what the screen shows. Game classes come
 * from their own class loader, so the game's state is reached through reflection.
 */
class Phone implements EmulatorContext, DisplayComponent {
	private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final J2SEFontManager fontManager = new J2SEFontManager();
	private final J2SEInputMethod inputMethod = new J2SEInputMethod();
	private J2SEMutableImage image;
	/** The thread delivering a key, a command or the MIDlet's end: frames wait for it (see between). */
	private Thread event;
	/** Set when exit() has ended the MIDlet: no frame comes after. */
	private boolean ended;
	final RecordStoreManager store;
	final MIDletClassLoader loader;
	final Object midlet;

	/** A new game on a new phone. */
	static Phone start() throws Exception {
		// the host empties a store manager when it is set; a phone keeps its records across starts
		return new Phone(new MemoryRecordStoreManager() {
			public void init() {
			}
		});
	}

	/** The same phone started again: its record store is kept. */
	Phone restart() throws Exception {
		exit();
		return new Phone(store);
	}

	/** A new game on a phone with this record store. */
	Phone(RecordStoreManager store) throws Exception {
		this.store = store;
		Common common = new Common(this) {
			{
				InputStream in = new FileInputStream("target/sg.jad");
				jad.load(in);
				in.close();
			}
		};
		J2SEDevice device = new J2SEDevice();
		device.init(this);
		DeviceFactory.setDevice(device);
		common.setRecordStoreManager(store);
		loader = new MIDletClassLoader(Phone.class.getClassLoader());
		loader.addURL(new File("target/classes").toURI().toURL());
		MIDletResourceLoader.classLoader = loader;
		common.startMidlet(loader.loadClass("mwnw.sg.Stargate"), null);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Stops the game's timers and ends the MIDlet, so the next test starts alone. */
	void exit() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			between(() -> {
				call("Globals", "KillCurrentCanvas");
				access().destroyApp(true);
				ended = true;
			});
		}
	}

	interface Event {
		void run() throws Exception;
	}

	/**
	 * Runs an event between frames, as a phone does: it waits for the frame being painted, and the
	 * next frame waits for it, unless it waits for that frame in serviceRepaints.
	 */
	private void between(Event e) throws Exception {
		synchronized (this) {
			event = Thread.currentThread();
		}
		try {
			e.run();
		} finally {
			synchronized (this) {
				event = null;
			}
		}
	}

	// ---- the host

	MIDletAccess access() {
		return MIDletBridge.getMIDletAccess();
	}

	DisplayAccess display() {
		return access().getDisplayAccess();
	}

	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	void pauseApp() {
		access().pauseApp();
	}

	void startApp() throws Exception {
		access().startApp();
	}

	// ---- keys and commands

	/** Presses and releases a key: a key code, or a game action such as Canvas.FIRE. */
	void key(int code) throws Exception {
		press(code);
		release(code);
	}

	void press(int code) throws Exception {
		between(() -> display().keyPressed(keyCode(code)));
	}

	void release(int code) throws Exception {
		between(() -> display().keyReleased(keyCode(code)));
	}

	private int keyCode(int code) {
		switch (code) {
			case Canvas.UP: case Canvas.DOWN: case Canvas.LEFT: case Canvas.RIGHT: case Canvas.FIRE:
				return inputMethod.getKeyCode(code);
		}
		return code;
	}

	/** Fires the soft-key command with this label on the current screen. */
	void command(String label) throws Exception {
		Field f = Displayable.class.getDeclaredField("commands");
		f.setAccessible(true);
		// a screen is shown first and gets its commands right after
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			Vector commands = (Vector) f.get(current());
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.getLabel().equals(label)) {
					between(() -> display().commandAction(c));
					return;
				}
			}
			Thread.sleep(20);
		}
		fail("no command " + label + " on " + describe());
	}

	/** Chooses a list entry and presses Select, as the phone's select key does. */
	void choose(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				command("Select");
				return;
			}
		}
		fail("no entry " + entry + " on " + describe());
	}

	// ---- what the screen shows

	Displayable current() {
		return display().getCurrent();
	}

	String title() {
		return current().getTitle();
	}

	String entries() {
		List list = (List) current();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append(list.getString(i));
		}
		return sb.toString();
	}

	String text() {
		return ((StringItem) ((Form) current()).get(0)).getText();
	}

	String describe() {
		Displayable d = current();
		return d == null ? "nothing" : d.getClass().getName() + " " + d.getTitle();
	}

	/** The colour at a point of the canvas, as 0xRRGGBB. */
	synchronized int pixel(int x, int y) {
		BufferedImage img = (BufferedImage) image.getImage();
		return img.getRGB(x + deviceDisplay.getDisplayPaintable().x, y + deviceDisplay.getDisplayPaintable().y) & 0xffffff;
	}

	/** Waits for a condition, polling; fails with the reason after the time. */
	void await(String what, long ms, BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + "; screen: " + describe() + ", state " + get("Globals", "gameState"));
			}
			Thread.sleep(20);
		}
	}

	/** Skips the splash to the main menu. */
	void toMainMenu() throws Exception {
		await("splash", 5000, () -> current() instanceof Canvas);
		for (int i = 0; i < 3; i++) {
			key(Canvas.FIRE);
		}
		await("main menu", 8000, () -> current() instanceof List && "Stargate SG-1(TM)".equals(title()));
	}

	/** From the main menu to play in a mission (0 to 5) at a difficulty (0 to 4). */
	void startMission(int difficulty, int mission) throws Exception {
		choose("New Game");
		((List) current()).setSelectedIndex(difficulty, true);
		command("Select");
		chooseMission(mission);
	}

	/** From the mission list to play. */
	void chooseMission(int mission) throws Exception {
		((List) current()).setSelectedIndex(mission, true);
		command("Select");
		await("play", 8000, () -> state() == 0 && get("Globals", "curMap") != null && !(Boolean) get("Globals", "isLoading"));
	}

	int state() {
		return ((Number) get("Globals", "gameState")).intValue();
	}

	// ---- the game's state, through its own class loader

	Class<?> type(String name) {
		try {
			return loader.loadClass("mwnw.sg." + name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	Object get(String className, String field) {
		return get(type(className), null, field);
	}

	static Object get(Object obj, String field) {
		return get(obj.getClass(), obj, field);
	}

	private static Object get(Class<?> c, Object obj, String field) {
		try {
			Field f = c.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(obj);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object obj, String field, Object value) {
		try {
			Field f = obj.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(obj, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	Object call(String className, String method, Object... args) {
		return call(type(className), null, method, args);
	}

	static Object call(Object obj, String method, Object... args) {
		return call(obj.getClass(), obj, method, args);
	}

	private static Object call(Class<?> c, Object obj, String method, Object... args) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(obj, args);
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + method);
	}

	// ---- EmulatorContext and DisplayComponent: paints into an image instead of a window

	public DisplayComponent getDisplayComponent() {
		return this;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	public void addDisplayRepaintListener(DisplayRepaintListener l) {
	}

	public void removeDisplayRepaintListener(DisplayRepaintListener l) {
	}

	public synchronized MutableImage getDisplayImage() {
		if (image == null) {
			image = new J2SEMutableImage(deviceDisplay.getFullWidth(), deviceDisplay.getFullHeight());
		}
		return image;
	}

	public synchronized void repaintRequest(int x, int y, int width, int height) {
		while (event != null && event.getState() != Thread.State.WAITING) {
			try {
				wait(2);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (ended) {
			return;
		}
		java.awt.Graphics g = ((BufferedImage) ((J2SEMutableImage) getDisplayImage()).getImage()).getGraphics();
		try {
			deviceDisplay.paintDisplayable(g, x, y, width, height);
		} catch (RuntimeException e) {
			// the phone goes on painting: a paint thread that dies leaves serviceRepaints waiting for ever
			e.printStackTrace();
		} finally {
			g.dispose();
		}
	}
}
