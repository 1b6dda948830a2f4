/*
 * Paints a menu screen in layers: a tiled background framed around the whole canvas, a header
 * image, a 126×156 framed panel centred on the canvas, and the inherited menu labels on top. All
 * instances share one static image array loaded from imagePaths. Every index the paint methods use
 * points into that path list. paintScreen runs the background first and then the panel, and each
 * paint method calls loadImages itself before drawing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen extends MenuList {
    GameMidlet game;
    // 菜单素材资源
    static Image[] images;
    /**
     * The paint methods address images only by position in this list, so inserting or reordering
     * paths shifts every image drawn.
     */
    static String[] imagePaths = {"/runmenu/mC-D-1-1.png", "/runmenu/mC-D-1-2.png", "/runmenu/yCD-y-1-1.png", "/runmenu/yCD-y-1-2.png", "/runmenu/yCD-y-1-3.png", "/runmenu/yCD-z-1-1.png",
            "/runmenu/yCD-z-1-2.png", "/runmenu/yCD-z-1-3.png", "/runmenu/yCD-zon-1-1.png", "/runmenu/yCD-zon-1-2.png", "/runmenu/yCD-zon-1-3.png", "/runmenu/y-tree.png", "/mainmenu/k-y-1.png",
            "/mainmenu/k-y-2.png", "/mainmenu/k-y-3.png", "/mainmenu/k-z-1.png", "/mainmenu/k-z-2.png", "/mainmenu/k-z-3.png", "/mainmenu/k-zon-1.png", "/mainmenu/k-zon-2.png",};

    public MenuScreen(GameMidlet game, String[] items, int targetX, int baseY) {
        super(items, targetX, baseY, items.length);
        this.game = game;
    }

    public static void loadImages() {
        // Called from paintBackground and paintPanelBorder on every paint, so the shared field is
        // reassigned each frame from whatever GameMidlet.loadImages returns.
        images = GameMidlet.loadImages(imagePaths, images);
    }

    public static void releaseImages() {
        GameMidlet.releaseImages(images);
        images = null;
    }

    public void paintScreen(Graphics g) {
        paintBackground(g);

        int panelWidth = 126;
        int panelHeight = 156;
        paintPanel(g, panelWidth, panelHeight);
    }

    public void paintBackground(Graphics g) {
        loadImages();

        int panelWidth = 126;
        int panelHeight = 156;
        int canvasWidth = game.canvas.getWidth();
        int canvasHeight = game.canvas.getHeight();
        // Tile counts use width / 24 + 1 so the last partial tile reaches the edge; a 176px wide
        // canvas gets 8 columns covering 0 to 192.
        for (int i = 0; i < canvasWidth / 24 + 1; i++) {
            for (int j = 0; j < canvasHeight / 24 + 1; j++) {
                g.drawImage(images[0], i * 24, j * 24, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The header is centred on the 126px panel width, 4px from the top.
        g.drawImage(images[1], (canvasWidth - panelWidth) / 2, 4, Graphics.TOP | Graphics.LEFT);
        // Strips step every 8px. The right strip is anchored RIGHT at x = width so it ends on the
        // screen edge.
        for (int i = 0; i < canvasHeight / 8 + 1; i++) {
            g.drawImage(images[13], canvasWidth, i * 8, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(images[16], 0, i * 8, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < canvasWidth / 8 + 1; i++) {
            g.drawImage(images[18], i * 8, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[19], i * 8, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Corners are drawn after the strips, so they sit on top where the strips meet.
        g.drawImage(images[12], canvasWidth, 0, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(images[14], canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(images[15], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[17], 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void paintPanel(Graphics g, int panelWidth, int panelHeight) {
        paintPanelBorder(g, panelWidth, panelHeight);
        super.paintItems(g);
    }

    public void paintPanelBorder(Graphics g, int panelWidth, int panelHeight) {
        // panel上下左右框
        loadImages();
        int canvasWidth = game.canvas.getWidth();
        int canvasHeight = game.canvas.getHeight();
        // Interior tiles start 33px in from the panel's left and 34px below its top. For 126×156
        // this gives (156 - 68) / 24 + 1 = 4 rows and (126 - 66) / 24 + 1 = 3 columns.
        for (int i = 0; i < (panelHeight - 68) / 24 + 1; i++) {
            for (int j = 0; j < (panelWidth - 66) / 24 + 1; j++) {
                g.drawImage(images[9], (canvasWidth - panelWidth) / 2 + 33 + j * 24, (canvasHeight - panelHeight) / 2 + i * 24 + 34, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (int i = 0; i < (panelHeight - 68) / 24 + 1; i++) {
            // Side pieces reuse the interior row positions. The right piece is anchored RIGHT at
            // (canvasWidth + panelWidth) / 2, which is 151 on a 176px canvas whose left panel edge
            // is 25.
            g.drawImage(images[3], (canvasWidth + panelWidth) / 2, (canvasHeight - panelHeight) / 2 + i * 24 + 34, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(images[6], (canvasWidth - panelWidth) / 2, (canvasHeight - panelHeight) / 2 + i * 24 + 34, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < (panelWidth - 66) / 24 + 1; i++) {
            g.drawImage(images[8], (canvasWidth - panelWidth) / 2 + i * 24 + 33, (canvasHeight - panelHeight) / 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(images[10], (canvasWidth - panelWidth) / 2 + i * 24 + 33, (canvasHeight + panelHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Corner pieces go last, over the strip ends, each anchored so it touches its own panel
        // corner.
        g.drawImage(images[2], (canvasWidth + panelWidth) / 2, (canvasHeight - panelHeight) / 2, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(images[4], (canvasWidth + panelWidth) / 2, (canvasHeight + panelHeight) / 2, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawImage(images[5], (canvasWidth - panelWidth) / 2, (canvasHeight - panelHeight) / 2, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[7], (canvasWidth - panelWidth) / 2, (canvasHeight + panelHeight) / 2, Graphics.BOTTOM | Graphics.LEFT);
    }

}
