/*
 * Keeps the player's castle progression (gold, castle level, and the speed, power and remote
 * upgrade levels) alongside static tables of names, costs and per-level values shared by every
 * instance. The getters turn the current levels into combat numbers by indexing those tables.
 * drawStats renders the same levels with the cost of each next upgrade. save and load persist the
 * five counters as ints in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class CastleState{
    GameMidlet midlet;
    static int[] castleCosts, powerCastleLevels, powerCosts, remoteCastleLevels, remoteCosts,
            speedCosts, speedDeltas, attackPowers, rangeValues, castleDefense;
     /**
      * Extra amounts added on top of table values: getAttack adds index 0 and getRange adds index
      * 1, and save does not write them.
      */
     int[] bonuses;
    static String[] itemDescriptions, itemEffects, itemNames, menuItems, skillDescriptions,
            shopDescriptions, castleNames,menuLabels;
    static int[] itemValues, itemPrices, speedCastleLevels;
    static int maxLevel;
     /**
      * An upgrade level of -1 means nothing bought yet, and level n indexes entry n of its
      * three-entry tables; castleLevel starts at 0 and indexes six-entry tables.
      */
     int gold, speedLevel, powerLevel, remoteLevel, castleLevel;
    MenuScreen panel;

    public CastleState(GameMidlet midlet){
        this.midlet = midlet;
        gold = 100;
        castleLevel = 0;
        powerLevel = -1;
        remoteLevel = -1;
        speedLevel = -1;
        bonuses = new int[3];
        bonuses[0] = bonuses[1] = bonuses[2] = 0;

        // The static initializer has already filled menuLabels before any constructor runs, so the
        // panel receives the seven labels.
        panel = new MenuScreen(this.midlet, menuLabels, 62, 50);

    } // CastleState

    static {
        castleNames = new String[]{
                "村落", "城镇", "主城", "要塞", "堡垒", "神之圣地"
        };
        castleDefense = new int[]{
                0, 1, 2, 3, 4, 5
        };
        castleCosts = new int[]{
                0, 500, 1000, 1500, 2000, 2500
        };
        speedCastleLevels = new int[]{
                3, 4, 5
        };
        speedDeltas = new int[]{
                -1, -2, -3
        };
        speedCosts = new int[]{
                500, 2500, 5000
        };
        powerCastleLevels = new int[]{
                3, 4, 5
        };
        attackPowers = new int[]{
                5, 10, 15
        };
        powerCosts = new int[]{
                500, 2500, 5000
        };
        remoteCastleLevels = new int[]{
                3, 4, 5
        };
        rangeValues = new int[]{
                12, 24, 36
        };
        remoteCosts = new int[]{
                500, 2500, 5000
        };
        menuItems = new String[]{
                "城堡防御", "城堡属性", "速度神晶", "力量神晶", "远程神晶", "道具商店"
        };
        skillDescriptions = new String[]{
                "减少敌人杀害NPC的数目",
                "提高地图上所有攻击点的速度",
                "提高地图上所有攻击点的攻击力",
                "提高地图上所有攻击点的攻击范围",
                "主角可以购买装备提高自身能力"
        };
        shopDescriptions = new String[]{
                "增加城堡的防御力减少敌人带来的伤害",
                "利用神的晶石提高己方建筑的攻击速度",
                "利用神的晶石提高己方建筑的攻击力",
                "利用神的晶石提高己方建筑的攻击范围",
                "主角可以在此购买物品."    };
        maxLevel = 5;
        itemNames = new String[]{
                "纹风护手", "精确瞄准镜", "DEP神晶枪", "冰晶弹", "土晶弹"
        };

        itemValues = new int[]{
                3, 48, 10, 24, 24
        };
        itemEffects = new String[]{
                "增加攻击速度3px/fps",
                "增加攻击范围--半径24*2",
                "增加攻击力:10",
                "使敌人在24fps内移动速度减少1px/fps",
                "使目标移动停止24fps"
        };
        itemPrices = new int[]{
                1000, 1000, 1000, 500, 500
        };
        itemDescriptions = new String[]{
                "可以提高攻击速度的物品",
                "可以扩大攻击范围的物品",
                "可以增加攻击力的物品",
                "特殊的神晶弹,可以使敌人减慢移动速度.(只能携带一种神晶弹.)",
                "特殊的神晶弹,可以使敌人昏迷数秒.(只能携带一种神晶弹.)"
        };
         menuLabels = new String[]{
                "城堡防御","城堡属性","速度神晶","力量神晶","远程神晶",
                "道具商店","回到游戏"
        };

    }

    public void drawStats(Graphics g, int w, int h){
        panel.paintPanelBorder(g, w, h);
        // The text origin centres the w by h panel inside the canvas and insets it by 16 pixels.
        int panelW = midlet.canvas.getWidth();
        int panelH = midlet.canvas.getHeight();
        g.setColor(0);
        String tempstr = "";
        tempstr += "城堡等级: " + castleNames[castleLevel];
        // Guarding on the top level keeps castleLevel + 1 inside the six-entry cost table; at
        // level 4 this shows castleCosts[5] = 2500.
        if(castleLevel < 5){
            tempstr += "^升级城堡所需神晶: " + castleCosts[castleLevel + 1];
        } else{
            tempstr += "^城堡已是最高级.";
        }
        // The shown level is the stored level plus one, so an unbought upgrade reads 0; the < 2
        // test keeps speedLevel + 1 within the three costs.
        tempstr += "^速度等级: " + (speedLevel + 1);
        if(speedLevel < 2){
            tempstr += "^升级速度所需神晶: " + speedCosts[speedLevel + 1];
        } else{
            tempstr += "^速度已是最高级.";
        }
        tempstr += "^力量等级:" + (powerLevel + 1);
        if(powerLevel < 2){
            tempstr += "^升级力量所需神晶: " + powerCosts[powerLevel + 1];
        } else{
            tempstr += "^力量已是最高级.";
        }
        tempstr += "^远程等级: " + (remoteLevel + 1);
        if(remoteLevel < 2){
            tempstr += "^升级远程所需神晶: " + remoteCosts[remoteLevel + 1];
        } else{
            tempstr += "^远程已是最高级.";
        }

        midlet.drawText(g, tempstr, (panelW - w) / 2 + 16,
                (panelH - h) / 2 + 16, 100, 120);
    }


    /**
     * Reads the five ints in the order save writes them; if the stream fails partway, fields
     * already read keep their new values and the rest keep their old ones.
     */
    public void load(DataInputStream dis){
        try{
            gold = dis.readInt();
            castleLevel = dis.readInt();
            speedLevel = dis.readInt();
            powerLevel = dis.readInt();
            remoteLevel = dis.readInt();
        } catch(IOException exc){
        }
    }

    /**
     * The panel is rebuilt so it is created with the new midlet.
     */
    public void setMidlet(GameMidlet midlet){
        this.midlet = midlet;
        panel = new MenuScreen(this.midlet, menuLabels, 62, 50);
    }

    // data save and load for city state. ///////////////////////////////////////////
    public void save(DataOutputStream dos){
        try{
            dos.writeInt(gold);
            dos.writeInt(castleLevel);
            dos.writeInt(speedLevel);
            dos.writeInt(powerLevel);
            dos.writeInt(remoteLevel);
        } catch(IOException exc){
        }
    }

    public int getAttack() {
        // With powerLevel 0 and no bonus this yields attackPowers[0] = 5; with nothing bought only
        // the bonus counts.
        return powerLevel != -1 ? attackPowers[powerLevel] + bonuses[0] : bonuses[0];
    }

    public int getCastleDefense() {
        // Defense equals the castle level itself, from 0 at the starting level to 5 at the top.
        return castleLevel != -1 ? castleDefense[castleLevel] : 0;
    }

    public int getSpeedDelta() {
        // Speed deltas are negative, -1 to -3, and 0 when speed has not been bought.
        return speedLevel != -1 ? speedDeltas[speedLevel] : 0;
    }

    public int getRange() {
        // A bought range level adds a fixed 12 to the table value: remoteLevel 1 gives 24 + 12 =
        // 36 plus the bonus, while an unbought one gives only the bonus.
        return remoteLevel != -1 ? rangeValues[remoteLevel] + 12 + bonuses[1] : bonuses[1];
    }
}
