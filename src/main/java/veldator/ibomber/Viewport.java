package veldator.ibomber;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Tile-map scrolling camera/viewport.
// Draws the visible window of the map each frame by blitting a pre-rendered offscreen buffer.
// The scrolling buffer holds 1 more row / column than the screen.
public final class Viewport
{
  // Offscreen buffer image and its graphics context
  private static int frameCount = 0;
	public static Image buffer = null;
	private static boolean ready = false;
  private static Graphics graphics;

  // Viewport position in pixels and grid coordinates	
	public static int offsetX;
	public static int offsetY;
  
  // Viewport screen dimensions in pixels
	public static int viewWidth;
	private static int viewHeight;
	private static int halfViewWidth;
	private static int halfViewHeight;
  
	private static int anchorX;
	private static int anchorY;
	private int curRow;
	private int curCol;
	
	private static int tilesAcross;
	private static int tilesDown;
	private static int startRow;
	private static int startCol;
  
  // Scrolling limits in pixels
	private static int minX = 0;
	private static int minY = 0;
	private static int maxX = 0;
	private static int maxY = 0;
  
  // Previous scroll position for detecting direction changes
	private static int lastTileX;
	private static int lastTileY;
	private static int prevRow;
	private int prevCol;
	private byte[] delta = new byte[2];
  
	public Viewport() {};
  
  // Draw the scrolling buffer each frame
  // The buffer wraps around like a tunnel i.e. at each edge of the viewport, the area that was previously invisible is drawn 
  public final void render(Graphics g, int startX, int startY)
  {
    // startCol and startRow are the buffer column and row where the wrap starts.
    int width = tilesAcross - startCol;
    int height = tilesDown - startRow;
    int x = startCol << 4;
    int w = width << 4;
    int y = startRow << 4;
    int h = height << 4;
    
    g.setClip(0, 0, 240, 320);
    
    // Draw 4 copies of the buffer to create the wrap-around scroll
    g.drawImage(buffer, startX - x, startY - y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(buffer, startX + w, startY - y, Graphics.TOP | Graphics.LEFT);
    g.drawImage(buffer, startX - x, startY + h, Graphics.TOP | Graphics.LEFT);
    g.drawImage(buffer, startX + w, startY + h, Graphics.TOP | Graphics.LEFT);

    g.setColor(0xFFFF00);
  }
  
  // Allocate the tile buffer and initialize the starting position of the viewport
  public final void init()
  {
    int height = 320;
    int width = 240;
    int x = 0, y = 0;

    int tileSize = 16;
    if(buffer == null) 
    {
      height = 320;
      width = 240;
            
      // tilesAcross is 240/16+1 = 16 columns and tilesDown is 320/16+1 = 21 rows, one spare on
      // each axis for partial tiles.
      tilesAcross = (width / tileSize) + 1;
      tilesDown = (height / tileSize) + 1;
      
      buffer = Image.createImage(tilesAcross << 4, tilesDown << 4);
      graphics = buffer.getGraphics();
    }
    
    x = 0;
    y = 0;
    viewWidth = 240;
    viewHeight = 320;
    halfViewHeight = viewHeight >> 1;
    halfViewWidth = viewWidth >> 1;

    // The camera centres on the target.
    anchorX = halfViewWidth;
    anchorY = halfViewHeight;

    // Calculate scrolling limits based on map dimensions (in pixels)
    int maxX = Game.tileMap.widthPixels() - 1;
    int maxY = Game.tileMap.heightPixels() - 1;
    
    x = 0;
    y = 0;
    
    // Limits let the view pass the map edge by half a screen on each side.
    minX = x - halfViewWidth;
    minY = y - halfViewHeight;
    Viewport.maxX = maxX + halfViewWidth;
    Viewport.maxY = maxY + halfViewHeight;
    
    clampOffset(0, 0);
    lastTileX = tileColumn();
    lastTileY = tileRow();
    
    startCol = 0;
    startRow = 0;
    
    int startY = tileRow();
    int Y = startY;
    int startX = tileColumn();
    
    for(int i = 0; i < tilesDown; i++)
    {
      int X = startX;
      
      for(int j = 0; j < tilesAcross; j++) 
      {
        drawTile(graphics, i, j, Y, X);
        X++;
      }
      Y++;
    }
  }
  
  // Scroll the buffer; add new rows/columns on each side
  public final void scroll()
  {
    clampOffset(Game.plane.getX(), Game.plane.getY());
    
    int i, j, x, y;
    
    // Calculate which direction the viewport has moved
    int axes = 0;
    // Tile steps are cast to a byte, so a jump of more than 127 tiles in one frame would wrap
    // around.
    delta[0] = (byte)((int)tileColumn() - lastTileX);
    delta[1] = (byte)((int)tileRow() - lastTileY);
    switch(delta[0])
    {
      case 0:
        break;
      default:
        if(delta[0] > 0) axes |= 2;
        else axes |= 1;  
    }

    switch(delta[1])
    {
      case 0:
        break;
      default:
        if(delta[1] > 0) axes |= 8;
        else axes |= 4;
    }
    
    if(axes == 0) return;
    
    // Redraw the affected rows/columns with the next bank of tiles
    if(delta[1] != 0)
    {
      // Move the ring start with modulo, so scrolling never shifts pixels, only rewrites the rows
      // that came into view.
      if(delta[1] > 0) curRow = ((startRow + delta[1]) % tilesDown);
      else
      {
        curRow = startRow + delta[1]; 
        if(curRow < 0) curRow += tilesDown;
      }
      prevRow = startRow;
      startRow = curRow;
    }

    if(delta[0] != 0)
    {
      if(delta[0] > 0) curCol = ((startCol + delta[0]) % tilesAcross);
      else
      {
        curCol = startCol + delta[0]; 
        if(curCol < 0) curCol += tilesAcross;
      }
      prevCol = startCol;
      startCol = curCol;
    }
    
    if(delta[1] != 0)
    {
      if(delta[1] > 0)
      {
        int size = delta[1];
        
        // New rows at the bottom: the last `size` rows past the old view are drawn into the ring
        // slots left by the old top rows.
        int row = tileRow() + tilesDown;
        int col = tileColumn();
        int bufferRow = prevRow;
        int Y = row - size;
        
        for(i = 0; i < size; i++)
        {
          int X = col;
          int cur = startCol;
          for(j = 0; j < tilesAcross; j++)
          {
            drawTile(graphics, bufferRow, cur, Y, X);
            X++;
            cur = (cur + 1) % tilesAcross;
          }
          Y++;
          bufferRow = (bufferRow + 1) % tilesDown;
        }
      }
      else
      {
        int size = delta[1];
      
        int row = tileRow();
        int col = tileColumn();
        // Scrolling up: the new top rows go into the slots starting at the new ring start.
        int bufferRow = curRow;
        int Y = row;
        
        for(i = 0; i < Math.abs(size); i++)
        {
          int X = col;
          int cur = startCol;
          for(j = 0; j < tilesAcross; j++)
          {
            drawTile(graphics, bufferRow, cur, Y, X);
            X++;
            cur = (cur + 1) % tilesAcross;
          }
          Y++;
          bufferRow = (bufferRow + 1) % tilesDown;
        }
      }
      lastTileY = tileRow();
    }
    
    if(delta[0] != 0)
    {
      if(delta[0] > 0)
      {
        int size = delta[0];
        int row = tileRow();
        int col = tileColumn() + tilesAcross;
        x = prevCol;
        y = col - size;
        
        for(i = 0; i < size; i++)
        {
          int cx = row;
          int cy = startRow;
          for(j = 0; j < tilesDown; j++)
          {
            drawTile(graphics, cy, x, cx, y);
            cx++;
            cy = (cy + 1) % tilesDown;
          }
          x = (x + 1) % tilesAcross;
          y++;
        }
      }
      else
      {
        int size = delta[0];
        int row = tileRow();
        int col = tileColumn();
        x = curCol;
        y = col;
        
        for(i = 0; i < Math.abs(size); i++)
        {
          int cx = row;
          int cy = startRow;
          for(j = 0; j < tilesDown; j++)
          {
            drawTile(graphics, cy, x, cx, y);
            cx++;
            cy = (cy + 1) % tilesDown;
          }
          x = (x + 1) % tilesAcross;
          y++;
        }
      }
      lastTileX = tileColumn();
    }    
  }
  
  // Clamp the viewport offset so the viewport never scrolls outside the map bounds
  private static void clampOffset(int scrollX, int scrollY)
  {
    int x = scrollX - anchorX;
    int y = scrollY - anchorY;
    
    offsetX = Math.min(Math.max(x, minX), maxX - viewWidth);
    offsetY = Math.min(Math.max(y, minY), maxY - viewHeight);
  }
  
  // Getters for viewport offset and dimensions
  public static final int getOffsetX()
  {
    return offsetX;
  }
  public static final int getOffsetY()
  {
    return offsetY;
  }
  public static final int getViewHeight()
  {
    return viewHeight;
  }
  
  // Calculate which column currently occupies the leftmost tile of the viewport
  private static int tileColumn()
  {
    int x = 0;
    // Floor division for negative offsets: -5 gives -1, not 0, because Java division truncates
    // toward zero.
    if(offsetX % 16 < 0) x = 1;
    return (offsetX / 16) - x;
  }
  
  // Calculate which row currently occupies the topmost tile of the viewport
  private static int tileRow()
  {
    int y = 0;
    if(offsetY % 16 < 0) y = 1;
    return (offsetY / 16) - y;
  }
  
  // Returns the sub-tile pixel offset (0–15) used to position the buffer and map sprites
  public static int pixelOffsetX()
  {
    return offsetX - (lastTileX << 4);
  }
  
  // Returns the sub-tile pixel offset (0–15) used to position the buffer and map sprites
  public static int pixelOffsetY()
  {
    return offsetY - (lastTileY << 4);
  }

  // Draws one map cell into the offscreen buffer at the given buffer row and column
  private final static void drawTile(Graphics g, int row, int col, int mapRow, int mapCol)
  {
    g.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    // The buffer slot becomes pixel positions.
    Game.tileMap.draw(g, 0, col << 4, row << 4, mapRow, mapCol);
  } 
}
