import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Play on story map 0: starting a story game, the cursor, the hero's and the towers' menus, building, the pause menu, and the placement rules under them. */
public class PlayTest extends InPlay
{
	/** The mode menu's back entries, then the story intro, the controls help and free play. */
	@Test
	public void storyModeReachesFreePlay()
	{
		toTitle();
		key(FIRE);
		waitScene(MODES);
		key(R);
		assertEquals(TITLE, scene());
		key(FIRE);
		select(get(canvas, "modeMenu"), 3);
		key(FIRE);
		assertEquals(TITLE, scene());
		key(FIRE);
		select(get(canvas, "modeMenu"), 0);
		key(FIRE);
		assertEquals(MAPS, scene());
		assertEquals(0, getInt(canvas, "modeIndex"));
		assertEquals(0, getInt(canvas, "mapIndex"));
		key(FIRE);
		waitUi(100000);
		int scroll = getInt(canvas, "textScrollY");
		waitFor("intro scrolling", () -> getInt(canvas, "textScrollY") > scroll + 4);
		key(FIRE);
		assertEquals(300007, ui());
		waitFor("controls help", () -> getInt(canvas, "flashTimer") > 10);
		key(R);
		assertEquals(FREE, ui());
		assertEquals(1, getInt(player(), "level") + 1);
	}

	/** The cursor steps 12 pixels inside the map, the view follows, '#' toggles the minimap. */
	@Test
	public void cursorScrollsTheViewAndMinimapToggles()
	{
		assertEquals(372, getInt(canvas, "cursorY"));
		assertEquals(272, getInt(canvas, "viewY"));
		for(int i = 0; i < 10; i++)
			key(UP);
		assertEquals(252, getInt(canvas, "cursorY"));
		assertEquals(240, getInt(canvas, "viewY"));
		for(int i = 0; i < 20; i++)
			key(RIGHT);
		assertEquals(180, getInt(canvas, "cursorX"));
		assertEquals(16, getInt(canvas, "viewX"));
		for(int i = 0; i < 20; i++)
			key(LEFT);
		assertEquals(12, getInt(canvas, "cursorX"));
		assertEquals(0, getInt(canvas, "viewX"));
		key(POUND);
		assertEquals(100002, ui());
		frames(2);
		assertNotNull(get(type("TowerDefenseCanvas"), "mapPreview"));
		key(POUND);
		assertEquals(FREE, ui());
	}

	/** Every entry of the hero menu. */
	@Test
	public void heroMenu()
	{
		heroMenu(3);
		assertEquals(300004, ui());
		frames(2);
		assertTrue(((String)get(midlet, "lastText")).contains("范特西"));
		key(R);
		assertEquals(300000, ui());
		select(get(player(), "commandMenu"), 1);
		key(FIRE);
		assertEquals(300005, ui());
		key(R);
		select(get(player(), "commandMenu"), 4);
		key(FIRE);
		assertEquals(200000, ui());
		key(R);
		heroMenu(5);
		assertEquals(300008, ui());
		key(R);
		select(get(player(), "commandMenu"), 6);
		key(FIRE);
		assertEquals(FREE, ui());

		// 移动位置: not onto the road, then to free ground
		heroMenu(2);
		assertEquals(300003, ui());
		cursorTo(72, 372);
		key(FIRE);
		assertTrue(logged("不能移动到此！"));
		cursorTo(36, 372);
		key(FIRE);
		assertEquals(FREE, ui());
		assertEquals(36, getInt(player(), "posX"));
		assertEquals(372, getInt(player(), "posY"));

		// 攻击目标: a monster out of range, then one in range
		Object monster = firstMonster();
		set(monster, "stunTicks", 100000);
		set(canvas, "waveCountdown", 100000);
		heroMenu(0);
		assertEquals(300001, ui());
		cursorTo(getInt(monster, "screenX") / 12 * 12, 444);
		set(player(), "posX", 168);
		key(FIRE);
		assertTrue(logged("不在攻击范围内!"));
		set(player(), "posX", 36);
		set(player(), "posY", 420);
		key(FIRE);
		assertEquals(FREE, ui());
		assertEquals(0, getInt(player(), "targetIndex"));
	}

	/** The build menu's prices, the road, another tower, the flying bomb tower, too few crystals. */
	@Test
	public void buildingTowers()
	{
		assertEquals(100, getInt(player(), "crystals"));
		assertFalse("on the road", build(0, 72, 372));
		assertTrue(logged("不能在此建造！"));
		assertTrue(build(0, 108, 372));
		assertEquals(80, getInt(player(), "crystals"));
		assertFalse("on a tower", build(1, 108, 372));
		assertFalse("half on a tower", build(1, 120, 372));
		assertTrue("the bomb tower flies over the road", build(4, 72, 372));
		assertEquals(30, getInt(player(), "crystals"));
		heroMenu(1);
		select(get(player(), "buildMenu"), 3);
		key(FIRE);
		assertTrue(logged("晶石不足!"));
		assertEquals(300005, ui());
		select(get(player(), "buildMenu"), 5);
		key(FIRE);
		assertEquals(FREE, ui());
		assertEquals(2, vector("towers").size());
	}

	/** The ground tower's and the bomb tower's menus, upgrades and the info view. */
	@Test
	public void towerMenus()
	{
		set(player(), "crystals", 1000);
		build(0, 108, 372);
		build(4, 72, 372);
		Object tower = vector("towers").elementAt(0);
		cursorTo(108, 372);
		key(FIRE);
		assertEquals(400000, ui());
		Object menu = get(canvas, "activeMenu");
		assertEquals("攻击目标", ((String[])get(menu, "labels"))[0]);
		select(menu, 1);
		key(FIRE);
		assertEquals(1, getInt(tower, "level"));
		assertEquals(1000 - 20 - 50 - 50, getInt(player(), "crystals"));
		assertEquals(10, getInt(tower, "flashTimer"));
		key(FIRE);
		select(menu, 2);
		key(FIRE);
		assertEquals(400001, ui());
		frames(2);
		String info = (String)get(midlet, "lastText");
		assertTrue(info, info.contains("攻击力: 24") && info.contains("攻击间隔: 9") && info.contains("攻击范围: 60"));
		assertTrue(info, info.contains("升级所需神晶: 100") && info.contains("攻击方式:对地"));
		key(R);
		set(player(), "crystals", 99);
		select(menu, 1);
		key(FIRE);
		assertTrue(logged("晶石不足!"));
		set(tower, "level", 7);
		key(FIRE);
		assertTrue(logged("已经是最高级!"));
		assertEquals(99, getInt(player(), "crystals"));
		select(menu, 3);
		key(FIRE);
		assertEquals(FREE, ui());

		Object bomb = vector("towers").elementAt(1);
		cursorTo(72, 336);
		key(FIRE);
		menu = get(canvas, "activeMenu");
		assertEquals("移动炮台", ((String[])get(menu, "labels"))[0]);
		select(menu, 0);
		key(FIRE);
		assertEquals(400002, ui());
		cursorTo(72, 300);
		key(FIRE);
		assertEquals(FREE, ui());
		waitFor("the bomb tower lands", () -> getInt(bomb, "state") == 0);
		assertEquals(300000, getInt(bomb, "curY"));
		assertEquals(336000, getInt(bomb, "originY"));
		// a step of 5 pixels would pass a target 12 pixels away
		set(bomb, "level", 3);
		key(FIRE);
		select(menu, 0);
		key(FIRE);
		cursorTo(72, 288);
		key(FIRE);
		waitFor("the bomb tower lands again", () -> getInt(bomb, "state") == 0);
		assertEquals(288000, getInt(bomb, "curY"));
	}

	/** The placement rule: road cells and ground towers block a 16 x 16 box, flying towers and the hero do not. */
	@Test
	public void placementRules()
	{
		set(player(), "crystals", 1000);
		build(0, 108, 372);
		build(4, 36, 300);
		int[][] cases = { { 72, 372, 0 }, { 96, 372, 0 }, { 120, 372, 0 }, { 132, 372, 1 }, { 108, 360, 0 }, { 108, 348, 1 },
			{ 36, 336, 1 }, { 132, 396, 1 }, { 12, 456, 0 }, { 12, 12, 1 } };
		for(int[] c : cases)
		{
			set(canvas, "cursorX", c[0]);
			set(canvas, "cursorY", c[1]);
			assertEquals(c[0] + "," + c[1], c[2] == 1, call(canvas, "canBuildHere"));
		}
	}

	/** The pause menu's four entries. */
	@Test
	public void pauseMenu()
	{
		Object menu = get(canvas, "startMenu");
		key(L);
		assertEquals(PAUSE, scene());
		select(menu, 0);
		key(FIRE);
		assertEquals(PLAY, scene());
		key(L);
		select(menu, 1);
		key(FIRE);
		assertEquals(300001, scene());
		Object store = get(canvas, "saveStore");
		call(store, "openForRead");
		assertTrue(getInt(store, "size") > 0);
		key(R);
		assertEquals(PLAY, scene());
		key(L);
		select(menu, 2);
		key(FIRE);
		assertEquals(300003, scene());
		assertTrue(((String)get(canvas, "helpContent")).startsWith("游戏目标"));
		frames(2);
		key(DOWN);
		assertEquals(1, getInt(midlet, "scrollIndex"));
		key(R);
		assertEquals(PAUSE, scene());
		select(menu, 3);
		key(FIRE);
		assertEquals(TITLE, scene());
	}

	/** Another screen taking the foreground during play opens the pause menu. */
	@Test
	public void leavingTheForegroundPauses()
	{
		Display display = Display.getDisplay(midlet);
		Displayable game = display.getCurrent();
		display.setCurrent(new Form("call"));
		waitScene(PAUSE);
		display.setCurrent(game);
		waitFor("the game shown", () -> display.getCurrent() == game);
	}
}
