/*
 * Checks FixedMath's 16.16 results against values worked out by hand, calling its static methods
 * directly. segmentsCross is judged by reading hitPointX/Y right after a true result, because the
 * next true call overwrites them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** FixedMath's 16.16 rules, which driving and collisions rest on. */
public class FixedMathTest {
	/**
	 * PI is pi times 65536, rounded down from 205887.4.
	 */
	static final int ONE = 65536, PI = 205887;

	@Test
	public void mulAndDivKeepTheSignAndDoNotOverflow() {
		// The long product of 196608 and -131072 is -25769803776. The arithmetic shift by 16 keeps
		// the sign and gives -393216.
		assertEquals(-6 * ONE, FixedMath.mul(3 * ONE, -2 * ONE));
		assertEquals(ONE / 4, FixedMath.mul(ONE / 2, ONE / 2));
		assertEquals(60000 * ONE, FixedMath.mul(30000 * ONE, 2 * ONE));
		assertEquals(-3 * ONE, FixedMath.div(-6 * ONE, 2 * ONE));
		// One third: (65536 << 16) / 196608 is 21845.33, which truncates to 21845.
		assertEquals(21845, FixedMath.div(ONE, 3 * ONE));
		// Here a << 16 is about 4.3e13, far past an int, before the division brings it back to
		// 1310720000.
		assertEquals(20000 * ONE, FixedMath.div(10000 * ONE, ONE / 2));
	}

	@Test
	public void sinCosAndAtanGiveTheAnglesValues() {
		assertEquals(0, FixedMath.sin(0));
		assertEquals(ONE, FixedMath.sin(PI / 2));
		assertEquals(-ONE, FixedMath.sin(-PI / 2));
		assertEquals(ONE, FixedMath.cos(0));
		assertEquals(-ONE, FixedMath.cos(PI));
		// PI / 4 truncates to 51471, a little under pi/4, hence the tolerance of 1.
		assertEquals(46341, FixedMath.sin(PI / 4), 1);
		assertEquals(ONE / 2, FixedMath.cos(PI / 3), 1);
		assertEquals(0, FixedMath.atan(0));
		assertEquals(PI / 4, FixedMath.atan(ONE), 2);
		assertEquals(30385, FixedMath.atan(ONE / 2), 2);
	}

	@Test
	public void sqrtIsTheRootInFixedPoint() {
		assertEquals(0, FixedMath.sqrt(0));
		assertEquals(2 * ONE, FixedMath.sqrt(4 * ONE));
		assertEquals(ONE / 2, FixedMath.sqrt(ONE / 4));
		// sqrt truncates: the integer root of 2^33 is 92681, one under the rounded value.
		assertEquals(92682, FixedMath.sqrt(2 * ONE), 1);
		assertEquals(180 * ONE, FixedMath.sqrt(32400 * ONE));
	}

	@Test
	public void pointInQuadCountsTheEdgeInAndAnyWinding() {
		// q's right edge slants from (10, 0) to (12, 10). At y = 9 that edge sits at x = 11.8, so
		// (11, 9) is inside. At y = 1 it sits at 10.2, so (11, 1) is outside. r lists the same
		// corners the other way round.
		int[][] q = {{0, 0}, {10, 0}, {12, 10}, {0, 10}};
		int[][] r = {{0, 10}, {12, 10}, {10, 0}, {0, 0}};
		for (int[][] quad : new int[][][] {q, r}) {
			assertTrue(FixedMath.pointInQuad(quad, 5, 5));
			assertTrue(FixedMath.pointInQuad(quad, 0, 5));
			assertTrue(FixedMath.pointInQuad(quad, 11, 9));
			assertFalse(FixedMath.pointInQuad(quad, 11, 1));
			assertFalse(FixedMath.pointInQuad(quad, 5, -1));
		}
	}

	@Test
	public void segmentsCrossLeavesTheCrossingPoint() {
		assertTrue(FixedMath.segmentsCross(0, 0, 10 * ONE, 10 * ONE, 0, 10 * ONE, 10 * ONE, 0));
		assertEquals(5 * ONE, FixedMath.hitPointX);
		assertEquals(5 * ONE, FixedMath.hitPointY);
		assertTrue(FixedMath.segmentsCross(0, 0, 40, 0, 10, -10, 10, 30));
		assertEquals(10, FixedMath.hitPointX);
		assertEquals(0, FixedMath.hitPointY);
		// B and C coincide, so c is zero and the touching end still counts.
		assertTrue(FixedMath.segmentsCross(0, 0, 10, 0, 10, 0, 10, 10));
		assertEquals(10, FixedMath.hitPointX);
		assertFalse(FixedMath.segmentsCross(0, 0, 10, 0, 0, 1, 10, 1));
		// The two lines meet at the origin, outside C-D, so c and d are both negative and the
		// crossing is rejected.
		assertFalse(FixedMath.segmentsCross(0, 0, 10, 10, 6, 0, 20, 0));
	}
}
