import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 2 to 5 and 12: a level to its results, the tutorial, level and upgrade purchases, pausing. */
public class PlayTest {
	static final String G = "GameCanvas";

	/** From the main menu into the level menu, and level 0 or the paid race through its intro and countdown. */
	static void startLevel(boolean race) {
		Emulator.pick(0);
		Emulator.waitState(6);
		Emulator.waitStep(1);
		if (race) {
			Emulator.press(-3);
			Emulator.press(-5);
			Emulator.waitState(29);
			Emulator.press(-5);
		} else
			Emulator.pick(0);
		Emulator.waitState(3);
		Emulator.waitStep(1);
		Emulator.press(-5);
		Emulator.waitStep(3);
	}

	static int money() {
		return ((int[]) Emulator.get(G, "playerScores"))[0];
	}

	@Test
	public void aLevelPlayedToItsResultsAddsTheMoneyToTheRanking() throws Exception {
		Emulator.toMainMenu();
		Emulator.progress(true, 0, 1000);
		startLevel(false);
		Object taxi = Emulator.get("RandomSource", "taxi");
		// the player drives to each target and stops there; the game picks up and delivers
		Emulator.waitFor("the level's end", () -> {
			Object car = Emulator.get("RandomSource", "car");
			Emulator.set(car, "posX", Emulator.call("Route", taxi, "getTargetX"));
			Emulator.set(car, "posY", Emulator.call("Route", taxi, "getTargetY"));
			return Emulator.num(G, "levelEnding") != 0;
		});
		assertEquals(3, Emulator.num(G, "levelEnding"));
		Emulator.waitStep(4);
		String r = "RandomSource";
		int total = Emulator.num(r, "fareEarnings") + Emulator.num(r, "timeLeft") - Emulator.num(r, "penaltiesPaid") - Emulator.num(r, "finesPaid") + Emulator.num(r, "timeBonus");
		assertTrue(Emulator.num(r, "fareEarnings") > 0);
		assertEquals("" + total, Emulator.get(((Object[]) Emulator.get(r, "resultLabels"))[7], "text"));
		Emulator.press(-5);
		Emulator.waitState(14);
		assertEquals(1000 + total, money());
		assertEquals(money(), Emulator.num(G, "score"));
		Emulator.press(-7);
		Emulator.waitState(6);
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void theTutorialEndsWithTutorialDoneAndOpensTheLevelMenu() throws Exception {
		Emulator.toMainMenu();
		Emulator.progress(false, 0, 0);
		Emulator.pick(0);
		Emulator.waitState(13);
		Emulator.waitStep(1);
		Emulator.press(-5);
		Emulator.waitStep(2);
		Emulator.press(-5);
		Emulator.waitStep(3);
		// the player drives up to the place the prompt names
		Object car = Emulator.get("RandomSource", "car");
		Emulator.set(car, "posY", (6 * 24 + 12) << 16);
		Emulator.waitStep(4);
		Emulator.press(-5);
		Emulator.waitStep(5);
		Object c = Emulator.canvas();
		for (int key = -1, step = 6; step <= 8; key = -2, step += 2) {
			Emulator.call(G, c, "keyPressed", key);
			Emulator.waitStep(step);
			Emulator.call(G, c, "keyReleased", key);
			Emulator.press(-5);
		}
		Emulator.waitState(6);
		assertEquals(true, Emulator.get(G, "tutorialDone"));
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void theNextLevelIsBoughtForItsPrice() throws Exception {
		Emulator.toMainMenu();
		Emulator.progress(true, 0, 5000);
		Emulator.pick(0);
		Emulator.waitState(6);
		Emulator.waitStep(1);
		Emulator.press(-4);
		assertEquals(1, Emulator.num(G, "levelIndex"));
		Emulator.press(-5);
		Emulator.waitState(29);
		Emulator.press(-5);
		Emulator.waitState(6);
		assertEquals(1, Emulator.num(G, "unlockedLevels"));
		assertEquals(3000, money());
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void anUpgradeIsBoughtAndSoldAgainForHalf() throws Exception {
		Emulator.toMainMenu();
		Emulator.progress(true, 0, 50000);
		Emulator.pick(0);
		Emulator.waitState(6);
		Emulator.waitStep(1);
		Emulator.pick(1);
		Emulator.waitState(28);
		Emulator.waitStep(1);
		int[] owned = (int[]) Emulator.get(G, "ownedTiers");
		for (int sale = 0; sale < 2; sale++) {
			Emulator.press(-5);
			Emulator.waitState(29);
			Emulator.press(-5);
			Emulator.waitState(28);
			assertEquals(1 - sale, owned[0]);
			assertEquals(sale == 0 ? 10000 : 30000, money());
			assertEquals(1 - sale, ((int[]) Emulator.get(G, "skillTotals"))[0]);
			// sold, 30000 is less than the price: no buy label, and confirm opens nothing
			assertEquals(sale == 0, Emulator.get(G, "messageLabel1") != null);
		}
		Emulator.press(-5);
		assertEquals(28, Emulator.state());
		Emulator.press(-7);
		Emulator.waitState(6);
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void theRaceEndsAtItsLastCheckpointAndTalliesTheHitsOnce() throws Exception {
		Emulator.toMainMenu();
		Emulator.progress(true, 0, 10000);
		startLevel(true);
		assertEquals(8, Emulator.num("RandomSource", "level"));
		int[] totals = (int[]) Emulator.get(G, "hitTotals");
		int before = totals[0];
		Object car = Emulator.get("RandomSource", "car");
		Emulator.set(car, "hitCount", 3);
		Emulator.set(car, "waypointIndex", 12);
		Emulator.waitFor("the race's end", () -> Emulator.num(G, "levelEnding") == 4);
		Emulator.sleep(1000);
		assertEquals(before + 3, totals[0]);
		Emulator.waitStep(4);
		Emulator.press(-5);
		Emulator.waitState(14);
		Emulator.press(-7);
		Emulator.waitState(6);
		Emulator.press(-7);
		Emulator.waitState(2);
	}

	@Test
	public void thePauseMenuResumesTogglesMusicAndLeavesTheLevel() throws Exception {
		Emulator.toMainMenu();
		Emulator.progress(true, 0, 0);
		startLevel(false);
		Emulator.press(-7);
		Emulator.waitState(23);
		Emulator.waitStep(1);
		Emulator.pick(0);
		Emulator.waitState(3);
		assertEquals(3, Emulator.num(G, "stateStep"));
		Emulator.press(-7);
		Emulator.waitState(23);
		boolean music = (Boolean) Emulator.get(G, "musicOn");
		Emulator.pick(2);
		assertEquals(!music, Emulator.get(G, "musicOn"));
		Emulator.pick(2);
		Emulator.pick(3);
		Emulator.waitState(24);
		Emulator.press(-7);
		Emulator.waitState(23);
		Emulator.pick(3);
		Emulator.waitState(24);
		Emulator.press(-5);
		Emulator.waitState(2);
		assertNull(Emulator.get(G, "game"));
		// the tutorial left from the pause menu returns to help; settings then go back to the menu
		Emulator.pick(3);
		Emulator.waitState(11);
		Emulator.pick(1);
		Emulator.waitState(13);
		Emulator.waitStep(1);
		Emulator.press(-7);
		Emulator.waitState(23);
		Emulator.pick(3);
		Emulator.waitState(11);
		Emulator.press(-7);
		Emulator.waitState(2);
		Emulator.pick(2);
		Emulator.waitState(10);
		Emulator.press(-7);
		Emulator.waitState(2);
	}
}
