package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.game.Chaser;
import com.game.GameState;
import com.game.GameUtils;

/**
 * The map and world state (GameState.pool): the loaded map, its objects, the camera, the script's
 * counters, and RMS record 1 of a save (serializeState writes it, apply reads it back).
 *
 * A .map file is big-endian: mapset entry (byte), width and height in pixels (short, short),
 * ground and wall colours (int, int), then two lists, each a count (byte) of objects: id, x, y,
 * width, height (shorts), type (byte), area x, y, width, height (shorts), param count (byte) and
 * the params (UTF). The first list holds walls and triggers, the second the NPCs and chasers that
 * the map load spawns (mapObjects). Object types 2 and 3 are triggers (2 is remembered while the
 * hero stands on it); every other active object blocks the way, and one with params can be
 * talked to.
 */
public final class RecordCallback {
   public int cameraX;
   public int cameraY;
   /** The camera of the last drawn map frame. */
   public int viewX;
   public int viewY;
   public byte mapId;
   public int count;
   public int entryIndex;
   public byte extraCount;
   /** The NPCs and chasers the map spawns. */
   public MapObject[] mapObjects;
   /** Drawn among the sprites; chasers are drawn from GameState.chasers, so none are here. */
   public Chaser[] renderables = new Chaser[0];
   private MapObject[] objects = new MapObject[0];
   private int[] values = new int[16];
   private int width;
   private int height;
   private int groundColor;
   private int wallColor;
   /** Active flags of a loaded save, applied when its map is loaded. */
   private byte[] savedFlags;
   private byte savedMapId;

   public final void loadMap(String path) {
      Vector all = new Vector();
      Vector spawns = new Vector();
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         DataInputStream data = new DataInputStream(in);
         this.entryIndex = data.readByte();
         this.width = data.readShort();
         this.height = data.readShort();
         this.groundColor = data.readInt();
         this.wallColor = data.readInt();
         for(int list = 0; list < 2; ++list) {
            int n = data.readByte();
            for(int i = 0; i < n; ++i) {
               MapObject object = new MapObject(data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readShort(), data.readByte(), null);
               object.areaX = data.readShort();
               object.areaY = data.readShort();
               object.areaWidth = data.readShort();
               object.areaHeight = data.readShort();
               object.params = new String[data.readByte()];
               for(int j = 0; j < object.params.length; ++j) {
                  object.params[j] = data.readUTF();
               }
               all.addElement(object);
               if(list == 1) {
                  spawns.addElement(object);
               }
            }
         }
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
      this.objects = new MapObject[all.size()];
      all.copyInto(this.objects);
      this.mapObjects = new MapObject[spawns.size()];
      spawns.copyInto(this.mapObjects);
      if(this.savedFlags != null && this.savedMapId == this.mapId) {
         for(int i = 0; i < this.objects.length && i < this.savedFlags.length; ++i) {
            this.objects[i].active = this.savedFlags[i] != 0;
         }
      }
      this.savedFlags = null;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * The ground, with the walls (active blocking objects without params) over it.
    */
   public final void drawMap(Graphics g) {
      this.viewX = this.cameraX;
      this.viewY = this.cameraY;
      g.setColor(this.groundColor);
      g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
      g.setColor(this.wallColor);
      for(int i = 0; i < this.objects.length; ++i) {
         MapObject o = this.objects[i];
         if(o.active && !isTrigger(o) && o.params.length == 0) {
            g.fillRect(o.x - this.cameraX, o.y - this.cameraY, o.width, o.height);
         }
      }
   }

   public final void scrollBy(int dx, int dy) {
      this.cameraX += dx;
      this.cameraY += dy;
   }

   /**
    * Centres the camera on the lead hero, moved by (dx, dy), inside the map.
    */
   public final void setView(int dx, int dy) {
      this.cameraX = Math.max(0, Math.min(GameState.players[0].x - (GameState.screenWidth >> 1) + dx, this.width - GameState.screenWidth));
      this.cameraY = Math.max(0, Math.min(GameState.players[0].y - (GameState.screenHeight >> 1) + dy, this.height - GameState.screenHeight));
   }

   public final void setMapOffset(int dx, int dy) {
      this.setView(dx, dy);
   }

   private static boolean isTrigger(MapObject o) {
      return o.type == 2 || o.type == 3;
   }

   private MapObject find(int x, int y, int w, int h, boolean trigger, boolean talk) {
      for(int i = 0; i < this.objects.length; ++i) {
         MapObject o = this.objects[i];
         if(o.active && isTrigger(o) == trigger && (!talk || o.params.length > 0) && GameUtils.rectsOverlap(o.x, o.y, o.width, o.height, x, y, w, h)) {
            return o;
         }
      }
      return null;
   }

   public final MapObject findObstacle(int x, int y, int w, int h) {
      return this.find(x, y, w, h, false, false);
   }

   public final MapObject findObstacleAt(int x, int y, int w, int h) {
      return this.find(x, y, w, h, false, false);
   }

   public final MapObject findTouchedObject(int x, int y, int w, int h) {
      return this.find(x, y, w, h, false, true);
   }

   public final MapObject findTrigger(int x, int y, int w, int h) {
      return this.find(x, y, w, h, true, false);
   }

   public final MapObject[] getMapObjects() {
      return this.objects;
   }

   public final void addObject(MapObject object) {
      MapObject[] grown = new MapObject[this.objects.length + 1];
      System.arraycopy(this.objects, 0, grown, 0, this.objects.length);
      grown[this.objects.length] = object;
      this.objects = grown;
   }

   /**
    * Moves the chaser's map object onto the chaser's hit box.
    */
   public final void addObject(Chaser chaser) {
      MapObject o = this.findObjectById(this.mapId, chaser.spawnId);
      if(o != null) {
         o.x = chaser.hitX;
         o.y = chaser.hitY;
         o.width = chaser.hitWidth;
         o.height = chaser.hitHeight;
      }
   }

   public final MapObject findObjectById(int map, int id) {
      for(int i = 0; map == this.mapId && i < this.objects.length; ++i) {
         if(this.objects[i].id == id) {
            return this.objects[i];
         }
      }
      return null;
   }

   /**
    * Moves each NPC's map object onto the NPC's hit box.
    */
   public final void refresh() {
      for(int i = 0; i < GameState.stages.length; ++i) {
         MapObject o = this.findObjectById(this.mapId, GameState.stages[i].variant);
         if(o != null) {
            o.x = GameState.stages[i].posX - 10;
            o.y = GameState.stages[i].posY - 10;
         }
      }
   }

   /**
    * The NPC's object is switched: an active one stops blocking, an inactive one blocks again.
    */
   public final void applyObjectVariant(int map, int variant) {
      MapObject o = this.findObjectById(map, variant);
      if(o != null) {
         o.active = !o.active;
      }
   }

   public final void clearHighlights() {
      this.extraCount = 0;
   }

   public final void prepareSave() {
      this.clearHighlights();
   }

   /**
    * Script op 29: slot 0 is count, the others are plain values.
    */
   public final void setValue(int slot, int value) {
      if(slot == 0) {
         this.count = value;
      } else {
         this.values[slot] = value;
      }
   }

   /**
    * Script op 33: count of itemId into row stack of the lead hero's items.
    */
   public final void add(int stack, int itemId, int amount) {
      byte[] ids = GameState.players[0].items.values[stack];
      byte[] counts = GameState.players[0].items.counts[stack];
      // the slot already holding the item, else the first free one
      int slot = -1;
      for(int i = 0; i < ids.length; ++i) {
         if(ids[i] == itemId) {
            slot = i;
            break;
         }
         if(ids[i] == 0 && slot < 0) {
            slot = i;
         }
      }
      if(slot >= 0) {
         ids[slot] = (byte)itemId;
         counts[slot] = (byte)(counts[slot] + amount);
      }
   }

   /**
    * Script op 61: takes up to amount of itemId out of the items (row 1).
    */
   public final void remove(int itemId, int amount) {
      byte[] ids = GameState.players[0].items.values[1];
      byte[] counts = GameState.players[0].items.counts[1];
      for(int i = 0; i < ids.length; ++i) {
         if(ids[i] == itemId) {
            counts[i] = (byte)Math.max(0, counts[i] - amount);
            if(counts[i] == 0) {
               ids[i] = 0;
            }
         }
      }
   }

   /**
    * Record 1: mapId, count, entryIndex, extraCount, the values, then the objects' active flags.
    */
   public final byte[] serializeState() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(this.mapId);
         out.writeInt(this.count);
         out.writeInt(this.entryIndex);
         out.writeByte(this.extraCount);
         for(int i = 0; i < this.values.length; ++i) {
            out.writeInt(this.values[i]);
         }
         out.writeByte(this.objects.length);
         for(int i = 0; i < this.objects.length; ++i) {
            out.writeBoolean(this.objects[i].active);
         }
         return bytes.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         return new byte[0];
      }
   }

   public final void apply(byte[] record) {
      try {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
         this.savedMapId = in.readByte();
         this.count = in.readInt();
         this.entryIndex = in.readInt();
         this.extraCount = in.readByte();
         for(int i = 0; i < this.values.length; ++i) {
            this.values[i] = in.readInt();
         }
         this.savedFlags = new byte[in.readUnsignedByte()];
         in.readFully(this.savedFlags);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
