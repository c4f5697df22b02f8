/*
 * Exercises GameCanvas inside the running emulator: static methods are called by name through
 * Emulator.call, and fields are read or set by reflection. The emulator is started once and its
 * state carries from test to test. For that reason each test first reaches the main menu, and some
 * seed saved progress with Emulator.progress.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** GameCanvas's rules: save data, text wrapping, key edges and prices. */
public class GameCanvasTest {
	static final String G = "GameCanvas";

	/**
	 * Serializes the current static state with writeSaveData so that two states can be compared
	 * byte for byte.
	 */
	static byte[] save() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Emulator.call(G, null, "writeSaveData", new DataOutputStream(b));
		return b.toByteArray();
	}

	/** Every saved field set from seed. */
	static void fill(int seed) {
		// seed++ hands the five ints the values seed to seed + 4 and leaves seed five higher for
		// the arrays. For example, fill(1) gives unlockedLevels 1 through difficultyTier 5 and
		// scores 600, 601 and so on, so fill(1) and fill(2) differ in every field.
		int[] up = (int[]) Emulator.get(G, "ownedTiers"), scores = (int[]) Emulator.get(G, "playerScores");
		for (int i = 0; i < up.length; i++)
			up[i] = (seed + i) % 4;
		Emulator.set(G, "tutorialDone", seed % 2 == 1);
		Emulator.set(G, "musicOn", seed % 2 == 0);
		for (String f : new String[] {"unlockedLevels", "playerId", "bestScore", "score", "difficultyTier"})
			Emulator.set(G, f, seed++);
		byte[] order = (byte[]) Emulator.get(G, "rankingOrder"), rank = (byte[]) Emulator.get(G, "rankChanges");
		for (int i = 0; i < scores.length; i++) {
			scores[i] = seed * 100 + i;
			order[i] = (byte) ((seed + i) % 7);
			rank[i] = (byte) (seed - i);
		}
	}

	@Test
	public void saveDataReadsBackEveryFieldItWrote() throws Exception {
		Emulator.toMainMenu();
		fill(1);
		// Round trip: state 1 is written, replaced by state 2, then read back. Writing again must
		// reproduce the first bytes exactly, so readSaveData restores every field that
		// writeSaveData writes.
		byte[] first = save();
		fill(2);
		assertFalse(java.util.Arrays.equals(first, save()));
		Emulator.call(G, null, "readSaveData", new DataInputStream(new ByteArrayInputStream(first)));
		assertArrayEquals(first, save());
		// the skill bars follow the restored upgrades: 1, 2, 3, 0, 1, 2, 3, 0 owned
		assertArrayEquals(new int[] {1, 3, 2}, (int[]) Emulator.get(G, "skillTotals"));
		// Leaves a plain finished-tutorial state so later tests do not inherit the seeded values.
		Emulator.progress(true, 0, 0);
	}

	static int width(String s) {
		int w = 0;
		for (char c : s.toCharArray())
			w += (Integer) Emulator.call("BitmapFont", null, "getCharWidth", c, 1);
		return w;
	}

	@Test
	public void wrapTextBreaksAtSpacesAndNewlinesWithinTheWidth() throws Exception {
		Emulator.toMainMenu();
		// One pixel over the width of "abcd efgh", so that line just fits and adding " ijk" does
		// not.
		int max = width("abcd efgh") + 1;
		String[] lines = (String[]) Emulator.call(G, null, "wrapText", "abcd efgh ijk\nlm abcdefghijklmnopq, rs\n", max, 1);
		// An explicit newline ends a line, and a trailing one adds no empty line. A word wider
		// than max, such as abcdefghijklmnopq, is cut mid-word.
		assertArrayEquals(new String[] {"abcd efgh", "ijk", "lm", "abcdefghi", "jklmnopq,", "rs"}, lines);
		// The check lets a line that ends in a comma reach max or go beyond it.
		for (String line : lines)
			assertTrue(line, width(line) < max || line.endsWith(","));
		assertEquals(0, ((String[]) Emulator.call(G, null, "wrapText", "", max, 1)).length);
	}

	@Test
	public void aTapInsideOneFrameIsOnePressAndAHeldKeyDoesNotRepeat() throws Exception {
		Emulator.toMainMenu();
		Emulator.cursor(0);
		// Press and release both land before the next frame, yet the cursor still moves one row
		// and keyState is back to 0.
		Emulator.tap(-2);
		assertEquals(1, Emulator.num(G, "activeCursor"));
		assertEquals(0, Emulator.num(G, "keyState"));
		Object c = Emulator.canvas();
		// 56 is '8', one of the down keys. Held for 600 ms, it moves the cursor only one row, from
		// 1 to 2.
		Emulator.call(G, c, "keyPressed", 56);
		Emulator.sleep(600);
		Emulator.call(G, c, "keyReleased", 56);
		Emulator.sleep(200);
		assertEquals(2, Emulator.num(G, "activeCursor"));
		// the masks the screens test: up, down, left, right, confirm, back
		int[][] keys = {{-1, '2'}, {-2, '8'}, {-3, '4'}, {-4, '6'}, {-5, '5', -6}, {-7}};
		// Each mask is the OR of keyToMask over that row's codes; code 99 maps to no bit at all.
		int[] masks = {513, 32770, 2052, 8200, 4240, 32};
		for (int i = 0; i < keys.length; i++) {
			int m = 0;
			for (int k : keys[i])
				m |= (Integer) Emulator.call(G, null, "keyToMask", k);
			assertEquals(masks[i], m);
		}
		assertEquals(0, Emulator.call(G, null, "keyToMask", 99));
		Emulator.cursor(0);
	}

	@Test
	public void levelsAreBoughtOnlyNextAndLevelSevenAndUpgradesCostTheirPrices() throws Exception {
		Emulator.toMainMenu();
		// Gives the player 10000 money and tier 1 of upgrade 1.
		Emulator.progress(true, 0, 10000);
		((int[]) Emulator.get(G, "ownedTiers"))[1] = 1;
		Emulator.pick(0);
		Emulator.waitState(6);
		Emulator.waitStep(1);
		// level 7: 100 per point of 50 + 5 * 1 / 3, paying a third more
		Emulator.press(-3);
		Emulator.press(-5);
		Emulator.waitState(29);
		assertEquals(5100, Emulator.num(G, "levelPrice"));
		assertEquals(6800, Emulator.num(G, "totalReward"));
		// Back cancels the level 7 offer, which is why unlockedLevels is still 0 at the end.
		Emulator.press(-7);
		Emulator.waitState(6);
		Emulator.press(-4);
		Emulator.press(-4);
		Emulator.press(-4);
		assertEquals(2, Emulator.num(G, "levelIndex"));
		// Index 2 is neither the next level nor level 7, so confirm opens no offer and the screen
		// stays 6.
		Emulator.press(-5);
		assertEquals(6, Emulator.state());
		// trading tier 1 of upgrade 1 (500) for tier 3 (5000) refunds half the old price
		Emulator.pick(1);
		Emulator.waitState(28);
		Emulator.press(-4);
		Emulator.press(-1);
		Emulator.press(-5);
		Emulator.waitState(29);
		Emulator.press(-5);
		Emulator.waitState(28);
		assertEquals(3, ((int[]) Emulator.get(G, "ownedTiers"))[1]);
		assertEquals(10000 + 250 - 5000, ((int[]) Emulator.get(G, "playerScores"))[0]);
		assertEquals(0, Emulator.num(G, "unlockedLevels"));
		Emulator.press(-7);
		Emulator.waitState(6);
		Emulator.press(-7);
		Emulator.waitState(2);
	}
}
