/*
 * Drives the castle menu, the item shop and the cheat-code entry with key presses on a running
 * game, then checks the game's fields by reflection after each step. Each test starts in the new
 * story game that InPlay opens with the first wave held back, so crystals and castle level change
 * only through the actions under test. The castle and shop tests reach their menus through the
 * hero menu and use castle and buy to pick an entry and confirm it. The cheat tests either dial
 * digits on the keypad or, while paused, set codeInput and call applyCheat directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The castle menu, the item shop and the cheat codes. */
public class CastleTest extends InPlay
{
	static int crystals()
	{
		return getInt(player(), "crystals");
	}

	/**
	 * Picks an entry of the city's panel menu and confirms it, so the panel must already be open,
	 * as after heroMenu(4).
	 */
	static void castle(int entry)
	{
		select(get(city(), "panel"), entry);
		key(FIRE);
	}

	/** Castle upgrades by price and level, the three crystals, their conditions and the shop's. */
	@Test
	public void castleMenu()
	{
		set(player(), "crystals", 100);
		// The ground tower costs 20, leaving 80 crystals, too few for the first castle upgrade;
		// the tower is kept to read the crystals' effect on it later.
		build(0, 108, 372);
		Object tower = vector("towers").elementAt(0);
		heroMenu(4);
		assertEquals(200000, ui());
		castle(0);
		assertTrue(logged("升级主城防御晶石不足!"));
		set(player(), "crystals", 20000);
		castle(0);
		assertEquals(1, getInt(city(), "castleLevel"));
		// The first upgrade costs 500: 20000 becomes 19500.
		assertEquals(19500, crystals());
		castle(1);
		assertEquals(200001, ui());
		frames(2);
		assertTrue(((String)get(midlet, "lastText")).contains("城堡等级: 城镇"));
		key(R);
		castle(2);
		assertTrue(logged("条件不足,升级失败!"));
		castle(5);
		assertTrue(logged("主城升级到\"神之圣地\"才能进入商店!"));
		castle(0);
		castle(0);
		assertEquals(3, getInt(city(), "castleLevel"));
		// Two more levels cost 2500 together, and entries 2 to 4 then cost 1500 together, changing
		// the tower by the amounts added below.
		assertEquals(17000, crystals());
		castle(2);
		castle(3);
		castle(4);
		assertEquals(15500, crystals());
		assertEquals(10 - 1, call(tower, "getInterval"));
		assertEquals(20 + 5, call(tower, "getDamage"));
		assertEquals(48 + 24, call(tower, "getRange"));
		// Entry 2 is still refused at level 3 and speedLevel stays 0; it rises only once the
		// castle is at level 5.
		castle(2);
		assertTrue(logged("条件不足,升级失败!"));
		assertEquals(0, getInt(city(), "speedLevel"));
		castle(0);
		castle(0);
		castle(0);
		assertTrue(logged("主城已是最高级!"));
		assertEquals(5, getInt(city(), "castleLevel"));
		// Levels 4 and 5 cost 4500; the third press only logs that the top level is reached.
		assertEquals(11000, crystals());
		castle(2);
		castle(2);
		assertEquals(2, getInt(city(), "speedLevel"));
		castle(2);
		assertTrue(logged("速度神晶已是最高级!"));
		castle(5);
		assertEquals(600000, ui());
		key(R);
		castle(6);
		assertEquals(FREE, ui());
	}

	/**
	 * Presses FIRE twice; in state 600002 one more FIRE is needed, and any other state is left for
	 * the test to check.
	 */
	static void buy(int item)
	{
		select(get(canvas, "shopMenu"), item);
		key(FIRE, FIRE);
		if(ui() == 600002)
			key(FIRE);
	}

	/** Buying, an item carried already, replacing the crystal bullet, too few crystals. */
	@Test
	public void itemShop()
	{
		set(city(), "castleLevel", 5);
		set(player(), "crystals", 3000);
		heroMenu(4);
		castle(5);
		select(get(canvas, "shopMenu"), 1);
		key(FIRE);
		assertEquals(600001, ui());
		frames(2);
		assertTrue(((String)get(midlet, "lastText")).contains("价格: 1000"));
		key(FIRE);
		assertEquals(600002, ui());
		key(FIRE);
		assertEquals(600003, ui());
		// Item 1 sets flag 2 and costs 1000; buying it again only reaches 600004 and charges
		// nothing.
		assertEquals(2, getInt(player(), "flags"));
		assertEquals(2000, crystals());
		key(FIRE);
		buy(1);
		assertEquals(600004, ui());
		assertEquals(2000, crystals());
		key(R);
		buy(3);
		assertEquals(600003, ui());
		assertEquals(2 + 8, getInt(player(), "flags"));
		assertEquals(1500, crystals());
		key(FIRE);
		buy(4);
		// Item 4 stops at 600005 first; the next FIRE buys it for 500, clearing item 3's flag 8
		// and setting 16.
		assertEquals(600005, ui());
		key(FIRE);
		assertEquals(600003, ui());
		assertEquals(2 + 16, getInt(player(), "flags"));
		assertEquals(1000, crystals());
		key(FIRE);
		set(player(), "crystals", 999);
		buy(0);
		assertEquals(600006, ui());
		assertEquals(999, crystals());
		key(FIRE);
		assertEquals(600000, ui());
	}

	/** Typing a code, deleting digits, leaving, and an unknown code. */
	@Test
	public void cheatInput()
	{
		heroMenu(5);
		select(get(player(), "cheatMenu"), 1);
		key(FIRE);
		assertEquals(300006, ui());
		dial("4029");
		assertEquals("4029", get(canvas, "codeInput"));
		key(FIRE);
		assertEquals(FREE, ui());
		// 4029 adds 1000 to the 100 starting crystals.
		assertEquals(1100, crystals());
		assertTrue(logged("启动秘籍,获得金钱1000"));

		heroMenu(5);
		key(FIRE);
		dial("12");
		// R deletes the last digit, so "12" becomes "1"; two more R presses bring play back to
		// FREE.
		key(R);
		assertEquals("1", get(canvas, "codeInput"));
		key(R, R);
		assertEquals(FREE, ui());

		heroMenu(5);
		key(FIRE);
		dial("1234");
		// The log size is kept so the unknown code 1234 can be shown to add no message.
		int log = vector("logMessages").size();
		key(FIRE);
		assertEquals(FREE, ui());
		assertEquals("", get(canvas, "codeInput"));
		assertEquals(1100, crystals());
		assertEquals(log, vector("logMessages").size());
	}

	/** All twelve codes of cheatCodes do what the cheat list says, within their bounds. */
	@Test
	public void cheatCodes()
	{
		// L pauses play; the test then uses put and calls applyCheat directly, as put is meant for
		// objects that no frame touches.
		key(L);
		Object hero = player();
		Object city = city();
		// bonuses is read once, so the checks below see a cheat only if it writes into this same
		// array.
		int[] bonuses = (int[])get(city, "bonuses");
		String[] messages = (String[])get(type("TowerDefenseCanvas"), "cheatMessages");
		put(hero, "crystals", 500);
		put(city, "gold", 40);
		// code, then after it: crystals, experience, the three bonuses, castle level, population
		int[][] steps = { { 4029, 1500, 100, 0, 0, 0, 0, 40 }, { 5005, 1500, 200, 0, 0, 0, 0, 40 }, { 1016, 1500, 200, 1, 0, 0, 0, 40 },
			{ 1010, 1500, 200, 1, 1, 0, 0, 40 }, { 8310, 1500, 200, 1, 1, 1, 0, 40 }, { 4001, 1500, 200, 1, 1, 1, 1, 40 },
			{ 4030, 500, 200, 1, 1, 1, 1, 40 }, { 4030, 0, 200, 1, 1, 1, 1, 40 }, { 1017, 0, 200, 0, 1, 1, 1, 40 },
			{ 1017, 0, 200, 0, 1, 1, 1, 40 }, { 1011, 0, 200, 0, 0, 1, 1, 40 }, { 8311, 0, 200, 0, 0, 0, 1, 40 },
			{ 4002, 0, 200, 0, 0, 0, 0, 40 }, { 4002, 0, 200, 0, 0, 0, 0, 40 }, { 6666, 0, 200, 0, 0, 0, 0, 100 } };
		int[] codes = (int[])get(type("TowerDefenseCanvas"), "cheatCodes");
		// Each row runs one code and compares seven values; repeating 4030, 1017 and 4002 shows a
		// second use stops at 0, as 4030 takes 500 crystals to 0, not -500.
		for(int[] s : steps)
		{
			put(canvas, "codeInput", "" + s[0]);
			call(canvas, "applyCheat");
			int[] now = { getInt(hero, "crystals"), getInt(hero, "exp"), bonuses[0], bonuses[1], bonuses[2], getInt(city, "castleLevel"),
				getInt(city, "gold") };
			for(int i = 0; i < now.length; i++)
				assertEquals(s[0] + " column " + i, s[i + 1], now[i]);
			int code = 0;
			// Finds the code's index in cheatCodes; the message at that index must be the last one
			// logged.
			while(codes[code] != s[0])
				code++;
			assertEquals(messages[code], vector("logMessages").lastElement());
		}
		// Six more uses of 4001 from level 0 stop at level 5.
		for(int i = 0; i < 6; i++)
		{
			put(canvas, "codeInput", "4001");
			call(canvas, "applyCheat");
		}
		assertEquals(5, getInt(city, "castleLevel"));
		// From 295 experience, the 100 that 5005 adds takes the hero to level 1.
		put(hero, "exp", 295);
		put(canvas, "codeInput", "5005");
		call(canvas, "applyCheat");
		assertEquals(1, getInt(hero, "level"));
	}
}
