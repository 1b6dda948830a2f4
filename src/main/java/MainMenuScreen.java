/*
 * Draws the main menu: a tiled background and framed panel from menuImages, then six buttons whose
 * highlighted image follows the selection index inherited from RingSelector, built here with six
 * entries. Both image sets are static and load lazily on the first paint. The release methods
 * clear the fields so that a later paint reloads them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuScreen extends RingSelector 
{
	/**
	 * Button centres relative to the panel origin (93, 66), one entry per row of buttonImagePaths.
	 */
	static int [] buttonOffsetX = {42, 49, 33, 49, 39, 34};
	static int [] buttonOffsetY = {20, 41, 55, 71, 87, 109};
	
	GameMidlet midlet;
	static Image menuImages[];
	static String menuImagePaths[] = 
	{
		"/mainmenu/bj-1.png",
		"/mainmenu/q-j-1.png",
		"/mainmenu/pt-ZI-1.png",
		"/mainmenu/Cd-Di-1.png",
		"/mainmenu/k-y-1.png",
		"/mainmenu/k-y-2.png",
		"/mainmenu/k-y-3.png",
		"/mainmenu/k-z-1.png",
		"/mainmenu/k-z-2.png",
		"/mainmenu/k-z-3.png",
		"/mainmenu/k-zon-1.png",
		"/mainmenu/k-zon-2.png",
	};
	
	static Image buttonImages[][];
	/**
	 * Each row holds a normal image and a selected image for one button.
	 */
	static String buttonImagePaths[][] = 
	{
		{
			"/mainmenu/Cd-zi-1-1.png", "/mainmenu/Cd-zi-1-2.png"	
		},
		{
			"/mainmenu/Cd-zi-2-1.png", "/mainmenu/Cd-zi-2-2.png"	
		},
		{
			"/mainmenu/Cd-zi-3-1.png", "/mainmenu/Cd-zi-3-2.png"	
		},
		{	
			"/mainmenu/Cd-zi-4-1.png", "/mainmenu/Cd-zi-4-2.png"	
		},
		{
			"/mainmenu/Cd-zi-5-1.png", "/mainmenu/Cd-zi-5-2.png"	
		},
		{
			"/mainmenu/Cd-zi-6-1.png", "/mainmenu/Cd-zi-6-2.png"	
		}
	};
	
	
	public MainMenuScreen(GameMidlet mid) 
	{
		super(6);
		midlet = mid;
	}

	public static void loadMenuImages()
	{
		menuImages = GameMidlet.loadImages(menuImagePaths, menuImages);
	}
	
	public static void loadButtonImages()
	{
		buttonImages = GameMidlet.loadImages(buttonImagePaths, buttonImages);
	}
	
	public static void releaseMenuImages()
	{
		GameMidlet.releaseImages(menuImages);
		menuImages = null;
	}
	public static void releaseButtonImages() 
	{
		GameMidlet.releaseImages(buttonImages);
		buttonImages = null;
	}

	public void paint(Graphics g)
	{
		// background
		loadMenuImages();
		// A failed load leaves a null entry, and that piece is then skipped.
		if(menuImages[0] != null)
		{
			// Tiles at 8-pixel steps with one extra tile, so widths that are not a multiple of 8
			// are still covered; width 176 gives 23 tiles.
			for(int i = 0; i < midlet.canvas.getWidth()/8 + 1; i++)
				g.drawImage(menuImages[0], i * 8, 0, Graphics.LEFT | Graphics.TOP);
		}
		
		if(menuImages[1] != null)
			g.drawImage(menuImages[1], 3, 66, Graphics.LEFT | Graphics.TOP);
			
		if(menuImages[2] != null)
			g.drawImage(menuImages[2], midlet.canvas.getWidth()/2, 13, Graphics.HCENTER | Graphics.TOP);
		
		int bx = 93;int by = 66;
		if(menuImages[3] != null)
			g.drawImage(menuImages[3], bx, by, Graphics.LEFT | Graphics.TOP);
	
		// Images 5 and 8 are tiled down the right and left edges.
		if(menuImages[5] != null && menuImages[8] != null)
		{
			for(int i = 0; i < midlet.canvas.getHeight()/8 + 1; i++)
			{
				g.drawImage(menuImages[5], midlet.canvas.getWidth(), i * 8, Graphics.RIGHT | Graphics.TOP);
				g.drawImage(menuImages[8], 0, i * 8, Graphics.LEFT | Graphics.TOP);
			}	
		}
		
		// Images 10 and 11 are tiled along the top and bottom edges.
		if(menuImages[10] != null && menuImages[11] != null)
		{
			for(int i = 0; i < midlet.canvas.getWidth()/8 + 1; i++)
			{
				g.drawImage(menuImages[10], i * 8, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(menuImages[11], i * 8, midlet.canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			}	
		}
		
		// The corner pieces are drawn after the edge tiles so they cover them.
		if(menuImages[4] != null)
			g.drawImage(menuImages[4], midlet.canvas.getWidth(), 0, Graphics.RIGHT | Graphics.TOP);
		if(menuImages[6] != null)
			g.drawImage(menuImages[6], midlet.canvas.getWidth(), midlet.canvas.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
		if(menuImages[7] != null)
			g.drawImage(menuImages[7], 0, 0, Graphics.LEFT | Graphics.TOP);
		if(menuImages[9] != null)
			g.drawImage(menuImages[9], 0, midlet.canvas.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

		// 背景上的按钮
		loadButtonImages();
		for(int i = 0; i < buttonImages.length; i++)
		{
			// Uses image 1 for the button equal to current and image 0 for all the others.
			if(current != i)
				g.drawImage(buttonImages[i][0], bx + buttonOffsetX[i], by + buttonOffsetY[i], Graphics.HCENTER | Graphics.VCENTER);
			else
				g.drawImage(buttonImages[i][1], bx + buttonOffsetX[i], by + buttonOffsetY[i], Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	
}
