package veldator.ibomber;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import veldator.font.Sprite;
import z.veldator.resources.ResourceLoader;

// Tile map data loaded from .mdf files and drawn using individual tile frames from a sprite sheet.
// Two layers: layer 0 holds the tile blocks, layer 1 arranges those blocks and carries the object data.
// Each tile can be flipped horizontally/vertically/diagonally using the top bits of tile data.
// Also parses the map's object layer to spawn actors and events.
public final class TileMap
{
  /**
   * Layer 0 holds the leaf tile blocks and layer 1 arranges those blocks; tileAt walks from the
   * last layer down to layer 0.
   */
  private final static int LAYERS    = 2;
  private final static int SETS      = 1;
  private final static int TILE_BITS = 10;
  /**
   * Low 10 bits hold the tile index (0 to 1023); the bits above hold the 3-bit flip index, read
   * back with the same mask.
   */
  private final static int TILE_MASK = (1 << TILE_BITS) - 1;
  	
  // Per-layer, per-set tile data and attribute blobs (object layer only)
  private short[][][][] tiles = new short[LAYERS][SETS][][];
  private byte[][][][] attributes = new byte[LAYERS][SETS][][];
  /**
   * Per layer, [0] is the block width and [1] the block height in cells, each read as one signed
   * byte.
   */
  private short[][] tileSizes = new short[LAYERS][2];
  
  private TileSheet[] sprites;
  /**
   * Set by load from the pixel size, so all instances share one size and draw uses the last map
   * loaded.
   */
  private static int mapCols = 0;
  private static int mapRows = 0;
  
  // Symmetry composition table: each entry maps (index_a, index_b) -> resulting flip index
  final private static int[][] symmetryTable = {
    {0, 1, 2, 3, 4, 5, 6, 7},
    {1, 0, 3, 2, 5, 4, 7, 6},
    {2, 3, 0, 1, 6, 7, 4, 5},
    {3, 2, 1, 0, 7, 6, 5, 4},
    {4, 6, 5, 7, 3, 1, 2, 0},
    {5, 7, 4, 6, 2, 0, 3, 1},
    {6, 4, 7, 5, 1, 3, 0, 2},
    {7, 5, 6, 4, 0, 2, 1, 3}
  };
  
  // Allocates the single tile sheet slot
  public TileMap (byte range, byte sets)
  {
    sprites = new TileSheet[1];
  }
  
  // Parse each layer's map data file in binary format (MDF)
  public final void load (String filename, int variant)
  {
    int layer, set, tileCount, entries, tile;
    boolean parsingObjectLayer;
    
    try
    {
      ByteArrayInputStream in = null;
      DataInputStream data = null;
      short currentTile = 0; 
      
      for(layer = 0; layer < LAYERS; layer++)
      {
        in = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(filename + "_" + layer + ".mdf", true));
        data = new DataInputStream(in);
        parsingObjectLayer = layer == 1;
      
        // readByte is signed, so sizes above 127 would come back negative; one byte per axis keeps
        // each layer at 127 cells or fewer per side.
        tileSizes[layer][0] = (short) data.readByte();
        tileSizes[layer][1] = (short) data.readByte();
        // Example: an 8x6 block gives 48 shorts per entry.
        tileCount = tileSizes[layer][0] * tileSizes[layer][1];
        
        for(set = 0; set <= 0; set++)
        {
          // Entry count: the number of blocks on layer 0, or the number of map variants on layer
          // 1.
          entries = data.readShort();
          
          if(parsingObjectLayer)
          {
            // Object layer: store only the tiles and attribute blob of the requested variant, skip others
            tiles[layer][set] = new short[1][tileCount];
            attributes[layer][set] = new byte[1][];
            
            for(int i = 0; i < entries; i++)
            {
              if(i != variant)
              {
                // Each unwanted variant is tileCount shorts (2 bytes each) followed by a count
                // byte and that many 7-byte object records.
                data.skip(tileCount << 1);
                data.skip(data.readByte() * 7);
              }
              else
              {
                for(tile = 0; tile < tileCount; tile++)
                {
                  currentTile = data.readShort();
                  tiles[layer][set][0][tile] = currentTile;
                }
                
                byte attributeSize = 0;
                // A zero or negative count leaves the blob null, which spawnObjects treats as
                // having no objects.
                if((attributeSize = data.readByte()) > 0)
                {
                  attributes[layer][set][0] = new byte[attributeSize * 7];
                  // A single read call may return fewer bytes than the array holds.
                  data.read(attributes[layer][set][0]);
                }
              }
            }
          }
          else
          {
            tiles[layer][set] = new short[entries][tileCount];
            attributes[layer][set] = new byte[entries][];
            
            for(int i = 0; i < entries; i++)
            {
              for(tile = 0; tile < tileCount; tile++)
              {
                currentTile = data.readShort();
                tiles[layer][set][i][tile] = currentTile;
              }
            }
          }
        }
        data.close();
        in.close();
      }
      
      // Cell grid in 16-pixel tiles, used by draw to find the border cells.
      mapCols = widthPixels() / 16;
      mapRows = heightPixels() / 16;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  // Spawns all objects defined in the event layer attribute blob
  public final void spawnObjects()
  {
    // Needs load to have run; it throws if layer 1 never stored a variant.
    if(attributes[1][0][0] == null) return;
    
    int count = attributes[1][0][0].length / 7;
    int i = 0;
    
    Vector events = new Vector();
    int type;
    int maxPathId = -1;
    int maxWaypoint = -1;
    
    for(i = 0; i < count; i++)
    {
      // Each 7-byte record: x (2 bytes), y (2 bytes), type/subtype nibbles, then two parameter
      // bytes.
      type = (attributes[1][0][0][(i * 7) + 4] >> 4 & 0xF);
  
      if(type == Game.EVENT_TYPE)
      {
        // The high byte keeps its sign and the low byte is turned unsigned, so 0x01,0x90 gives 256
        // + 144 = 400.
        int x = (attributes[1][0][0][i * 7] << 8) + (attributes[1][0][0][(i * 7) + 1] + 256) % 256;
        int y = (attributes[1][0][0][(i * 7) + 2] << 8) + (attributes[1][0][0][(i * 7) + 3] + 256) % 256;
        
        // The low nibble picks the action: 0 places the player, 1 spawns, 2 adds a waypoint, 3 or
        // more spawns an actor from ORDER_INDEX.
        if((type = attributes[1][0][0][(i * 7) + 4] & 0xF) == 0)
          Game.plane.setPosition(x, y, attributes[1][0][0][(i * 7) + 6] * 30);
        else if(type == 1)
          Game.spawnBuilding(x, y, attributes[1][0][0][(i * 7) + 5]);
        else if(type == 2)
        {
          MapEvent newEvent = Mid.canvas.createMapEvent();
          newEvent.x = x;
          newEvent.y = y;
          // Byte 5 is split into a 2-bit group kind and a 6-bit path id from 0 to 63.
          newEvent.kind = (byte)(attributes[1][0][0][(i * 7) + 5] >> 6 & 0x3);
          newEvent.path = attributes[1][0][0][(i * 7) + 5] & 0x3F;
          newEvent.waypoint = attributes[1][0][0][(i * 7) + 6];
          
          events.addElement(newEvent);
          
          if(newEvent.path > maxPathId)
          {
            maxPathId = newEvent.path;
          }
        }
        else if(type >= 3)
          Game.spawnTarget(x, y, Actor.ORDER_INDEX[type - 3], (attributes[1][0][0][(i * 7) + 6] & 0xF) * 30, (attributes[1][0][0][(i * 7) + 6] >> 4 & 0xF) - 1, attributes[1][0][0][(i * 7) + 5]);
  
      }
    }
    
    if(maxPathId >= 0)
    {
      Game.pathModes = new byte[maxPathId + 1];
      Game.paths  = new int[maxPathId + 1][];
      
      // Each path gets two ints per waypoint index up to the highest index seen, so path ids
      // without waypoints keep a null path.
      for(i = 0; i  <= maxPathId; i++)
      {
        maxWaypoint = -1;
        for(int j = 0; j < events.size(); j++)
          if(((MapEvent)events.elementAt(j)).path == i && ((MapEvent)events.elementAt(j)).waypoint > maxWaypoint)
            maxWaypoint = ((MapEvent)events.elementAt(j)).waypoint;
            
        if(maxWaypoint >= 0) 
        {
          Game.paths[i] = new int[(maxWaypoint + 1) << 1];
        }
      }
      
      for(i = 0; i < events.size(); i++)
      {
        MapEvent event = (MapEvent)events.elementAt(i);
        
        // When several events share a path, the last one decides the group, stored as kind + 1 so
        // that 0 means unset.
        Game.pathModes[event.path] = (byte) (event.kind + 1);
        Game.paths[event.path][(event.waypoint) << 1] = event.x;
        Game.paths[event.path][(event.waypoint << 1) + 1] = event.y;
        }
        
        
      // Path setup only scans the first 150 actor slots and only actors in state 0.
      for(i = 0; i < 150; i++)
        if(Game.actors[i] != null && Game.actors[i].getState() == 0)
        {
          int path = Game.actors[i].getTarget();
          if(path != -1)
          {
            // A path id with no waypoint events passes a null path.
            Game.actors[i].setPath(Game.paths[path], Game.pathModes[path]);
          }
        }  
    }
  }
  
  // Loads a tile sheet sprite for the given set index
  public final void loadSprite(int set, String filename)
  {
    sprites[0] = new TileSheet(filename);
  }

  // Traverses the tile hierarchy for a given map cell and path; returns packed tile index and flip.
  public final short tileAt(int unused, int set, int path, int row, int col)
  {
    // The walk starts at the top layer, with the path argument picking the starting entry on that
    // layer.
    int layer = LAYERS - 1;
    int tileIndex = path;
    int symX = 0;
    int symY = 0;
    int currentSymIndex = 0;
    int xPos = 0;
    int yPos = 0;
    
    if(row < 0 || col < 0) return -1;
    short tile = 0;
    
    for(; layer > 0; layer--)
    { 
      // The cell is split into a block position on this layer and a cell offset inside that block.
      yPos = row / tileSizes[layer - 1][1];
      xPos = col / tileSizes[layer - 1][0];
          
      // Out-of-range check
      if(yPos > tileSizes[layer][1] - 1 || xPos > tileSizes[layer][0] - 1) return -1;
      
      tile = tiles[layer][set][tileIndex][yPos * tileSizes[layer][0] + xPos];
      row %= tileSizes[layer - 1][1];
      col %= tileSizes[layer - 1][0];
      
      // Only the low 3 bits of a stored short fit in the flip field, since 3 + 10 bits fill the
      // positive range of a short.
      symX = tile >> TILE_BITS & TILE_MASK;
      tileIndex = tile & TILE_MASK;
      // Combines this level's flip with those gathered from higher layers, so nested flips add up
      // to one orientation.
      currentSymIndex = symmetryTable[currentSymIndex][symX];

      // X flip
      if(symX % 2 == 1)
      {
        col = tileSizes[layer - 1][0] - 1 - col;
      }
    
      // Y flip
      if(symX / 2 % 2 == 1)
      {
        row = tileSizes[layer - 1][1] - 1 - row;
      }
      
      // diagonal flip
      if(symX / 4 % 2 == 1)
      {
        // A diagonal flip transposes row and column; which side gets mirrored depends on the X and
        // Y flips already applied.
        if(symX / 2 % 2 == 0)
        {
          if(symX % 2 == 0)
          {
            int temp = row;
            row = tileSizes[layer - 1][0] - 1 - col;
            col = temp;
          }
          else
          {
            int temp = col;
            col = tileSizes[layer - 1][1] - 1 - row;
            row = temp;
          }
        }
        else
        {
          if(symX % 2 == 1)
          {
            int temp = row;
            row = tileSizes[layer - 1][0] - 1 - col;
            col = temp;
          }
          else
          {
            int temp = col;
            col = tileSizes[layer - 1][1] - 1 - row;
            row = temp;
          }
        }
      }
    }
    tile = tiles[0][set][tileIndex][row * tileSizes[0][0] + col];
    symX = tile >> TILE_BITS & TILE_MASK;
    // The leaf tile's own flip is combined with the accumulated one, and the result is repacked
    // with the leaf index.
    symY = symmetryTable[symX][currentSymIndex];
    tile = (short) (symY << TILE_BITS | tile & TILE_MASK);
    return tile;
  }
  
  // Returns total map width in pixels
  public final int widthPixels()
  {
    int prod = 1;
    for(int layer = 0; layer < LAYERS; layer++)
    {
      prod *= tileSizes[layer][0];
    }
    // Product of the block sizes across both layers times 16 pixels; e.g. 8 cells x 10 blocks
    // gives 1280 px.
    return prod << 4;
  }
  
  // Returns total map height in pixels
  public final int heightPixels()
  {
    int prod = 1;
    for(int layer = 0; layer < LAYERS; layer++)
    {
      prod *= tileSizes[layer][1];
    }
    return prod << 4;
  }

  // Resolves the final tile index at (row, col) and draws it; draws border overlays if needed
  public final void draw(Graphics g, int set, int x, int y, int row, int col)
  {
    short tile = 0;
    int tileID = 0;
    int boundaryIndex = -1;
    int boundaryFlip = 0;

    // Determine if this cell is on the map border and which overlay and orientation apply
    if(row == 0 || row == mapRows - 1)
    {
      boundaryIndex = TileSheet.frameMid;

      // Corner cells get frameLeft, other top and bottom edge cells get frameMid, and left and
      // right edge cells get frameLast.
      if(col == 0 || col == mapCols - 1)
      {
        boundaryIndex = TileSheet.frameLeft;
      }

      if(row == mapRows - 1)
      {
        // Flip 1 mirrors vertically for the bottom edge, 2 horizontally for the right edge, and 3
        // does both for the bottom-right corner.
        boundaryFlip = 1;

        if(col == mapCols - 1)
        {
          boundaryFlip = 3;
        }
      }
      else
      {
        if(col == mapCols - 1)
        {
          boundaryFlip = 2;
        }
      }
    }
    else if(col == 0 || col == mapCols - 1)
    {
      boundaryIndex = TileSheet.frameLast;

      if(col == mapCols - 1)
      {
        boundaryFlip = 2;
      }
    }
    
    for(int i = 0; i <= 0; i++)
    {
      int frame = -1;
      tile = tileAt(0, i, 0, row, col);
      // Off-map cells still draw, using frame -1 and the previous flip.
      if(tile != -1)
      {
        frame = tile & TILE_MASK;
        tileID = tile >> TILE_BITS & TILE_MASK;
      
      }
      sprites[i].drawTile(g, x, y, frame, Sprite.PIXEL_ORDER[tileID]);
    }
    if(boundaryIndex != -1) sprites[0].drawTile(g, x, y, boundaryIndex, boundaryFlip);
  }
}
