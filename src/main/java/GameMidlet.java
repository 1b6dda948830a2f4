/*
 * Creates and shows the game canvas, and holds shared helpers: lazy image loading from a compact
 * resource format, digit drawing from a bitmap strip, word-wrapped scrolling text, random numbers
 * and an integer square root. The text state is shared. wrapText caches the last string and its
 * lines, drawText and drawTextCentered render a window that starts at scrollIndex, and the scroll
 * methods move that window within textLines. The image loaders return an existing array untouched,
 * so paint code can call them every frame and only the first call reads resources.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{

	TowerDefenseCanvas canvas;
	private static Image smallNumbers;
	boolean dirty;
	boolean clipDisabled;
	Display display;
	int linesPerScreen;
	int lineCount;
	String lastText;
	int scrollIndex;
	String[] textLines;
	static Random random;
	
	// only used as an anchor object for getResourceAsStream
	static String resourceAnchor = "";

	
public GameMidlet()
	{
		clipDisabled = false;
		lastText = "";
		scrollIndex = 0;
		
		canvas = new TowerDefenseCanvas(this);
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
	}
	
	public void scrollDownIfPossible()
	{
		if(canScrollDown())
			scrollDown();
	}
	
	/**
	 * True only when lines remain below the visible window; false before any text has been
	 * wrapped.
	 */
	public boolean canScrollDown()
	{
		if(textLines == null)
			return false;
		if(scrollIndex + linesPerScreen < textLines.length)
			return true;
		else
			return false;
	}
	
	public boolean canScrollUp()
	{
		if(textLines == null)
			return false;
		
		if(scrollIndex > 0)
			return true;
		else
			return false;
	}
	
	public void scrollDown()
	{
		if(scrollIndex + linesPerScreen < textLines.length)
			scrollIndex++;
	}
	
	public static void drawDigit(Graphics g, int digit, int x, int y)
	{
		if(digit > 9 && digit < 0)
			return;
			
		int w = 7;
		int h = 10;

		if(smallNumbers == null)
			smallNumbers = loadImage("/other/smallnumbers.png");
		
		if(smallNumbers != null)
		{
			g.setClip(x, y, w, h);
			// Each digit cell is 7x10. The strip is shifted left by digit * 7 so that only that
			// glyph falls inside the clip; digit 3 is drawn at x - 21.
			g.drawImage(smallNumbers, x - digit * w, y, Graphics.LEFT | Graphics.TOP);
			// Restores the clip to a full 176x220 area.
			g.setClip(0, 0, 176, 220);
		}
	}
	
	public static void drawNumber(Graphics g, int n, int x, int y)
	{
		int w = 7;
		
		if(n < 0)
			return;
		else if(n == 0)
		{
			drawDigit(g, n, x, y);
			return;
		}
		else
		{
			// Digits are drawn right to left from the rightmost cell: for n = 305, the 5 lands at
			// x+14, the 0 at x+7 and the 3 at x. Zero is handled above because this loop would not
			// run, and negative numbers draw nothing.
			int stringLen = ("" + n).length();
			int i = x + w * (stringLen - 1);
			
			while(n != 0)
			{
				drawDigit(g, n % 10, i, y);
				i -= w;
				n /= 10;
			}
		}
	}
	
	public void drawText(Graphics g, String text, int x, int y, int w, int h)
	{
		wrapText(g, text, x, y, w, h);
		if(!clipDisabled)
			g.setClip(x, y, w, h);
		
		// Draws up to linesPerScreen + 1 lines from scrollIndex, so a partial bottom line shows
		// under the clip; each line steps down by the font height plus 1.
		for(int i = scrollIndex; i < textLines.length && i < scrollIndex + linesPerScreen + 1; i++)
		{
			g.drawString(textLines[i], x, y, Graphics.LEFT | Graphics.TOP);		
			y += g.getFont().getHeight() + 1;
		}
		
		g.setClip(0, 0, 208, 208);
	}
	
	public void drawTextCentered(Graphics g, String text, int x, int y, int w, int h)
	{
		wrapText(g, text, x, y, w, h);
		g.setClip(x, y, w, h);
		for(int i = scrollIndex; i < textLines.length && i < scrollIndex + linesPerScreen + 1; i++)
		{
			g.drawString(textLines[i], x + w / 2, y, Graphics.HCENTER | Graphics.TOP);		
			y += g.getFont().getHeight() + 1;
		}
		
		g.setClip(0, 0, 208, 208);
	}
	
    public static long randomBetween(long min, long max)
    {
        if(min > max)
        {
            long l = min;
            min = max;
            max = l;
        }
        // nextRandom always lies between 1 and 14998, so the remainder is non-negative. For
        // example, min 3 and max 5 yield 3, 4 or 5.
        return min + nextRandom() % ((max - min) + 1L);
    }
    
    public static long nextRandom()
    {
        long l = System.currentTimeMillis();
        if(random == null)
        {
            random = new Random();
        }
        // nextInt() % 5000 lies in -4999..4999 and the time term lies in 0..4999, so adding 5000
        // keeps the sum positive.
        return random.nextInt() % 5000L + l % 5000L + 5000L;
    }
    
    /**
     * Builds nested arrays that mirror the shape of paths; any entry whose load fails stays null.
     */
    public static Image[][][] loadImages(String paths[][][], Image images[][][])
    {
        if(images != null)
        {
            return images;
        }
        images = new Image[paths.length][][];
        for(int i = 0; i < paths.length; i++)
        {
            images[i] = loadImages(paths[i], images[i]);
        }	
        return images;
    }
    
    public static Image[][] loadImages(String paths[][], Image images[][])
    {
        if(images != null)
        {
            return images;
        }
        images = new Image[paths.length][];
        for(int i = 0; i < paths.length; i++)
        {
            images[i] = loadImages(paths[i], images[i]);
        }
        return images;
    }
    
    public static Image[] loadImages(String paths[], Image images[])
    {
        if(images != null)
        {
            return images;
        }
        images = new Image[paths.length];
        for(int i = 0; i < paths.length; i++)
        {
            images[i] = loadImageOnce(paths[i], images[i]);
        }
        return images;
    }
    
    public static Image loadImageOnce(String s, Image image)
    {
        if(image != null)
        {
            return image;
        } else
        {
            return loadImage(s);
        }
    }
    
    /**
     * Walks the nested arrays down to releaseImage; the callers shown clear their own static field
     * afterward.
     */
    public static void releaseImages(Image images[][][])
    {
        if(images == null)
        {
            return;
        }
        for(int i = 0; i < images.length; i++)
        {
            releaseImages(images[i]);
        }
    
        images = null;
    }
    
    public static void releaseImages(Image images[][])
    {
        if(images == null)
        {
            return;
        }
        for(int i = 0; i < images.length; i++)
        {
            releaseImages(images[i]);
        }
    
        images = null;
    }
    
    public static void releaseImages(Image images[])
    {
        if(images == null)
        {
            return;
        }
        for(int i = 0; i < images.length; i++)
        {
            releaseImage(images[i]);
        }
    
        images = null;
    }
    
    public static void releaseImage(Image image)
    {
        if(image == null)
        {
            return;
        } else
        {
            image = null;
            return;
        }
    }
	
	/**
	 * dirty is raised and the view returns to the first line.
	 */
	public void reset()
	{
		dirty = true;
		scrollIndex = 0;
		lineCount = 0;
	}
	
	public void wrapText(Graphics g, String text, int x, int y, int w, int h)
	{
		// Recomputed on every call, even for cached text, using the font height plus 2 per line.
		linesPerScreen = h / (g.getFont().getHeight() + 2);
		if(text == null)
			text = "  ";
		else
			text = text + "  ";
		
		// The same text (with its two appended spaces) returns early and keeps the lines and the
		// scroll position; new text resets the scroll to the top.
		if(lastText != null)
		{
			if(lastText.compareTo(text) == 0)
				return;
			else
			{
				reset();
				lastText = text;
			}
		}
		else
			lastText = text;
		
		final int MAX_LINES = 100;
		String[] lines = new String[MAX_LINES];
		int lineIndex = 0;
		int startIndex = 0;
		// Splits by character, not by word. '^' forces a break. When the substring reaches width
		// w, the line ends one character earlier and the next line starts there. The loop stops
		// once 99 lines exist.
		for(int i = 0; i < text.length() && lineIndex <= MAX_LINES - 2; i++)
		{
			if(text.charAt(i) == '^')
			{
				String s = text.substring(startIndex, i);
				startIndex = i + 1;
				lines[lineIndex++] = s;
				continue;
			}
			else if(i == text.length() - 1)
			{
				// The final character is an appended space and is excluded, so the whole original
				// text still ends up in the last line.
				String s = text.substring(startIndex, i);
				lines[lineIndex++] = s;
				break;
			}
			else
			{
				String s = text.substring(startIndex, i);
				if(g.getFont().stringWidth(s) >= w)
				{
					s = text.substring(startIndex, i - 1);
					startIndex = i - 1;
					lines[lineIndex++] = s;
				}
			}
		}
		
		if(textLines != null)
		{
			for(int i = 0; i < textLines.length; i++)
			{
				textLines[i] = null;
			}
			textLines = null;
		}
		
		if(textLines == null)
		{
			// Sized exactly to the number of lines found.
			textLines = new String[lineIndex];
			for(int i = 0; i < textLines.length; i++)
			{
				textLines[i] = lines[i];
			}
		}
		
		lineCount = lineIndex;
		if(lines != null)
		{
			for(int i = 0; i < lines.length; i++)
			{
				lines[i] = null;
			}
			lines = null;
		}
	}
	
	public void scrollUp()
	{
		if(scrollIndex > 0)
			scrollIndex--;
	}

	public static long secondsBetween(long Msec1, long Msec2)
	{
		// Whole seconds that wrap every hour: a gap of 3,725,000 ms gives 125.
		return ((Msec2 - Msec1) / 1000) % 3600;
	}
	
    // Resources hold stripped PNG data; the signature, IHDR start and IEND chunk are put back before decoding.
    static Image loadImage(String filePath)
    {
		Image img = null;
		try 
		{
			InputStream stream = resourceAnchor.getClass().getResourceAsStream(filePath);
			DataInputStream dstream = new DataInputStream(stream);
			
			// The stream starts with a 4-byte length, and the buffer is len + 32 bytes so the 32
			// fixed bytes fit around the data.
			int len = dstream.readInt();
			byte tmp[] = new byte[len + 32];
			
			// Resource bytes fill offsets 16–24, 29–32 and 33 up to len+19. The fixed bytes fill
			// 0–15, 25–28 and the last 12 from len+20, leaving no gaps.
			dstream.readFully(tmp, 16, 9);
			dstream.readFully(tmp, 29, 4);
			dstream.readFully(tmp, 33, len-13);
			dstream.close();

			byte header[] = {-119,80,78,71,13,10,26,10,0,0,0,13,73,72,68,82,3,0,0,0};
			byte end[] = {0,0,0,0,73,69,78,68,-82,66,96,-126};
			
			System.arraycopy(header, 0, tmp, 0, 16);
			System.arraycopy(header, 16, tmp, 25, 4);
			System.arraycopy(end, 0, tmp, tmp.length - 12, 12);
			
			// Any read or decode failure is swallowed, so the method then returns null.
			img = Image.createImage(tmp, 0, tmp.length);
		}
		catch(Exception e)
		{
		}
		
        return img;
    }
	
	protected void destroyApp(boolean arg0) 
	{
	}

	protected void pauseApp() 
	{
	}
	
	// Integer square root by Newton's iteration, stopping once the estimate moves by at most 10.
	public static long sqrt(long x)
	{
		// The first guess of 1000 suits milli-pixel distances; sqrt(1,000,000) returns 1000 on the
		// first step.
		long y = 1000;
		long z = 0;
			
		do
		{
			z = (x + y*y) / (2 * y);
			long diff = Math.abs(z - y);
			if(diff <= 10)
				break;
			else
				y = z;

			// Stops before a zero guess would divide by zero on the next pass.
			if(z == 0)
				break;
		}while(true);

		return z;
	}
	
	protected void startApp() 
	{
	}

}
