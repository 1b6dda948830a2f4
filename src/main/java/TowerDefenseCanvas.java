/*
 * Runs the whole game on one fixed 176 x 208 FullCanvas: a background thread requests a repaint
 * about every 100 ms, and paint both draws and advances the world, so painted frames drive all
 * timing. Two integers steer everything: sceneState picks the top-level screen (splash, title,
 * mode and map select, loading, play, pause menu, dialogs) in paint and dispatchKey, and during
 * play uiState picks the overlay and the key branch (hero, tower, castle and shop menus, cursor
 * modes, minimap, fades). Key codes are first mapped to Canvas game actions or the keySelect and
 * keyBack codes, then routed by these two states. Waves spawn Monster objects at the start of the
 * current map's route, Tower and Hero objects fight them, and monsters reaching the route end take
 * castle gold until it hits zero. Progress is written and read through SaveStore in one fixed
 * field order, and paid maps, modes and the cheat list are bits in unlockBits set after an
 * smsSender reply.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TowerDefenseCanvas extends FullCanvas implements Runnable {
   /**
    * Current map, 0 to 4; it selects the map and collision files, the route, the start positions
    * and the second index of every wave table.
    */
   int mapIndex;
   /**
    * Game mode, 0 to 2 in the order of modeLabels; it is the first index of waveParams,
    * waveThresholds and waveMaxCounts, and only mode 0 moves on to the next map after a win.
    */
   int modeIndex;
   TileMap gameMap;
   /**
    * Top-left corner of the visible area in world pixels; drawing subtracts it from world
    * coordinates, and cursor movement shifts it so the cursor stays on screen.
    */
   int viewX;
   int viewY;
   /**
    * Cursor centre in world pixels, moved in steps of cursorSize.
    */
   int cursorX;
   int cursorY;
   /**
    * Chooses the cursor sprite in drawCursor: 0 and 1 draw sprites 0 and 1, 2 draws sprite 2 where
    * canBuildHere passes and sprite 0 elsewhere, and 3 draws sprite 2 with no test.
    */
   int cursorMode;
   /**
    * Zero-based wave number; the HUD shows it plus one, and updateWave raises it when a wave is
    * cleared.
    */
   int waveIndex;
   /**
    * While 0, updateWave is spawning the current wave; a nonzero value means spawning is over, and
    * once waveStopped is set it counts down the pause before the next wave.
    */
   int waveCountdown;
   /**
    * Frames left until the next spawn; spawnCount is the number spawned so far in this wave and
    * returns to 0 when the wave is cleared.
    */
   int spawnCooldown;
   int spawnCount;
   /**
    * True while the pause between waves runs; startLevel starts with it true and waveCountdown at
    * waitFrames, so the first wave also waits.
    */
   boolean waveStopped;
   boolean soundOn;
   /**
    * Set by findTarget: selectedIndex is the tower under the cursor in mode 0, selectedEnemyIndex
    * the living monster under it; both index towers and enemies as they stand at that moment.
    */
   int selectedIndex;
   /**
    * Build menu choice: 0 to 4 are tower types indexing Tower.upgradeCost, 5 is cancel.
    */
   int selectedTowerType;
   int selectedEnemyIndex;
   /**
    * Sub-state during the gameplay scene, read by handleGameplayKey, drawGameplay and keyRepeated;
    * its values come from the same number pool as sceneState but are only ever compared with
    * uiState.
    */
   int uiState;
   /**
    * Top-level screen, tested in paint and dispatchKey; several named constants below share a
    * value between the two states (200001 is both sceneGameplay and stateCityInfo), and the code
    * compares against the literal numbers.
    */
   int sceneState;
   /**
    * Scene to go back to from the SMS dialog and the low-balance screen; handleSmsKey also reads
    * it to decide which unlock bit a successful send grants.
    */
   int returnState;
   /**
    * enemies holds Monster objects and towers holds Tower objects; startLevel and loadGame create
    * both lists, and enemies is emptied only at the end of each pause between waves.
    */
   Vector enemies;
   Vector towers;
   CastleState cityData;
   Hero player;
   /**
    * Per-map route points {x, y, flag} in world pixels, pointed at the shared defaultRoutes array.
    * Point 0 is the spawn point, and a monster whose pathIndex reaches length - 3 counts as having
    * reached the castle.
    */
   int[][][] routePoints;
   /**
    * Indices into enemies ordered by screenY, rebuilt by sortEnemiesByY every gameplay frame; its
    * length is enemies.size() at sort time, so the draw loops that use it run before updateWave
    * can add a monster.
    */
   public int[] enemyDrawOrder;
   GameMidlet midlet;
   SaveStore saveStore;
   SmsSender smsSender;
   /**
    * drawLoading counts its frames here; images load on the second frame, after the first has
    * shown the loading text.
    */
   int loadStep;
   /**
    * In uiState 300007 it counts frames of normal play before the controls help panel appears and
    * freezes the world.
    */
   int flashTimer;
   /**
    * A code's position selects both its message in cheatMessages and its branch in applyCheat;
    * code 6 undoes code 0, codes 7 to 10 undo codes 2 to 5, and codes 1 and 11 have no undo.
    */
   static int[] cheatCodes = new int[]{4029, 5005, 1016, 1010, 8310, 4001, 4030, 1017, 1011, 8311, 4002, 6666};
   /**
    * Cheat list shown in uiState 300009; '^' splits it into lines for midlet.drawText, as in the
    * other long texts here.
    */
   static String textLines = "4029:获得金钱1000^5005:获得经验100^1016:所有炮台攻击力提升1^1010:所有炮台远程提升1^8310:所有炮台速度提升1^4001:主城防御提升一级^4030:金钱减少1000^1017:所有炮台攻击力减1^1011:所有炮台远程减1^8311:所炮台速度减1^4002:主城防御减一级^6666:回满主城人口";
   /**
    * One route per map, filled in the static block at the end.
    */
   static int[][][] defaultRoutes = new int[][][]{null, null, null, null, null};
   static String[] cheatMessages = new String[]{"启动秘籍,获得金钱1000", "启动秘籍,获得经验100", "启动秘籍,所有炮台攻击力提升1", "启动秘籍,所有炮台远程提升1", "启动秘籍,所有炮台速度提升1", "启动秘籍,主城防御提升一级", "取消秘籍,金钱减少1000", "取消秘籍,所有炮台攻击力减1", "取消秘籍,所有炮台远程减1", "取消秘籍,所炮台速度减1", "取消秘籍,主城防御减一级", "启动秘籍,回满主城人口"};
   /**
    * Pseudo actions that mapKeyCode returns for the left and right soft keys; the constructor sets
    * them to 900001 and 900002, far above the small Canvas game action values, so both kinds can
    * share the action variable.
    */
   final int keySelect;
   final int keyBack;
   /**
    * Paid-content bits: unlockFlags for maps, extraUnlockFlags for modes, vipUnlockFlag for the
    * cheat list. Read from SaveStore in the constructor and written back by saveUnlockBits after
    * each successful SMS.
    */
   int unlockBits;
   /**
    * Tower menu shown in uiState 400000, switched between towerMenu and airTowerMenu by
    * Tower.airborne of the selected tower.
    */
   MenuScreen activeMenu;
   MainMenuScreen mainMenu;
   MenuScreen shopMenu;
   String helpContent = "";
   /**
    * Counted up by paint while log messages exist; each time it reaches logTimeout the oldest
    * message is dropped.
    */
   int logTimer = 0;
   /**
    * Holds at most 8 messages, since addLog drops the oldest before adding a ninth.
    */
   Vector logMessages;
   String dialogText = "";
   /**
    * Digits typed in uiState 300006; applyCheat clears it after every attempt.
    */
   String codeInput = "";
   /**
    * Frame counter that steps drawSplash through its three images.
    */
   int splashTimer = 0;
   Image splashYdmw;
   Image splashBbx;
   Image splashLogo;
   /**
    * Height of the intro text window, grown by 2 pixels each frame while text remains below.
    */
   int textScrollY;
   /**
    * Flipped every map-select frame so the story-mode map highlight blinks.
    */
   boolean blinkToggle;
   /**
    * Fade state shared by drawGameOver and drawEnding; resetFadeState returns all five to their
    * start values before either screen begins.
    */
   int fadeHeight;
   int fadeWidth;
   int fadeOffsetX;
   int textOffset;
   int fadePhase;
   /**
    * Shop item chosen in uiState 600000; it indexes CastleState.itemPrices, itemNames and
    * itemDescriptions and Hero.equipFlags.
    */
   int shopItem;
   /**
    * One bit per map, indexed by mapIndex.
    */
   static int[] unlockFlags = new int[]{1, 2, 4, 8, 16};
   /**
    * One bit per mode 0 to 2, indexed by modeIndex.
    */
   static int[] extraUnlockFlags = new int[]{32, 64, 128};
   /**
    * Bit that lets the cheat menu show the code list.
    */
   static int vipUnlockFlag = 256;
   /**
    * spawnCooldown is reset to this after each spawn and counted down once per frame, so a new
    * monster appears every 9 frames.
    */
   static int tickDelay = 8;
   /**
    * Frames of pause before the first wave of a level and after each cleared wave.
    */
   static int waitFrames = 80;
   /**
    * Frames between drops of the oldest log message.
    */
   static int logTimeout = 10;
   static String[] mainMenuLabels = new String[]{"返回游戏", "保存游戏", "游戏帮助", "回主菜单"};
   static String[] modeLabels = new String[]{"故事模式", "挑战模式", "生存模式", "返回"};
   static String[] mapNames = new String[]{"莱西近滩", "莱西春生岛", "莱西夏日岛", "莱西秋枫岛", "莱西冬云岛"};
   static String[] airTowerMenuLabels = new String[]{"移动炮台", "升级守卫", "查看属性", "取消操作"};
   static int[] towerCosts = new int[]{5, 8, 7, 10, 12};
   static String[] towerMenuLabels = new String[]{"攻击目标", "升级守卫", "查看属性", "取消操作"};
   /**
    * Rows {mode, map, wave, type, last}: in that mode, map and wave, the final `last` spawns are
    * forced to monster type `type`; mode 2 rows ignore the map column. Example: mode 0 map 4 has
    * 30 waves, so row {0, 4, 29, 9, 1} makes the very last monster of its last wave type 9.
    */
   static int[][] waveScript = new int[][]{new int[]{0, 0, 2, 1, 4}, new int[]{0, 0, 3, 1, 4}, new int[]{0, 0, 4, 1, 5}, new int[]{0, 1, 6, 3, 10}, new int[]{0, 1, 12, 5, 15}, new int[]{0, 2, 6, 3, 10}, new int[]{0, 2, 12, 5, 15}, new int[]{0, 3, 7, 3, 10}, new int[]{0, 3, 14, 5, 20}, new int[]{0, 3, 22, 8, 15}, new int[]{0, 4, 5, 3, 10}, new int[]{0, 4, 14, 5, 20}, new int[]{0, 4, 22, 8, 15}, new int[]{0, 4, 29, 9, 1}, new int[]{1, 0, 2, 1, 4}, new int[]{1, 0, 3, 1, 4}, new int[]{1, 0, 4, 1, 5}, new int[]{1, 1, 6, 3, 15}, new int[]{1, 1, 16, 5, 20}, new int[]{1, 2, 5, 3, 15}, new int[]{1, 2, 16, 5, 20}, new int[]{1, 3, 5, 3, 10}, new int[]{1, 3, 12, 5, 20}, new int[]{1, 3, 19, 8, 15}, new int[]{1, 4, 5, 3, 10}, new int[]{1, 4, 12, 5, 20}, new int[]{1, 4, 17, 8, 15}, new int[]{1, 4, 19, 9, 1}, new int[]{1, 4, 21, 9, 1}, new int[]{1, 4, 23, 9, 1}, new int[]{2, 1, 6, 3, 10}, new int[]{2, 1, 14, 5, 15}, new int[]{2, 1, 24, 8, 30}, new int[]{2, 1, 29, 9, 1}, new int[]{2, 1, 39, 9, 1}, new int[]{2, 1, 49, 9, 1}, new int[]{2, 1, 59, 9, 1}, new int[]{2, 1, 69, 9, 1}, new int[]{2, 1, 79, 9, 1}, new int[]{2, 1, 89, 9, 1}, new int[]{2, 1, 99, 9, 1}};
   /**
    * [mode][map] = {base, perWave, waves}: wave w spawns base + perWave * w monsters, and the
    * level is won after `waves` waves. Example: mode 1 map 2 is {15, 3, 25}, so wave 0 has 15
    * monsters, wave 10 has 45, and 25 waves are played.
    */
   static int[][][] waveParams = new int[][][]{{{5, 3, 5}, {5, 2, 15}, {8, 2, 20}, {10, 2, 25}, {15, 2, 30}}, {{5, 3, 5}, {10, 2, 25}, {15, 3, 25}, {20, 4, 25}, {25, 5, 25}}, {{5, 3, 100}, {5, 3, 100}, {5, 3, 100}, {5, 3, 100}, {5, 3, 100}}};
   /**
    * Ascending wave limits per mode and map; findWaveStage returns the first position whose limit
    * exceeds waveIndex, and that stage indexes waveMaxCounts. Each row has the same length as the
    * matching waveMaxCounts row.
    */
   static int[][][] waveThresholds = new int[][][]{{new int[]{2, 5}, new int[]{5, 10, 15}, new int[]{4, 10, 15, 20}, new int[]{5, 10, 20, 25}, new int[]{5, 10, 20, 30}}, {new int[]{2, 5}, new int[]{5, 15, 25}, new int[]{4, 9, 15, 25}, new int[]{4, 8, 15, 25}, new int[]{4, 8, 15, 25}}, {new int[]{5, 10, 20, 100}, new int[]{5, 10, 20, 100}, new int[]{5, 10, 20, 100}, new int[]{5, 10, 20, 100}, new int[]{5, 10, 20, 100}}};
   /**
    * Per stage, the bound for random monster types: spawnEnemy passes max(0, value - 3) and value
    * - 1 to randomBetween, findWaveScriptIndex passes 0 and value - 2.
    */
   static int[][][] waveMaxCounts = new int[][][]{{{1, 2}, {2, 4, 6}, {2, 4, 6, 7}, {2, 4, 6, 9}, {2, 4, 6, 9}}, {{1, 2}, {2, 4, 6}, {2, 4, 5, 7}, {2, 4, 7, 9}, {2, 4, 7, 9}}, {{2, 4, 6, 9}, {2, 4, 6, 9}, {2, 4, 6, 9}, {2, 4, 6, 9}, {2, 4, 6, 9}}};
   /**
    * Controls text for uiState 300007, shown after the intro on the first map.
    */
   static String helpText = "使用方向键将光标移动到主角身上,按右键选择出菜单,在菜单中选择建造炮台,弹出炮台菜单后,选择需要建造的炮台后,移动光标到所要建造的地点,按确定键开始建造.当晶石达到一定的数目后可以升级炮台,当光标停留在炮台上,左键弹出炮台菜单,选择升级即可;在主角菜单中,选择返回主城即可进入主城菜单;^注:主角和特殊炮台可以移动,其他不可;可以升级主城来提升所有炮台的属性;";
   /**
    * Per map, indexes into arrowImages, whose order follows arrowPaths (up, down, left, right),
    * for the arrow at the spawn point and at the route end. Map 0 uses {3, 0}: right at the spawn,
    * matching its first leg (12, 444) to (72, 444), and up at the end, matching its last leg into
    * (168, 12).
    */
   static int[][] arrowIndices = new int[][]{{3, 0}, {3, 3}, {1, 3}, {1, 2}, {3, 1}};
   /**
    * Per map, starting cursor position in world pixels; startOffsets holds the matching view
    * origin and playerStartPos the hero. On map 0 the cursor at (132, 372) with the view at (0,
    * 272) appears at screen (132, 100).
    */
   static int[][] startPositions = new int[][]{{132, 372}, {60, 420}, {108, 144}, {108, 192}, {108, 204}};
   static int[][] startOffsets = new int[][]{{0, 272}, {0, 320}, {0, 0}, {0, 0}, {0, 44}};
   static int[][] playerStartPos = new int[][]{{132, 396}, {84, 420}, {108, 120}, {108, 168}, {132, 204}};
   /**
    * The constants below name the numbers stored in sceneState and uiState; the methods compare
    * against the literal numbers, so changing a constant's value alone changes no behaviour.
    */
   static final int sceneSaveSlot = 300001;
   static final int sceneBuildMenu = 300005;
   static final int sceneSoundToggle = 300002;
   static final int sceneHelpView = 300003;
   static final int sceneUnlockCode = 300008;
   static final int sceneSmsPurchase = 300009;
   static final int sceneCodeInput = 300006;
   static final int sceneMainMenu = 300000;
   static final int sceneNoRecord = 300004;
   static final int sceneWinFade = 700000;
   static final int sceneLoseFade = 700001;
   static final int sceneSplash = 100000;
   static final int stateControlsHelp = 300007;
   static final int sceneUpgradeMenu = 200000;
   static final int sceneGameplay = 200001;
   static final int sceneHomeMenu = 100002;
   static final int sceneTitle = 100001;
   static final int sceneGameOverHold = 500000;
   static final int stateShopList = 600000;
   static final int stateBuySuccess = 600003;
   static final int stateBuyConfirm = 600002;
   static final int stateReplaceConfirm = 600005;
   static final int stateShopInfo = 600001;
   static final int stateAlreadyOwned = 600004;
   static final int stateNotEnough = 600006;
   static final int stateMoveTower = 400003;
   static final int stateDemolish = 400002;
   static final int stateTowerMenu = 400000;
   static final int stateTowerInfo = 400001;
   static final int sceneAbout = 100004;
   static final int sceneExtraTask = 200002;
   static final int stateCityInfo = 200001;
   static final int stateMoveHero = 300003;
   static final int stateBuildSelect = 300005;
   static final int stateHeroMenu = 300000;
   static final int stateAttackTarget = 300001;
   static final int stateBuildPlace = 300002;
   static final int sceneTaskComplete = 200003;
   static final int sceneAboutText = 100005;
   static final int stateIntro = 100000;
   static final int stateIdle = 100001;
   static final int stateMinimap = 100002;
   static final int sceneLowBalance = 100009;
   static final int stateHeroInfo = 300004;
   static final int sceneCustomize = 100007;
   static final int sceneMap = 100003;
   static final int sceneSmsConfirm = 100008;
   static final int sceneStore = 100006;
   /**
    * Cursor step in pixels and half the cursor box; findTarget shrinks the 24-pixel box by 2
    * pixels per side and canBuildHere by 4.
    */
   static int cursorSize = 12;
   /**
    * Static image arrays filled on demand by the load* methods before drawing and set to null by
    * the free* methods when a level or menu is left.
    */
   static Image[] softKeyIcons;
   static String[] softKeyPaths = new String[]{"/other/done.png", "/other/cancel.png"};
   static Image[] hudIcons;
   static String[] hudIconPaths = new String[]{"/other/ex0.png", "/other/ex1.png", "/other/ex2.png", "/other/ex3.png"};
   static Image[] mapTileImages;
   /**
    * Map-select images: entry 1 is the background, entry 0 is drawn over it, and entries 2 to 6
    * are the highlights for maps 0 to 4.
    */
   static String[] mapTilePaths = new String[]{"/tollgate/di-tu1-1.png", "/tollgate/di-tu1-2.png", "/tollgate/di-tu1-7.png", "/tollgate/di-tu1-5.png", "/tollgate/di-tu1-6.png", "/tollgate/di-tu1-3.png", "/tollgate/di-tu1-4.png"};
   static Image[] endingImages;
   static String[] endingPaths = new String[]{"/other/gameover_1.png", "/other/gameover_2.png"};
   /**
    * Story text scrolled during uiState 100000, which only map 0 starts in.
    */
   static String introText = "在和平的莱西岛,人与神一起生活着.^因为一个世纪一次的神的审判即将开始,众神都回到了天界.^这时，蓄谋已久的妖族，正准备进攻这个安静却又充满魔力的地方。他们只一个目的,就是获得神留在这里的---神晶.^当人们在无意中发现了妖的阴谋时,惊慌不已.这时唯一一个拥有神和人类血统的人站了出来,他发动人们去加固城墙,并让人们在城里备战,而自己却独自站在城外的峭壁两侧,运用着还并不熟练的神力准备迎接战火的洗礼……";
   static String endingText = "    范特西的进化震动了神,虽然他努力的守护住了莱西岛的人们与和平的生活.但是神是不能与人类通婚的,神的领导者决定要追究擅自生子的神,以及要封印住范特西的神力,并将他带往神界永久得与人世隔离.生平桀骜不训的范特西愤怒了,于是他杀死看守他的守卫逃出了莱西岛.这一切都只是个开始而已……^^^游戏制作人员:^^程序:王小明^^策划:林大海^^美工:陈一凡^      周子墨^^ 示例软件工作室 ^^          游戏结束";
   /**
    * Minimap background for the current map, loaded through loadMapPreview.
    */
   static Image mapPreview;
   static String[] mapPreviewPaths = new String[]{"/map/first.png", "/map/spring.png", "/map/summer.png", "/map/autumn.png", "/map/winter.png"};
   /**
    * Pixel size of each map's preview; drawDot and drawMinimap scale world coordinates to it and
    * centre it on the 176 x 208 screen.
    */
   static int[][] mapScreenSizes = new int[][]{{83, 208}, {176, 176}, {176, 163}, {176, 161}, {176, 189}};
   static String[] arrowPaths = new String[]{"/other/up.png", "/other/down.png", "/other/left.png", "/other/right.png"};
   static Image[] arrowImages;
   static String[] cursorPaths = new String[]{"/other/cursor1.png", "/other/cursor2.png", "/other/cursor3.png"};
   static Image[] cursorSprites;
   /**
    * startMenu is the in-game pause list (mainMenuLabels) and modeMenu the mode list, whose
    * background and border also frame the small dialog screens; towerMenu and airTowerMenu are the
    * two tower menus.
    */
   MenuScreen startMenu;
   MenuScreen modeMenu;
   MenuScreen towerMenu;
   MenuScreen airTowerMenu;
   long startTime;
   /**
    * Thread running run(), started at the end of the constructor.
    */
   Thread t;
   /**
    * Map file and collision file per mapIndex, read into a new TileMap by startLevel and by the
    * continue path of handleHomeMenuKey.
    */
   String[] mapPaths;
   String[] coverPaths;

   /**
    * Keeps the list at 8 entries by dropping the oldest first; logMessages must already exist,
    * which startLevel and the continue path ensure before play starts.
    */
   public void addLog(String message) {
      if(this.logMessages != null && this.logMessages.size() >= 8) {
         this.logMessages.removeElementAt(0);
      }

      this.logMessages.addElement(message);
   }

   /**
    * Reads the leading ASCII digits ('0' is 48, '9' is 57) and stops at the first other character:
    * "4029" gives ((4 * 10 + 0) * 10 + 2) * 10 + 9 = 4029, "12a3" gives 12 and an empty string 0.
    * Ten or more digits can overflow int.
    */
   public static int parseLeadingInt(String text) {
      int value = 0;

      for(int i = 0; i < text.length() && text.charAt(i) <= 57 && text.charAt(i) >= 48; ++i) {
         value = value * 10 + (text.charAt(i) - 48);
      }

      return value;
   }

   /**
    * Called from drawGameplay on each frame that the world is not frozen. While waveCountdown is
    * 0, one monster spawns every tickDelay + 1 frames until the wave's count is reached, then
    * waveCountdown is set. Once every monster is dead and its death ticks are used up, the wave
    * counts as done. After waiting waveCountdown frames, the enemy list is cleared and the next
    * wave begins spawning.
    */
   public void updateWave() {
      if(this.waveCountdown == 0) {
         if(this.spawnCooldown == 0) {
            this.spawnEnemy();
            ++this.spawnCount;
            this.spawnCooldown = tickDelay;
            // spawnCount counts monsters spawned in this wave. For mode 0 map 0 at waveIndex 2, the
            // wave stops after 5 + 3 * 2 = 11 spawns.
            if(this.spawnCount >= waveParams[this.modeIndex][this.mapIndex][0] + waveParams[this.modeIndex][this.mapIndex][1] * this.waveIndex) {
               this.waveCountdown = waitFrames;
            }
         } else {
            --this.spawnCooldown;
         }
      } else if(!this.waveStopped && this.allEnemiesDone()) {
         this.waveStopped = true;
         this.spawnCount = 0;
         ++this.waveIndex;
         // After the increment waveIndex equals the number of waves played, so reaching the third
         // waveParams entry means the level is won; on mode 0 map 0 that happens when waveIndex
         // goes from 4 to 5.
         if(this.waveIndex >= waveParams[this.modeIndex][this.mapIndex][2]) {
            if(this.modeIndex == 0) {
               // Story maps are played in order; after map 4 there is no next map, so the story ends
               // with the ending text as the other modes do.
               if(this.mapIndex == 4) {
                  // Stepping back keeps the HUD at total/total, for example 5/5 rather than 6/5,
                  // while the ending fade plays.
                  --this.waveIndex;
                  this.resetFadeState();
                  this.uiState = 700001;
               } else {
                  // A story win moves to the next map and shows map select; the sprite images
                  // released here are loaded again by the next loading screen and by the lazy
                  // load* calls in the draw code.
                  ++this.mapIndex;
                  Monster.releaseOgreImages();
                  Tower.unloadImages();
                  freeMapPreview();
                  Bullet.releaseImages();
                  freeEndingImages();
                  freeHudImages();
                  freeArrowImages();
                  freeSoftKeys();
                  this.sceneState = 100003;
               }
            } else {
               --this.waveIndex;
               this.resetFadeState();
               this.uiState = 700001;
            }
         }
      } else if(this.waveStopped) {
         // When this countdown reaches 0 the dead monsters are removed, and the zero countdown
         // sends the next frame back to spawning.
         --this.waveCountdown;
         if(this.waveCountdown == 0) {
            this.waveStopped = false;
            // Removing monsters only here keeps every index stable during a wave, so targetIndex
            // values held by the hero and towers and selectedEnemyIndex keep pointing at the same
            // monster while others die.
            this.enemies.removeAllElements();
         }
      }

   }

   /**
    * A scripted type from findWaveScriptIndex wins; -1 means no row matched, and the type comes
    * from the current stage's range. Example: mode 0, map 1, wave 7 has no row, findWaveStage
    * gives stage 1 (limit 10 > 7), waveMaxCounts[0][1][1] is 4, so randomBetween receives 1 and 3.
    */
   private void spawnEnemy() {
      int type = this.findWaveScriptIndex();
      if(type == -1) {
         int stage = this.findWaveStage();
         type = (int)GameMidlet.randomBetween(Math.max(0, waveMaxCounts[this.modeIndex][this.mapIndex][stage] - 3), waveMaxCounts[this.modeIndex][this.mapIndex][stage] - 1);
      }

      // Each new monster starts at the route's first point and is given its position in enemies.
      Monster monster = new Monster(this.routePoints[this.mapIndex][0][0], this.routePoints[this.mapIndex][0][1], type, this.enemies.size(), this.midlet);
      this.enemies.addElement(monster);
   }

   /**
    * Back, left soft key or FIRE leave the task-complete screen for the title.
    */
   private void handleTaskCompleteKey(int action) {
      if(action == keyBack || action == keySelect || action == FIRE) {
         this.sceneState = 100001;
      }

   }

   /**
    * Scrolls the help text loaded into helpContent; back or left soft key return to the pause menu
    * that opened it.
    */
   private void handleHelpKey(int action) {
      if(action == UP) {
         this.midlet.scrollUp();
      } else if(action == DOWN) {
         this.midlet.scrollDown();
      } else if(action == keyBack || action == keySelect) {
         this.sceneState = 300000;
      }

   }

   /**
    * Key handling during gameplay, one branch per uiState. action holds a Canvas game action (UP,
    * DOWN, LEFT, RIGHT, FIRE) or keySelect / keyBack for the left and right soft keys. keyCode is
    * also passed for keys without a game action, such as '#' (KEY_POUND) and the digits (KEY_NUM0
    * to KEY_NUM9).
    */
   private void handleGameplayKey(int action, int keyCode) {
      // Intro text on map 0; FIRE skips it and starts the controls help with flashTimer at 0.
      if(this.uiState == 100000) {
         if(action == FIRE) {
            this.cursorMode = 0;
            this.flashTimer = 0;
            this.uiState = 300007;
         }
      } else if(this.uiState == 100001) {
         // Idle play: arrows move the cursor over the whole map and scroll the view, the left soft
         // key opens the pause menu, '#' the minimap, and FIRE or back act on whatever lies under
         // the cursor.
         if(action != FIRE && action != keyBack) {
            if(action == UP) {
               // The cursor is kept between cursorSize and the last tile's position plus
               // cursorSize, and the view follows once the cursor's box edge leaves the screen.
               // Example: cursorY 24 with viewY 20 moves to 12, and 12 - 12 < 20 sets viewY to 0.
               this.cursorY -= cursorSize;
               this.cursorY = Math.max(this.cursorY, cursorSize);
               if(this.cursorY - 12 < this.viewY) {
                  this.viewY = this.cursorY - cursorSize;
               }
            } else if(action == DOWN) {
               this.cursorY += cursorSize;
               // The lowest position is 12 + (rows - 1) * tileSize; the view scrolls so the
               // cursor's lower box edge stays inside the 208-pixel height.
               this.cursorY = Math.min(this.cursorY, 12 + (this.gameMap.rows - 1) * this.gameMap.tileSize);
               if(this.cursorY + cursorSize > this.viewY + this.getHeight()) {
                  this.viewY = this.cursorY + cursorSize - this.getHeight();
               }
            } else if(action == LEFT) {
               this.cursorX -= cursorSize;
               this.cursorX = Math.max(this.cursorX, cursorSize);
               if(this.cursorX - cursorSize < this.viewX) {
                  this.viewX = this.cursorX - cursorSize;
               }
            } else if(action == RIGHT) {
               this.cursorX += cursorSize;
               this.cursorX = Math.min(this.cursorX, cursorSize + (this.gameMap.columns - 1) * this.gameMap.tileSize);
               if(this.cursorX + cursorSize > this.viewX + this.getWidth()) {
                  this.viewX = this.cursorX + cursorSize - this.getWidth();
               }
            } else if(action == keySelect) {
               this.sceneState = 300000;
            } else if(keyCode == KEY_POUND) {
               this.uiState = 100002;
            }
         } else {
            // The hero wins over towers; a result of 2 (a monster) or -1 leaves the idle state
            // unchanged.
            int target = this.findTarget(0);
            if(target == 0) {
               this.uiState = 300000;
            } else if(target == 1) {
               this.uiState = 400000;
               Tower tower = (Tower)this.towers.elementAt(this.selectedIndex);
               // Airborne towers get the menu whose first item moves them; others get the menu
               // whose first item picks an attack target.
               if(!Tower.airborne[tower.towerType]) {
                  this.activeMenu = this.towerMenu;
               } else {
                  this.activeMenu = this.airTowerMenu;
               }
            }
         }
      } else if(this.uiState == 300000) {
         if(action == keyBack) {
            this.cursorMode = 0;
            this.uiState = 100001;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.player.commandMenu.scrollUp();
            } else if(action == DOWN) {
               this.player.commandMenu.scrollDown();
            }
         } else {
            // Choice 0 switches to target picking with cursor mode 1, choice 2 to moving the hero
            // with mode 2; back and choice 6 restore the idle view with cursor mode 0.
            int choice = this.player.commandMenu.getSelectedIndex();
            if(choice == 0) {
               this.cursorMode = 1;
               this.uiState = 300001;
            } else if(choice == 1) {
               this.uiState = 300005;
            } else if(choice == 2) {
               this.cursorMode = 2;
               this.uiState = 300003;
            } else if(choice == 3) {
               this.uiState = 300004;
            } else if(choice == 4) {
               this.uiState = 200000;
            } else if(choice == 6) {
               this.cursorMode = 0;
               this.uiState = 100001;
            } else if(choice == 5) {
               this.uiState = 300008;
            }
         }
      } else if(this.uiState == 300001) {
         if(action == keyBack) {
            this.uiState = 300000;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.cursorY -= cursorSize;
               this.cursorY = Math.max(this.cursorY, this.viewY + cursorSize);
            } else if(action == DOWN) {
               this.cursorY += cursorSize;
               this.cursorY = Math.min(this.cursorY, this.viewY + this.getHeight() - cursorSize);
            } else if(action == LEFT) {
               this.cursorX -= cursorSize;
               this.cursorX = Math.max(this.cursorX, this.viewX + cursorSize);
            } else if(action == RIGHT) {
               this.cursorX += cursorSize;
               this.cursorX = Math.min(this.cursorX, this.viewX + this.getWidth() - cursorSize);
            }
         } else if(this.findTarget(1) == 2) {
            Monster monster = (Monster)this.enemies.elementAt(this.selectedEnemyIndex);
            int dx = this.player.posX - monster.posX;
            int dy = this.player.posY - monster.posY;
            if(dx * dx + dy * dy < this.player.getRange() * this.player.getRange()) {
               this.cursorMode = 0;
               this.uiState = 100001;
               this.player.targetIndex = this.selectedEnemyIndex;
            } else {
               this.addLog("不在攻击范围内!");
            }
         }
      } else if(this.uiState == 300005) {
         if(action == keyBack) {
            this.uiState = 300000;
         } else if(action == UP) {
            this.player.buildMenu.scrollUp();
         } else if(action == DOWN) {
            this.player.buildMenu.scrollDown();
         } else if(action == FIRE || action == keySelect) {
            this.selectedTowerType = this.player.buildMenu.getSelectedIndex();
            if(this.selectedTowerType == 5) {
               this.cursorMode = 0;
               this.uiState = 100001;
            } else if(this.player.crystals >= Tower.upgradeCost[this.selectedTowerType][0]) {
               // Type 4 uses cursor mode 3, drawn without the build test; the other types use mode
               // 2, whose sprite shows whether canBuildHere passes.
               if(this.selectedTowerType == 4) {
                  this.cursorMode = 3;
               } else {
                  this.cursorMode = 2;
               }

               this.uiState = 300002;
            } else {
               this.addLog("晶石不足!");
            }
         }
      } else if(this.uiState == 300002) {
         if(action == keyBack) {
            this.uiState = 300000;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.cursorY -= cursorSize;
               this.cursorY = Math.max(this.cursorY, cursorSize);
               if(this.cursorY - 12 < this.viewY) {
                  this.viewY = this.cursorY - cursorSize;
               }
            } else if(action == DOWN) {
               this.cursorY += cursorSize;
               this.cursorY = Math.min(this.cursorY, 12 + (this.gameMap.rows - 1) * this.gameMap.tileSize);
               if(this.cursorY + cursorSize > this.viewY + this.getHeight()) {
                  this.viewY = this.cursorY + cursorSize - this.getHeight();
               }
            } else if(action == LEFT) {
               this.cursorX -= cursorSize;
               this.cursorX = Math.max(this.cursorX, cursorSize);
               if(this.cursorX - cursorSize < this.viewX) {
                  this.viewX = this.cursorX - cursorSize;
               }
            } else if(action == RIGHT) {
               this.cursorX += cursorSize;
               this.cursorX = Math.min(this.cursorX, cursorSize + (this.gameMap.columns - 1) * this.gameMap.tileSize);
               if(this.cursorX + cursorSize > this.viewX + this.getWidth()) {
                  this.viewX = this.cursorX + cursorSize - this.getWidth();
               }
            }
         } else if(Tower.airborne[this.selectedTowerType] || this.canBuildHere()) {
            Tower tower = new Tower(this.cursorX, this.cursorY, this.selectedTowerType, this.midlet);
            this.towers.addElement(tower);
            this.player.crystals -= Tower.upgradeCost[this.selectedTowerType][0];
            this.cursorMode = 0;
            this.uiState = 100001;
         } else {
            this.addLog("不能在此建造！");
         }
      } else if(this.uiState == 300003) {
         if(action == keyBack) {
            this.uiState = 300000;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.cursorY -= cursorSize;
               this.cursorY = Math.max(this.cursorY, cursorSize);
               if(this.cursorY - 12 < this.viewY) {
                  this.viewY = this.cursorY - cursorSize;
               }
            } else if(action == DOWN) {
               this.cursorY += cursorSize;
               this.cursorY = Math.min(this.cursorY, 12 + (this.gameMap.rows - 1) * this.gameMap.tileSize);
               if(this.cursorY + cursorSize > this.viewY + this.getHeight()) {
                  this.viewY = this.cursorY + cursorSize - this.getHeight();
               }
            } else if(action == LEFT) {
               this.cursorX -= cursorSize;
               this.cursorX = Math.max(this.cursorX, cursorSize);
               if(this.cursorX - cursorSize < this.viewX) {
                  this.viewX = this.cursorX - cursorSize;
               }
            } else if(action == RIGHT) {
               this.cursorX += cursorSize;
               this.cursorX = Math.min(this.cursorX, cursorSize + (this.gameMap.columns - 1) * this.gameMap.tileSize);
               if(this.cursorX + cursorSize > this.viewX + this.getWidth()) {
                  this.viewX = this.cursorX + cursorSize - this.getWidth();
               }
            }
         } else if(this.canBuildHere()) {
            this.player.setPosition(this.cursorX, this.cursorY);
            this.cursorMode = 0;
            this.uiState = 100001;
         } else {
            this.addLog("不能移动到此！");
         }
      } else if(this.uiState == 300004) {
         if(action == keyBack) {
            this.uiState = 300000;
         } else if(action == UP) {
            if(this.midlet.canScrollUp()) {
               this.midlet.scrollUp();
            }
         } else if(action == DOWN && this.midlet.canScrollDown()) {
            this.midlet.scrollDown();
         }
      } else if(this.uiState == 300008) {
         if(action == UP) {
            this.player.cheatMenu.scrollUp();
         } else if(action == DOWN) {
            this.player.cheatMenu.scrollDown();
         } else if(action == FIRE || action == keySelect) {
            int choice = this.player.cheatMenu.getSelectedIndex();
            if(choice == 0) {
               if((this.unlockBits & vipUnlockFlag) != 0) {
                  this.uiState = 300009;
               } else {
                  this.returnState = this.sceneState;
                  this.sceneState = 100008;
                  this.dialogText = "您还未开通查看秘籍功能,是否发短信开通?(短信收费一元)";
               }
            } else if(choice == 1) {
               this.uiState = 300006;
            }
         } else if(action == keyBack) {
            this.uiState = 300000;
         }
      } else if(this.uiState == 300009) {
         if(action == UP) {
            this.midlet.scrollUp();
         } else if(action == DOWN) {
            this.midlet.scrollDown();
         } else if(action == keyBack) {
            this.uiState = 300008;
         }
      } else if(this.uiState == 300006) {
         // Digits are matched by keyCode before any action test, so a number key that the device
         // also maps to a game action still types its digit.
         if(keyCode == KEY_NUM0) {
            this.codeInput = this.codeInput + "0";
         } else if(keyCode == KEY_NUM1) {
            this.codeInput = this.codeInput + "1";
         } else if(keyCode == KEY_NUM2) {
            this.codeInput = this.codeInput + "2";
         } else if(keyCode == KEY_NUM3) {
            this.codeInput = this.codeInput + "3";
         } else if(keyCode == KEY_NUM4) {
            this.codeInput = this.codeInput + "4";
         } else if(keyCode == KEY_NUM5) {
            this.codeInput = this.codeInput + "5";
         } else if(keyCode == KEY_NUM6) {
            this.codeInput = this.codeInput + "6";
         } else if(keyCode == KEY_NUM7) {
            this.codeInput = this.codeInput + "7";
         } else if(keyCode == KEY_NUM8) {
            this.codeInput = this.codeInput + "8";
         } else if(keyCode == KEY_NUM9) {
            this.codeInput = this.codeInput + "9";
         } else if(action != FIRE && action != keySelect) {
            // Back deletes the last digit, or leaves code entry when nothing is typed.
            if(action == keyBack) {
               if(this.codeInput.length() == 0) {
                  this.cursorMode = 0;
                  this.uiState = 100001;
               } else {
                  this.codeInput = this.codeInput.substring(0, this.codeInput.length() - 1);
               }
            }
         } else {
            // FIRE or left soft key try the code; an unmatched code only clears the input.
            this.applyCheat();
            this.cursorMode = 0;
            this.uiState = 100001;
         }
      } else if(this.uiState == 400000) {
         if(action == keyBack) {
            this.cursorMode = 0;
            this.uiState = 100001;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.activeMenu.scrollUp();
            } else if(action == DOWN) {
               this.activeMenu.scrollDown();
            }
         } else {
            Tower tower = (Tower)this.towers.elementAt(this.selectedIndex);
            int choice = this.activeMenu.getSelectedIndex();
            // Airborne towers go to free movement (uiState 400002, cursor mode 3); others go to
            // picking a monster (uiState 400003, cursor mode 1).
            if(choice == 0) {
               if(Tower.airborne[tower.towerType]) {
                  this.cursorMode = 3;
                  this.uiState = 400002;
               } else {
                  this.cursorMode = 1;
                  this.uiState = 400003;
               }
            } else if(choice == 1) {
               // Level n + 1 costs Tower.upgradeCost[type][n + 1], and maxLevel stops the level,
               // so the index never passes maxLevel. Example: a level-1 tower needs
               // upgradeCost[type][2] crystals.
               if(tower.level < Tower.maxLevel[tower.towerType]) {
                  if(this.player.crystals >= Tower.upgradeCost[tower.towerType][tower.level + 1]) {
                     this.player.crystals -= Tower.upgradeCost[tower.towerType][tower.level + 1];
                     ++tower.level;
                     // Restarts the tower's upgrade effect from Tower.startCount.
                     tower.flashTimer = Tower.startCount;
                     this.cursorMode = 0;
                     this.uiState = 100001;
                  } else {
                     this.addLog("晶石不足!");
                  }
               } else {
                  this.addLog("已经是最高级!");
               }
            } else if(choice == 2) {
               this.uiState = 400001;
            } else if(choice == 3) {
               this.cursorMode = 0;
               this.uiState = 100001;
            }
         }
      } else if(this.uiState == 400001) {
         if(action == keyBack) {
            this.cursorMode = 0;
            this.uiState = 400000;
         } else if(action == UP) {
            if(this.midlet.canScrollUp()) {
               this.midlet.scrollUp();
            }
         } else if(action == DOWN && this.midlet.canScrollDown()) {
            this.midlet.scrollDown();
         }
      } else if(this.uiState == 400003) {
         // Same clamped cursor as hero targeting, but range is measured from the tower.
         Tower tower = (Tower)this.towers.elementAt(this.selectedIndex);
         if(action == keyBack) {
            this.uiState = 400000;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.cursorY -= cursorSize;
               this.cursorY = Math.max(this.cursorY, this.viewY + cursorSize);
            } else if(action == DOWN) {
               this.cursorY += cursorSize;
               this.cursorY = Math.min(this.cursorY, this.viewY + this.getHeight() - cursorSize);
            } else if(action == LEFT) {
               this.cursorX -= cursorSize;
               this.cursorX = Math.max(this.cursorX, this.viewX + cursorSize);
            } else if(action == RIGHT) {
               this.cursorX += cursorSize;
               this.cursorX = Math.min(this.cursorX, this.viewX + this.getWidth() - cursorSize);
            }
         } else if(this.findTarget(1) == 2) {
            Monster monster = (Monster)this.enemies.elementAt(this.selectedEnemyIndex);
            // Tower positions are stored times 1000, so dividing gives pixels comparable with the
            // monster's.
            int dx = tower.curX / 1000 - monster.posX;
            int dy = tower.curY / 1000 - monster.posY;
            if(dx * dx + dy * dy < tower.getRange() * tower.getRange()) {
               this.cursorMode = 0;
               this.uiState = 100001;
               tower.targetIndex = this.selectedEnemyIndex;
            } else {
               this.addLog("不在攻击范围内!");
            }
         }
      } else if(this.uiState == 400002) {
         // Moving an airborne tower: any map point is accepted and handed to setTarget, with no
         // build test.
         Tower tower = (Tower)this.towers.elementAt(this.selectedIndex);
         if(action == keyBack) {
            this.uiState = 300000;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.cursorY -= cursorSize;
               this.cursorY = Math.max(this.cursorY, cursorSize);
               if(this.cursorY - 12 < this.viewY) {
                  this.viewY = this.cursorY - cursorSize;
               }
            } else if(action == DOWN) {
               this.cursorY += cursorSize;
               this.cursorY = Math.min(this.cursorY, 12 + (this.gameMap.rows - 1) * this.gameMap.tileSize);
               if(this.cursorY + cursorSize > this.viewY + this.getHeight()) {
                  this.viewY = this.cursorY + cursorSize - this.getHeight();
               }
            } else if(action == LEFT) {
               this.cursorX -= cursorSize;
               this.cursorX = Math.max(this.cursorX, cursorSize);
               if(this.cursorX - cursorSize < this.viewX) {
                  this.viewX = this.cursorX - cursorSize;
               }
            } else if(action == RIGHT) {
               this.cursorX += cursorSize;
               this.cursorX = Math.min(this.cursorX, cursorSize + (this.gameMap.columns - 1) * this.gameMap.tileSize);
               if(this.cursorX + cursorSize > this.viewX + this.getWidth()) {
                  this.viewX = this.cursorX + cursorSize - this.getWidth();
               }
            }
         } else {
            tower.setTarget(this.cursorX, this.cursorY);
            this.cursorMode = 0;
            this.uiState = 100001;
         }
      } else if(this.uiState == 200000) {
         if(action == keyBack) {
            this.cursorMode = 0;
            this.uiState = 100001;
         } else if(action != FIRE && action != keySelect) {
            if(action == UP) {
               this.cityData.panel.scrollUp();
            } else if(action == DOWN) {
               this.cityData.panel.scrollDown();
            }
         } else {
            int choice = this.cityData.panel.getSelectedIndex();
            if(choice == 0) {
               // The castle can rise until the last entry of castleNames, and the next level's
               // entry in castleCosts is its price.
               if(this.cityData.castleLevel < CastleState.castleNames.length - 1) {
                  if(this.player.crystals >= CastleState.castleCosts[this.cityData.castleLevel + 1]) {
                     this.player.crystals -= CastleState.castleCosts[this.cityData.castleLevel + 1];
                     this.cityData.castleLevel++;
                  } else {
                     this.addLog("升级主城防御晶石不足!");
                  }
               } else {
                  this.addLog("主城已是最高级!");
               }
            } else if(choice == 1) {
               this.uiState = 200001;
            } else if(choice == 2) {
               // Speed, power and remote upgrades need both the next level's cost and a castle
               // level at least as high as the matching table entry (speedCastleLevels,
               // powerCastleLevels, remoteCastleLevels).
               if(this.cityData.speedLevel < CastleState.speedCastleLevels.length - 1) {
                  if(this.cityData.castleLevel >= CastleState.speedCastleLevels[this.cityData.speedLevel + 1]) {
                     if(this.player.crystals >= CastleState.speedCosts[this.cityData.speedLevel + 1]) {
                        this.player.crystals -= CastleState.speedCosts[this.cityData.speedLevel + 1];
                        this.cityData.speedLevel++;
                     } else {
                        this.addLog("升级速度神晶晶石不足!");
                     }
                  } else {
                     this.addLog("条件不足,升级失败!");
                  }
               } else {
                  this.addLog("速度神晶已是最高级!");
               }
            } else if(choice == 3) {
               if(this.cityData.powerLevel < CastleState.powerCastleLevels.length - 1) {
                  if(this.cityData.castleLevel >= CastleState.powerCastleLevels[this.cityData.powerLevel + 1]) {
                     if(this.player.crystals >= CastleState.powerCosts[this.cityData.powerLevel + 1]) {
                        this.player.crystals -= CastleState.powerCosts[this.cityData.powerLevel + 1];
                        this.cityData.powerLevel++;
                     } else {
                        this.addLog("升级力量神晶晶石不足!");
                     }
                  } else {
                     this.addLog("条件不足,升级失败!");
                  }
               } else {
                  this.addLog("力量神晶已是最高级!");
               }
            } else if(choice == 4) {
               if(this.cityData.remoteLevel < CastleState.remoteCastleLevels.length - 1) {
                  if(this.cityData.castleLevel >= CastleState.remoteCastleLevels[this.cityData.remoteLevel + 1]) {
                     if(this.player.crystals >= CastleState.remoteCosts[this.cityData.remoteLevel + 1]) {
                        this.player.crystals -= CastleState.remoteCosts[this.cityData.remoteLevel + 1];
                        this.cityData.remoteLevel++;
                     } else {
                        this.addLog("升级远程神晶晶石不足!");
                     }
                  } else {
                     this.addLog("条件不足,升级失败!");
                  }
               } else {
                  this.addLog("远程神晶已是最高级!");
               }
            } else if(choice == 5) {
               // The shop opens only once the castle has reached CastleState.maxLevel.
               if(this.cityData.castleLevel >= CastleState.maxLevel) {
                  this.uiState = 600000;
               } else {
                  this.addLog("主城升级到\"神之圣地\"才能进入商店!");
               }
            } else if(choice == 6) {
               this.cursorMode = 0;
               this.uiState = 100001;
            }
         }
      } else if(this.uiState == 300007) {
         // Controls help after the intro; back returns to idle play.
         if(action == UP) {
            this.midlet.scrollUp();
         } else if(action == DOWN) {
            this.midlet.scrollDown();
         } else if(action == keyBack) {
            this.uiState = 100001;
         }
      } else if(this.uiState == 200001) {
         if(action == UP) {
            this.midlet.scrollUp();
         } else if(action == DOWN) {
            this.midlet.scrollDown();
         } else if(action == keyBack) {
            this.uiState = 200000;
         }
      } else if(this.uiState == 700000) {
         // Game over and ending take FIRE only once the fade has reached phase 2, then show the
         // title.
         if(this.fadePhase == 2 && action == FIRE) {
            this.sceneState = 100001;
         }
      } else if(this.uiState == 700001) {
         if(this.fadePhase == 2 && action == FIRE) {
            this.sceneState = 100001;
         }
      } else if(this.uiState == 600000) {
         if(action == keyBack) {
            this.uiState = 200000;
         } else if(action == UP) {
            this.shopMenu.scrollUp();
         } else if(action == DOWN) {
            this.shopMenu.scrollDown();
         } else if(action == FIRE || action == keySelect) {
            this.shopItem = this.shopMenu.getSelectedIndex();
            this.uiState = 600001;
         }
      } else if(this.uiState == 600001) {
         if(action == UP) {
            this.midlet.scrollUp();
         } else if(action == DOWN) {
            this.midlet.scrollDown();
         } else if(action != FIRE && action != keySelect) {
            if(action == keyBack) {
               this.uiState = 600000;
            }
         } else if(this.player.crystals >= CastleState.itemPrices[this.shopItem]) {
            this.uiState = 600002;
         } else {
            this.uiState = 600006;
         }
      } else if(this.uiState == 600006) {
         if(action == FIRE || action == keySelect || action == keyBack) {
            this.uiState = 600000;
         }
      } else if(this.uiState == 600002) {
         if(action == UP) {
            this.midlet.scrollUp();
         } else if(action == DOWN) {
            this.midlet.scrollDown();
         } else if(action != FIRE && action != keySelect) {
            if(action == keyBack) {
               this.uiState = 600000;
            }
         } else if(this.shopItem <= 2) {
            if((this.player.flags & Hero.equipFlags[this.shopItem]) == 0) {
               this.player.flags += Hero.equipFlags[this.shopItem];
               this.player.crystals -= CastleState.itemPrices[this.shopItem];
               this.uiState = 600003;
            } else {
               this.uiState = 600004;
            }
         } else if((this.player.flags & Hero.equipFlags[3]) == 0 && (this.player.flags & Hero.equipFlags[4]) == 0) {
            this.player.flags += Hero.equipFlags[this.shopItem];
            this.player.crystals -= CastleState.itemPrices[this.shopItem];
            this.uiState = 600003;
         } else if((this.player.flags & Hero.equipFlags[this.shopItem]) != 0) {
            this.uiState = 600004;
         } else {
            this.uiState = 600005;
         }
      } else if(this.uiState == 600003) {
         if(action == FIRE || action == keySelect || action == keyBack) {
            this.uiState = 600000;
         }
      } else if(this.uiState == 600004) {
         if(action == keyBack) {
            this.uiState = 600000;
         }
      } else if(this.uiState == 600005) {
         if(action == keyBack) {
            this.uiState = 600000;
         } else if(action == keySelect || action == FIRE) {
            // This state is reached only while the other of items 3 and 4 is held, so adding one
            // flag and subtracting the other swaps them.
            this.player.flags += Hero.equipFlags[this.shopItem];
            if(this.shopItem == 3) {
               this.player.flags -= Hero.equipFlags[4];
            } else {
               this.player.flags -= Hero.equipFlags[3];
            }

            this.player.crystals -= CastleState.itemPrices[this.shopItem];
            this.uiState = 600003;
         }
      } else if(this.uiState == 100002) {
         // Minimap; only '#' closes it, and the world keeps updating behind it.
         if(keyCode == KEY_POUND) {
            this.uiState = 100001;
         }
      }

   }

   /**
    * Pause menu in scene 300000: back or item 0 resume, 1 saves and shows the saved screen, 2
    * shows /help.txt, 3 releases the level's images and returns to the title.
    */
   private void handleMainMenuKey(int action) {
      if(action == UP) {
         this.startMenu.scrollUp();
      } else if(action == DOWN) {
         this.startMenu.scrollDown();
      } else if(action == keyBack) {
         this.sceneState = 200001;
      } else if(action == keySelect || action == FIRE) {
         int choice = this.startMenu.getSelectedIndex();
         if(choice == 0) {
            this.sceneState = 200001;
         } else if(choice == 1) {
            // saveGameState returns nothing and swallows errors, so the saved screen appears
            // whatever the outcome.
            this.saveGameState();
            this.sceneState = 300001;
         } else if(choice == 2) {
            this.helpContent = this.readTextResource("/help.txt");
            this.sceneState = 300003;
         } else if(choice == 3) {
            // Leaving to the title drops every cached level image, TileMap's included; the next
            // level loads them again.
            TileMap.releaseImages();
            Monster.releaseOgreImages();
            Tower.unloadImages();
            freeMapPreview();
            Bullet.releaseImages();
            freeEndingImages();
            freeHudImages();
            freeArrowImages();
            freeSoftKeys();
            this.sceneState = 100001;
         }
      }

   }

   /**
    * Back from the saved screen resumes play.
    */
   private void handleSaveDoneKey(int action) {
      if(action == keyBack) {
         this.sceneState = 200001;
      }

   }

   /**
    * Scene 300002: FIRE flips soundOn and stores it, back or left soft key return to the pause
    * menu.
    */
   private void handleSoundOptionKey(int action) {
      if(action != keyBack && action != keySelect) {
         if(action == FIRE) {
            this.soundOn = !this.soundOn;
            this.saveStore.saveSoundSetting(this.soundOn);
         }
      } else {
         this.sceneState = 300000;
      }

   }

   /**
    * Shared by the about and help scenes opened from the title; back or left soft key return to
    * the title.
    */
   private void handleInfoKey(int action) {
      if(action == UP) {
         this.midlet.scrollUp();
      } else if(action == DOWN) {
         this.midlet.scrollDown();
      } else if(action == keyBack || action == keySelect) {
         this.sceneState = 100001;
      }

   }

   /**
    * Title menu: 0 new game (mode select), 1 continue from the save, 2 the screen where FIRE
    * toggles sound, 3 help, 4 about, 5 exit.
    */
   private void handleHomeMenuKey(int action) {
      if(action == UP) {
         this.mainMenu.scrollUp();
      } else if(action == DOWN) {
         this.mainMenu.scrollDown();
      } else if(action == FIRE || action == keySelect) {
         int choice = this.mainMenu.getSelectedIndex();
         if(choice == 0) {
            this.sceneState = 100002;
         } else if(choice == 1) {
            // The save holds no map data, so after loadGame the TileMap, log list and route
            // reference are rebuilt from mapIndex, and the loading scene then reloads sprite
            // images.
            if(this.loadGame()) {
               this.logMessages = new Vector(0);
               this.gameMap = new TileMap();
               this.gameMap.loadMap(this.mapPaths[this.mapIndex]);
               this.gameMap.loadCollision(this.coverPaths[this.mapIndex]);
               TileMap.loadImages(this.mapIndex);
               this.routePoints = defaultRoutes;
               this.sceneState = 300005;
               this.loadStep = 0;
               this.uiState = 100001;
            } else {
               this.sceneState = 300004;
            }
         } else if(choice == 2) {
            this.sceneState = 100006;
         } else if(choice == 3) {
            this.helpContent = this.readTextResource("/help.txt");
            this.sceneState = 100005;
         } else if(choice == 4) {
            this.helpContent = this.readTextResource("/about.txt");
            this.sceneState = 100004;
         } else if(choice == 5) {
            // Ends the MIDlet directly; destroyApp is not called by notifyDestroyed.
            this.midlet.notifyDestroyed();
         }
      }

   }

   /**
    * Mode select: choices 0 to 2 are modes and 3 goes back. A locked mode still sets modeIndex and
    * mapIndex first, so a successful SMS in handleSmsKey can unlock that mode and continue.
    */
   private void handleModeSelectKey(int action) {
      if(action == UP) {
         this.modeMenu.scrollUp();
      } else if(action == DOWN) {
         this.modeMenu.scrollDown();
      } else if(action == FIRE || action == keySelect) {
         int choice = this.modeMenu.getSelectedIndex();
         if(choice < 3) {
            if((this.unlockBits & extraUnlockFlags[choice]) != 0) {
               this.modeIndex = choice;
               this.mapIndex = 0;
               MainMenuScreen.releaseMenuImages();
               MainMenuScreen.releaseButtonImages();
               this.sceneState = 100003;
            } else {
               this.modeIndex = choice;
               this.mapIndex = 0;
               this.returnState = 100002;
               this.sceneState = 100008;
               this.dialogText = "您还未开通" + modeLabels[choice] + ",是否发短信开通?(短信收费一元)";
            }
         } else {
            // Leaving toward the title frees the map-select images.
            freeMapTiles();
            this.sceneState = 100001;
         }
      } else if(action == keyBack) {
         freeMapTiles();
         this.sceneState = 100001;
      }

   }

   /**
    * Low-balance screen: back returns to whatever scene returnState holds.
    */
   private void handleReturnKey(int action) {
      if(action == keyBack) {
         this.sceneState = this.returnState;
      }

   }

   private void handleNoRecordKey(int action) {
      if(action == keyBack) {
         this.sceneState = 100001;
      }

   }

   private void handleNotEnoughKey(int action) {
      if(action == keyBack) {
         this.sceneState = 100001;
      }

   }

   /**
    * Outside story mode UP and DOWN cycle through the five maps with wrap-around: DOWN from 0
    * gives (-1 + 5) % 5 = 4. In story mode only the map reached by progression can be started.
    * Both branches start a level the same way.
    */
   private void handleMapSelectKey(int action) {
      if(this.modeIndex != 0) {
         if(action == DOWN) {
            --this.mapIndex;
            this.mapIndex = (this.mapIndex + 5) % 5;
         } else if(action == UP) {
            ++this.mapIndex;
            this.mapIndex = (this.mapIndex + 5) % 5;
         } else if(action == FIRE || action == keySelect) {
            if((this.unlockBits & unlockFlags[this.mapIndex]) != 0) {
               // startLevel builds the level before menu images are freed; map 0 opens with the
               // intro, other maps start in idle play, and scene 300005 loads sprites over two
               // frames.
               this.startLevel();
               freeMapTiles();
               MainMenuScreen.releaseMenuImages();
               MainMenuScreen.releaseButtonImages();
               if(this.mapIndex == 0) {
                  this.uiState = 100000;
               } else {
                  this.uiState = 100001;
               }

               this.sceneState = 300005;
               this.loadStep = 0;
            } else {
               // returnState 100003 tells handleSmsKey to unlock this map and start it once the
               // send succeeds.
               this.returnState = this.sceneState;
               this.sceneState = 100008;
               this.dialogText = "您还未开通地图:" + mapNames[this.mapIndex] + ",是否发短信开通?(短信收费一元)";
            }
         } else if(action == keyBack) {
            this.sceneState = 100002;
         }
      } else if(action == FIRE || action == keySelect) {
         if((this.unlockBits & unlockFlags[this.mapIndex]) != 0) {
            this.startLevel();
            freeMapTiles();
            MainMenuScreen.releaseMenuImages();
            MainMenuScreen.releaseButtonImages();
            if(this.mapIndex == 0) {
               this.uiState = 100000;
            } else {
               this.uiState = 100001;
            }

            this.sceneState = 300005;
            this.loadStep = 0;
         } else {
            this.returnState = this.sceneState;
            this.sceneState = 100008;
            this.dialogText = "您还未开通地图:" + mapNames[this.mapIndex] + ",是否发短信开通?(短信收费一元)";
         }
      } else if(action == keyBack) {
         this.sceneState = 100002;
      }

   }

   /**
    * keyBack cancels; the left soft key or FIRE (game action value 8) sends. A result of 0 grants
    * the unlock, 1 goes back, 2 shows the low-balance screen.
    */
   private void handleSmsKey(int action) {
      if(action == 900002) {
         this.sceneState = this.returnState;
      } else if(action == 900001 || action == 8) {
         int result = this.smsSender.send();
         this.dialogText = "发送中...";
         this.repaint();
         if(result == 0) {
            // returnState tells where the dialog came from: 100002 mode select, 100003 map select,
            // 200001 the in-game cheat menu. Adding the flag sets its bit because each dialog
            // opens only while that bit is clear.
            if(this.returnState == 100002) {
               this.unlockBits += extraUnlockFlags[this.modeIndex];
               MainMenuScreen.releaseMenuImages();
               MainMenuScreen.releaseButtonImages();
               this.sceneState = 100003;
            } else if(this.returnState == 100003) {
               this.unlockBits += unlockFlags[this.mapIndex];
               this.startLevel();
               freeMapTiles();
               MainMenuScreen.releaseMenuImages();
               MainMenuScreen.releaseButtonImages();
               this.uiState = 100001;
               this.sceneState = 300005;
               this.loadStep = 0;
            } else if(this.returnState == 200001) {
               this.unlockBits += vipUnlockFlag;
               this.sceneState = this.returnState;
               this.uiState = 300009;
            }

            // New bits are stored immediately, so a purchase persists without a game save.
            this.saveUnlockBits();
         } else if(result == 1) {
            this.sceneState = this.returnState;
         } else if(result == 2) {
            this.sceneState = 100009;
         }
      }

   }

   /**
    * Scene 100006: FIRE flips soundOn and stores it; back or left soft key return to the title.
    */
   private void handleSoundReturnKey(int action) {
      if(action != keyBack && action != keySelect) {
         if(action == FIRE) {
            this.soundOn = !this.soundOn;
            this.saveStore.saveSoundSetting(this.soundOn);
         }
      } else {
         this.sceneState = 100001;
      }

   }

   /**
    * The typed digits are parsed and compared with cheatCodes in order; the first match applies
    * its effect and logs its message.
    */
   private void applyCheat() {
      int code = parseLeadingInt(this.codeInput);

      for(int i = 0; i < cheatCodes.length; ++i) {
         if(code == cheatCodes[i]) {
            if(i == 0) {
               this.player.crystals += 1000;
            } else if(i == 1) {
               this.player.exp += 100;
               // At most one level per use: exp must exceed the next level's threshold in column 4
               // of Hero.levelTable, and MAX_LEVEL stops the index from running past the table.
               if(this.player.level < Hero.MAX_LEVEL && this.player.exp > Hero.levelTable[1 + this.player.level][4]) {
                  this.player.level++;
                  this.player.effectTimer = Hero.levelUpEffectTime;
               }
            } else if(i == 2) {
               ++this.cityData.bonuses[0];
            } else if(i == 3) {
               ++this.cityData.bonuses[1];
            } else if(i == 4) {
               ++this.cityData.bonuses[2];
            } else if(i == 5) {
               // Castle level is capped at 5 here and held at 0 or more by code 4002; the bonus
               // counters likewise stay at 0 or more.
               ++this.cityData.castleLevel;
               this.cityData.castleLevel = Math.min(this.cityData.castleLevel, 5);
            } else if(i == 6) {
               this.player.crystals -= 1000;
               this.player.crystals = Math.max(0, this.player.crystals);
            } else if(i == 7) {
               this.cityData.bonuses[0]--;
               this.cityData.bonuses[0] = Math.max(this.cityData.bonuses[0], 0);
            } else if(i == 8) {
               this.cityData.bonuses[1]--;
               this.cityData.bonuses[1] = Math.max(this.cityData.bonuses[1], 0);
            } else if(i == 9) {
               this.cityData.bonuses[2]--;
               this.cityData.bonuses[2] = Math.max(this.cityData.bonuses[2], 0);
            } else if(i == 10) {
               this.cityData.castleLevel--;
               this.cityData.castleLevel = Math.max(this.cityData.castleLevel, 0);
            } else if(i == 11) {
               // Code 6666 sets the castle gold that monsters reaching the castle take away back
               // to 100.
               this.cityData.gold = 100;
            }

            this.addLog(cheatMessages[i]);
            break;
         }
      }

      // Input is cleared whether or not a code matched.
      this.codeInput = "";
   }

   /**
    * Arrows at the spawn point and at the route end (point length - 3), shifted into screen
    * coordinates.
    */
   private void drawRouteEnds(Graphics g) {
      loadArrowImages();
      g.drawImage(arrowImages[arrowIndices[this.mapIndex][0]], this.routePoints[this.mapIndex][0][0] - this.viewX, this.routePoints[this.mapIndex][0][1] - this.viewY, Graphics.HCENTER | Graphics.VCENTER);
      g.drawImage(arrowImages[arrowIndices[this.mapIndex][1]], this.routePoints[this.mapIndex][this.routePoints[this.mapIndex].length - 3][0] - this.viewX, this.routePoints[this.mapIndex][this.routePoints[this.mapIndex].length - 3][1] - this.viewY, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * In mode 2 canBuildHere runs every frame, so the cursor sprite shows whether placement would
    * succeed before FIRE is pressed.
    */
   private void drawCursor(Graphics g) {
      loadCursorImages();
      if(this.cursorMode == 3) {
         g.drawImage(cursorSprites[2], this.cursorX - this.viewX, this.cursorY - this.viewY, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.cursorMode < 2) {
         g.drawImage(cursorSprites[this.cursorMode], this.cursorX - this.viewX, this.cursorY - this.viewY, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.canBuildHere()) {
         g.drawImage(cursorSprites[this.cursorMode], this.cursorX - this.viewX, this.cursorY - this.viewY, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         g.drawImage(cursorSprites[0], this.cursorX - this.viewX, this.cursorY - this.viewY, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * Mode 1 draws both icons (done at left, cancel at right), mode 2 only cancel, any other value
    * nothing; the positions assume the fixed 176 x 208 size.
    */
   private void drawSoftKeys(Graphics g, int mode) {
      loadSoftKeyImages();
      if(mode == 1) {
         g.drawImage(softKeyIcons[0], 5, this.getHeight() - 18, Graphics.TOP | Graphics.LEFT);
         g.drawImage(softKeyIcons[1], this.getWidth() - 32, this.getHeight() - 18, Graphics.TOP | Graphics.LEFT);
      } else if(mode == 2) {
         g.drawImage(softKeyIcons[1], this.getWidth() - 32, this.getHeight() - 18, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Top bar: hudIcons[0] is tiled every 8 pixels, 176 / 8 + 1 = 23 copies from x = -2, then
    * crystals, castle gold and the wave as current / total.
    */
   public void drawHud(Graphics g) {
      loadHudImages();

      for(int i = 0; i < this.getWidth() / 8 + 1; ++i) {
         g.drawImage(hudIcons[0], 8 * i - 2, 0, Graphics.TOP | Graphics.LEFT);
      }

      g.drawImage(hudIcons[1], 8, 0, Graphics.TOP | Graphics.LEFT);
      GameMidlet.drawNumber(g, this.player.crystals, 21, 2);
      g.drawImage(hudIcons[2], 70, 0, Graphics.TOP | Graphics.LEFT);
      GameMidlet.drawNumber(g, this.cityData.gold, 85, 2);
      g.drawImage(hudIcons[3], 110, 0, Graphics.TOP | Graphics.LEFT);
      GameMidlet.drawNumber(g, this.waveIndex + 1, 128, 2);
      g.setColor(16774912);
      // A two-digit wave number pushes glyph 10 and the total 8 pixels right.
      if(this.waveIndex + 1 >= 10) {
         GameMidlet.drawDigit(g, 10, 143, 2);
         GameMidlet.drawNumber(g, waveParams[this.modeIndex][this.mapIndex][2], 150, 2);
      } else {
         GameMidlet.drawDigit(g, 10, 135, 2);
         GameMidlet.drawNumber(g, waveParams[this.modeIndex][this.mapIndex][2], 142, 2);
      }

   }

   /**
    * sceneState 200003 makes drawGameplay return right after the HUD, so the world stays frozen
    * under the message.
    */
   private void drawTaskComplete(Graphics g) {
      this.drawGameplay(g);
      g.setColor(16711680);
      g.drawString("任务完成！", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
      g.drawString("按确认键继续!", this.getWidth() / 2, this.getHeight() / 2 + 20, Graphics.HCENTER | Graphics.TOP);
   }

   private void drawLoading(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.setColor(16777215);
      g.drawString("装载图片!", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
      // Images load on the second frame, after the first frame has put the loading text on screen.
      if(this.loadStep > 0) {
         Hero.loadIcons();
         Monster.loadOgreImages();
         Monster.loadBloodImages();
         Bullet.loadImages();
         Tower.loadImages();
         this.sceneState = 200001;
      }

      ++this.loadStep;
   }

   /**
    * Draws one frame of play (map, route arrows, units in depth order, cursor, HUD), then, unless
    * a frozen state returns early, updates the wave, towers, monsters and hero and draws the
    * uiState overlay and the log lines.
    */
   private void drawGameplay(Graphics g) {
      // The intro state shows only the scrolling story text and updates nothing.
      if(this.uiState != 100000) {
         this.gameMap.drawMap(g, this.viewX, this.viewY, this.getWidth(), this.getHeight());
         this.drawRouteEnds(g);
         // Sorting by screenY makes monsters lower on screen paint over those above them.
         this.sortEnemiesByY();

         int i;
         Monster monster;
         Tower tower;
         // ground units first, then the hero, then flying units on top
         for(i = 0; i < this.enemies.size(); ++i) {
            monster = (Monster)this.enemies.elementAt(this.enemyDrawOrder[i]);
            // The first pass draws monsters whose flyingFlags entry is not 1, the later pass those
            // whose entry is not 0; both skip monsters whose box lies outside the view, with
            // screenX and screenY compared against viewX and viewY.
            if(Monster.flyingFlags[monster.type] != 1 && monster.screenX - monster.width / 2 <= this.viewX + this.getWidth() && monster.screenX + monster.width / 2 >= this.viewX && monster.screenY - monster.height / 2 <= this.viewY + this.getHeight() && monster.screenY + monster.height / 2 >= this.viewY) {
               monster.paint(g);
            }
         }

         for(i = 0; i < this.towers.size(); ++i) {
            tower = (Tower)this.towers.elementAt(i);
            // Visibility test for a tower box spriteWidth wide and spriteHeight tall, centred on
            // the tower's pixel position.
            if(!Tower.airborne[tower.towerType] && tower.curX / 1000 - tower.spriteWidth / 2 <= this.viewX + this.getWidth() && tower.curX / 1000 + tower.spriteWidth / 2 >= this.viewX && tower.curY / 1000 - tower.spriteHeight / 2 <= this.viewY + this.getHeight() && tower.curY / 1000 + tower.spriteHeight / 2 >= this.viewY) {
               tower.paint(g);
            }
         }

         this.player.render(g);

         for(i = 0; i < this.enemies.size(); ++i) {
            monster = (Monster)this.enemies.elementAt(this.enemyDrawOrder[i]);
            if(Monster.flyingFlags[monster.type] != 0 && monster.screenX - monster.width / 2 <= this.viewX + this.getWidth() && monster.screenX + monster.width / 2 >= this.viewX && monster.screenY - monster.height / 2 <= this.viewY + this.getHeight() && monster.screenY + monster.height / 2 >= this.viewY) {
               monster.paint(g);
            }
         }

         for(i = 0; i < this.towers.size(); ++i) {
            tower = (Tower)this.towers.elementAt(i);
            if(Tower.airborne[tower.towerType] && tower.curX / 1000 - tower.spriteWidth / 2 <= this.viewX + this.getWidth() && tower.curX / 1000 + tower.spriteWidth / 2 >= this.viewX && tower.curY / 1000 - tower.spriteHeight / 2 <= this.viewY + this.getHeight() && tower.curY / 1000 + tower.spriteHeight / 2 >= this.viewY) {
               tower.paint(g);
            }
         }

         this.drawCursor(g);
         this.drawHud(g);
         // Task complete, game over, ending and the controls help panel return before the updates,
         // which freezes the world beneath them.
         if(this.sceneState == 200003) {
            return;
         }

         if(this.uiState == 700000) {
            this.drawGameOver(g);
            return;
         }

         if(this.uiState == 700001) {
            this.drawEnding(g);
            return;
         }

         if(this.uiState == 300007) {
            // flashTimer lets 11 frames of play run before the help panel covers the map.
            if(this.flashTimer > 10) {
               this.drawControlsHelp(g);
               return;
            }

            ++this.flashTimer;
         }

         // Updates run after drawing, so each frame shows the state from before its own movement.
         // The wave waits while the world is frozen; a monster it spawns is sorted and drawn from
         // the next frame.
         this.updateWave();
         for(i = 0; i < this.towers.size(); ++i) {
            ((Tower)this.towers.elementAt(i)).update();
         }

         for(i = 0; i < this.enemies.size(); ++i) {
            monster = (Monster)this.enemies.elementAt(i);
            monster.update();
            // a monster reaching the end of its route damages the castle
            if(!monster.dead && monster.pathIndex == this.routePoints[this.midlet.canvas.mapIndex].length - 3) {
               monster.dead = true;
               // deathTicks must run out before allEnemiesDone counts this monster as finished.
               monster.deathTicks = 2;
               // Only attack above the castle's defense costs gold. Example: attack 10 against
               // defense 4 takes 6 gold; attack 3 takes nothing.
               if(monster.attack > CastleState.castleDefense[this.cityData.castleLevel]) {
                  this.cityData.gold -= monster.attack - CastleState.castleDefense[this.cityData.castleLevel];
               }

               // At 0 gold or less the game-over fade starts and the method returns at once, so
               // later monsters, the hero and the overlay skip this frame.
               if(this.cityData.gold <= 0) {
                  this.resetFadeState();
                  this.uiState = 700000;
                  return;
               }
            }
         }

         this.player.update();
         // Each uiState's overlay is drawn over the updated world; idle play (100001) has none.
         if(this.uiState != 100001) {
            if(this.uiState == 300000) {
               this.player.commandMenu.paintPanel(g, 110, 156);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 300005) {
               loadHudImages();
               this.player.buildMenu.paintPanel(g, 134, 150);

               // One price line per tower type: the cost at x 110 and a crystal icon at x 127,
               // stepping by the menu's lineHeight from y 55.
               for(i = 0; i < Tower.bulletSpeed.length; ++i) {
                  GameMidlet.drawNumber(g, Tower.upgradeCost[i][0], 110, 55 + i * this.player.buildMenu.lineHeight);
                  g.drawImage(hudIcons[1], 127, 52 + i * this.player.buildMenu.lineHeight, Graphics.TOP | Graphics.LEFT);
               }

               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 300004) {
               this.player.drawInfo(g, 130, 170);
               this.drawSoftKeys(g, 2);
            } else if(this.uiState == 300008) {
               this.player.cheatMenu.paintPanel(g, 110, 90);
            } else if(this.uiState == 300009) {
               this.player.cheatMenu.paintPanelBorder(g, 146, 156);
               g.setColor(0);
               this.midlet.drawText(g, textLines, 35, 45, this.getWidth() - 70, this.getHeight() - 90);
               this.drawSoftKeys(g, 2);
            } else if(this.uiState == 300006) {
               g.setColor(0);
               g.drawString("输入秘籍:", this.getWidth() / 2, this.getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
               g.drawString(this.codeInput, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            } else if(this.uiState == 400000) {
               this.activeMenu.paintPanel(g, 110, 156);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 400001) {
               tower = (Tower)this.towers.elementAt(this.selectedIndex);
               tower.drawInfo(g, 130, 170);
               this.drawSoftKeys(g, 2);
            } else if(this.uiState == 200000) {
               this.cityData.panel.paintPanel(g, 110, 166);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 200001) {
               this.cityData.drawStats(g, 130, 170);
               this.drawSoftKeys(g, 2);
            } else if(this.uiState == 600000) {
               this.shopMenu.paintScreen(g);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 600001) {
               this.shopMenu.paintBackground(g);
               this.shopMenu.paintPanelBorder(g, 146, 156);
               g.setColor(0);
               this.midlet.drawText(g, CastleState.itemNames[this.shopItem] + "^" + CastleState.itemDescriptions[this.shopItem] + "^价格: " + CastleState.itemPrices[this.shopItem], 32, 50, 110, 120);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 600006) {
               this.shopMenu.paintBackground(g);
               this.shopMenu.paintPanelBorder(g, 146, 156);
               g.setColor(0);
               g.drawString("神晶不足!", this.getWidth() / 2, 50, Graphics.HCENTER | Graphics.TOP);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 600002) {
               this.shopMenu.paintBackground(g);
               this.shopMenu.paintPanelBorder(g, 146, 156);
               g.setColor(0);
               this.midlet.drawText(g, "是否购买" + CastleState.itemNames[this.shopItem] + "^(只能携带一种神晶弹.购买神晶弹会替换掉原先的神晶弹.)", 32, 50, 110, 120);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 600003) {
               this.shopMenu.paintBackground(g);
               this.shopMenu.paintPanelBorder(g, 146, 156);
               g.setColor(0);
               g.drawString("购买成功!", this.getWidth() / 2, 50, Graphics.HCENTER | Graphics.TOP);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 600004) {
               this.shopMenu.paintBackground(g);
               this.shopMenu.paintPanelBorder(g, 146, 156);
               g.setColor(0);
               g.drawString("已携带有此物品!", this.getWidth() / 2, 50, Graphics.HCENTER | Graphics.TOP);
               this.drawSoftKeys(g, 2);
            } else if(this.uiState == 600005) {
               this.shopMenu.paintBackground(g);
               this.shopMenu.paintPanelBorder(g, 146, 156);
               g.setColor(0);
               this.midlet.drawText(g, "已携带有一种神晶弹,是否要替换掉?", 32, 50, 110, 120);
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 300001 || this.uiState == 400003) {
               this.drawSoftKeys(g, 1);
            } else if(this.uiState == 100002) {
               this.drawMinimap(g);
            }
         }

         // The newest message sits lowest: with 3 messages, entry 2 is at y 188, entry 1 at 168
         // and entry 0 at 148.
         for(i = this.logMessages.size() - 1; i >= 0; --i) {
            g.setColor(16711680);
            g.drawString((String)this.logMessages.elementAt(i), 10, this.getHeight() - 20 * (this.logMessages.size() - i), Graphics.TOP | Graphics.LEFT);
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 220, 220);
         g.setColor(16777215);
         // The window's top is height - textScrollY - 20 and its height textScrollY, so the text
         // rises from the bottom as the window grows.
         this.midlet.drawText(g, introText, 8, this.getHeight() - this.textScrollY - 20, this.getWidth() - 16, this.textScrollY);
         if(this.midlet.canScrollDown()) {
            this.textScrollY += 2;
         }

         g.drawString("按确认键跳过!", this.getWidth() / 2, this.getHeight() - 19, Graphics.HCENTER | Graphics.TOP);
      }

   }

   private void drawMainMenu(Graphics g) {
      this.startMenu.paintScreen(g);
   }

   /**
    * The saved message is framed by modeMenu's background and border.
    */
   private void drawSaveDone(Graphics g) {
      if(this.modeMenu != null) {
         this.modeMenu.paintBackground(g);
         this.modeMenu.paintPanelBorder(g, 146, 156);
      }

      g.setColor(0);
      g.drawString("保存完毕!", this.getWidth() / 2, this.getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
      this.drawSoftKeys(g, 2);
   }

   private void drawHelp(Graphics g) {
      if(this.modeMenu != null) {
         this.modeMenu.paintBackground(g);
         this.modeMenu.paintPanelBorder(g, 146, 156);
      }

      g.setColor(0);
      this.midlet.drawText(g, this.helpContent, 35, 45, this.getWidth() - 70, this.getHeight() - 90);
      this.drawSoftKeys(g, 2);
   }

   /**
    * Loads the three splash images once and shows each for a range of frames: 1 to 11 the first,
    * 12 to 24 the second, 25 to 31 the third. An image that failed to load is skipped and the next
    * loaded one fills its slot. At frame 31 the images are dropped and the title appears.
    */
   public void drawSplash(Graphics g) {
      g.setColor(16777215);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());

      try {
         if(this.splashYdmw == null) {
            this.splashYdmw = Image.createImage("/ydmw.png");
         }

         if(this.splashBbx == null) {
            this.splashBbx = Image.createImage("/bbx.png");
         }

         if(this.splashLogo == null) {
            this.splashLogo = Image.createImage("/logo.png");
         }
      } catch (Exception e) {
         ;
      }

      ++this.splashTimer;
      if(this.splashTimer < 12 && this.splashYdmw != null) {
         g.drawImage(this.splashYdmw, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.splashTimer < 25 && this.splashBbx != null) {
         g.drawImage(this.splashBbx, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.splashTimer < 32 && this.splashLogo != null) {
         g.drawImage(this.splashLogo, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
      }

      if(this.splashTimer >= 31) {
         this.splashYdmw = null;
         this.splashBbx = null;
         this.splashLogo = null;
         this.sceneState = 100001;
      }

   }

   private void drawTitle(Graphics g) {
      this.mainMenu.paint(g);
   }

   private void drawModeMenu(Graphics g) {
      if(this.modeMenu != null) {
         this.modeMenu.paintScreen(g);
      }

   }

   /**
    * Shown after smsSender reports result 2; back returns through handleReturnKey.
    */
   private void drawLowBalance(Graphics g) {
      if(this.modeMenu != null) {
         this.modeMenu.paintBackground(g);
         this.modeMenu.paintPanelBorder(g, 146, 106);
      }

      this.midlet.drawText(g, "余额不足，无法进行操作!", 35, 90, 110, 60);
      this.drawSoftKeys(g, 2);
   }

   private void drawNoRecord(Graphics g) {
      if(this.modeMenu != null) {
         this.modeMenu.paintBackground(g);
         this.modeMenu.paintPanelBorder(g, 146, 156);
      }

      g.setColor(0);
      g.drawString("没有记录!", this.getWidth() / 2, this.getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
      this.drawSoftKeys(g, 2);
   }

   /**
    * Maps a world point onto the centred preview: x = worldX * previewWidth / mapWidth + (88 -
    * previewWidth / 2), and y likewise. On map 0 (preview 83 x 208) the x offset is 88 - 41 = 47,
    * so a point halfway across the map lands at 47 + 41 = 88, the screen centre.
    */
   private void drawDot(Graphics g, int worldX, int worldY, int color) {
      int dotX = 0;
      int dotY = 0;
      dotX = worldX * mapScreenSizes[this.mapIndex][0] / (this.gameMap.tileSize * this.gameMap.columns) + (this.getWidth() / 2 - mapScreenSizes[this.mapIndex][0] / 2);
      dotY = worldY * mapScreenSizes[this.mapIndex][1] / (this.gameMap.tileSize * this.gameMap.rows) + (this.getHeight() / 2 - mapScreenSizes[this.mapIndex][1] / 2);
      g.setColor(color);
      g.fillRoundRect(dotX, dotY, 5, 5, 5, 5);
   }

   /**
    * Scene 100007 shows only the white fill that paint draws first.
    */
   private void drawEmpty(Graphics g) {
   }

   /**
    * Three frame-driven phases: black bars grow 10 pixels a frame from top and bottom until they
    * reach a third of the height (70 after 7 frames on 208 pixels); a white band between them
    * grows 15 pixels a frame from the left until it passes the width (180 after 12 frames); then
    * the two ending images slide in.
    */
   private void drawGameOver(Graphics g) {
      loadEndingImages();
      if(this.fadePhase == 0) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.fadeHeight);
         g.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);
         this.fadeHeight += 10;
         if(this.fadeHeight >= this.getHeight() / 3) {
            this.fadePhase = 1;
         }
      } else if(this.fadePhase == 1) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.fadeHeight);
         g.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);
         g.setColor(16777215);
         g.fillRect(0, this.fadeHeight, this.fadeWidth, this.getHeight() - this.fadeHeight * 2);
         this.fadeWidth += 15;
         if(this.fadeWidth > this.getWidth()) {
            this.fadePhase = 2;
         }
      } else if(this.fadePhase == 2) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.fadeHeight);
         g.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);
         g.setColor(16777215);
         g.fillRect(0, this.fadeHeight, this.fadeWidth, this.getHeight() - this.fadeHeight * 2);
         g.drawImage(endingImages[0], this.fadeOffsetX, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         g.drawImage(endingImages[1], this.getWidth() - this.fadeOffsetX, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         // Image 0 starts centred at x = -22 and image 1 at the mirrored width - fadeOffsetX; both
         // stop once fadeOffsetX is held at width / 2 - 24 = 64, placing them at x 64 and 112.
         this.fadeOffsetX += 10;
         if(this.fadeOffsetX > this.getWidth() / 2 - 24) {
            this.fadeOffsetX = this.getWidth() / 2 - 24;
         }
      }

   }

   /**
    * Same bar and band phases as drawGameOver. In phase 2 the ending text scrolls up 4 pixels per
    * frame while more text remains.
    */
   private void drawEnding(Graphics g) {
      if(this.fadePhase == 0) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.fadeHeight);
         g.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);
         this.fadeHeight += 10;
         if(this.fadeHeight >= this.getHeight() / 3) {
            this.fadePhase = 1;
         }
      } else if(this.fadePhase == 1) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.fadeHeight);
         g.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);
         g.setColor(16777215);
         g.fillRect(0, this.fadeHeight, this.fadeWidth, this.getHeight() - this.fadeHeight * 2);
         this.fadeWidth += 15;
         if(this.fadeWidth > this.getWidth()) {
            this.fadePhase = 2;
         }
      } else if(this.fadePhase == 2) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.fadeHeight);
         g.fillRect(0, this.getHeight() - this.fadeHeight, this.getWidth(), this.fadeHeight);
         g.setColor(16777215);
         g.fillRect(0, this.fadeHeight, this.fadeWidth, this.getHeight() - this.fadeHeight * 2);
         g.setColor(0);
         // The text starts at y = 2 * fadeHeight and climbs as textOffset grows, while its window
         // height grows by the same amount.
         this.midlet.drawText(g, endingText, 5, this.fadeHeight * 2 - this.textOffset, this.getWidth() - 10, this.textOffset);
         if(this.midlet.canScrollDown()) {
            this.textOffset += 4;
         }
      }

   }

   /**
    * Panel drawn once flashTimer passes 10 in uiState 300007.
    */
   private void drawControlsHelp(Graphics g) {
      this.modeMenu.paintPanelBorder(g, 146, 156);
      g.setColor(0);
      this.midlet.drawText(g, helpText, 35, 45, this.getWidth() - 70, this.getHeight() - 90);
      this.drawSoftKeys(g, 2);
   }

   /**
    * Layers background and frame, then the current map's highlight (entry 2 + mapIndex); in story
    * mode the highlight is drawn every other frame so it blinks.
    */
   private void drawMapSelect(Graphics g) {
      loadMapTiles();
      g.drawImage(mapTileImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
      g.drawImage(mapTileImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
      this.blinkToggle = !this.blinkToggle;
      if(this.modeIndex != 0 || this.blinkToggle) {
         g.drawImage(mapTileImages[2 + this.mapIndex], 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      g.drawString(mapNames[this.mapIndex], this.getWidth() / 2, this.getHeight() - 20, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Shows dialogText with both soft keys, used by the SMS dialogs.
    */
   private void drawMessageBox(Graphics g) {
      if(this.modeMenu != null) {
         this.modeMenu.paintBackground(g);
         this.modeMenu.paintPanelBorder(g, 146, 106);
      }

      g.setColor(0);
      this.midlet.drawText(g, this.dialogText, 35, 70, 110, 80);
      this.drawSoftKeys(g, 1);
   }

   /**
    * Drawn for scenes 100006 and 300002, whose key handlers toggle sound on FIRE.
    */
   private void drawNotAvailable(Graphics g) {
      if(this.modeMenu != null) {
         this.modeMenu.paintBackground(g);
         this.modeMenu.paintPanelBorder(g, 146, 156);
      }

      g.setColor(0);
      g.drawString("功能不提供!", this.getWidth() / 2, this.getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
      this.drawSoftKeys(g, 2);
   }

   /**
    * Red dots for living monsters, green for towers, blue for the hero, then a blue outline of the
    * visible area.
    */
   private void drawMinimap(Graphics g) {
      loadMapPreview(this.mapIndex);
      g.drawImage(mapPreview, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

      for(int i = 0; i < this.enemies.size(); ++i) {
         Monster monster = (Monster)this.enemies.elementAt(i);
         if(!monster.dead) {
            this.drawDot(g, monster.screenX, monster.screenY, 16711680);
         }
      }

      for(int i = 0; i < this.towers.size(); ++i) {
         Tower tower = (Tower)this.towers.elementAt(i);
         this.drawDot(g, tower.curX / 1000, tower.curY / 1000, 65280);
      }

      this.drawDot(g, this.player.posX, this.player.posY, 255);
      // The view's corners go through the same scaling as drawDot, so the outline marks the part
      // of the map the screen covers.
      int left = this.viewX * mapScreenSizes[this.mapIndex][0] / (this.gameMap.tileSize * this.gameMap.columns) + (this.getWidth() / 2 - mapScreenSizes[this.mapIndex][0] / 2);
      int right = (this.viewX + this.getWidth()) * mapScreenSizes[this.mapIndex][0] / (this.gameMap.tileSize * this.gameMap.columns) + (this.getWidth() / 2 - mapScreenSizes[this.mapIndex][0] / 2);
      int top = this.viewY * mapScreenSizes[this.mapIndex][1] / (this.gameMap.tileSize * this.gameMap.rows) + (this.getHeight() / 2 - mapScreenSizes[this.mapIndex][1] / 2);
      int bottom = (this.viewY + this.getHeight()) * mapScreenSizes[this.mapIndex][1] / (this.gameMap.tileSize * this.gameMap.rows) + (this.getHeight() / 2 - mapScreenSizes[this.mapIndex][1] / 2);
      g.setColor(255);
      g.drawLine(left, top, left, bottom);
      g.drawLine(left, top, right, top);
      g.drawLine(right, top, right, bottom);
      g.drawLine(right, bottom, left, bottom);
   }

   // 0 = hero, 1 = tower (selectedIndex), 2 = enemy (selectedEnemyIndex), -1 = nothing
   private int findTarget(int mode) {
      // Tests a 20 x 20 box around the cursor (shrunk by 2 on each side). Mode 0 checks the hero,
      // then towers, then enemies; mode 1 checks enemies only. Dead monsters are never picked.
      Rect cursorRect = new Rect(this.cursorX - cursorSize + 2, this.cursorY - cursorSize + 2, cursorSize * 2 - 4, cursorSize * 2 - 4);
      if(mode == 0) {
         if(cursorRect.intersects(new Rect(this.player.posX - this.player.width / 2, this.player.posY - this.player.height / 2, this.player.width, this.player.height))) {
            return 0;
         }

         for(int i = 0; i < this.towers.size(); ++i) {
            Tower tower = (Tower)this.towers.elementAt(i);
            // Towers are tested at curX and curY over 1000, their current pixel position.
            if(cursorRect.intersects(new Rect(tower.curX / 1000 - tower.spriteWidth / 2, tower.curY / 1000 - tower.spriteHeight / 2, tower.spriteWidth, tower.spriteHeight))) {
               this.selectedIndex = i;
               return 1;
            }
         }
      }

      if(mode == 0 || mode == 1) {
         for(int i = 0; i < this.enemies.size(); ++i) {
            Monster monster = (Monster)this.enemies.elementAt(i);
            Rect monsterRect = new Rect(monster.screenX - monster.width / 2, monster.screenY - monster.height / 2, monster.width, monster.height);
            if(!monster.dead && cursorRect.intersects(monsterRect)) {
               this.selectedEnemyIndex = i;
               return 2;
            }
         }

         return -1;
      }

      // Any mode other than 0 or 1 tests nothing.
      return -1;
   }

   /**
    * The first matching row wins. Mode 2 matches on mode and wave only, so every map uses the same
    * script. Example: mode 0, map 0, wave 2 has 11 spawns. Row {0, 0, 2, 1, 4} makes the spawns
    * with spawnCount 7 to 10 (the last 4) type 1. Earlier spawns in that wave get a random type
    * between 0 and count - 2.
    */
   private int findWaveScriptIndex() {
      for(int i = 0; i < waveScript.length; ++i) {
         if(this.modeIndex == 2) {
            if(this.modeIndex == waveScript[i][0] && this.waveIndex == waveScript[i][2]) {
               if(this.spawnCount >= waveParams[this.modeIndex][this.mapIndex][0] + waveParams[this.modeIndex][this.mapIndex][1] * this.waveIndex - waveScript[i][4]) {
                  return waveScript[i][3];
               }

               int stage = this.findWaveStage();
               return (int)GameMidlet.randomBetween(0L, waveMaxCounts[this.modeIndex][this.mapIndex][stage] - 2);
            }
         } else if(this.modeIndex == waveScript[i][0] && this.mapIndex == waveScript[i][1] && this.waveIndex == waveScript[i][2]) {
            if(this.spawnCount >= waveParams[this.modeIndex][this.mapIndex][0] + waveParams[this.modeIndex][this.mapIndex][1] * this.waveIndex - waveScript[i][4]) {
               return waveScript[i][3];
            }

            int stage = this.findWaveStage();
            return (int)GameMidlet.randomBetween(0L, waveMaxCounts[this.modeIndex][this.mapIndex][stage] - 2);
         }
      }

      return -1;
   }

   /**
    * Example: mode 0 map 0 limits {2, 5} give stage 0 for waves 0 and 1 and stage 1 for waves 2 to
    * 4. A wave past every limit falls back to stage 0.
    */
   private int findWaveStage() {
      for(int i = 0; i < waveThresholds[this.modeIndex][this.mapIndex].length; ++i) {
         if(waveThresholds[this.modeIndex][this.mapIndex][i] > this.waveIndex) {
            return i;
         }
      }

      return 0;
   }

   /**
    * A monster is finished only when dead and its deathTicks have run out; an empty list counts as
    * finished.
    */
   private boolean allEnemiesDone() {
      for(int i = 0; i < this.enemies.size(); ++i) {
         Monster monster = (Monster)this.enemies.elementAt(i);
         if(!monster.dead || monster.deathTicks > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Tests a 16 x 16 box (the cursor box shrunk 4 pixels per side) against cells of tile layer 2
    * other than -1 in the four rows and columns starting two tiles before the cursor's tile, then
    * against ground towers. Example: if tileSize is 24, cursorY 372 is in row 15, so rows 13 to 16
    * are checked.
    */
   private boolean canBuildHere() {
      Rect cursorRect = new Rect(this.cursorX - cursorSize + 4, this.cursorY - cursorSize + 4, cursorSize * 2 - 8, cursorSize * 2 - 8);

      for(int row = Math.max(0, this.cursorY / this.gameMap.tileSize - 2); row < Math.min(this.gameMap.tiles[2].length, this.cursorY / this.gameMap.tileSize + 2); ++row) {
         for(int col = Math.max(0, this.cursorX / this.gameMap.tileSize - 2); col < Math.min(this.gameMap.tiles[2][row].length, this.cursorX / this.gameMap.tileSize + 2); ++col) {
            if(this.gameMap.tiles[2][row][col] != -1 && cursorRect.intersects(new Rect(col * this.gameMap.tileSize, row * this.gameMap.tileSize, this.gameMap.tileSize, this.gameMap.tileSize))) {
               return false;
            }
         }
      }

      for(int i = 0; i < this.towers.size(); ++i) {
         Tower tower = (Tower)this.towers.elementAt(i);
         // Ground towers are tested at originX and originY, their build position; airborne towers
         // never block.
         if(!Tower.airborne[tower.towerType] && cursorRect.intersects(new Rect(tower.originX / 1000 - tower.spriteWidth / 2, tower.originY / 1000 - tower.spriteHeight / 2, tower.spriteWidth, tower.spriteHeight))) {
            return false;
         }
      }

      return true;
   }

   public static void loadArrowImages() {
      arrowImages = GameMidlet.loadImages(arrowPaths, arrowImages);
   }

   static void loadCursorImages() {
      cursorSprites = GameMidlet.loadImages(cursorPaths, cursorSprites);
   }

   public static void loadSoftKeyImages() {
      softKeyIcons = GameMidlet.loadImages(softKeyPaths, softKeyIcons);
   }

   public static void loadHudImages() {
      hudIcons = GameMidlet.loadImages(hudIconPaths, hudIcons);
   }

   public static void loadEndingImages() {
      endingImages = GameMidlet.loadImages(endingPaths, endingImages);
   }

   /**
    * The constructor treats -1 from SaveStore as no stored bits.
    */
   public int readSavedUnlockBits() {
      return this.saveStore.readUnlockBits();
   }

   /**
    * Reads the save in exactly the order saveGameState writes it, so a field added to one must be
    * added to the other at the same position. Size 0 means no save; any exception also returns
    * false, and fields read before it keep their new values.
    */
   public boolean loadGame() {
      try {
         this.saveStore.openForRead();
         if(this.saveStore.size == 0) {
            return false;
         }

         DataInputStream in = this.saveStore.input;
         this.modeIndex = in.readInt();
         this.mapIndex = in.readInt();
         this.waveIndex = in.readInt();
         this.soundOn = in.readBoolean();
         this.viewX = in.readInt();
         this.viewY = in.readInt();
         this.cursorX = in.readInt();
         this.cursorY = in.readInt();
         this.waveCountdown = in.readInt();
         this.spawnCooldown = in.readInt();
         this.spawnCount = in.readInt();
         this.waveStopped = in.readBoolean();
         this.player = new Hero(this.midlet);
         // Hero, monsters, towers and castle each read their own part and are then linked to the
         // midlet again.
         this.player.load(in);
         this.enemies = new Vector(0);
         int enemyCount = in.readInt();

         for(int i = 0; i < enemyCount; ++i) {
            Monster monster = new Monster();
            monster.readState(in);
            monster.reset(this.midlet);
            this.enemies.addElement(monster);
         }

         this.towers = new Vector(0);
         int towerCount = in.readInt();

         for(int i = 0; i < towerCount; ++i) {
            Tower tower = new Tower();
            tower.readState(in);
            tower.attach(this.midlet);
            this.towers.addElement(tower);
         }

         this.cityData = new CastleState(this.midlet);
         this.cityData.load(in);
         this.cityData.setMidlet(this.midlet);
         // The input is closed only after a complete read.
         this.saveStore.input.close();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static void loadMapTiles() {
      mapTileImages = GameMidlet.loadImages(mapTilePaths, mapTileImages);
   }

   public static void loadMapPreview(int index) {
      mapPreview = GameMidlet.loadImageOnce(mapPreviewPaths[index], mapPreview);
   }

   // Reads a UTF-16LE text resource (after a 2-byte BOM); line breaks become '^'.
   public String readTextResource(String path) {
      InputStream stream = this.getClass().getResourceAsStream(path);

      String text;
      try {
         stream.read();
         stream.read();
         StringBuffer buffer = new StringBuffer();

         int low;
         while((low = stream.read()) >= 0) {
            // Each character takes two bytes, low byte first.
            char ch = (char)(stream.read() << 8 | low);
            if(ch == '\r' || ch == '\n') {
               ch = '^';
               // A break is taken to be CR followed by LF, so the next two bytes (the LF) are
               // skipped and each break yields one '^'.
               stream.read();
               stream.read();
            }

            buffer.append(ch);
         }

         stream.close();
         text = buffer.toString();
         return text;
      } catch (Exception e) {
         // A missing resource or read error returns an error message as the text.
         text = "读取资源错误";
      }

      return text;
   }

   // Left soft key maps to keySelect, right soft key to keyBack.
   private int mapKeyCode(int keyCode) {
      // -6 and -7 are FullCanvas's KEY_SOFTKEY1 and KEY_SOFTKEY2; 22, -22, 21 and -21 are also
      // accepted as left and right. Every other key goes through getGameAction.
      if(keyCode != -6 && keyCode != 22 && keyCode != -22) {
         return keyCode != -7 && keyCode != 21 && keyCode != -21 ? this.getGameAction(keyCode) : keyBack;
      } else {
         return keySelect;
      }
   }

   /**
    * Each free* method releases its array and sets it to null, so the matching load method starts
    * from null on next use.
    */
   public static void freeArrowImages() {
      GameMidlet.releaseImages(arrowImages);
      arrowImages = null;
   }

   public static void freeSoftKeys() {
      GameMidlet.releaseImages(softKeyIcons);
      softKeyIcons = null;
   }

   public static void freeHudImages() {
      GameMidlet.releaseImages(hudIcons);
      hudIcons = null;
   }

   public static void freeEndingImages() {
      GameMidlet.releaseImages(endingImages);
      endingImages = null;
   }

   public static void freeMapTiles() {
      GameMidlet.releaseImages(mapTileImages);
      mapTileImages = null;
   }

   public static void freeMapPreview() {
      GameMidlet.releaseImage(mapPreview);
      mapPreview = null;
   }

   /**
    * Restores the values the constructor sets, so every game over or ending starts with empty bars
    * and text at the top.
    */
   private void resetFadeState() {
      this.fadeHeight = 0;
      this.fadeWidth = 0;
      this.fadeOffsetX = -22;
      this.textOffset = 0;
      this.fadePhase = 0;
   }

   /**
    * Writes unlockBits through SaveStore, separately from the game save.
    */
   public void saveUnlockBits() {
      this.saveStore.writeUnlockBits(this.unlockBits);
   }

   /**
    * Writes into a fresh buffer each time, then commitWrite stores it; field order must match
    * loadGame, and exceptions are swallowed.
    */
   public void saveGameState() {
      this.saveStore.buffer = new ByteArrayOutputStream();
      this.saveStore.output = new DataOutputStream(this.saveStore.buffer);
      DataOutputStream out = this.saveStore.output;

      try {
         out.writeInt(this.modeIndex);
         out.writeInt(this.mapIndex);
         out.writeInt(this.waveIndex);
         out.writeBoolean(this.soundOn);
         out.writeInt(this.viewX);
         out.writeInt(this.viewY);
         out.writeInt(this.cursorX);
         out.writeInt(this.cursorY);
         out.writeInt(this.waveCountdown);
         out.writeInt(this.spawnCooldown);
         out.writeInt(this.spawnCount);
         out.writeBoolean(this.waveStopped);
         this.player.save(out);
         out.writeInt(this.enemies.size());

         for(int i = 0; i < this.enemies.size(); ++i) {
            ((Monster)this.enemies.elementAt(i)).writeState(out);
         }

         out.writeInt(this.towers.size());

         for(int i = 0; i < this.towers.size(); ++i) {
            ((Tower)this.towers.elementAt(i)).writeState(out);
         }

         this.cityData.save(out);
         this.saveStore.commitWrite();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Exchange sort of the index array by ascending screenY. Example: screenY values 50, 20, 30
    * give the order 1, 2, 0.
    */
   public void sortEnemiesByY() {
      if(this.enemies != null) {
         int count = this.enemies.size();
         this.enemyDrawOrder = new int[count];

         for(int i = 0; i < count; ++i) {
            this.enemyDrawOrder[i] = i;
         }

         for(int i = 0; i < count - 1; ++i) {
            for(int j = i + 1; j < count; ++j) {
               if(((Monster)this.enemies.elementAt(this.enemyDrawOrder[i])).screenY > ((Monster)this.enemies.elementAt(this.enemyDrawOrder[j])).screenY) {
                  int swap = this.enemyDrawOrder[i];
                  this.enemyDrawOrder[i] = this.enemyDrawOrder[j];
                  this.enemyDrawOrder[j] = swap;
               }
            }
         }

      }
   }

   /**
    * Builds a fresh level for mapIndex: wave counters zeroed with waveCountdown at waitFrames and
    * waveStopped true, new unit lists, log and castle, the map and collision files and tile
    * images, and start positions for cursor, view and hero.
    */
   private void startLevel() {
      this.viewX = 0;
      this.viewY = 0;
      this.waveIndex = 0;
      this.spawnCooldown = 0;
      this.spawnCount = 0;
      this.waveCountdown = waitFrames;
      this.waveStopped = true;
      this.cursorMode = 0;
      this.enemies = new Vector(0);
      this.towers = new Vector(0);
      this.logMessages = new Vector(0);
      this.cityData = new CastleState(this.midlet);
      this.gameMap = new TileMap();
      this.gameMap.loadMap(this.mapPaths[this.mapIndex]);
      this.gameMap.loadCollision(this.coverPaths[this.mapIndex]);
      TileMap.loadImages(this.mapIndex);
      this.routePoints = defaultRoutes;
      this.cursorX = startPositions[this.mapIndex][0];
      this.cursorY = startPositions[this.mapIndex][1];
      this.viewX = startOffsets[this.mapIndex][0];
      this.viewY = startOffsets[this.mapIndex][1];
      this.player = new Hero(playerStartPos[this.mapIndex][0], playerStartPos[this.mapIndex][1], this.midlet);
   }

   /**
    * Maps the key once, then routes it by sceneState; scenes 100004 and 100005 share
    * handleInfoKey, and scenes with no branch, such as the splash and the loading screen, ignore
    * keys.
    */
   private void dispatchKey(int keyCode) {
      int action = this.mapKeyCode(keyCode);
      if(this.sceneState == 100001) {
         this.handleHomeMenuKey(action);
      } else if(this.sceneState != 100004 && this.sceneState != 100005) {
         if(this.sceneState == 100006) {
            this.handleSoundReturnKey(action);
         } else if(this.sceneState == 100007) {
            this.handleNotEnoughKey(action);
         } else if(this.sceneState == 200001) {
            this.handleGameplayKey(action, keyCode);
         } else if(this.sceneState == 300000) {
            this.handleMainMenuKey(action);
         } else if(this.sceneState == 200003) {
            this.handleTaskCompleteKey(action);
         } else if(this.sceneState == 100003) {
            this.handleMapSelectKey(action);
         } else if(this.sceneState == 100002) {
            this.handleModeSelectKey(action);
         } else if(this.sceneState == 300001) {
            this.handleSaveDoneKey(action);
         } else if(this.sceneState == 300002) {
            this.handleSoundOptionKey(action);
         } else if(this.sceneState == 300003) {
            this.handleHelpKey(action);
         } else if(this.sceneState == 300004) {
            this.handleNoRecordKey(action);
         } else if(this.sceneState == 100008) {
            this.handleSmsKey(action);
         } else if(this.sceneState == 100009) {
            this.handleReturnKey(action);
         }
      } else {
         this.handleInfoKey(action);
      }

   }

   /**
    * All layout reads this fixed 176 x 208 size rather than the real display size.
    */
   public int getHeight() {
      return 208;
   }

   public int getWidth() {
      return 176;
   }

   /**
    * Hiding the app during play switches to the pause menu, which does not call drawGameplay, so
    * the world stops updating until play resumes.
    */
   protected void hideNotify() {
      if(this.sceneState == 200001) {
         this.sceneState = 300000;
      }

   }

   public void keyPressed(int keyCode) {
      this.dispatchKey(keyCode);
   }

   public void keyReleased(int keyCode) {
   }

   /**
    * Held keys repeat only in the states that move the cursor, so menus advance one step per
    * press.
    */
   public void keyRepeated(int keyCode) {
      if(this.sceneState == 200001 && (this.uiState == 100001 || this.uiState == 300001 || this.uiState == 300002 || this.uiState == 300003 || this.uiState == 400003 || this.uiState == 400002)) {
         this.dispatchKey(keyCode);
      }

   }

   /**
    * Every frame clears to white, ages the log, then draws the current scene; game logic runs
    * inside the scene drawing, so the rate of painted frames sets the game's speed.
    */
   protected void paint(Graphics g) {
      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setColor(16777215);
      // The 220 x 220 fill covers the whole fixed 176 x 208 area.
      g.fillRect(0, 0, 220, 220);
      if(this.logMessages != null) {
         if(this.logMessages.size() > 0) {
            ++this.logTimer;
         } else {
            this.logTimer = 0;
         }
      } else {
         this.logTimer = 0;
      }

      // With logTimeout 10, one message is dropped every 10 painted frames while any remain.
      if(this.logTimer >= logTimeout) {
         if(this.logMessages.size() > 0) {
            this.logMessages.removeElementAt(0);
         }

         this.logTimer = 0;
      }

      if(this.sceneState == 100000) {
         this.drawSplash(g);
      } else if(this.sceneState == 100001) {
         this.drawTitle(g);
      } else if(this.sceneState == 100005 || this.sceneState == 100004 || this.sceneState == 300003) {
         this.drawHelp(g);
      } else if(this.sceneState == 100006) {
         this.drawNotAvailable(g);
      } else if(this.sceneState == 100007) {
         this.drawEmpty(g);
      } else if(this.sceneState == 200001) {
         this.drawGameplay(g);
      } else if(this.sceneState == 300000) {
         this.drawMainMenu(g);
      } else if(this.sceneState == 200003) {
         this.drawTaskComplete(g);
      } else if(this.sceneState == 100002) {
         this.drawModeMenu(g);
      } else if(this.sceneState == 100003) {
         this.drawMapSelect(g);
      } else if(this.sceneState == 300001) {
         this.drawSaveDone(g);
      } else if(this.sceneState == 300002) {
         this.drawNotAvailable(g);
      } else if(this.sceneState == 300004) {
         this.drawNoRecord(g);
      } else if(this.sceneState == 300005) {
         this.drawLoading(g);
      } else if(this.sceneState == 100008) {
         this.drawMessageBox(g);
      } else if(this.sceneState == 100009) {
         this.drawLowBalance(g);
      }

   }

   protected void showNotify() {
   }

   /**
    * Endless loop of repaint request, 100 ms sleep and garbage collection, giving about 10 repaint
    * requests a second; there is no other frame timing.
    */
   public void run() {
      while(true) {
         this.repaint();
         this.sleepFrames(100);
         System.gc();
      }
   }

   /**
    * The argument is milliseconds; an interrupt just ends the sleep early.
    */
   private void sleepFrames(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Sets defaults, builds the menus and helpers, reads unlock bits and the sound setting from
    * SaveStore, and starts the frame thread last so run() begins on a fully set-up object.
    */
   public TowerDefenseCanvas(GameMidlet midlet) {
      this.helpContent = "";
      this.logTimer = 0;
      this.dialogText = "";
      this.splashTimer = 0;
      this.loadStep = 0;
      this.startTime = 0L;
      this.blinkToggle = false;
      this.textScrollY = 8;
      this.flashTimer = 0;
      this.fadeHeight = 0;
      this.fadeWidth = 0;
      this.fadeOffsetX = -22;
      this.textOffset = 0;
      this.fadePhase = 0;
      this.waveStopped = true;
      this.keySelect = 900001;
      this.keyBack = 900002;
      this.mapPaths = new String[]{"/map/map/scene.map", "/map/map1/scene.map", "/map/map2/scene.map", "/map/map3/scene.map", "/map/map4/scene.map"};
      this.coverPaths = new String[]{"/map/map/scenecoverData.cov", "/map/map1/scenecoverData.cov", "/map/map2/scenecoverData.cov", "/map/map3/scenecoverData.cov", "/map/map4/scenecoverData.cov"};
      this.midlet = midlet;
      this.smsSender = new SmsSender();
      this.sceneState = 100000;
      this.saveStore = new SaveStore();
      this.soundOn = true;
      this.mainMenu = new MainMenuScreen(this.midlet);
      this.startMenu = new MenuScreen(this.midlet, mainMenuLabels, 63, 60);
      this.modeMenu = new MenuScreen(this.midlet, modeLabels, 63, 60);
      this.shopMenu = new MenuScreen(this.midlet, CastleState.itemNames, 63, 60);
      this.towerMenu = new MenuScreen(this.midlet, towerMenuLabels, 62, 60);
      this.airTowerMenu = new MenuScreen(this.midlet, airTowerMenuLabels, 62, 60);
      this.unlockBits = this.readSavedUnlockBits();
      // With no stored bits, map 0 and mode 0 are unlocked: unlockFlags[0] + extraUnlockFlags[0] =
      // 1 + 32 = 33.
      if(this.unlockBits == -1) {
         this.unlockBits = unlockFlags[0] + extraUnlockFlags[0];
      }

      this.soundOn = this.saveStore.loadSoundSetting();
      this.t = new Thread(this);
      this.t.start();
   }

   static {
      // Each route point is {x, y, flag} in world pixels. Monsters start at point 0; the point at
      // length - 3 is where they count as reaching the castle, and the last two points lie past
      // it.
      defaultRoutes[0] = new int[][]{{12, 444, 0}, {72, 444, 0}, {72, 252, 1}, {168, 252, 0}, {168, 156, 1}, {24, 156, 0}, {24, 60, 1}, {168, 60, 0}, {168, 12, 1}, {168, -12, 1}, {168, -36, 1}};
      defaultRoutes[1] = new int[][]{{12, 372, 0}, {138, 372, 0}, {138, 468, 1}, {258, 468, 0}, {258, 228, 1}, {100, 228, 0}, {100, 84, 1}, {356, 84, 0}, {356, 252, 1}, {474, 252, 0}, {474, 356, 1}, {340, 356, 0}, {340, 474, 1}, {516, 474, 0}, {540, 468, 0}, {564, 468, 0}};
      defaultRoutes[2] = new int[][]{{48, 12, 0}, {48, 288, 1}, {336, 288, 0}, {336, 144, 1}, {144, 144, 0}, {144, 36, 1}, {432, 36, 0}, {432, 408, 1}, {96, 408, 0}, {96, 552, 1}, {516, 552, 0}, {504, 148, 1}, {618, 148, 0}, {618, 480, 1}, {696, 480, 0}, {792, 480, 0}, {860, 480, 0}};
      defaultRoutes[3] = new int[][]{{48, 12, 0}, {48, 336, 1}, {156, 336, 0}, {156, 168, 1}, {256, 168, 0}, {252, 36, 1}, {348, 36, 0}, {348, 192, 1}, {638, 192, 0}, {638, 72, 1}, {758, 72, 0}, {758, 504, 1}, {312, 504, 0}, {312, 288, 1}, {618, 288, 0}, {618, 696, 1}, {216, 696, 0}, {216, 504, 1}, {120, 504, 0}, {120, 696, 1}, {12, 696, 0}, {-40, 696, 0}, {-120, 696, 0}};
      defaultRoutes[4] = new int[][]{{12, 156, 0}, {192, 156, 0}, {192, 300, 1}, {384, 300, 0}, {384, 72, 1}, {504, 72, 0}, {504, 420, 1}, {816, 420, 0}, {816, 24, 1}, {576, 24, 0}, {576, 252, 1}, {960, 252, 0}, {960, 684, 1}, {768, 684, 0}, {768, 504, 1}, {348, 504, 0}, {348, 660, 1}, {648, 660, 0}, {648, 780, 1}, {48, 780, 0}, {48, 948, 1}, {264, 948, 0}, {264, 864, 1}, {672, 864, 0}, {672, 948, 1}, {816, 948, 0}, {816, 804, 1}, {960, 804, 0}, {960, 1068, 1}, {960, 1144, 1}, {960, 1244, 1}};
   }
}
