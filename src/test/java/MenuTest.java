/*
 * Drives each main menu entry with key presses in the emulator and checks the GameCanvas fields
 * behind it. The entries covered are the settings flags, help paging, the ranking and its reset,
 * the online score exchange against a local HTTP server, the about text and the web link on a
 * device without a browser. Each test ends by backing out to the main menu, screen 2.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.jar.JarFile;
import javax.microedition.io.ConnectionNotFoundException;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;

/** Jobs 6 to 11: settings, help, ranking, online scores, about and the web link. */
public class MenuTest {
	static final String G = "GameCanvas";

	/**
	 * Reads a main attribute from the same jar the emulator runs.
	 */
	static String manifest(String key) throws Exception {
		try (JarFile jar = new JarFile("target/gazila03.jar")) {
			return jar.getManifest().getMainAttributes().getValue(key);
		}
	}

	/** The text of the current list, one line each. */
	static String list() {
		// A null entry prints as an empty line, and any other entry prints its text field.
		StringBuilder s = new StringBuilder();
		for (Object label : (Object[]) Emulator.get(G, "listItems"))
			s.append(label == null ? "" : Emulator.get(label, "text")).append('\n');
		return s.toString();
	}

	@Test
	public void settingsToggleSoundAndMusicAndCycleTheDifficulty() throws Exception {
		Emulator.toMainMenu();
		Emulator.pick(2);
		Emulator.waitState(10);
		// Read first so that the cycle check holds from any starting tier.
		int tier = Emulator.num(G, "difficultyTier");
		for (String flag : new String[] {"soundOn", "musicOn"}) {
			boolean on = (Boolean) Emulator.get(G, flag);
			int row = flag.equals("soundOn") ? 0 : 1;
			// Each flag is picked twice, so the test leaves it as it found it.
			Emulator.pick(row);
			assertEquals(!on, Emulator.get(G, flag));
			Emulator.pick(row);
			assertEquals(on, Emulator.get(G, flag));
		}
		// Row 2 steps the tier by one modulo 3, so three picks bring it back.
		for (int i = 1; i <= 3; i++) {
			Emulator.pick(2);
			assertEquals((tier + i) % 3, Emulator.num(G, "difficultyTier"));
		}
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void helpPagesForwardAndBackAndStopsAtItsEnds() throws Exception {
		Emulator.toMainMenu();
		Emulator.pick(3);
		Emulator.waitState(11);
		Emulator.pick(0);
		Emulator.waitState(12);
		Emulator.waitStep(1);
		int[] pages = (int[]) Emulator.get(G, "helpPages");
		// helpPages holds each page's first line, with helpLines.length as the last entry. That
		// gives pages.length - 1 pages, numbered by listScrollOffset.
		assertEquals(((String[]) Emulator.get(G, "helpLines")).length, pages[pages.length - 1]);
		assertTrue("more than one page", pages.length > 2);
		for (int page = 1; page <= pages.length - 2; page++) {
			Emulator.press(-2);
			assertEquals(page, Emulator.num(G, "listScrollOffset"));
		}
		// Down on the last page stays there; up then goes back one page.
		Emulator.press(-2);
		assertEquals(pages.length - 2, Emulator.num(G, "listScrollOffset"));
		Emulator.press(-1);
		assertEquals(pages.length - 3, Emulator.num(G, "listScrollOffset"));
		Emulator.press(-7);
		Emulator.waitState(11);
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void rankingListsTheScoresAndItsResetRestoresTheDefaults() throws Exception {
		Emulator.toMainMenu();
		Emulator.progress(true, 2, 60000);
		((int[]) Emulator.get(G, "ownedTiers"))[1] = 1;
		// applyScores gets seven zeros, after which the player's entry, index 0, is expected
		// second in rankingOrder.
		Emulator.call(G, null, "applyScores", new int[7]);
		Emulator.pick(1);
		Emulator.waitState(9);
		Emulator.pick(0);
		Emulator.waitState(14);
		Emulator.waitStep(1);
		int[] scores = (int[]) Emulator.get(G, "playerScores");
		byte[] order = (byte[]) Emulator.get(G, "rankingOrder");
		assertEquals(0, order[1]);
		// rankingOrder lists indices by falling score.
		for (int i = 1; i < order.length; i++)
			assertTrue(scores[order[i - 1]] >= scores[order[i]]);
		// Confirm opens the reset question, screen 34. Confirming it restores baseScores, clears
		// every upgrade and relocks the levels.
		Emulator.press(-5);
		Emulator.waitState(34);
		Emulator.press(-5);
		Emulator.waitState(14);
		assertArrayEquals((int[]) Emulator.get(G, "baseScores"), scores);
		assertArrayEquals(new int[8], (int[]) Emulator.get(G, "ownedTiers"));
		assertEquals(0, Emulator.num(G, "unlockedLevels"));
		Emulator.press(-7);
		Emulator.waitState(9);
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void onlineScoresShowAnErrorWithoutTheServerAndTheListWithIt() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/getstat.php", new ScoreServer());
		int closed;
		// A port opened and closed at once has no listener, so the first request has nothing to
		// connect to.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		// The JVM's HTTP proxy points at the closed port for the first run and at the ScoreServer
		// for the second.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + closed);
		try {
			Emulator.toMainMenu();
			Emulator.pick(1);
			Emulator.waitState(9);
			for (int run = 0; run < 2; run++) {
				Emulator.pick(1);
				Emulator.waitState(15);
				Emulator.waitStep(1);
				// Confirm moves to step 2, where a tap on down must change playerName. The next
				// confirm sends, ending on step 4 when the request fails and on step 5 when the
				// list arrives.
				Emulator.press(-5);
				Emulator.waitStep(2);
				String name = (String) Emulator.get(G, "playerName");
				Emulator.tap(-2);
				assertNotEquals(name, Emulator.get(G, "playerName"));
				Emulator.press(-5);
				Emulator.waitStep(run == 0 ? 4 : 5);
				if (run == 0) {
					Emulator.press(-7);
					Emulator.waitState(9);
					// The server starts only after the failed run, so the same flow is seen first
					// without it and then with it.
					server.start();
					System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
				}
			}
			int score = Emulator.num(G, "score");
			// A successful exchange leaves a positive playerId, bestScore equal to score, and the
			// player's line in the list.
			assertTrue(Emulator.num(G, "playerId") > 0);
			assertEquals(score, Emulator.num(G, "bestScore"));
			assertTrue(list().contains(Emulator.get(G, "playerName") + "   : " + score));
			Emulator.press(-7);
			Emulator.waitState(9);
			Emulator.press(-7);
			Emulator.waitState(2);
			// settings opened afterwards go back to the main menu, not to a pause menu
			Emulator.pick(2);
			Emulator.waitState(10);
			Emulator.press(-7);
			Emulator.waitState(2);
		} finally {
			// Restores the proxy settings so that other tests take no detour.
			server.stop(0);
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void aboutShowsTheManifestsVersion() throws Exception {
		Emulator.toMainMenu();
		Emulator.pick(4);
		Emulator.waitState(22);
		Emulator.waitStep(1);
		// The about text must show the manifest's MIDlet-Version.
		assertTrue(list().contains(manifest("MIDlet-Version")));
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void theWebLinkShowsAMessageWhenThePlatformCannotOpenIt() throws Exception {
		Object emu = MIDletBridge.getMicroEmulator();
		// The emulator's context is swapped for a proxy that passes every call to the real one
		// except platformRequest. That call records the URL and throws
		// ConnectionNotFoundException.
		EmulatorContext device = (EmulatorContext) Emulator.get(emu, "emulatorContext");
		String[] asked = {null};
		// a device that has no browser for the request
		Emulator.set(emu, "emulatorContext", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EmulatorContext.class}, (p, m, a) -> {
			if (!m.getName().equals("platformRequest"))
				return m.invoke(device, a);
			asked[0] = (String) a[0];
			throw new ConnectionNotFoundException();
		}));
		try {
			Emulator.toMainMenu();
			Emulator.pick(5);
			Emulator.waitState(33);
			Emulator.waitStep(2);
			// The request asked for the manifest's SiteURL, and its failure sets requestFailed.
			assertEquals(manifest("SiteURL"), asked[0]);
			assertEquals(true, Emulator.get(G, "requestFailed"));
			Emulator.press(-7);
			Emulator.waitStep(4);
			// After back, the message shows the URL; newlines are dropped so that a URL wrapped
			// over lines still matches.
			assertTrue(list().replace("\n", "").contains(manifest("SiteURL")));
			Emulator.press(-7);
			Emulator.waitState(2);
		} finally {
			// Puts the real context back for later tests.
			Emulator.set(emu, "emulatorContext", device);
		}
	}
}
