/*
 * Holds a layered tile map plus collision masks for each tile type. Each layer is a grid of byte
 * tile values in which negative values mean no tile. loadMap() and loadCollision() read both from
 * resource streams. loadImages() must fill the shared tileImages before drawMap(), which indexes
 * that array directly. drawMap() blits the visible window of layers 0 and 1, shifted by the view
 * offset, and collidesWithRect() tests a pixel rectangle against the masks of the layer-0 tiles
 * under its corners. nextRandom() gives numbers below 32767 from a generator seeded on first use.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    int layers;
    /**
     * Indexed [layer][row][column]. Each value is an index into tileImages and collision; loadMap
     * fills empty cells with -1.
     */
    byte[][][] tiles; 
    /**
     * One list of image paths per map ID, selected by loadImages(); a tile value picks an image by
     * its position in the list.
     */
    static String[][] imagePaths={
        {
        "/map/map/index0.png",
        "/map/map/index1.png",
        "/map/map/index2.png",
        "/map/map/index3.png",
        "/map/map/index4.png",
        "/map/map/index5.png",
        "/map/map/index6.png",
        "/map/map/index7.png",
        "/map/map/index8.png",
        "/map/map/index9.png",
        "/map/map/index10.png",
        "/map/map/index11.png"
                },{
            "/map/map1/index0.png",
        "/map/map1/index1.png",
        "/map/map1/index2.png",
        "/map/map1/index3.png",
        "/map/map1/index4.png",
        "/map/map1/index5.png",
        "/map/map1/index6.png",
        "/map/map1/index7.png",
        "/map/map1/index8.png",
        "/map/map1/index9.png",
        "/map/map1/index10.png",
        "/map/map1/index11.png",
        "/map/map1/index12.png",
        "/map/map1/index13.png",
        "/map/map1/index14.png",
        "/map/map1/index15.png",
        "/map/map1/index16.png",
        "/map/map1/index17.png",
        "/map/map1/index18.png"
        },
        {
        "/map/map2/index0.png",
        "/map/map2/index1.png",
        "/map/map2/index2.png",
        "/map/map2/index3.png",
        "/map/map2/index4.png",
        "/map/map2/index5.png",
        "/map/map2/index6.png",
        "/map/map2/index7.png",
        "/map/map2/index8.png",
        "/map/map2/index9.png",
        "/map/map2/index10.png",
        "/map/map2/index11.png",
        "/map/map2/index12.png",
        "/map/map2/index13.png",
        "/map/map2/index14.png",
        "/map/map2/index15.png",

        },
        {
        "/map/map3/index0.png",
        "/map/map3/index1.png",
        "/map/map3/index2.png",
        "/map/map3/index3.png",
        "/map/map3/index4.png",
        "/map/map3/index5.png",
        "/map/map3/index6.png",
        "/map/map3/index7.png",
        "/map/map3/index8.png",
        "/map/map3/index9.png",
        "/map/map3/index10.png",
        "/map/map3/index11.png",
        "/map/map3/index12.png",
        "/map/map3/index13.png",
        "/map/map3/index14.png",
        "/map/map3/index15.png",
        "/map/map3/index16.png"
        },
        {
        "/map/map4/index0.png",
        "/map/map4/index1.png",
        "/map/map4/index2.png",
        "/map/map4/index3.png",
        "/map/map4/index4.png",
        "/map/map4/index5.png",
        "/map/map4/index6.png",
        "/map/map4/index7.png",
        "/map/map4/index8.png",
        "/map/map4/index9.png",
        "/map/map4/index10.png",
        "/map/map4/index11.png",
        "/map/map4/index12.png",
        "/map/map4/index13.png",
        "/map/map4/index14.png",
        "/map/map4/index15.png"
        }
    };
    /**
     * Static, so every TileMap shares one set; the constructor resets it to null.
     */
    static Image[] tileImages;
    /**
     * Indexed [tile type][row][column] over a square mask whose side is 1, 2, 4, 8 or 16 cells.
     */
    boolean[][][] collision;
    /**
     * Edge length of one square tile in pixels, read from the map header.
     */
    int tileSize;
    int rows;
    int columns;
    int viewRadius = 128; 
    int cullRadius = 128; 

    Random random;

    public TileMap() {
        tileImages = null;
        tiles = null;
        collision = null;
        tileSize = 0;
        rows = 0;
        columns = 0;
        layers = 0;
    }

    // Draws the visible part of the first two layers.
    public void drawMap(Graphics g, int offsetX, int offsetY, int viewWidth, int viewHeight) {
        int row;
            int col;
            int layer;

        if(tiles==null){
            return;
        }
        if(tiles[0]==null){
            return;
        }

        // Integer division gives the first tile the view touches. With offsetY 50 and tileSize 16,
        // drawing starts at row 3, placed at 48 - 50 = -2, partly off screen.
        int startRow = offsetY / tileSize;
        int startCol = offsetX / tileSize;
        // Two extra rows and columns cover the partial tiles at both edges of the view.
        int visibleRows = (viewHeight / tileSize) + 2;
        int visibleCols = (viewWidth / tileSize) + 2;

        for (row = 0; row < visibleRows; row++) {
            // Cells outside the map are skipped, so offsets near or past the edges are handled.
            if ( startRow + row < 0 || startRow + row >= rows) {
                continue;
            }
            for (col = 0; col < visibleCols; col++) {
                if (startCol + col < 0 || startCol + col >= columns) {
                    continue;
                }
                for(layer = 0 ; layer < tiles.length ; layer++){
                    if( layer > 1){
                        continue;
                    }
                    if (tiles[layer][startRow + row][startCol + col] < 0) {
                        continue;
                    }
                    // The screen position is the map position minus the view offset.
                    g.drawImage(tileImages[tiles[layer][startRow + row][startCol + col]], ((startCol + col) * tileSize) - offsetX, ((startRow + row) * tileSize) - offsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // Tests the corners of the rectangle against the collision masks of layer 0.
    public boolean collidesWithRect(int x, int y, int width, int height) {
        // A rectangle wholly outside the map never collides.
        if (x + width <= 0 || x >= columns * tileSize) {
            return false;
        }
        if (y + height <= 0 || y >= rows * tileSize) {
            return false;
        }
        if (x < 0) {
            width = width + x;
            x = 0;
        }
        // The rectangle is clipped to the map, with the right and bottom edges pulled in to the
        // last pixel. With 10 columns of 16 pixels, x + width ends at 159.
        if (x + width >= columns * tileSize) {
            width = (columns * tileSize) - x - 1;
        }
        if (y < 0) {
            height = height + y;
            y = 0;
        }
        if (y + height >= rows * tileSize) {
            height = (rows * tileSize) - y - 1;
        }

        int[][] testPoints = new int[4][];
        int i;

        for (i = 0; i < testPoints.length; i++) {
            testPoints[i] = new int[2];
        }

        // Each corner selects the tile it falls in, and several corners can select the same tile.
        testPoints[0][0] = x;
        testPoints[0][1] = y;
        testPoints[1][0] = x + width;
        testPoints[1][1] = y;
        testPoints[2][0] = x;
        testPoints[2][1] = y + height;
        testPoints[3][0] = x + width;
        testPoints[3][1] = y + height;

        for (i = 0; i < testPoints.length; i++) {
            int col = testPoints[i][0] / tileSize;
            int row = testPoints[i][1] / tileSize;
            // The selected tile's top-left pixel, used to move the rectangle into that tile's
            // local coordinates.
            int offsetX = col * tileSize;
            int offsetY = row * tileSize;

            for(int layer = 0;layer < layers;layer++){
                if(layer!=0){
                    continue;
                }
                // The whole rectangle is passed in tile-local coordinates and clipped to the tile
                // inside collidesInBlock.
                if (tiles[layer][row][col] >= 0 && collidesInBlock(tiles[layer][row][col], tileSize, x - offsetX, y - offsetY, width, height)) {
                    return true;
                }
            }
            
        }
        return false;
    }

    
    /**
     * Returns true when the rectangle, given in pixels relative to the tile's top-left corner,
     * covers any set cell of the mask for blockType.
     */
    private boolean collidesInBlock(int blockType, int blockSize, int rectX, int rectY, int rectW, int rectH) {
        if (rectX + rectW <= 0 || rectX >= blockSize) {
            return false;
        }
        if (rectY + rectH <= 0 || rectY >= blockSize) {
            return false;
        }
        if (rectX < 0) {
            rectW = rectW + rectX;
            rectX = 0;
        }
        // Same clipping as collidesWithRect, here to the pixel range 0 to blockSize - 1.
        if (rectX + rectW >= blockSize) {
            rectW = blockSize - rectX - 1;
        }
        if (rectY < 0) {
            rectH = rectH + rectY;
            rectY = 0;
        }
        if (rectY + rectH >= blockSize) {
            rectH = blockSize - rectY - 1;
        }

        int left = rectX;
        int top = rectY;
        int right = left + rectW;
        int bottom = top + rectH;

        // Scale pixel coordinates within the tile to cells of the collision mask
        int startX = (left * collision[blockType].length) / blockSize;
        int startY = (top * collision[blockType].length) / blockSize;
        int endX = (right * collision[blockType].length) / blockSize;
        // Example: with blockSize 16 and an 8-cell mask, pixels 4 to 15 map to cells 2 to 7.
        int endY = (bottom * collision[blockType].length) / blockSize;

        if (startX < 0 || startX >= collision[blockType].length) {
            return false;
        }
        if (startY < 0 || startY >= collision[blockType].length) {
            return false;
        }
        if (endX < 0 || endX >= collision[blockType].length) {
            return false;
        }
        if (endY < 0 || endY >= collision[blockType].length) {
            return false;
        }

        // i walks columns and j walks rows, matching the [row][column] layout loadCollision
        // builds.
        for (int i = startX; i <= endX; i++) {
            for (int j = startY; j <= endY; j++) {
                if (collision[blockType][j][i]) {
                    return true;
                }
            }
        }
        return false;
    }
    
    // The high nibble of each flag byte is the mask size minus one; masks of size 1 and 2
    // are packed into the flag byte, larger ones follow as packed bits.
    public void loadCollision(String path) {
        // If the resource is missing, the first read throws. The broad catch then leaves collision
        // as it was, or partly filled if reading stopped midway.
        InputStream is = this.getClass().getResourceAsStream(path);
        int i;
        int j;

        try {
            DataInputStream dis = new DataInputStream(is);
            // Tile values in the map index this array, so the count has to cover every tile type
            // the map uses.
            int tileCount = dis.readInt();

            collision = new boolean[tileCount][][];

            for (i = 0; i < collision.length; i++) {
                byte flag = dis.readByte();
                // Example: flag 0x30 has high nibble 3, giving a 4 by 4 mask read from 2 following
                // bytes.
                byte collisionSize = (byte) (((flag & 0xf0) >> 4) + 1);

                // Other sizes get no mask array and read no extra bytes.
                if (collisionSize == 1 || collisionSize == 2 ||
                    collisionSize == 4 || collisionSize == 8 ||
                    collisionSize == 16) {
                    collision[i] = new boolean[collisionSize][];

                    for (j = 0; j < collision[i].length; j++) {
                        collision[i][j] = new boolean[collisionSize];
                    }
                }

                // A 1 by 1 mask is bit 3 of the flag.
                if (collisionSize == 1) {
                    collision[i][0][0] = (flag & 0x08) != 0;
                } else if (collisionSize == 2) {
                    // A 2 by 2 mask uses flag bits 3 down to 0, filled row by row.
                    collision[i][0][0] = ((flag >> 3) & 1) != 0;
                    collision[i][0][1] = ((flag >> 2) & 1) != 0;
                    collision[i][1][0] = ((flag >> 1) & 1) != 0;
                    collision[i][1][1] = ((flag >> 0) & 1) != 0;
                } else if (collisionSize == 4 || collisionSize == 8 ||
                           collisionSize == 16) {
                    // Larger masks take size times size divided by 8 bytes, that is 2, 8 or 32.
                    // Bits are read most significant first. Bit j * 8 + k lands in row (j * 8 + k)
                    // / size, column (j * 8 + k) % size; with size 8, the first bit of the second
                    // byte is cell row 1, column 0.
                    for (j = 0; j < ((collisionSize * collisionSize) / 8);
                             j++) {
                        byte collisionBits = dis.readByte();

                        for (int k = 0; k < 8; k++) {
                            collision[i][(((j * 8) + k) / collisionSize)][(((j * 8) + k) %
                                                                          collisionSize)] = ((collisionBits >> (7 -
                                                                                                                k)) &
                                                                                             1) != 0;
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {}
    }

    // Each layer is stored as a list of rectangles filled with one tile index.
    public void loadMap(String path) {
        int row;
        int col;
        int layer;

        // If the header read fails, the map stays empty, with tiles null and all sizes zero, so
        // drawMap draws nothing.
        tileSize = 0;
        rows = 0;
        columns = 0;
        layers = 0;

        // Drops the old layer arrays before reading so they can be collected.
        if (tiles != null) {
            for (layer = 0; layer < tiles.length; layer++) {
                if (tiles[layer] != null) {
                    for (row = 0; row < tiles.length; row++) {
                        if (tiles[layer][row] != null) {
                            tiles[layer][row] = null;
                        }
                    }
                    tiles[layer] = null;
                }
            }
            tiles = null;
        }

        InputStream is = this.getClass().getResourceAsStream(path);
        DataInputStream dis = new DataInputStream(is);
        int tileIndex;
        int tiledCount;
        int tileX;
        int tileY;
        int tileWidth;
        int tileHeight;

        try {
            // The header is four shorts: tile size in pixels, columns, rows and layer count.
            tileSize = dis.readShort();
            columns = dis.readShort();
            rows = dis.readShort();
            layers = dis.readShort();
            tiles = new byte[layers][][];


            for (layer = 0; layer < tiles.length; layer++) {
                tiles[layer] = new byte[rows][];

                for (row = 0; row < tiles[layer].length; row++) {
                    tiles[layer][row] = new byte[columns];

                    for (col = 0; col < tiles[layer][row].length; col++) {
                        tiles[layer][row][col] = -1;
                    }
                }
            }

            for (layer = 0; layer < tiles.length; layer++) {
                // Each layer then gives a short count of filled rectangles.
                tiledCount = dis.readShort();

                for (tileIndex = 0; tileIndex < tiledCount; tileIndex++) {
                    // Coordinates are single unsigned bytes when both dimensions are at most 255,
                    // otherwise shorts.
                    if ((columns <= 255) && (rows <= 255)) {
                        tileX = dis.readUnsignedByte();
                        tileY = dis.readUnsignedByte();
                        tileWidth = dis.readUnsignedByte();
                        tileHeight = dis.readUnsignedByte();
                    } else {
                        tileX = dis.readShort();
                        tileY = dis.readShort();
                        tileWidth = dis.readShort();
                        tileHeight = dis.readShort();
                    }

                    // Each rectangle is x, y, width and height in tiles, followed by one tile
                    // value. For example, 2, 3, 4, 1 with value 5 sets row 3, columns 2 to 5.
                    byte tileIdx = dis.readByte();

                    // Later rectangles overwrite earlier ones where they overlap.
                    for (int y = 0; y < tileHeight; y++) {
                        for (int x = 0; x < tileWidth; x++) {
                            tiles[layer][tileY + y][tileX + x] = tileIdx;
                        }
                    }
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Does nothing while images are loaded, even for a different mapID, so switching maps needs
     * releaseImages() first.
     */
    public static void loadImages(int mapID) {
        if (tileImages != null) {
            return;
        }
        tileImages = GameMidlet.loadImages(imagePaths[mapID], tileImages);
    }
    /**
     * Hands the images to GameMidlet and clears the reference so the next loadImages() call
     * reloads.
     */
    public static void releaseImages() {
        GameMidlet.releaseImages(tileImages);
        tileImages = null;
    }
    public int nextRandom() {
        // Seeded from the clock on the first call, then reused.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }

        // The modulo keeps the value below 32767.
        return Math.abs(random.nextInt()) % 32767;
    }
}
