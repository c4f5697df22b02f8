import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 13, 14 and 15: start, exit, saved progress, hide and show. */
public class StartTest {
	static final String G = "GameCanvas";

	@Test
	public void startPassesTheCheckAndReachesTheMainMenu() throws Exception {
		Emulator.toMainMenu();
		assertEquals(Boolean.TRUE, Emulator.get("GMidlet", "valid"));
		assertEquals(7, ((String[]) Emulator.get(G, "mainMenuItems")).length);
	}

	@Test
	public void exitSavesAndTheNextStartRestoresTheProgress() throws Exception {
		Emulator.toMainMenu();
		Emulator.pick(6);
		Emulator.waitState(25);
		Emulator.press(-7);
		Emulator.waitState(2);
		// progress that play leaves in memory, not yet stored
		Emulator.set(G, "tutorialDone", true);
		Emulator.set(G, "unlockedLevels", 3);
		Emulator.set(G, "difficultyTier", 2);
		((int[]) Emulator.get(G, "ownedTiers"))[2] = 2;
		((int[]) Emulator.get(G, "playerScores"))[0] = 7777;
		Class<?> old = Emulator.type("GMidlet");
		Emulator.pick(6);
		Emulator.waitState(25);
		Emulator.press(-5);
		Emulator.restart();
		assertNotSame(old, Emulator.type("GMidlet"));
		assertEquals("GMidlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
		Emulator.waitState(0);
		Emulator.toMainMenu();
		assertEquals(true, Emulator.get(G, "tutorialDone"));
		assertEquals(3, Emulator.num(G, "unlockedLevels"));
		assertEquals(2, Emulator.num(G, "difficultyTier"));
		assertEquals(2, ((int[]) Emulator.get(G, "ownedTiers"))[2]);
		assertEquals(7777, ((int[]) Emulator.get(G, "playerScores"))[0]);
		assertEquals(2, ((int[]) Emulator.get(G, "skillTotals"))[1]);
		Emulator.progress(true, 0, 0);
	}

	@Test
	public void aKeyPromptFollowsHideAndShowAndItsKeyDoesNothingElse() throws Exception {
		Emulator.toMainMenu();
		Emulator.cursor(0);
		Object c = Emulator.canvas();
		Emulator.call(G, c, "hideNotify");
		assertEquals(true, Emulator.get(c, "paused"));
		Emulator.call(G, c, "showNotify");
		assertEquals(false, Emulator.get(c, "paused"));
		assertEquals(true, Emulator.get(G, "keyPromptShown"));
		Emulator.press(-2);
		assertEquals(false, Emulator.get(G, "keyPromptShown"));
		assertEquals(0, Emulator.num(G, "activeCursor"));
		Emulator.press(-2);
		assertEquals(1, Emulator.num(G, "activeCursor"));
		Emulator.press(-1);
	}
}
