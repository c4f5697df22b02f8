/*
 * Keeps every game object in one static array that doubles as a depth-sorted list. updateVisible
 * sorts it by posY and picks the objects near the screen, drawAll draws those, and the lookup
 * methods rely on the same sorted order to stop scanning early. Positions are fixed-point with 16
 * fractional bits.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameObject
{
	protected static GameObject[] objects = new GameObject[1000];
	protected static int objectCount = 0;
	private static GameObject[] visibleObjects = new GameObject[1000];
	private static int visibleCount = 0;
	protected int posX;
	protected int posY;

	GameObject()
	{
		objects[objectCount++] = this;
	}

	public static void clear()
	{
		objectCount = 0;

		for(int i = 0; i < objects.length; ++i)
			objects[i] = null;
	}

	public static void updateVisible()
	{
		// Insertion sort by posY, which stays cheap when objects moved little since the last pass.
		for(int i = 1; i < objectCount; ++i)
		{
			GameObject juggle = objects[i];
			int j = i - 1;

			while(j >= 0 && objects[j].posY > juggle.posY)
				objects[j + 1] = objects[j--];

			objects[j + 1] = juggle;
		}

		// Bounds in pixels: the 176x208 screen widened by 24 on each side so objects straddling an
		// edge are still drawn.
		int currentLeft = ScreenLayout.scrollX - 24;
		int currentRight = ScreenLayout.scrollX + 24 + 176;
		int currentTop = ScreenLayout.scrollY - 24;
		int currentBottom = ScreenLayout.scrollY + 24 + 208;
		visibleCount = 0;

		for(int i = 0; i < objectCount; ++i)
		{
			if(objects[i].posY >> 16 >= currentTop)
			{
				// The list is sorted by posY, so no later object can be on screen.
				if(objects[i].posY >> 16 > currentBottom)
					break;

				if(objects[i].posX >> 16 >= currentLeft && objects[i].posX >> 16 <= currentRight)
					visibleObjects[visibleCount++] = objects[i];
			}
		}
	}

	public static void drawAll(Graphics g)
	{
		int i;

		// All backgrounds are drawn before any foreground, so no visible object's background
		// covers another's foreground.
		for(i = 0; i < visibleCount; ++i)
		{
			g.setClip(0, 0, 176, 208);
			visibleObjects[i].drawBackground(g);
		}

		for(i = 0; i < visibleCount; ++i)
		{
			g.setClip(0, 0, 176, 208);
			visibleObjects[i].drawForeground(g);
		}
	}

	public static void removeObject(GameObject gameobject)
	{
		int index = 0;

		while(index < objectCount && gameobject != objects[index])
			++index;

		if(index < objectCount)
		{
			do
			{
				if(index >= objectCount)
				{
					objects[objectCount--] = null;
					break;
				}

				objects[index] = objects[index + 1];
				++index;
			}
			while(true);
		}
	}

	/**
	 * Bounds here are raw fixed-point posY values, unlike updateVisible's pixels; -1 means no
	 * Marker in range.
	 */
	static int findFirstMarker(int newPosY, int endPosY)
	{
		for(int i = 0; i < objectCount; ++i)
			if(objects[i].posY >= newPosY)
			{
				if(objects[i].posY > endPosY)
					break;

				if(objects[i] instanceof Marker)
					return i;
			}

		return -1;
	}

	static int findNextMarker(int endPosX, int startIndex)
	{
		int i = startIndex;

		do
		{
			if(i >= objectCount || objects[i].posY > endPosX)
				break;

			if(objects[i] instanceof Marker)
				return i;

			++i;
		}
		while(true);

		return -1;
	}

	/**
	 * Bit 1 reports an Effect and bit 2 a Marker inside the inclusive box, with obj itself
	 * ignored.
	 */
	public static int collisionFlags(int x1, int y1, int x2, int y2, GameObject obj)
	{
		int result = 0;

		for(int i = 0; i < objectCount; ++i)
			if(objects[i].posY >= y1)
			{
				if(objects[i].posY > y2)
					break;

				if(objects[i].posX >= x1 && objects[i].posX <= x2 && objects[i] != obj)
					if(objects[i] instanceof Effect)
						result |= 1;
					else if(objects[i] instanceof Marker)
						result |= 2;
			}

		return result;
	}

	protected abstract void drawForeground(Graphics g);

	void drawBackground(Graphics g)
	{}
}
