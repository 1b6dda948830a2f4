/*
 * Models one placed defence tower with fixed-point positions, per-type stat tables indexed by type
 * and level, and its own list of live bullets. Each update advances those bullets and applies
 * their hits to game.canvas.enemies, awarding crystals and experience on kills. It then either
 * moves an airborne tower toward a point given to setTarget or, once cooldown reaches zero,
 * chooses a target by the type's targetMode and fires. paint draws the sprite layers unlocked up
 * to the current level, then the bullets. writeState and readState store seven ints in one fixed
 * order, and attach must run after readState to rebuild everything else.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Tower
{
  GameMidlet game;
  
  // Positions are kept in thousandths of a pixel.
  int originX;
  int originY;
  
  /**
   * Vertical gap in whole pixels between the ground point (originY) and the drawn point (curY);
   * nonzero only for airborne types.
   */
  int airOffset;
  int curX;
  int curY;
  
  /**
   * Bullet objects fired by this tower; update removes each one once its explosion has run out.
   */
  Vector shots;
  
  /**
   * Updates left before the next shot; fire sets it and update counts it down only while the tower
   * is not moving.
   */
  int cooldown;
  int towerType;
  int level;
  int spriteHeight;
  int spriteWidth;
  int velocityX;
  int velocityY;
  
  int targetX;
  int targetY;
  /**
   * 1 while an airborne tower is travelling to targetX, targetY; 0 otherwise, which is the only
   * state in which it fires.
   */
  int state;
  /**
   * Index into game.canvas.enemies of the locked target, or -1 when none is locked.
   */
  int targetIndex;
  
  /**
   * One animation counter per sprite layer, sized maxLevel + 1 so every level's layer has its own.
   */
  int[] frameCounters;
  static String[] typeNames = {
    "地之守卫", "空之守卫", "精灵守卫", "冰晶守卫", "轰炸台"
  };
  
  int flashTimer = 0;
  
  /**
   * Indexed by level, not by type; stunChance and stunDuration apply to area bullets, slowChance
   * and slowDuration to attackMode 3 bullets.
   */
  static int[] slowChance = new int[] { 10, 20, 30, 40, 50 };
  static int[] stunChance = new int[] { 10, 10, 20, 20, 30 };
  static int[] slowDuration = new int[] { 8, 16, 24, 32, 40 };
  static int[] stunDuration = new int[] { 4, 8, 8, 16, 24 };
  static String[] descriptions = {
    "攻击方式:对地,攻击第一个进入攻击范围的敌人,敌人死亡后继续攻击下一个.",
    "攻击方式:对空,攻击第一个进入攻击范围的敌人,敌人死亡后继续攻击下一个.",
    "攻击方式:对地对空,攻击进入攻击范围内血量最少的敌人.",
    "攻击方式:对地对空,攻击从第一个进入攻击范围内敌人开始没有受到减速的敌人.可以让敌人减速,炮台等级越高减速几率越高,持续时间越久.",
    "攻击方式:对地,指定了攻击范围,只定点攻击,范围伤害.可以让敌人眩晕,炮台等级越高眩晕几率越高,持续时间越久."
  };
  
  static int[] replacedLayers = { 1, 2, 4, 5, 6 };
  
  static int[] bobOffsets = { -1, 0, 1, 2, 1, 0 };
  int bobIndex = 0;
  
  /**
   * Entries 0 to 3 give the low-level bullet image for types 0 to 3, and entries 4 to 7 give their
   * high-level image at towerType + 4.
   */
  int[] bulletImageIndexes = { 0, 1, 2, 2, 3, 4, 4, 5 };
  
  static final int flyHeight = 36;
  /**
   * Only type 4 is airborne: it is drawn flyHeight pixels above its origin and can be moved with
   * setTarget.
   */
  static boolean[] airborne = { false, false, false, false, true };
  
  /**
   * Compared with Monster.flyingFlags of a monster's type; the value 2 accepts every monster.
   */
  static int[] targetType = { 0, 1, 2, 2, 0 };
  
  static int[] speedFactor = { 2, 3, 4, 5, 6 };
  /**
   * Highest level index for each type; the per-level tables of a type have maxLevel + 1 entries.
   */
  static int[] maxLevel = { 7, 7, 4, 4, 4 };
  static final int baseSize = 24;
  static final int halfSize = 24;
  static int startCount = 10;
  
  /**
   * Target choice in update: 1 picks the smallest pathLength, 2 the lowest health, 3 prefers
   * monsters with no stun or slow, 4 fires an untargeted area bullet.
   */
  static int[] targetMode = { 1, 1, 2, 3, 4 };
  
  static int[][] powerBonus = {
    { 20, 24, 32, 40, 48, 56, 64, 72 },
    { 12, 16, 22, 28, 36, 42, 50, 58 },
    { 8, 16, 24, 32, 48 },
    { 5, 10, 20, 30, 40 },
    { 10, 15, 20, 30, 45 }
  };
  
  /**
   * Pixel tolerance on each axis within which a bullet counts as having reached its target point.
   */
  static int[] hitRange = { 6, 6, 6, 6, 1 };
  
  static int[][] intervalBonus = {
    { 10, 9, 8, 7, 6, 5, 4, 3 },
    { 10, 9, 8, 7, 6, 5, 4, 3 },
    { 9, 8, 7, 6, 5 },
    { 8, 7, 6, 4, 3 },
    { 16, 14, 12, 10, 8 }
  };
  
  static int[][] bulletSpeed = {
    { 4, 5, 6, 7, 8, 9, 10, 12 },
    { 4, 5, 6, 7, 8, 9, 10, 12 },
    { 4, 5, 6, 7, 8 },
    { 4, 6, 8, 10, 12 },
    { 3, 4, 4, 6, 6 }
  };
  
  static int[][] rangeBonus = {
    { 48, 60, 72, 84, 96, 108, 120, 144 },
    { 48, 60, 72, 84, 96, 108, 120, 144 },
    { 60, 60, 72, 84, 96 },
    { 60, 72, 96, 120, 144 },
    { 24, 24, 36, 36, 48 }
  };
  
  /**
   * Read at level + 1, so each entry is the price of reaching that level.
   */
  static int[][] upgradeCost = {
    { 20, 50, 100, 250, 500, 750, 1000, 1500 },
    { 15, 40, 90, 200, 400, 600, 800, 1000 },
    { 30, 100, 250, 750, 1000 },
    { 50, 100, 500, 1000, 2000 },
    { 50, 100, 500, 1000, 2000 }
  };
  
  /**
   * Shared by every Tower and indexed [type][layer][frame]; unloadImages sets it to null and paint
   * reloads it through loadImages.
   */
  static Image[][][] sprites;
  static String[][][] spritePaths = {
    { 
      { "/emplace/pao-1-1.png" }, 
      { "/emplace/pao-1-2.png" },
      { "/emplace/pao-1-3.png" },
      { "/emplace/pao-1-4.png" },
      { "/emplace/pao-1-5.png" },
      { "/emplace/pao-1-6.png" },
      { "/emplace/pao-1-7.png" },
      { "/emplace/pao-1-8.png" } },
    { 
      { "/emplace/pao-2-1.png" },
      { "/emplace/pao-2-2-1.png", "/emplace/pao-2-2-2.png" },
      { "/emplace/pao-2-3-1.png", "/emplace/pao-2-3-2.png" },
      { "/emplace/pao-2-4.png" },
      { "/emplace/pao-2-5-1.png", "/emplace/pao-2-5-2.png" },
      { "/emplace/pao-2-6-1.png", "/emplace/pao-2-6-2.png" },
      { "/emplace/pao-2-7-1.png", "/emplace/pao-2-7-2.png" },
      { "/emplace/pao-2-8.png" } },
    { { "/emplace/pao-3.png" } },
    { { "/emplace/pao-4.png" } },
    { 
      { "/emplace/pao-5-1.png" },
      { "/emplace/pao-5-2.png" },
      { "/emplace/pao-5-3.png" },
      { "/emplace/pao-5-4.png" },
      { "/emplace/pao-5-5-1.png", "/emplace/pao-5-5-2.png" },
      { "/emplace/yinzi.png" } }
  };
  
  public Tower()
  {
  }
  
  /**
   * x and y are whole pixels and are stored scaled by 1000; the drawn point curY is lifted by
   * airOffset so a flying tower hovers above its ground origin.
   */
  Tower(int x, int y, int type, GameMidlet midlet)
  {
    game = midlet;
    
    originX = (x * 1000);
    originY = (y * 1000);
    
    spriteWidth = 24;
    spriteHeight = 24;
    
    towerType = type;
    level = 0;
    
    shots = new Vector(0);
    
    frameCounters = new int[maxLevel[towerType] + 1];
    for (int i = 0; i < frameCounters.length; i++) {
      frameCounters[i] = 0;
    }
    if (!airborne[towerType])
    {
      airOffset = 0;
    }
    else
    {
      airOffset = flyHeight;
    }
    curX = originX;
    curY = (originY - airOffset * 1000);
    state = 0;
    targetIndex = -1;
  }
  
  /**
   * The bullet starts at the drawn position in whole pixels, and its speed adds the city's
   * bonuses[2] to the table speed. Storing enemyIndex in targetIndex locks the target, so later
   * updates fire at it again without rescanning.
   */
  public void fire(int enemyIndex)
  {
    int image = getBulletImage();
    Bullet bullet = new Bullet(curX / 1000, curY / 1000, enemyIndex, 
      bulletSpeed[towerType][level] + game.canvas.cityData.bonuses[2], 
      getDamage(), targetMode[towerType], image, game);
    
    shots.addElement(bullet);
    
    cooldown = getInterval();
    targetIndex = enemyIndex;
  }
  
  private int getBulletImage()
  {
    if (towerType == 4) {
      return 7;
    }
    // Example: type 1 has maxLevel 7, so levels 0 to 3 pass bulletImageIndexes[1] = 1 and levels 4
    // to 7 pass bulletImageIndexes[5] = 4.
    if (level <= maxLevel[towerType] / 2) {
      return bulletImageIndexes[towerType];
    }
    return bulletImageIndexes[(towerType + 4)];
  }
  
  /**
   * Returns false only for an index that is listed in replacedLayers and lies below stopAt.
   */
  public boolean isLayerShown(int index, int stopAt)
  {
    for (int i = 0; i < replacedLayers.length; i++) {
      if ((index == replacedLayers[i]) && 
        (index < stopAt)) return false;
    }
    return true;
  }
  
  public void paint(Graphics g)
  {
    loadImages();
    if (towerType == 1)
    {
      int stopAt = 0;
      
      // stopAt becomes the highest replacedLayers entry not above level, and isLayerShown hides
      // the listed layers below it. Example: at level 5 only layers 0, 3 and 5 are drawn.
      for (int i = 0; i < replacedLayers.length; i++) {
        if (level >= replacedLayers[i]) {
          stopAt = replacedLayers[i];
        }
      }
      
      // Only layers up to the current level are drawn, so upgrading stacks one more layer on the
      // sprite.
      for (int i = 0; (i <= level) && (i < sprites[towerType].length); i++)
      {
        if (isLayerShown(i, stopAt))
        {
          // Each frame is held for two paints: a two-frame layer cycles the counter 1, 2, 3, 0,
          // which shows frames 0, 1, 1, 0.
          frameCounters[i] += 1;
          frameCounters[i] %= (sprites[towerType][i].length * 2);
          g.drawImage(sprites[towerType][i][(frameCounters[i] / 2)], curX / 1000 - 
            game.canvas.viewX, curY / 1000 - game.canvas.viewY, Graphics.HCENTER | Graphics.VCENTER);
        }
        
      }
    }
    else
    {
      int offset = 0;
      
      if (towerType == 4)
      {
        // The layers bob by bobOffsets, one step per paint.
        offset = bobOffsets[bobIndex];
        bobIndex++;
        bobIndex %= bobOffsets.length;
        
        // Layer 5 of type 4 is drawn unbobbed at the ground origin, while the level layers below
        // follow curY and the bob offset.
        g.drawImage(sprites[towerType][5][0], originX / 1000 - game.canvas.viewX, originY / 1000 - game.canvas.viewY, Graphics.HCENTER | Graphics.VCENTER);
      }
      
      for (int i = 0; (i <= level) && (i < sprites[towerType].length); i++)
      {
        frameCounters[i] += 1;
        frameCounters[i] %= (sprites[towerType][i].length * 2);
        g.drawImage(sprites[towerType][i][(frameCounters[i] / 2)], curX / 1000 - 
          game.canvas.viewX, curY / 1000 - game.canvas.viewY + offset, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    // While flashTimer counts down, types 2 and 3 show an icon 18 pixels above the tower.
    if (((towerType == 2) || (towerType == 3)) && (flashTimer > 0)) {
      g.drawImage(Hero.icons[2], curX / 1000 - game.canvas.viewX, curY / 1000 - game.canvas.viewY - 18, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    for (int i = 0; i < shots.size(); i++)
    {
      Bullet bullet = (Bullet)shots.elementAt(i);
      bullet.paint(g);
    }
  }
  
  /**
   * Builds a single string whose lines are joined by ^ and hands it to game.drawText, placed 16
   * pixels inside a w by h panel centred on the canvas.
   */
  public void drawInfo(Graphics g, int w, int h)
  {
    game.canvas.startMenu.paintPanelBorder(g, w, h);
    int sw = game.canvas.getWidth();
    int sh = game.canvas.getHeight();
    
    g.setColor(0);
    
    String info = "炮台种类: " + typeNames[towerType] + "^等级: " + (level + 1) + 
      "^攻击力: " + getDamage() + "^攻击间隔: " + getInterval() + "^攻击范围: " + getRange();
    String target;
    // At the top level no next cost exists, and this check also keeps upgradeCost from being
    // indexed past its end.
    if (level == maxLevel[towerType]) {
      target = info + "^已是最高级";
    } else {
      target = info + "^升级所需神晶: " + upgradeCost[towerType][(level + 1)];
    }
    target = target + "^" + descriptions[towerType];
    
    game.drawText(g, target, (sw - w) / 2 + 16, (sh - h) / 2 + 16, 100, 135);
  }
  
  public int getDamage()
  {
    return game.canvas.cityData.getAttack() + powerBonus[towerType][level];
  }
  
  /**
   * Clamped to at least 1 because cooldown is set to this value. With an interval of N a tower
   * fires, counts down over N updates, and fires again on the next one, so shots come N + 1
   * updates apart.
   */
  public int getInterval()
  {
    return Math.max(game.canvas.cityData.getSpeedDelta() + intervalBonus[towerType][level], 1);
  }
  
  public int getRange()
  {
    return game.canvas.cityData.getRange() + rangeBonus[towerType][level];
  }
  
  /**
   * dx divided by the signed difference is exactly +1 or -1, which gives the direction, and the
   * speed is split by each axis's share of dx + dy. Example: speedFactor 2 with dx 3000 and dy
   * 1000 gives velocityX 2000 * 3000 / 4000 = 1500 per update.
   */
  private void updateVelocity()
  {
    int dx = Math.abs(targetX * 1000 - curX);
    int dy = Math.abs(targetY * 1000 - curY);
    
    if (dx == 0) {
      velocityX = 0;
    } else {
      velocityX = ((dx / (targetX * 1000 - curX) * (speedFactor[level] * 1000)) * dx / (dx + dy));
    }
    if (dy == 0) {
      velocityY = 0;
    } else {
      velocityY = ((dy / (targetY * 1000 - curY) * (speedFactor[level] * 1000)) * dy / (dx + dy));
    }
  }
  
  /**
   * Called on every paint, so the shared images are available again after unloadImages.
   */
  static void loadImages()
  {
    sprites = GameMidlet.loadImages(spritePaths, sprites);
  }
  
  /**
   * Reads the seven ints in writeState's order. If an IOException occurs, the fields not yet read
   * keep their previous values.
   */
  public void readState(DataInputStream in)
  {
    try {
      originX = in.readInt();
      originY = in.readInt();
      towerType = in.readInt();
      level = in.readInt();
      state = in.readInt();
      targetX = in.readInt();
      targetY = in.readInt();
    }
    catch (IOException e) {}
  }
  
  /**
   * Bullets are handled first, then flashTimer, then either movement or targeting, so a tower that
   * is moving neither fires nor reduces its cooldown.
   */
  public void update()
  {
    for (int i = 0; i < shots.size(); i++)
    {
      Bullet bullet = (Bullet)shots.elementAt(i);
      
      if (bullet != null)
      {
        bullet.update();
        
        if (bullet.exploding)
        {
          if (bullet.lifeTicks <= 0)
          {
            // Stepping i back revisits the element that shifted into slot i, so no bullet is
            // skipped.
            shots.removeElementAt(i);
            i--;
          }
        }
        else
        {
          long dx = bullet.pixelX / 1000 - bullet.targetX;
          long dy = bullet.pixelY / 1000 - bullet.targetY;
          
          // The bullet stays in flight until it is within hitRange pixels of its target on
          // both axes.
          if ((Math.abs(dx) > hitRange[towerType]) || 
            (Math.abs(dy) > hitRange[towerType])) continue;
          Monster monster;
          // A bullet without a target index hits every non-flying monster within rangeBonus pixels
          // of it on both axes. This square uses the table value without the castle's range bonus.
          if (bullet.targetIndex == -1) {
            for (int j = 0; j < game.canvas.enemies.size(); j++)
            {
              monster = (Monster)game.canvas.enemies.elementAt(j);
              if ((Monster.flyingFlags[monster.type] != 1) && 
                (Math.abs(monster.screenX - bullet.pixelX / 1000) < rangeBonus[towerType][level]) && 
                (Math.abs(monster.screenY - bullet.pixelY / 1000) < rangeBonus[towerType][level]))
              {
                monster.health -= bullet.damage;
                monster.showDamage(bullet.damage);
                monster.flashTicks = Monster.popupLife;
                
                // The dead flag ensures reward and experience are paid only once, even when
                // several hits bring health to zero or below.
                if ((monster.health <= 0) && (!monster.dead))
                {
                  monster.dead = true;
                  
                  game.canvas.player.crystals += monster.reward;
                  game.canvas.player.exp += monster.experience;
                  
                  // At most one level is gained per kill, and only when experience is strictly
                  // above column 4 of the next level's row.
                  if ((game.canvas.player.level < Hero.MAX_LEVEL) && (game.canvas.player.exp > Hero.levelTable[(game.canvas.player.level + 1)][4]))
                  {
                    game.canvas.player.level += 1;
                    game.canvas.player.effectTimer = Hero.levelUpEffectTime;
                  }
                  monster.deathTicks = 2;
                }
                else if ((!monster.dead) && ((int) GameMidlet.randomBetween(0L, 99L) < stunChance[level])) {
                  monster.stunTicks = stunDuration[level];
                }
              }
            }
          } else {
            monster = (Monster)game.canvas.enemies.elementAt(bullet.targetIndex);
            
            monster.health -= bullet.damage;
            monster.showDamage(bullet.damage);
            monster.flashTicks = Monster.popupLife;
            
            if ((monster.health <= 0) && (!monster.dead))
            {
              monster.dead = true;
              
              game.canvas.player.crystals += monster.reward;
              game.canvas.player.exp += monster.experience;
              
              if ((game.canvas.player.level < Hero.MAX_LEVEL) && 
                (game.canvas.player.exp > Hero.levelTable[(game.canvas.player.level + 1)][4]))
              {
                game.canvas.player.level += 1;
                game.canvas.player.effectTimer = Hero.levelUpEffectTime;
              }
              monster.deathTicks = 2;
            }
            else if ((bullet.attackMode == 3) && (!monster.dead) && 
              ((int) GameMidlet.randomBetween(0L, 99L) < slowChance[level])) {
              // Only an ice tower's bullet (attackMode 3) rolls slowChance[level] for this.
              monster.slowTicks = slowDuration[level];
            }
          }
          // A bullet that hit stays in the list for Bullet.spriteCount more ticks to play its
          // explosion before the removal branch drops it.
          bullet.exploding = true;
          bullet.lifeTicks = Bullet.spriteCount;
        }
      }
    }
    
    if (flashTimer > 0) {
      flashTimer -= 1;
    }
    
    if ((airborne[towerType]) && (state == 1))
    {
      curX += velocityX;
      curY += velocityY;
      
      // The origin follows the drawn point, so range checks stay centred on the ground point
      // beneath the flying tower.
      originX = curX;
      originY = (curY + airOffset * 1000);
      
      // Within 2 pixels plus one step on both axes the tower snaps exactly onto the target and
      // stops moving, so a fast step cannot carry it past.
      if ((Math.abs(curX / 1000 - targetX) < 2 + Math.abs(velocityX) / 1000) && (Math.abs(curY / 1000 - targetY) < 2 + Math.abs(velocityY) / 1000))
      {
        curX = (targetX * 1000);
        curY = (targetY * 1000);
        
        originX = curX;
        originY = (curY + airOffset * 1000);
        
        state = 0;
      }
      
    }
    else if (cooldown == 0)
    {
      int radius = getRange();
      
      // A locked target is kept without rescanning until it dies, leaves the getRange() circle
      // around the origin, or, in mode 3, already has stunTicks or slowTicks set. Distances are
      // compared squared, in whole pixels.
      if (targetIndex != -1)
      {
        Monster monster = (Monster)game.canvas.enemies.elementAt(targetIndex);
        
        if (monster.dead)
        {
          targetIndex = -1;
        }
        else if ((originX / 1000 - monster.posX) * (originX / 1000 - monster.posX) + (originY / 1000 - monster.posY) * 
          (originY / 1000 - monster.posY) > radius * radius)
        {
          targetIndex = -1;
        }
        else if ((targetMode[towerType] == 3) && ((monster.stunTicks != 0) || (monster.slowTicks != 0)))
        {
          targetIndex = -1;
        }
      }
      
      // Candidates are living monsters of a matching flying kind whose posX, posY lie within the
      // range circle around the origin.
      if (targetIndex == -1)
      {
        int count = 0;
        int[] candidates = new int[game.canvas.enemies.size()];
        for (int j = 0; j < game.canvas.enemies.size(); j++)
        {
          Monster monster = (Monster)game.canvas.enemies.elementAt(j);
          
          if ((!monster.dead) && 
            ((targetType[towerType] == 2) || (targetType[towerType] == Monster.flyingFlags[monster.type])) && 
            ((originX / 1000 - monster.posX) * (originX / 1000 - monster.posX) + (originY / 1000 - monster.posY) * 
            (originY / 1000 - monster.posY) <= radius * radius))
          {
            candidates[count] = j;
            count++;
          }
        }
        
        if (count > 0)
        {
          Monster bestMonster;
          Monster monster;
          // In mode 1, the candidate with the smallest pathLength wins; on a tie the earlier index
          // stays.
          if (targetMode[towerType] == 1)
          {
            int best = candidates[0];
            for (int j = 0; j < count; j++)
            {
              monster = (Monster)game.canvas.enemies.elementAt(candidates[j]);
              bestMonster = (Monster)game.canvas.enemies.elementAt(best);
              if (monster.pathLength < bestMonster.pathLength)
                best = candidates[j];
            }
            fire(best);
          }
          else if (targetMode[towerType] == 2)
          {
            int best = candidates[0];
            for (int j = 1; j < count; j++)
            {
              monster = (Monster)game.canvas.enemies.elementAt(candidates[j]);
              bestMonster = (Monster)game.canvas.enemies.elementAt(best);
              if (monster.health < bestMonster.health) {
                best = candidates[j];
              }
            }
            fire(best);
          }
          else
          {
            int best;
            // Example: A is slowed with pathLength 5, B is clear with 9, C is clear with 7. The
            // best starts at A, switches to B because A is affected and B is not, then to C
            // because both are clear and 7 < 9. A stunned or slowed monster is chosen only if no
            // candidate is clear.
            if (targetMode[towerType] == 3)
            {
              best = candidates[0];
              for (int j = 0; j < count; j++)
              {
                monster = (Monster)game.canvas.enemies.elementAt(candidates[j]);
                bestMonster = (Monster)game.canvas.enemies.elementAt(best);
                if ((bestMonster.stunTicks == 0) && (bestMonster.slowTicks == 0))
                {
                  if ((monster.stunTicks == 0) && (monster.slowTicks == 0) && (monster.pathLength < bestMonster.pathLength)) {
                    best = candidates[j];
                  }
                } else if ((monster.stunTicks == 0) && (monster.slowTicks == 0)) {
                  best = candidates[j];
                }
              }
              
              fire(best);
            }
            else if (targetMode[towerType] == 4)
            {
              // Passing -1 makes update treat the bullet as an area hit on ground monsters once it
              // reaches its point. The tower stays unlocked, so it rescans before every shot.
              fire(-1);
            }
            
          }
          
        }
        
      }
      else
      {
        // A target kept by the checks above is fired at without scanning the candidates again.
        fire(targetIndex);
      }
      
    }
    else
      cooldown -= 1;
  }
  
  public void setTarget(int tx, int ty)
  {
    targetX = tx;
    targetY = ty;
    state = 1;
    updateVelocity();
  }
  
  /**
   * Releases the shared images for every tower; the next paint reloads them.
   */
  static void unloadImages()
  {
    GameMidlet.releaseImages(sprites);
    sprites = null;
  }
  
  /**
   * Rebuilds the fields that writeState does not store. state keeps its loaded value, and a tower
   * saved in flight gets its velocity back.
   */
  public void attach(GameMidlet midlet)
  {
    // Needed after readState or the no-argument constructor, since paint and update use game,
    // shots and frameCounters. frameCounters is sized from towerType, so towerType must already be
    // loaded.
    game = midlet;
    shots = new Vector(0);
    spriteWidth = 24;
    spriteHeight = 24;
    
    frameCounters = new int[maxLevel[towerType] + 1];
    for (int i = 0; i < frameCounters.length; i++) {
      frameCounters[i] = 0;
    }
    if (!airborne[towerType]) {
      airOffset = 0;
    } else {
      airOffset = flyHeight;
    }
    curX = originX;
    curY = (originY - airOffset * 1000);
    targetIndex = -1;
    if (state == 1) {
      updateVelocity();
    }
  }
  
  /**
   * Only these seven ints are saved, and readState must read them in this same order. Bullets,
   * cooldown and the locked target are not kept.
   */
  public void writeState(DataOutputStream out)
  {
    try {
      out.writeInt(originX);
      out.writeInt(originY);
      out.writeInt(towerType);
      out.writeInt(level);
      out.writeInt(state);
      out.writeInt(targetX);
      out.writeInt(targetY);
    }
    catch (IOException e) {}
  }
}
