/*
 * Models one enemy walking a route of waypoints. The constructor takes its stats from per-type
 * tables. Each update counts down status timers, picks a direction toward the next waypoint, moves
 * by the current step and advances pathIndex once that waypoint is within half a tile. paint draws
 * an animated sprite from shared static image arrays and, while flashTicks is positive, a health
 * bar with up to two rising damage numbers. writeState and readState persist the changing fields
 * in one fixed order, and reset rebuilds the unsaved fields derived from type.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Monster {
    static final int FRAME_SIZE = 24;
    int posX;
    int posY;
    int type;
    GameMidlet game;
    int health;
    /**
     * A copy of posX/posY with the flying lift applied; paint subtracts the canvas view offset
     * from it.
     */
    int screenX = 0;
    int screenY = 0;
    int facing;    // 0上1下2左3右
    int frameIndex;
    /**
     * Index of the waypoint last reached; the monster always heads for
     * routePoints[mapIndex][pathIndex + 1].
     */
    int pathIndex;   // 行进所在索引
    int stunTicks; // 停止移动的剩余次数
    int slowTicks; // 缓速次数

    /**
     * Set from the constructor's points argument and saved with the state; nothing else here reads
     * it.
     */
    int variant;
    /**
     * Filled once in the constructor from remainingPathLength, then only saved and restored.
     */
    int pathLength;
    boolean dead;
    int verticalSpeed;
    int horizontalSpeed;
    /**
     * update counts this down by one per call while dead, with no lower limit here.
     */
    int deathTicks;
    static final int TILE_SIZE = 24;    // 单元横向或纵向为24px
    /**
     * Largest sideways offset probed when a move is blocked; the probed offsets 1, 4, ... 22 all
     * stay under 24.
     */
    int scanRange = 24;

    // 怪物属性
    static int[] maxHealthTable = {40, 80, 200, 150, 480, 300, 600, 1000, 1500, 20000};
    /**
     * Every stat table holds 10 entries indexed by type, so type must be 0 to 9. speedTable feeds
     * both speeds, so an unhindered step per update equals this value.
     */
    static int[] speedTable = {2, 3, 5, 5, 6, 7, 7, 8, 8, 7};
    static int[] rewardTable = {15, 25, 40, 40, 50, 70, 60, 80, 80, 100};
    static int[] experienceTable = {10, 15, 20, 25, 25, 30, 35, 40, 45, 200};
    static int[] attackTable = {2, 3, 4, 3, 5, 6, 6, 8, 8, 20};
    /**
     * A 1 marks a flying type (types 3, 5 and 8), which the constructor and reset turn into a 24px
     * upward draw offset.
     */
    static int[] flyingFlags = {0, 0, 0, 1, 0, 1, 0, 0, 1, 0};
    int reward;
    int experience;
    int attack;  // 攻击力
    int flyOffset;  //飞行怪物的纵向偏移
    static final int BODY_SIZE = 24;
    /**
     * BAR_HEIGHT also sets how many middle pieces the health bar gets: (24 - 16) / 8 = 1.
     */
    static final int BAR_HEIGHT = 16;
    static final int BAR_WIDTH = 16;
    int width;
    int height;
    int hitWidth;// 碰撞的模型范围
    int hitHeight;
    /**
     * One name per type, in the same order as the stat tables and ogrePaths.
     */
    static String[] monsterNames = {"哈林兔", "水妖比路", "火魔费瑞", "飞泡", "树精特斯", "雪女爱瑞斯", "地精奥克", "黑暗骑士", "小恶魔", "妖王兽"};
    int flashTicks;// 被击后显示血条的剩余时间
    /**
     * Number of ticks a damage number stays listed; at 2px per tick it rises 20px before removal.
     */
    static int popupLife = 10;    // 扣血数值的显示寿命
    Vector popups;    // 形成滚动显示

    /**
     * Leaves every field at its default, with popups null and game unset. reset supplies game and
     * popups but not position, type or health.
     */
    public Monster() {
    }

    public Monster(int x, int y, int t, int points, GameMidlet game) {
        frameIndex = 0;
        // game must be assigned before remainingPathLength runs, because that method reads the
        // route through game.canvas.
        this.game = game;
        posX = x;
        posY = y;
        type = t;
        if (flyingFlags[type] == 0) {
            flyOffset = 0;
        } else {
            flyOffset = FRAME_SIZE;
        }
        screenX = posX;
        screenY = posY - flyOffset;
        health = maxHealthTable[type];
        slowTicks = 0;
        stunTicks = 0;
        pathIndex = 0;
        // remainingPathLength reads pathIndex, so this call comes after pathIndex is zeroed.
        pathLength = remainingPathLength();
        variant = points;
        verticalSpeed = horizontalSpeed = speedTable[type];
        dead = false;
        width = BODY_SIZE;
        height = BODY_SIZE;
        hitWidth = BAR_WIDTH;
        hitHeight = BAR_HEIGHT;
        reward = rewardTable[type];
        experience = experienceTable[type];
        attack = attackTable[type];
        popups = new Vector(0);
    }

    /**
     * Keeps at most two numbers: a third hit drops the oldest at index 0 before the new one is
     * appended, so the newest is last. flashTicks is not set here.
     */
    public void showDamage(int damage) {
        if (popups.size() >= 2) {
            popups.removeElementAt(0);
        }
        DamagePopup popup = new DamagePopup();
        popup.value = damage;
        popup.life = popupLife;
        popups.addElement(popup);
    }

    public void moveDown() {
        // Orientation 1. When isBlocked reports no block, posY grows by moveStep(). Otherwise the
        // step shrinks by 2 per pass while sideways offsets 1, 4, 7 ... 22 (under scanRange) are
        // scanned. At the first offset that side 3 or side 2 reports, the monster slides along x
        // by at most horizontalSpeed.
        int dy = moveStep();
        int dx = 0;
        if (isBlocked(dx, dy, 1, 1)) {
            boolean collided = false;
            while (dy > 0 && isBlocked(dx, dy, 1, 1)) {
                collided = false;
                for (int offset = 1; offset < scanRange; offset += 3) {
                    if (!isBlocked(offset, dy, 1, 3)) {
                        collided = true;
                        dx = offset;
                        break;
                    } else if (!isBlocked(offset, dy, 1, 2)) {
                        collided = true;
                        dx = -offset;
                        break;
                    }
                }
                if (collided) {
                    // 沿阻挡物边缘移动
                    int realStep = Math.min(Math.abs(dx), Math.abs(horizontalSpeed));
                    if (dx / Math.abs(dx) > 0) {
                        posX += realStep;
                        facing = 3;
                        return;
                    } else {
                        posX -= realStep;
                        facing = 2;
                        return;
                    }
                } else {
                    // With no free side at this depth, the loop retries with a step 2px shorter.
                    // Once dy reaches 0 or less the loop ends and the monster stays put.
                    dy -= 2;
                }
            }
        } else {
            // 未检测到障碍物
            posY += dy;
        }
    }

    /**
     * Slow is checked before stun, so a monster that is both slowed and stunned still moves at
     * speed - 1. Speed 2 drops to 1; a stunned monster steps 0.
     */
    private int moveStep() {
        if (slowTicks > 0) {
            return horizontalSpeed - 1;
        } else if (stunTicks > 0) {
            return 0;
        } else {
            return horizontalSpeed;
        }
    }

    public void update() {
        // A dead monster only counts deathTicks down; it neither moves nor ages its popups.
        if (dead) {
            deathTicks--;
            return;
        }
        // Popups age only while flashTicks is positive. If flashTicks hits 0 first, the remaining
        // numbers stay frozen, and paint hides them until the next flash.
        if (flashTicks > 0) {
            for (int i = 0; i < popups.size(); i++) {
                DamagePopup popup = (DamagePopup) popups.elementAt(i);
                popup.life--;
                // Each tick a popup rises 2px. After popupLife (10) ticks its life reaches 0 and
                // it is removed.
                popup.rise -= 2;    // 数值上卷，被击数值位移
                if (popup.life <= 0) {
                    popups.removeElementAt(i);
                    // Stepping i back after a removal keeps the element that slid into slot i from
                    // being skipped.
                    i--;
                }
            }
            flashTicks--;
        }
        // Timers drop before moveStep reads them, so slowTicks = 3 slows only the next 2 moves.
        if (slowTicks > 0) {
            slowTicks--;
        }
        if (stunTicks > 0) {
            stunTicks--;
        }
        // facing is set before the move, but the move methods overwrite it when they slide
        // sideways around a block.
        int orientation = chooseAction();
        facing = orientation;
        if (orientation == 0) {
            moveUp();
        } else if (orientation == 1) {
            moveDown();
        } else if (orientation == 2) {
            moveLeft();
        } else if (orientation == 3) {
            moveRight();
        }
        // The screen position is refreshed after moving, so paint draws the new spot, lifted by
        // flyOffset for flying types.
        screenX = posX;
        screenY = posY - flyOffset;
        // 切换路点判断
        if (game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][2] == 0) { // 当前方向
            if (Math.abs(game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][0] - posX) < TILE_SIZE / 2) {
                pathIndex++;
            }
        } else if (Math.abs(game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][1] - posY) < TILE_SIZE / 2) {
            pathIndex++;
        }
    }

    /**
     * Returns a facing code toward the next waypoint along the leg's axis: 3 right, 2 left, 1
     * down, 0 up. A zero or negative difference picks left or up.
     */
    private int chooseAction() {
        if (game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][2] == 0) { // 当前方向
            if (game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][0] - posX > 0) {
                return 3;
            } else {
                return 2;
            }
        } else { // 当前方向
            if (game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][1] - posY > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Orientation 2. When unblocked, posX shrinks by moveStep(); the blocked case slides along y
     * as in moveDown.
     */
    public void moveLeft() {
        int dx = moveStep();
        int dy = 0;
        if (isBlocked(dx, dy, 2, 2)) {
            boolean collided = false;
            while (dx > 0 && isBlocked(dx, dy, 2, 2)) {
                collided = false;
                for (int offset = 1; offset < scanRange; offset += 3) {
                    if (!isBlocked(dx, offset, 2, 1)) {
                        collided = true;
                        dy = offset;
                        break;
                    } else if (!isBlocked(dx, offset, 2, 0)) {
                        collided = true;
                        dy = -offset;
                        break;
                    }
                }
                if (collided) {
                    // 沿阻挡物边缘移动
                    int realStep = Math.min(Math.abs(dy), Math.abs(verticalSpeed));
                    if (dy / Math.abs(dy) > 0) {
                        posY += realStep;
                        facing = 1;
                        return;
                    } else {
                        posY -= realStep;
                        facing = 0;
                        return;
                    }
                } else {
                    dx -= 2;
                }
            }
        } else {
            // 未检测到障碍物
            posX -= dx;
        }
    }

    /**
     * Orientation 3 mirrors moveLeft but adds the step to posX. When blocked, it probes below
     * (side 1) before above (side 0) at each offset and slides along y by at most verticalSpeed.
     */
    public void moveRight() {
        int dx = moveStep();
        int dy = 0;
        if (isBlocked(dx, dy, 3, 3)) {
            boolean collided = false;
            while (dx > 0 && isBlocked(dx, dy, 3, 3)) {
                collided = false;
                for (int offset = 1; offset < scanRange; offset += 3) {
                    if (!isBlocked(dx, offset, 3, 1)) {
                        collided = true;
                        dy = offset;
                        break;
                    } else if (!isBlocked(dx, offset, 3, 0)) {
                        collided = true;
                        dy = -offset;
                        break;
                    }
                }
                if (collided) {
                    // 沿阻挡物边缘移动
                    int realStep = Math.min(Math.abs(dy), Math.abs(verticalSpeed));
                    if (dy / Math.abs(dy) > 0) {
                        posY += realStep;
                        facing = 1;
                        return;
                    } else {
                        posY -= realStep;
                        facing = 0;
                        return;
                    }
                } else {
                    dx -= 2;
                }
            }
        } else {
            // 未检测到障碍物
            posX += dx;
        }
    }

    /**
     * Orientation 0 mirrors moveDown but subtracts the step from posY. When blocked, it probes
     * right (side 3) before left (side 2) and slides along x by at most horizontalSpeed.
     */
    public void moveUp() {
        int dy = moveStep();
        int dx = 0;
        if (isBlocked(dx, dy, 0, 0)) {
            boolean collided = false;
            while (dy > 0 && isBlocked(dx, dy, 0, 0)) {
                collided = false;
                for (int offset = 1; offset < scanRange; offset += 3) {
                    if (!isBlocked(offset, dy, 0, 3)) {
                        collided = true;
                        dx = offset;
                        break;
                    } else if (!isBlocked(offset, dy, 0, 2)) {
                        collided = true;
                        dx = -offset;
                        break;
                    }
                }
                if (collided) {
                    // 沿阻挡物边缘移动
                    int realStep = Math.min(Math.abs(dx), Math.abs(horizontalSpeed));
                    // dx / |dx| gives the sign of the offset; dx is never 0 here because the
                    // probed offsets start at 1.
                    if (dx / Math.abs(dx) > 0) {
                        posX += realStep;
                        facing = 3;
                        return;
                    } else {
                        posX -= realStep;
                        facing = 2;
                        return;
                    }
                } else {
                    dy -= 2;
                }
            }
        } else {
            // 未检测到障碍物
            posY -= dy;
        }
    }

    /**
     * Takes the tentative step (vx, vy), the moving direction and the side being probed. The move
     * methods treat true as blocked and false as free.
     */
    public boolean isBlocked(int vx, int vy, int orientation, int scanSide) {
        // 返回 true 表示该方向被阻挡；目前从不阻挡
        return false;
    }

    /**
     * Rebuilds the fields derived from type, plus the screen position and an empty popup list. It
     * leaves position, health, path and timers untouched; writeState and readState carry those.
     */
    public void reset(GameMidlet game) {
        this.game = game;
        if (flyingFlags[type] == 0) {
            flyOffset = 0;
        } else {
            flyOffset = FRAME_SIZE;
        }
        screenX = posX;
        screenY = posY - flyOffset;
        verticalSpeed = horizontalSpeed = speedTable[type];
        width = BODY_SIZE;
        height = BODY_SIZE;
        hitWidth = BAR_WIDTH;
        hitHeight = BAR_HEIGHT;
        reward = rewardTable[type];
        experience = experienceTable[type];
        attack = attackTable[type];
        popups = new Vector(0);
    }

    // 怪物图片资源
    static Image[][][] ogreImages;
    /**
     * For each type, four rows indexed by facing 0 to 3 hold the animation frames. Row lengths
     * differ, and some rows list a path twice so that image stays up for two paint calls.
     */
    static String[][][] ogrePaths =
            {
                    // 哈林兔
                    {
                            {"/ogre/guai-1-s-1.png", "/ogre/guai-1-s-1.png", "/ogre/guai-1-s-2.png", "/ogre/guai-1-s-2.png"},
                            {"/ogre/guai-1-x-1.png", "/ogre/guai-1-x-1.png", "/ogre/guai-1-x-2.png", "/ogre/guai-1-x-2.png"},
                            {"/ogre/guai-1-z-1.png", "/ogre/guai-1-z-2.png", "/ogre/guai-1-z-3.png", "/ogre/guai-1-z-4.png"},
                            {"/ogre/guai-1-y-1.png", "/ogre/guai-1-y-2.png", "/ogre/guai-1-y-3.png", "/ogre/guai-1-y-4.png"},
                    },
                    // 水妖比路
                    {
                            {"/ogre/guai-2-s-1.png", "/ogre/guai-2-s-1.png", "/ogre/guai-2-s-2.png", "/ogre/guai-2-s-2.png"},
                            {"/ogre/guai-2-x-1.png", "/ogre/guai-2-x-1.png", "/ogre/guai-2-x-2.png", "/ogre/guai-2-x-2.png"},
                            {"/ogre/guai-2-z-1.png", "/ogre/guai-2-z-2.png", "/ogre/guai-2-z-3.png", "/ogre/guai-2-z-4.png"},
                            {"/ogre/guai-2-y-1.png", "/ogre/guai-2-y-2.png", "/ogre/guai-2-y-3.png", "/ogre/guai-2-y-4.png"},
                    },
                    // 火魔费瑞
                    {
                            {"/ogre/guai-3-s-1.png", "/ogre/guai-3-s-2.png"},
                            {"/ogre/guai-3-x-1.png", "/ogre/guai-3-x-2.png"},
                            {"/ogre/guai-3-z-1.png", "/ogre/guai-3-z-2.png"},
                            {"/ogre/guai-3-y-1.png", "/ogre/guai-3-y-2.png"},
                    },
                    // 飞泡
                    {
                            {"/ogre/guai-4-s-1.png", "/ogre/guai-4-s-2.png", "/ogre/guai-4-s-3.png"},
                            {"/ogre/guai-4-x-1.png", "/ogre/guai-4-x-2.png", "/ogre/guai-4-x-3.png"},
                            {"/ogre/guai-4-z-1.png", "/ogre/guai-4-z-2.png", "/ogre/guai-4-z-3.png"},
                            {"/ogre/guai-4-y-1.png", "/ogre/guai-4-y-2.png", "/ogre/guai-4-y-3.png"},
                    },
                    // 树精特斯
                    {
                            {"/ogre/guai-5-s-1.png", "/ogre/guai-5-s-2.png"},
                            {"/ogre/guai-5-x-1.png", "/ogre/guai-5-x-2.png"},
                            {"/ogre/guai-5-z-1.png", "/ogre/guai-5-z-2.png"},
                            {"/ogre/guai-5-y-1.png", "/ogre/guai-5-y-2.png"},
                    },
                    // 雪女爱瑞斯
                    {
                            {"/ogre/guai-6-s-1.png", "/ogre/guai-6-s-2.png"},
                            {"/ogre/guai-6-x-1.png", "/ogre/guai-6-x-2.png"},
                            {"/ogre/guai-6-z-1.png", "/ogre/guai-6-z-2.png"},
                            {"/ogre/guai-6-y-1.png", "/ogre/guai-6-y-2.png"},
                    },
                    // 地精奥克
                    {
                            {"/ogre/guai-7-s-1.png", "/ogre/guai-7-s-2.png"},
                            {"/ogre/guai-7-x-1.png", "/ogre/guai-7-x-2.png"},
                            {"/ogre/guai-7-z-1.png", "/ogre/guai-7-z-2.png"},
                            {"/ogre/guai-7-y-1.png", "/ogre/guai-7-y-2.png"},
                    },
                    // 黑暗骑士
                    {
                            {"/ogre/guai-8-s-1.png", "/ogre/guai-8-s-2.png"},
                            {"/ogre/guai-8-x-1.png", "/ogre/guai-8-x-2.png"},
                            {"/ogre/guai-8-z-1.png", "/ogre/guai-8-z-2.png"},
                            {"/ogre/guai-8-y-1.png", "/ogre/guai-8-y-2.png"},
                    },
                    // 小恶魔
                    {
                            {"/ogre/guai-9-s-1.png", "/ogre/guai-9-s-2.png"},
                            {"/ogre/guai-9-x-1.png", "/ogre/guai-9-x-2.png"},
                            {"/ogre/guai-9-z-1.png", "/ogre/guai-9-z-2.png"},
                            {"/ogre/guai-9-y-1.png", "/ogre/guai-9-y-2.png"},
                    },
                    // 妖王兽
                    {
                            {"/ogre/guai-10-s-1.png", "/ogre/guai-10-s-2.png", "/ogre/guai-10-s-3.png"},
                            {"/ogre/guai-10-x-1.png", "/ogre/guai-10-x-2.png", "/ogre/guai-10-x-3.png"},
                            {"/ogre/guai-10-z-1.png", "/ogre/guai-10-z-2.png", "/ogre/guai-10-z-3.png"},
                            {"/ogre/guai-10-y-1.png", "/ogre/guai-10-y-2.png", "/ogre/guai-10-y-3.png"},
                    },
            };
    static Image[] cachedImages;

    // 血量条图片
    static Image[] bloodImages;
    /**
     * Three health-bar pieces: left end, repeated middle, right end.
     */
    static String[] bloodPaths = {"/ogre/blood1.png", "/ogre/blood2.png", "/ogre/blood3.png"};

    static void loadBloodImages() {
        bloodImages = GameMidlet.loadImages(bloodPaths, bloodImages);
    }

    static void loadOgreImages() {
        ogreImages = GameMidlet.loadImages(ogrePaths, ogreImages);
    }

    /**
     * Each paint advances frameIndex, wrapped by the frame count for the current type and facing,
     * so animation speed follows the paint rate.
     */
    public void paint(Graphics g) {
        if (dead) {
            return;
        }
        g.setColor(0xff0000);
        loadOgreImages();
        frameIndex++;
        frameIndex %= ogreImages[type][facing].length;
        g.drawImage(ogreImages[type][facing][frameIndex], screenX - game.canvas.viewX, screenY - game.canvas.viewY, Graphics.HCENTER | Graphics.VCENTER);
        if (flashTicks > 0) {
            loadBloodImages();
            // The bar sits on the sprite's top edge across its width. It has a left cap at the
            // left edge, (width - BAR_HEIGHT) / 8 middle pieces 8px apart starting 8px in, and a
            // right cap ending at the right edge.
            g.drawImage(bloodImages[0], screenX - game.canvas.viewX - width / 2, screenY - game.canvas.viewY - height / 2, Graphics.BOTTOM | Graphics.LEFT);
            for (int i = 0; i < (width - BAR_HEIGHT) / 8; i++) {
                g.drawImage(bloodImages[1], screenX - game.canvas.viewX - width / 2 + 8 + i * 8, screenY - game.canvas.viewY - height / 2, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.drawImage(bloodImages[2], screenX - game.canvas.viewX + width / 2, screenY - game.canvas.viewY - height / 2, Graphics.BOTTOM | Graphics.RIGHT);
            // The fill scales health to width - 6 pixels: health 20 of 40 with width 24 gives 20 *
            // 18 / 40 = 9px. Multiplying before dividing keeps the integer result from collapsing
            // to 0.
            int blood = health * (width - 6) / maxHealthTable[type];
            g.setColor(0xff0000);
            g.drawLine(screenX - game.canvas.viewX - width / 2 + 4, screenY - game.canvas.viewY - height / 2 - 4, screenX - game.canvas.viewX - width / 2 + 4 + blood, screenY - game.canvas.viewY - height / 2 - 4);

            // 画扣血显示
            for (int i = 0; i < popups.size(); i++) {
                DamagePopup popup = (DamagePopup) popups.elementAt(i);
                // Numbers start 16px above the bar and are lifted by their rise plus 8px per list
                // position, so the newer number sits above the older one.
                GameMidlet.drawNumber(g, popup.value, screenX - game.canvas.viewX - width / 2 + 4, screenY - game.canvas.viewY - height / 2 - 16 + popup.rise - 8 * i);
            }
        }
    }

    static void releaseBloodImages() {
        GameMidlet.releaseImages(bloodImages);
        bloodImages = null;
    }

    static void releaseOgreImages() {
        GameMidlet.releaseImages(ogreImages);
        ogreImages = null;
    }

    /**
     * Reads fields in exactly the order writeState writes them. If a read throws IOException, the
     * remaining fields keep their previous values. Derived stats and game are not restored here.
     */
    public void readState(DataInputStream in) {
        try {
            posX = in.readInt();
            posY = in.readInt();
            pathIndex = in.readInt();
            type = in.readInt();
            variant = in.readInt();
            slowTicks = in.readInt();
            stunTicks = in.readInt();
            pathLength = in.readInt();
            dead = in.readBoolean();
            health = in.readInt();
            facing = in.readInt();
            deathTicks = in.readInt();
        } catch (IOException e) {
        }
    }

    /**
     * Any change to this field order must be matched in readState, or saved monsters load with
     * shifted values.
     */
    public void writeState(DataOutputStream out) {
        try {
            out.writeInt(posX);
            out.writeInt(posY);
            out.writeInt(pathIndex);
            out.writeInt(type);
            out.writeInt(variant);
            out.writeInt(slowTicks);
            out.writeInt(stunTicks);
            out.writeInt(pathLength);
            out.writeBoolean(dead);
            out.writeInt(health);
            out.writeInt(facing);
            out.writeInt(deathTicks);
        } catch (IOException e) {
        }
    }

    /**
     * Sums the legs still ahead plus the distance to the next waypoint. Legs run from index length
     * - 3 down to pathIndex + 2, each measured between point i and i - 1 along the axis flagged on
     * point i, so the last two entries are never counted. With 6 points and pathIndex 0 it adds
     * legs 3→2 and 2→1, then |point 1 − current position|.
     */
    public int remainingPathLength() {
        int length = 0;
        for (int i = game.canvas.routePoints[game.canvas.mapIndex].length - 3; i > pathIndex + 1; i--) {
            if (game.canvas.routePoints[game.canvas.mapIndex][i][2] == 0) {
                length += Math.abs(game.canvas.routePoints[game.canvas.mapIndex][i][0] - game.canvas.routePoints[game.canvas.mapIndex][i - 1][0]);
            } else {
                length += Math.abs(game.canvas.routePoints[game.canvas.mapIndex][i][1] - game.canvas.routePoints[game.canvas.mapIndex][i - 1][1]);
            }
        }
        if (game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][2] == 0) {
            length += Math.abs(game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][0] - posX);
        } else {
            length += Math.abs(game.canvas.routePoints[game.canvas.mapIndex][pathIndex + 1][1] - posY);
        }
        return length;
    }
}
