/*
 * Loads every level through ScreenLayout's constructor inside the emulator and checks the static
 * tables it fills. The start tile and the car loops must lie on road, and the variant remap must
 * send each marker code to the chosen variant's code. A simulated run through Route must deliver
 * every patient before its last target.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import org.junit.Test;

/** ScreenLayout's map loading and variant remap, and Route's patient and hospital order, on every level. */
public class LevelDataTest {
	static final String L = "ScreenLayout", R = "Route";

	/** Builds level's layout the way a race does, after checking the map's length. */
	static Object load(int level, int variant) throws Exception {
		// The resource must be exactly as long as the level's block sizes summed. readFully throws
		// if it is shorter, and the read after it must hit the end.
		int length = 0;
		for (short size : ((short[][]) Emulator.get(L, "levelBlockSizes"))[level])
			length += size;
		try (DataInputStream in = new DataInputStream(Emulator.loader.getResourceAsStream("l" + level))) {
			in.readFully(new byte[length]);
			assertEquals("l" + level + " longer than its layout", -1, in.read());
		}
		// RandomSource.level is set before the constructor, which takes the variant as its only
		// argument.
		Emulator.set("RandomSource", "level", level);
		return Emulator.call(L, null, "new", variant);
	}

	static boolean road(int x, int y) {
		return (Boolean) Emulator.call(L, null, "isSolidAt", x, y);
	}

	@Test
	public void everyLevelLoadsWithItsStartAndItsCarsLoopsOnTheRoad() throws Exception {
		Emulator.toMainMenu();
		int[][] start = (int[][]) Emulator.get("RandomSource", "startPositions");
		for (int level = 0; level < 9; level++) {
			load(level, level);
			// Start positions are in 24-pixel tiles, and +12 aims at the tile's centre: tile (3,
			// 5) is checked at (84, 132).
			assertTrue("start of " + level, road(start[level][0] * 24 + 12, start[level][1] * 24 + 12));
			int[][][] loops = (int[][][]) Emulator.get(L, "routes");
			int[] sizes = (int[]) Emulator.get(L, "routeLengths");
			// tileCodeAt wraps negative columns and rows too
			assertEquals(Emulator.call(L, null, "tileCodeAt", 31, 63), Emulator.call(L, null, "tileCodeAt", -1, -1));
			// Only the first routeLengths[k] points of each loop are in use.
			for (int k = 0; k < loops.length; k++)
				for (int p = 0; p < sizes[k]; p++)
					assertTrue(level + " loop " + k + " point " + p, road(loops[k][p][0], loops[k][p][1]));
		}
	}

	@Test
	public void theVariantRemapGivesEachMarkerTileTheVariantsCode() throws Exception {
		Emulator.toMainMenu();
		int[][] groups = new int[6][];
		for (int g = 0; g < 6; g++) {
			// Each group's base may be an int[] or a byte[]; both become four codes, one per
			// variant.
			Object b = Emulator.get(L, "variantBase" + "ABCDEF".charAt(g));
			groups[g] = b instanceof int[] ? (int[]) b : java.util.stream.IntStream.range(0, 4).map(j -> ((byte[]) b)[j]).toArray();
		}
		for (int v = 0; v < 4; v++) {
			Object layout = load(1, v);
			// every code from 0 to 126 in turn
			byte[] tiles = new byte[2048];
			// Codes are stored plus one here and compared minus one below.
			for (int i = 0; i < 2048; i++)
				tiles[i] = (byte) (i % 127 + 1);
			Emulator.set(L, "tileCodes", tiles);
			// itemCount starts at 0 so that only this remap's items are counted.
			Emulator.set(L, "itemCount", 0);
			Emulator.call(L, layout, "applyTileVariants");
			int items = 0;
			for (int i = 0; i < 2048; i++) {
				// A code found among a group's four entries should become that group's entry for
				// variant v, for example the entry at index 2 when v is 2. Any other code stays as
				// it is. Codes of group 4, E, also count as items.
				int code = i % 127, want = code;
				for (int g = 0; g < 6; g++)
					for (int j = 0; j < 4; j++)
						if (groups[g][j] == code) {
							want = groups[g][v];
							items += g == 4 ? 1 : 0;
							break;
						}
				assertEquals("variant " + v + " code " + code, want, tiles[i] - 1);
			}
			// At most 50 items are kept.
			assertEquals(Math.min(items, 50), Emulator.num(L, "itemCount"));
			// an item is drawn centred on its tile
			assertEquals(12, ((int[]) Emulator.get(L, "itemX"))[0] % 24);
			assertEquals(12, ((int[]) Emulator.get(L, "itemY"))[0] % 24);
		}
	}

	@Test
	public void everyPatientIsDeliveredBeforeTheLastTarget() throws Exception {
		Emulator.toMainMenu();
		// seatCounts[0] caps how many patients ride at once in the simulation.
		int seats = ((int[]) Emulator.get("Effect", "seatCounts"))[0];
		long[][] limits = (long[][]) Emulator.get("RandomSource", "timeLimits");
		for (int level = 0; level < 8; level++) {
			load(level, 0);
			Object t = Emulator.get("RandomSource", "taxi");
			assertTrue("level " + level + " has a hospital", ((int[]) Emulator.get(t, "hospitalX")).length > 0);
			assertTrue("level " + level + " has a patient", ((int[]) Emulator.get(t, "patientX")).length > 0);
			// as RandomSource starts a level and serves its targets in updateTaxi
			if (level != 0)
				Emulator.call(R, t, "setIndex", (int) limits[0][level] / 40000);
			int waiting = (Integer) Emulator.call(R, t, "getTotalCount"), carried = 0, delivered = 0;
			// Each pass is one target. At a pickup, patients board while seats and the target's
			// count last; at a hospital, riders leave one by one while its count lasts. The next
			// target is a hospital on level 0, when seats are full, when no patient waits
			// anywhere, or after a hospital whose count is used up. Otherwise it is a patient, and
			// 100 targets bound the loop.
			for (int target = 0; target < 100; target++) {
				boolean pickup = Emulator.num(t, "hospitalMode") == 0;
				for (; pickup && carried < seats && (Integer) Emulator.call(R, t, "getCount") > 0; carried++)
					Emulator.call(R, t, "decrementPatientCount");
				for (; !pickup && carried > 0 && (Integer) Emulator.call(R, t, "getCount") > 0; carried--, delivered++)
					Emulator.call(R, t, "decrementHospitalTimer");
				if ((Boolean) Emulator.call(R, t, "isLastTarget"))
					break;
				if (pickup ? level == 0 || carried == seats || (Integer) Emulator.call(R, t, "getTotalCount") <= 0 : (Integer) Emulator.call(R, t, "getCount") <= 0)
					Emulator.call(R, t, "advanceHospital");
				else
					Emulator.call(R, t, "advancePatient");
			}
			assertTrue("level " + level + " ends", (Boolean) Emulator.call(R, t, "isLastTarget"));
			// Every patient counted at the start was delivered and none is left aboard.
			assertEquals("level " + level, waiting, delivered);
			assertEquals(0, carried);
			// no patient left to wait gives the first one, as other counts out of range do
			Emulator.call(R, t, "setIndex", 0);
			assertEquals(0, Emulator.num(t, "patientIndex"));
		}
	}
}
