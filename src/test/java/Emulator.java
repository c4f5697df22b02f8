import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;

/**
 * Test helper that plays the phone's part: starts the packaged MIDlet once in MicroEmulator's
 * headless mode (its manifest, RegStarter's check, its own thread), presses keys on its canvas and
 * reads the game's fields. The game's classes live in the MIDlet's class loader, so they are
 * reached by name.
 */
public class Emulator {
	static ClassLoader loader;

	static synchronized void start() throws Exception {
		if (loader != null)
			return;
		// records in memory: every run starts without a saved game
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "delegating", new File("target/gazila03.jar").getAbsolutePath()});
		await();
	}

	/** After the MIDlet destroyed itself: starts it again from the emulator's launcher. */
	static synchronized void restart() throws Exception {
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GMidlet"); i++)
			Thread.sleep(50);
		loader = null;
		((CommonInterface) get(MIDletBridge.getCurrentMIDlet(), "common")).initMIDlet(true);
		await();
	}

	private static void await() throws Exception {
		for (int i = 0; i < 200 && !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GMidlet"); i++)
			Thread.sleep(50);
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		for (int i = 0; i < 200 && get("GMidlet", "canvas") == null; i++)
			Thread.sleep(50);
	}

	static Class<?> type(String name) {
		try {
			return loader.loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = type(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A static field of a game class, private ones too. */
	static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	static int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	static void set(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A field of an object of the game. */
	static Object get(Object target, String name) {
		try {
			return field(target, name).get(target);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Object target, String name) throws Exception {
		for (Class<?> c = target.getClass();; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
	}

	/**
	 * Calls a method (or with name "new" a constructor) of a game class by name, the first one of
	 * that name and arity. Method handles, as Method.invoke would soon define accessor classes in
	 * the MIDlet's class loader, which refuses them.
	 */
	static Object call(String cls, Object target, String name, Object... args) {
		try {
			MethodHandle h = null;
			if (name.equals("new"))
				for (Constructor<?> c : type(cls).getDeclaredConstructors())
					if (c.getParameterCount() == args.length) {
						c.setAccessible(true);
						h = MethodHandles.lookup().unreflectConstructor(c);
					}
			for (Method m : type(cls).getDeclaredMethods())
				if (h == null && m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					h = MethodHandles.lookup().unreflect(m);
					if (!Modifier.isStatic(m.getModifiers()))
						h = h.bindTo(target);
				}
			if (h == null)
				throw new NoSuchMethodException(name);
			return h.invokeWithArguments(args);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	static Object canvas() {
		return get("GMidlet", "canvas");
	}

	static int state() {
		return num("GameCanvas", "screenState");
	}

	/** Presses and releases a key at once, inside one frame. */
	static void tap(int key) {
		call("GameCanvas", canvas(), "keyPressed", key);
		call("GameCanvas", canvas(), "keyReleased", key);
		sleep(300);
	}

	/** Presses and releases a key (device code), holding it for a few frames. */
	static void press(int key) {
		Object c = canvas();
		call("GameCanvas", c, "keyPressed", key);
		sleep(250);
		call("GameCanvas", c, "keyReleased", key);
		sleep(250);
	}

	/** Starts the MIDlet if needed, answers the sound question (sound off) and waits for the main menu. */
	static void toMainMenu() throws Exception {
		start();
		if (state() == 0)
			press(-7);
		// a failed test may have left another screen: back out of it
		for (int i = 0; i < 20 && state() != 2; i++)
			if (state() == 1)
				sleep(250);
			else
				press(-7);
		waitState(2);
	}

	/** Progress as a saved game holds it (no upgrades, tier 0), stored in the record. */
	static void progress(boolean tutorialDone, int unlocked, int money) {
		set("GameCanvas", "tutorialDone", tutorialDone);
		set("GameCanvas", "unlockedLevels", unlocked);
		set("GameCanvas", "difficultyTier", 0);
		((int[]) get("GameCanvas", "playerScores"))[0] = money;
		set("GameCanvas", "score", money);
		java.util.Arrays.fill((int[]) get("GameCanvas", "ownedTiers"), 0);
		call("GameCanvas", null, "refreshSkillTotals");
		call("GameCanvas", null, "storeSaveData");
	}

	/** Moves the cursor of the current menu to row. */
	static void cursor(int row) {
		while (num("GameCanvas", "activeCursor") > row)
			press(-1);
		while (num("GameCanvas", "activeCursor") < row)
			press(-2);
	}

	static void pick(int row) {
		cursor(row);
		press(-5);
	}

	/** Waits until the game shows screen s; fails after ten seconds. */
	static void waitState(int s) {
		waitFor("screen " + s, () -> state() == s);
	}

	static void waitStep(int n) {
		waitFor("step " + n, () -> num("GameCanvas", "stateStep") == n);
	}

	static void waitFor(String what, java.util.function.BooleanSupplier c) {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++)
			sleep(50);
		if (!c.getAsBoolean())
			throw new AssertionError("screen " + state() + " step " + num("GameCanvas", "stateStep") + ", expected " + what);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
