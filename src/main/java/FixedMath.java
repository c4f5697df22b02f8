/**
 * 16.16 fixed point arithmetic: 65536 is 1.0 and angles are in radians.
 */
public final class FixedMath
{
	static final int unit = 65536;
	// Crossing point left by segmentsCross.
	static int hitPointX;
	static int hitPointY;

	static int mul(int a, int b)
	{
		return (int)((long)a * b >> 16);
	}

	static int div(int a, int b)
	{
		return (int)(((long)a << 16) / b);
	}

	static int sin(int a)
	{
		return (int)Math.floor(Math.sin(a / 65536.0) * 65536 + 0.5);
	}

	static int cos(int a)
	{
		return (int)Math.floor(Math.cos(a / 65536.0) * 65536 + 0.5);
	}

	/**
	 * Arc tangent of r in [0, 1], giving [0, pi/4]. CLDC has no Math.atan, so this is a
	 * polynomial (Abramowitz and Stegun 4.4.49, error below 1e-5).
	 */
	static int atan(int r)
	{
		double x = r / 65536.0;
		double x2 = x * x;
		return (int)Math.floor(x * (0.9998660 + x2 * (-0.3302995 + x2 * (0.1801410 + x2 * (-0.0851330 + x2 * 0.0208351)))) * 65536 + 0.5);
	}

	// The r with mul(r, r) close to x: integer square root of x << 16.
	static int sqrt(int x)
	{
		long n = (long)x << 16;
		long r = 0;
		long b = 1L << 46;

		while(b > n)
			b >>= 2;

		while(b != 0)
		{
			if(n >= r + b)
			{
				n -= r + b;
				r = (r >> 1) + b;
			}
			else
				r >>= 1;

			b >>= 2;
		}

		return (int)r;
	}

	private static long cross(long ax, long ay, long bx, long by, long px, long py)
	{
		return (bx - ax) * (py - ay) - (by - ay) * (px - ax);
	}

	/**
	 * True when (x, y) lies inside the convex quad q or on its edge: every edge sees the point
	 * on the same side.
	 */
	static boolean pointInQuad(int[][] q, int x, int y)
	{
		boolean left = false;
		boolean right = false;

		for(int i = 0; i < 4; i++)
		{
			int[] a = q[i];
			int[] b = q[i + 1 & 3];
			long c = cross(a[0], a[1], b[0], b[1], x, y);

			if(c > 0)
				left = true;
			else if(c < 0)
				right = true;
		}

		return !(left && right);
	}

	/**
	 * True when segment A-B crosses segment C-D, ends included; the crossing is then left in
	 * hitPointX/Y. Parallel segments never cross.
	 */
	static boolean segmentsCross(int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy)
	{
		long a = cross(cx, cy, dx, dy, ax, ay);
		long b = cross(cx, cy, dx, dy, bx, by);
		long c = cross(ax, ay, bx, by, cx, cy);
		long d = cross(ax, ay, bx, by, dx, dy);

		if(a == b || a > 0 && b > 0 || a < 0 && b < 0 || c > 0 && d > 0 || c < 0 && d < 0)
			return false;

		// A to the crossing is a / (a - b) of A to B; a double keeps the product from
		// overflowing.
		double t = (double)a / (a - b);
		hitPointX = ax + (int)Math.floor((bx - ax) * t + 0.5);
		hitPointY = ay + (int)Math.floor((by - ay) * t + 0.5);
		return true;
	}
}
