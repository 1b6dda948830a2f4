/**
 * Axis-aligned integer rectangle with overlap, containment and edge-contact tests. Every
 * comparison is strict, so rectangles or points that only touch a border do not count. For
 * example, a rect at x 0 with width 10 does not intersect one that starts at x 10.
 */
public class Rect
{

    public int x;
    public int y;
    public int width;
    public int height;
    
    public Rect(Rect r)
    {
        x = r.x;
        y = r.y;
        width = r.width;
        height = r.height;
    }
    
    public Rect(int nx, int ny, int w, int h)
    {
        // The short casts wrap values outside -32768..32767, so 70000 becomes 4464; the copy
        // constructor does no cast.
        x = (short)nx;
        y = (short)ny;
        width = (short)w;
        height = (short)h;
    }
    
    public Rect()
    {
    }
    
    public void rotate()
    {
        // Swaps width and height about the same centre: a 10x4 rect at (0,0) becomes 4x10 at
        // (3,-3), with the centre still at (5,2).
        x += (width - height) / 2;
        y -= (width - height) / 2;
        int s = width;
        width = height;
        height = s;
    }
    
    public void copyFrom(Rect rect)
    {
        x = rect.x;
        y = rect.y;
        width = rect.width;
        height = rect.height;
    }
    
    public boolean intersects(int nx, int ny, int w, int h)
    {
        if(x < nx + w && y < ny + h && nx < x + width && ny < y + height)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    public boolean containsPoint(int nx, int ny)
    {
        if(x < nx && nx < x + width && y < ny && ny < y + height)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    public boolean containsRect(Rect r)
    {
        // The other rect must lie strictly inside, with no shared edge.
        if(x < r.x && y < r.y && x + width > r.x + r.width && y + height > r.y + r.height)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    public boolean containsRect(int nx, int ny, int w, int h)
    {
        if(x < nx && y < ny && x + width > nx + w && y + height > ny + h)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    public boolean intersects(Rect r)
    {
        if(x < r.x + r.width && y < r.y + r.height && r.x < x + width && r.y < y + height)
        {
            return true;
        } else
        {
            return false;
        }
    }
    
    public boolean touchesSide(Rect r, int sideIndex)
    {
        // Side 0 tests the 1-pixel row at y+height just below the rect, side 1 the row at y, side
        // 3 the column at x, and any other value the column at x+width.
        if(sideIndex == 0)
            return r.intersects(x, y + height, width, 1);
        if(sideIndex == 1)
            return r.intersects(x, y, width, 1);
        if(sideIndex == 3)
            return r.intersects(x, y, 1, height);
        else
            return r.intersects(x + width, y, 1, height);
    }
}
