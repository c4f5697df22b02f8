import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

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
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "delegating", new File("target/gazila03.jar").getAbsolutePath()});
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
			Class<?> c = target.getClass();
			while (true)
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					return f.get(target);
				} catch (NoSuchFieldException e) {
					if ((c = c.getSuperclass()) == null)
						throw e;
				}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls a method of a game class by name (the first one of that name). */
	static Object call(String cls, Object target, String name, Object... args) {
		try {
			for (Method m : type(cls).getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target, args);
				}
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object canvas() {
		return get("GMidlet", "canvas");
	}

	static int state() {
		return num("GameCanvas", "screenState");
	}

	/** Presses and releases a key (device code), holding it for a few frames. */
	static void press(int key) {
		call("GameCanvas", canvas(), "keyPressed", key);
		sleep(250);
		call("GameCanvas", canvas(), "keyReleased", key);
		sleep(250);
	}

	/** Waits until the game shows screen s; fails after ten seconds. */
	static void waitState(int s) {
		for (int i = 0; i < 200 && state() != s; i++)
			sleep(50);
		if (state() != s)
			throw new AssertionError("screen " + state() + ", expected " + s);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
