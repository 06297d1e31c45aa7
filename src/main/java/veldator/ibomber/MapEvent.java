package veldator.ibomber;

// A waypoint event extracted from the object layer during map loading; groups are linked via kind/path.
public final class MapEvent
{
  /**
   * The 2-bit group kind from the record byte; kind + 1 is stored as the path's group.
   */
  public byte kind;
  public int path;
  public int waypoint;
  public int x;
  public int y;
  
  public MapEvent(Game outer) {};
}
