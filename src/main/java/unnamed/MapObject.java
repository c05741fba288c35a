package unnamed;

/**
 * A box on the map: a wall, a trigger, or the hit box of an NPC or chaser. type selects the kind
 * (see RecordCallback), params hold its numbers as text, params[0] being the script entry a touch
 * or trigger runs. The area is a second box: where a spawned NPC stands, or a chaser's wander
 * area. Only active objects are found by the pool's lookups.
 */
public final class MapObject {
   public int id;
   public int x;
   public int y;
   public int width;
   public int height;
   public byte type;
   public String[] params;
   public boolean active = true;
   public int areaX;
   public int areaY;
   public int areaWidth;
   public int areaHeight;

   public MapObject(short id, short x, short y, short width, short height, byte type, String[] params) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.type = type;
      this.params = params;
      this.areaX = x;
      this.areaY = y;
      this.areaWidth = width;
      this.areaHeight = height;
   }

}
