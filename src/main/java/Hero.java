/*
 * Runs the hero as a tower that fires on its own. Each update() counts down cooldown and moves its
 * bullets. When a bullet hits, it damages the targeted Monster and, on a kill, gives crystals and
 * experience. The hero then keeps or picks a target within range and fires again. Damage, interval
 * and range come from the levelTable row for the current level, plus CastleState.itemValues
 * bonuses when bits in flags are set. render() draws the icons, bullets and a timed level-up
 * badge, and drawInfo() writes a stats panel. save() and load() write and read six ints in the
 * same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero
{
  /**
   * Row index into levelTable, from 0 to MAX_LEVEL; drawInfo shows it as level + 1.
   */
  int level;
  /**
   * Total experience, compared with column 4 of the next levelTable row to decide a level-up.
   */
  int exp;
  int height;
  String description;
  Vector attacks;
  /**
   * Bit set tested against equipFlags: bit value 2 adds range and bit value 4 adds damage.
   */
  int flags;
  int crystals;
  /**
   * Update ticks left before the next shot; attackTarget() resets it to getInterval().
   */
  int cooldown;
  static int baseHeight = 24;
  static int baseWidth = 24;
  int posX;
  int posY;
  /**
   * Position in game.canvas.enemies of the current target, or -1 for none.
   */
  int targetIndex;
  /**
   * Shared by all heroes and filled by loadIcons() on each render().
   */
  static Image[] icons = null;
  String ownerName = "范特西";
  static String[] iconPaths = 
    { "/fantecy-1.png", "/fantecy-2.png", "/other/S-J-1.png" };
  static int levelUpEffectTime = 10;
  /**
   * Counts down once per update(); the level-up icon shows while it is above zero.
   */
  int effectTimer;
  MenuScreen commandMenu;
  static String[] actionNames = { "攻击目标", "召唤守护", "移动位置", "查看属性", "进入主城", "输入秘籍", "回到游戏" };
  MenuScreen buildMenu;
  static String[] summonNames = { "地之守卫", "空之守卫", "精灵守卫", "冰晶守卫", "轰炸台", "取消操作" };
  MenuScreen cheatMenu;
  static String[] cheatOptions = { "查看秘籍", "输入秘籍" };
  /**
   * Highest row index of levelTable, which has 10 rows.
   */
  static int MAX_LEVEL = 9;
  int width;
  /**
   * Sets what load() does not restore and leaves the saved stats at zero. Suited to calling load()
   * next.
   */
  Hero(GameMidlet g)
  {
    this.description = "神与人唯一的结合。但是他却一直未能发掘出神的力量。";
    this.game = g;
    this.width = baseWidth;
    this.height = baseHeight;
    this.targetIndex = -1;
    this.attacks = new Vector(0);

    this.commandMenu = new MenuScreen(this.game, actionNames, 62, 50);
    this.buildMenu = new MenuScreen(this.game, summonNames, 50, 55);
    this.cheatMenu = new MenuScreen(this.game, cheatOptions, 62, 90);
  }

  /**
   * Starts a fresh hero at level 0 with 100 crystals. exp starts at row 0's threshold of 100, so
   * the first level-up needs exp above 300.
   */
  Hero(int x, int y, GameMidlet g)
  {
    this.description = "神与人唯一的结合。但是他却一直未能发掘出神的力量。";
    this.game = g;

    this.posX = x;
    this.posY = y;

    this.flags = 0;
    this.width = baseWidth;
    this.height = baseHeight;
    this.level = 0;

    this.exp = levelTable[this.level][4];

    this.crystals = 100;
    this.targetIndex = -1;
    this.attacks = new Vector(0);

    this.commandMenu = new MenuScreen(this.game, actionNames, 62, 50);
    this.buildMenu = new MenuScreen(this.game, summonNames, 50, 55);
    this.cheatMenu = new MenuScreen(this.game, cheatOptions, 62, 90);
  }

  /**
   * Fires one bullet from the hero's position at the enemy at index. The bullet stays in attacks
   * until update() removes it after its explosion.
   */
  public void attackTarget(int index)
  {
    // levelTable columns are: 0 base damage, 1 bullet speed, 2 attack interval in update
    // ticks, 3 range bonus, 4 experience threshold.
    Bullet bullet = new Bullet(this.posX, this.posY, index, levelTable[this.level][1], getDamage(), 1, 6, this.game);

    this.attacks.addElement(bullet);
    // Storing the index lets later updates keep firing at the same enemy while it stays alive and
    // in range.
    this.targetIndex = index;
    this.cooldown = getInterval();
  }

  GameMidlet game;
  public void render(Graphics g)
  {
    loadIcons();
    // The level-up icon is drawn 18 pixels higher.
    g.drawImage(icons[0], this.posX - this.game.canvas.viewX, this.posY - this.game.canvas.viewY, Graphics.HCENTER | Graphics.VCENTER);

    // At MAX_LEVEL a second icon is drawn over the first.
    if (this.level == MAX_LEVEL) {
      g.drawImage(icons[1], this.posX - this.game.canvas.viewX, this.posY - this.game.canvas.viewY, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (this.effectTimer > 0)
    {
      g.drawImage(icons[2], this.posX - this.game.canvas.viewX, this.posY - this.game.canvas.viewY - 18, Graphics.HCENTER | Graphics.VCENTER);
    }

    for (int i = 0; i < this.attacks.size(); i++)
    {
      ((Bullet)this.attacks.elementAt(i)).paint(g);
    }
  }

  public void drawInfo(Graphics g, int width, int height)
  {
    this.commandMenu.paintPanelBorder(g, width, height);
    int screenWidth = this.game.canvas.getWidth();
    int screenHeight = this.game.canvas.getHeight();
    g.setColor(0);

    // The label text and values are joined with '^' into one string handed to game.drawText.
    String info = "姓名: " + this.ownerName + "^等级: " + (this.level + 1) + "^攻击力: " + getDamage() + "^" + "攻击间隔: " + getInterval() + "^" + "攻击范围: " + getRange();

    if (this.level == MAX_LEVEL)
      info = info + "^已是最高级";
    else
    {
      // Shows what is left to the next row's threshold; at level 0 with 100 exp this is 300 - 100
      // = 200.
      info = info + "^升级所需经验: " + (levelTable[(this.level + 1)][4] - this.exp);
    }
    // Text starts 16 pixels inside a width by height panel centred on the canvas.
    this.game.drawText(g, info, (screenWidth - width) / 2 + 16, (screenHeight - height) / 2 + 16, 100, 120);
  }

  public int getDamage() {
    int result = 0;

    // Equip bit 4 adds CastleState.itemValues[2] as bonus damage.
    if ((this.flags & equipFlags[2]) != 0) {
      result = CastleState.itemValues[2];
    }
    // Example: level 2 with bit value 4 set gives 20 + CastleState.itemValues[2].
    return levelTable[this.level][0] + result;
  }

  public int getInterval()
  {
    return levelTable[this.level][2];
  }

  public int getRange()
  {
    int result = 0;

    if ((this.flags & equipFlags[1]) != 0) {
      result = CastleState.itemValues[1];
    }
    // Example: level 0 with no range bit gives 24 + 0 + 24 = 48 pixels.
    return levelTable[this.level][3] + result + 24;
  }

  static int[] equipFlags = { 1, 2, 4, 8, 16 };
  /**
   * One row per level from 0 to MAX_LEVEL. Row n's column 4 is the experience that update() must
   * exceed to reach level n.
   */
  static int[][] levelTable = { { 10, 4, 8, 24, 100 }, { 16, 5, 8, 36, 300 }, { 20, 6, 7, 48, 600 }, { 24, 7, 7, 60, 1000 }, { 30, 8, 7, 72, 1500 }, { 36, 9, 6, 84, 2100 }, { 42, 10, 6, 96, 2800 }, { 48, 11, 5, 108, 3600 }, { 52, 12, 5, 120, 4500 }, { 60, 14, 4, 134, 5500 } };

  public static void loadIcons()
  {
    icons = GameMidlet.loadImages(iconPaths, icons);
  }

  /**
   * Reads six ints in the order save() writes them. An IOException is swallowed, so fields read
   * before it keep their new values and the rest stay unchanged.
   */
  public void load(DataInputStream dis)
  {
    try {
      this.posX = dis.readInt();
      this.posY = dis.readInt();
      this.level = dis.readInt();
      this.exp = dis.readInt();
      this.crystals = dis.readInt();
      this.flags = dis.readInt();
    }
    catch (IOException ex) {
    }
  }
  /**
   * Called once per game tick. It moves bullets and resolves hits before deciding whether to fire.
   */
  public void update() {
    if (this.effectTimer > 0)
    {
      this.effectTimer -= 1;
    }

    // i is decremented after a removal so the element that slides into slot i is not skipped.
    for (int i = 0; i < this.attacks.size(); i++)
    {
      Bullet bullet = (Bullet)this.attacks.elementAt(i);

      if (bullet != null) {
        bullet.update();

        if (bullet.exploding)
        {
          // An exploding bullet stays in the list until its lifeTicks reach zero.
          if (bullet.lifeTicks <= 0) {
            this.attacks.removeElementAt(i);
            i--;
          }
        }
        else {
          // Bullet positions are held scaled by 1000; dividing gives pixels to compare with the
          // target point.
          long dx = bullet.pixelX / 1000 - bullet.targetX;
          long dy = bullet.pixelY / 1000 - bullet.targetY;

          // The bullet hits once it is close enough to its target
          if ((Math.abs(dx) > 6L) || (Math.abs(dy) > 6L)) {
            continue;
          }

          Monster m = (Monster)this.game.canvas.enemies.elementAt(bullet.targetIndex);

          m.health -= bullet.damage;
          m.showDamage(bullet.damage);
          m.flashTicks = Monster.popupLife;

          // The dead flag makes the reward apply only once, even if other bullets still in flight
          // hit the same monster.
          if ((m.health <= 0) && (!m.dead)) {
            m.dead = true;

            // Crystals and experience go to game.canvas.player, which need not be this instance.
            this.game.canvas.player.crystals += m.reward;
            this.game.canvas.player.exp += m.experience;

            if (this.game.canvas.player.level < MAX_LEVEL) {
              // At most one level per kill, and only when exp strictly exceeds the threshold: at
              // level 0, 300 exp is not enough but 301 is.
              if (this.game.canvas.player.exp > levelTable[(this.game.canvas.player.level + 1)][4])
              {
                this.game.canvas.player.level += 1;
                this.game.canvas.player.effectTimer = levelUpEffectTime;
              }
            }

            m.deathTicks = 2;
          }

          // Once it has hit, the bullet switches to its explosion for Bullet.spriteCount ticks.
          bullet.exploding = true;
          bullet.lifeTicks = Bullet.spriteCount;
        }
      }
    }if (this.cooldown <= 0) {
      int range = getRange();
      if (this.targetIndex != -1)
      {
        // A kept target is dropped if it has died or left the circle of radius range. Squared
        // distances are compared, so no square root is needed.
        Monster ta = (Monster)this.game.canvas.enemies.elementAt(this.targetIndex);

        if (ta.dead)
          this.targetIndex = -1;
        else if ((this.posX - ta.posX) * (this.posX - ta.posX) + (this.posY - ta.posY) * (this.posY - ta.posY) > range * range)
        {
          this.targetIndex = -1;
        }
      }

      // Without a target, pick the weakest living enemy in range
      if (this.targetIndex == -1)
      {
        int count = 0;
        // Sized for every enemy; count tracks how many in-range living ones were stored.
        int[] indexArray = new int[this.game.canvas.enemies.size()];

        for (int i = 0; i < this.game.canvas.enemies.size(); i++)
        {
          Monster ta = (Monster)this.game.canvas.enemies.elementAt(i);

          if ((this.posX - ta.posX) * (this.posX - ta.posX) + (this.posY - ta.posY) * (this.posY - ta.posY) <= range * range)
          {
            if (!ta.dead) {
              indexArray[count] = i;

              count++;
            }
          }

        }

        // With no candidate, cooldown stays at zero, so the search runs again on the next update.
        if (count <= 0)
          return;
        int weakestIndex = indexArray[0];

        for (int i = 1; i < count; i++) {
          Monster tt1 = (Monster)this.game.canvas.enemies.elementAt(indexArray[i]);

          Monster tt2 = (Monster)this.game.canvas.enemies.elementAt(weakestIndex);

          // Only strictly lower health replaces the pick, so ties keep the earliest enemy index.
          if (tt1.health < tt2.health)
          {
            weakestIndex = indexArray[i];
          }

        }

        attackTarget(weakestIndex);
      }
      else {
        attackTarget(this.targetIndex);
      }
    }
    else
      this.cooldown -= 1;
  }

  public void setPosition(int px, int py)
  {
    this.posX = px;
    this.posY = py;
  }

  /**
   * Writes six ints in the order load() reads them; an IOException is ignored.
   */
  public void save(DataOutputStream dos)
  {
    try {
      dos.writeInt(this.posX);
      dos.writeInt(this.posY);
      dos.writeInt(this.level);
      dos.writeInt(this.exp);
      dos.writeInt(this.crystals);
      dos.writeInt(this.flags);
    }
    catch (IOException ex) {
    }
  }
}
