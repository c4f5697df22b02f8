import javax.microedition.lcdui.Graphics;

// Base class for anything drawn on screen.
// All entities of the room are kept in one array, sorted in order of Y,
// so that lower objects overlap the upper ones.
// Visible ones are picked with a 32 pixel margin around the screen.
public abstract class Entity
{
  /**
   * Capacity is fixed at 1000 and the constructor does not check it.
   */
  protected static Entity[] registry = new Entity[1000]; // all entities
  protected static int count = 0; // current count in registry
  private static Entity[] visible = new Entity[1000]; // visible entities for drawing
  private static int visibleCount = 0; // count of entities for drawing
  /**
   * GameMap.cameraX/Y are whole pixels, so visibility tests shift positions right by 16 first,
   * while collideFlags and the marker searches compare raw 16.16 values.
   */
  protected int posX, posY; // position of entity on map, fixed point 16.16

  /**
   * Every entity joins the registry as soon as it is built; the new one sits unsorted at the end
   * until the next prepareVisible.
   */
  Entity() // registers itself
  {
    registry[ count++ ] = this;
  } // of construktor

  /**
   * Slots are nulled, not just uncounted, so the old entities are no longer referenced from here.
   */
  public static void clearAll() // empty room
  {
    count = 0;
    for( int i=0; i<registry.length; i++ )
      registry[ i ] = null;
  } // of clearAll

  public static void prepareVisible() // for drawing
  {
    // insert sort 
    Entity lb;
    // Insertion sort keeps equal Y values in their previous order and costs little when the array
    // is still nearly sorted from the last frame.
    for( int i=1, j; i<count; i++ )
    {
      lb = registry[ i ];
      for( j=i-1; j>=0  &&  registry[ j ].posY > lb.posY; j-- )
        registry[ j + 1 ] = registry[ j ];
      registry[ j+1 ] = lb;
    } // of for ( i )

    // The 240x320 screen grown by 32 pixels on every side, so entities partly on screen are still
    // drawn.
    int l = GameMap.cameraX - 32;
    int r = GameMap.cameraX + 32 + 240;
    int t = GameMap.cameraY - 32;
    int b = GameMap.cameraY + 32 + 320;

    visibleCount = 0;
    for( int i=0; i<count; i++ )
    {
      if( registry[ i ].posY >> 16 < t )
        continue;
      // The array is sorted by Y, so nothing after this one can be above the bottom edge.
      if( registry[ i ].posY >> 16 > b )
        break;
      if( registry[ i ].posX >> 16 < l || registry[ i ].posX >> 16 > r )
        continue;
      visible[ visibleCount++ ] = registry[ i ];
    } // of for ( visible )
  } // of prepareVisible

  public static void paintAll( Graphics g )
  {
    // All backs are drawn before any front, so every paintBack lies under every paintFront
    // whatever their Y order.
    for( int i=0; i<visibleCount; i++ )
    {
      // The clip is reset before each call because paint methods narrow it.
      g.setClip( 0, 0, 240, 320 );
      visible[ i ].paintBack( g );
    }
    for( int i=0; i<visibleCount; i++ )
    {
      g.setClip( 0, 0, 240, 320 );
      visible[ i ].paintFront( g );
    }
  } // of paintAll

  protected abstract void paintFront( Graphics g ); // drawed last
  void paintBack( Graphics g ) {} // drawed first

  /**
   * Shifting keeps the Y order, so the early-exit scans stay valid; an entity that is not
   * registered is ignored.
   */
  public static void remove( Entity lb ) // remove from array without change order
  {
    int i = 0;
    while( i < count  &&  lb != registry[ i ] ) i++;

    if( i < count ) // found
    {
      for( ; i<count; i++ )
        registry[ i ] = registry[ i+1 ];
      registry[ count-- ] = null; // decrement count at the same time
    }
  } // of remove

  /**
   * Returns the first Wanderer with fromY <= posY <= toY, in 16.16 units, or -1; it stops at the
   * first entity below toY, so it relies on the last sort.
   */
  static int findMarkerIndex( int fromY, int toY )
  {
    for( int i=0; i<count; i++ )
    {
      if( registry[ i ].posY < fromY )
        continue;
      if( registry[ i ].posY > toY )
        return -1;
      if( registry[ i ] instanceof Wanderer )
        return i;
    }
    return -1;
  } // of findMarkerIndex

  /**
   * Starts at markerIndex itself, so passing the last result back returns that same index.
   */
  static int findMarkerFrom( int toY, int markerIndex )
  {
    for( int i=markerIndex; i<count; i++ )
    {
      if( registry[ i ].posY > toY )
        return -1;
      if( registry[ i ] instanceof Wanderer )
        return i;
    }
    return -1;
  } // of findMarkerFrom

  /**
   * Bounds are inclusive and in 16.16 units; 0x01 means an Actor and 0x02 a Wanderer were found,
   * and both may be set; the given actor itself is skipped.
   */
  public static int collideFlags( int left, int top, int right, int bottom, Entity actor )
  {
    int flags = 0;
    for( int i=0; i<count; i++ )
    {
      if( registry[ i ].posY < top )
        continue;
      if( registry[ i ].posY > bottom )
        return flags;
      if( registry[ i ].posX < left || registry[ i ].posX > right )
        continue;
      if( registry[ i ] == actor )
        continue;
      if( registry[ i ] instanceof Actor )
        flags = flags | 0x01;
      else if( registry[ i ] instanceof Wanderer )
        flags = flags | 0x02;
    }
    return flags;
  } // of collideFlags
} // of base class
