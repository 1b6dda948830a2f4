/*
 * Moves a projectile in fixed-point coordinates (pixels times 1000) toward an entry of the canvas
 * enemy list, or straight down when it has no target. It draws the projectile relative to the
 * canvas view offset. The constructor aims once, and update re-aims and then advances one step per
 * tick. paint draws either the flying image or, for an untargeted bullet that is exploding, a
 * three-frame burst. The images are shared static arrays that load on the first paint and are
 * dropped by releaseImages.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Bullet
{
    GameMidlet midlet;
    int targetX;
    int targetY;
    int speed;
    /**
     * Position in thousandths of a pixel; divide by 1000 to get screen pixels.
     */
    int pixelX;
    int pixelY;
    int attackMode;
    int damage;
    /**
     * Index into midlet.canvas.enemies, or -1 for a bullet that falls straight down.
     */
    int targetIndex;
    boolean exploding;
    
    int imageIndex;
    static Image bulletImages[];
    /**
     * Entries 8 to 10 are the burst frames that paint steps through; imageIndex picks the flying
     * image.
     */
    static String bulletImagePaths[] = 
    {
    	"/ball/ZIDAN-1.png",
    	"/ball/ZIDAN-2.png",
    	"/ball/ZIDAN-3.png",
    	"/ball/ZIDAN-4.png",
    	"/ball/ZIDAN-5.png",
    	"/ball/ZIDAN-6.png",
    	"/ball/ZIDAN-7.png",
    	"/ball/PAO-DAN.png",    	
    	"/ball/DAN-hua-1.png",
    	"/ball/DAN-hua-2.png",
    	"/ball/DAN-hua-3.png",
    };
    static int spriteCount = 6;
    
    int lifeTicks;
    int stepX;
    int stepY;
    
    int explodeFrame;
    
    Bullet(int px, int py, int target, int speed, int damage, int attackMode, int imageid, GameMidlet mid)
    {
        midlet = mid;
        pixelX = px * 1000;
        pixelY = py * 1000;
        this.speed = speed * 1000;
        targetIndex = target;
        explodeFrame = 0;
        if(targetIndex != -1)
        {
            Monster e = (Monster)midlet.canvas.enemies.elementAt(targetIndex);
            targetX = e.screenX;
            targetY = e.screenY;
            this.damage = damage;
            this.attackMode = attackMode;
            exploding = false;
            lifeTicks = 0;
            imageIndex = imageid;
            updateTarget();
        } else
        {
            // no target: fly straight down
            targetX = px;
            targetY = py + Tower.flyHeight;
            stepX = 0;
            // The whole speed goes into the vertical step, so the bullet moves speed pixels down
            // on each tick.
            stepY = this.speed;

    		this.damage = damage;
            this.attackMode = attackMode;
            exploding = false;
            lifeTicks = 0;
            imageIndex = imageid;
        }
    }
    
    private void updateTarget()
    {
        // If the list has shrunk or the enemy is dead, the previous step is kept, so the bullet
        // keeps flying in its last direction.
        if(targetIndex >= midlet.canvas.enemies.size())
            return;
        Monster e = (Monster)midlet.canvas.enemies.elementAt(targetIndex);
        if(e.dead)
            return;
        // Long values keep speed * dx in long arithmetic. Example: speed 3 (3000), with the enemy
        // 30 px right and 40 px down, gives dx 30000, dy 40000 and dist about 50000, so stepX is
        // 1800 and stepY is 2400, a 3 px step.
        long dx = e.screenX * 1000 - pixelX;
        long dy = e.screenY * 1000 - pixelY;
        long dist = GameMidlet.sqrt(dx * dx + dy * dy);
        targetX = e.screenX;
        targetY = e.screenY;
        // A bullet sitting exactly on the enemy stops rather than dividing by zero.
        if(dist == 0)
        {
            stepY = 0;
            stepX = 0;
        }
        else
        {
            stepX = (int)(speed * dx / dist);
            stepY = (int)(speed * dy / dist);
        }
        
    }

    public void paint(Graphics g)
    {
    	loadImages();
        if(!exploding)
        {
       		// Divides by 1000 to get pixels, then subtracts the view offset to get screen
       		// coordinates.
       		g.drawImage(bulletImages[imageIndex], pixelX / 1000 - midlet.canvas.viewX, 
       				pixelY / 1000 - midlet.canvas.viewY, Graphics.HCENTER | Graphics.VCENTER);
        } else if(targetIndex == -1)
        {
            if(explodeFrame < 3)
            {
            	g.drawImage(bulletImages[8 + explodeFrame], pixelX / 1000 - midlet.canvas.viewX, 
            			pixelY / 1000 - midlet.canvas.viewY, Graphics.HCENTER | Graphics.VCENTER);
                // Advances one frame per paint call; after three frames nothing more is drawn.
                explodeFrame++;
            }
        }
    }
    
    public static void loadImages()
    {
    	bulletImages = GameMidlet.loadImages(bulletImagePaths, bulletImages);
    }
    
    public void update()
    {
        if(targetIndex != -1) 
            updateTarget();
        pixelX += stepX;
        pixelY += stepY;
        // lifeTicks only counts down while the bullet is exploding.
        if(exploding)
            lifeTicks--;
    }

    public static void releaseImages() 
    {
    	// Clearing the field lets the next loadImages call load again, because loading is skipped
    	// while the array is non-null.
    	GameMidlet.releaseImages(bulletImages);
    	bulletImages = null;    	
	}
}
