import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Waves, the castle, the endings and combat, with the rules they rest on. */
public class WaveTest extends Game
{
	@Before
	public void play() throws Exception
	{
		start();
		select(get(canvas, "mainMenu"), 0);
	}

	@After
	public void leave()
	{
		if(scene() != TITLE)
			toTitle();
	}

	static void killAll()
	{
		for(Object m : vector("enemies").toArray())
		{
			set(m, "dead", true);
			set(m, "deathTicks", 0);
		}
	}

	/** Puts a monster just before the castle, the route's third point from the end. */
	static void nearCastle(Object monster)
	{
		int[][] route = ((int[][][])get(canvas, "routePoints"))[getInt(canvas, "mapIndex")];
		int[] p = route[route.length - 4];
		onEventThread(() -> {
			put(monster, "posX", p[0]);
			put(monster, "screenX", p[0]);
			put(monster, "posY", p[1]);
			put(monster, "screenY", p[1]);
			put(monster, "pathIndex", route.length - 4);
		});
	}

	/** A wave after the pause, monsters on the route, the castle losing population, the next wave, the next map. */
	@Test
	public void wavesOfStoryMapZero()
	{
		newGame(0);
		assertTrue(getInt(canvas, "waveCountdown") > 60);
		Object first = firstMonster();
		assertTrue(getInt(first, "posX") < 30);
		assertEquals(444, getInt(first, "posY"));
		waitFor("the first turn", () -> getInt(first, "pathIndex") == 1);
		assertEquals(72, getInt(first, "posX"), 12);
		nearCastle(first);
		waitFor("the castle reached", () -> (Boolean)get(first, "dead"));
		assertEquals(100 - 2, getInt(city(), "gold"));
		waitFor("the whole wave", () -> getInt(canvas, "waveCountdown") == 80);
		assertEquals(5, vector("enemies").size());
		killAll();
		waitFor("wave 2", () -> getInt(canvas, "waveIndex") == 1);
		assertEquals(5, vector("enemies").size());
		set(canvas, "waveCountdown", 1);
		waitFor("the next wave's first monster", () -> vector("enemies").size() == 1);
		// skips to the last of the five waves
		set(canvas, "waveIndex", 4);
		set(canvas, "spawnCount", 16);
		waitFor("the last wave spawned", () -> getInt(canvas, "waveCountdown") == 80);
		killAll();
		waitScene(MAPS);
		assertEquals(1, getInt(canvas, "mapIndex"));
		key(R);
	}

	/** The story's last map ends with the ending text; FIRE then goes to the title. */
	@Test
	public void storyEndsAfterMapFour()
	{
		set(canvas, "unlockBits", 31 + 32);
		key(FIRE);
		select(get(canvas, "modeMenu"), 0);
		key(FIRE);
		set(canvas, "mapIndex", 4);
		key(FIRE);
		waitUi(FREE);
		set(canvas, "waveIndex", 29);
		set(canvas, "spawnCount", 15 + 2 * 29 - 1);
		set(canvas, "waveCountdown", 1);
		waitFor("the last monster", () -> getInt(canvas, "waveCountdown") == 80);
		killAll();
		waitUi(700001);
		assertEquals(29, getInt(canvas, "waveIndex"));
		waitFor("the ending text", () -> getInt(canvas, "fadePhase") == 2 && getInt(canvas, "textOffset") > 0);
		assertTrue(((String)get(midlet, "lastText")).contains("游戏结束"));
		key(FIRE);
		assertEquals(TITLE, scene());
	}

	/** Population at 0 ends the game; FIRE after the animation goes to the title. */
	@Test
	public void populationAtZeroEndsTheGame()
	{
		newGame(0);
		set(city(), "gold", 2);
		nearCastle(firstMonster());
		waitUi(700000);
		assertEquals(0, getInt(city(), "gold"));
		key(FIRE);
		assertEquals(PLAY, scene());
		waitFor("the end animation", () -> getInt(canvas, "fadePhase") == 2);
		key(FIRE);
		assertEquals(TITLE, scene());
	}

	/** The castle's defence, by level, takes that much from each monster's attack. */
	@Test
	public void castleDefenceLessensTheLoss()
	{
		newGame(0);
		set(city(), "castleLevel", 2);
		Object monster = firstMonster();
		assertEquals(2, getInt(monster, "attack"));
		nearCastle(monster);
		waitFor("the castle reached", () -> (Boolean)get(monster, "dead"));
		assertEquals(100, getInt(city(), "gold"));
	}

	/** Towers and the hero shoot, damage shows, a kill pays crystals and experience, the hero levels up. */
	@Test
	public void towersAndHeroFight()
	{
		newGame(0);
		set(player(), "crystals", 1000);
		assertTrue(build(2, 36, 420));
		set(player(), "posX", 48);
		set(player(), "posY", 420);
		set(player(), "exp", 295);
		int crystals = getInt(player(), "crystals");
		set(canvas, "waveCountdown", 1);
		Object tower = vector("towers").elementAt(0);
		waitFor("a tower's bullet", () -> ((Vector)get(tower, "shots")).size() > 0);
		waitFor("a hero's bullet", () -> ((Vector)get(player(), "attacks")).size() > 0);
		Object first = vector("enemies").elementAt(0);
		waitFor("a hit", () -> getInt(first, "flashTicks") > 0);
		assertTrue(((Vector)get(first, "popups")).size() > 0);
		waitFor("a kill", () -> (Boolean)get(first, "dead"));
		assertTrue(getInt(player(), "crystals") >= crystals + 15);
		assertEquals(1, getInt(player(), "level"));
		assertTrue(getInt(player(), "exp") >= 305);
	}

	/** How the waves are made: their size, stages and scripted monster types. */
	@Test
	public void waveRules()
	{
		int[][] stages = { { 0, 1, 4, 0 }, { 0, 1, 5, 1 }, { 0, 1, 14, 2 }, { 0, 1, 15, 0 }, { 2, 3, 20, 3 } };
		// mode, map, wave, spawns so far, type (-1: no script)
		int[][] scripts = { { 0, 0, 0, 0, -1 }, { 0, 0, 2, 7, 1 }, { 1, 3, 12, 48, 5 }, { 2, 4, 6, 13, 3 }, { 0, 4, 29, 72, 9 } };
		// before a script's last spawns: a random type from 0 to the bound
		int[][] randoms = { { 0, 0, 2, 6, 0 }, { 1, 3, 12, 47, 5 } };
		onEventThread(() -> {
			for(int[] s : stages)
			{
				place(s[0], s[1], s[2], 0);
				assertEquals(s[3], call(canvas, "findWaveStage"));
			}
			for(int[] s : scripts)
			{
				place(s[0], s[1], s[2], s[3]);
				assertEquals(s[0] + "/" + s[1] + "/" + s[2], s[4], call(canvas, "findWaveScriptIndex"));
			}
			for(int[] s : randoms)
			{
				place(s[0], s[1], s[2], s[3]);
				int type = (Integer)call(canvas, "findWaveScriptIndex");
				assertTrue(type >= 0 && type <= s[4]);
			}
			place(0, 0, 0, 0);
		});
	}

	static void place(int mode, int map, int wave, int spawned)
	{
		put(canvas, "modeIndex", mode);
		put(canvas, "mapIndex", map);
		put(canvas, "waveIndex", wave);
		put(canvas, "spawnCount", spawned);
	}

	/** Who towers and the hero aim at, and the ice tower's slow and the bomb tower's stun. */
	@Test
	public void targetRules()
	{
		newGame(0);
		// the world stands still under the pause menu, so updates run only when called here
		key(L);
		Vector enemies = vector("enemies");
		Object near = create("Monster", 60, 420, 1, 0, midlet);
		Object weak = create("Monster", 84, 420, 0, 1, midlet);
		put(near, "pathLength", 100);
		put(weak, "pathLength", 200);
		enemies.addElement(near);
		enemies.addElement(weak);
		Object ground = create("Tower", 72, 400, 0, midlet);
		call(ground, "update");
		assertEquals("first on the route", 0, getInt(ground, "targetIndex"));
		Object spirit = create("Tower", 72, 400, 2, midlet);
		call(spirit, "update");
		assertEquals("weakest", 1, getInt(spirit, "targetIndex"));
		put(player(), "posX", 72);
		put(player(), "posY", 396);
		call(player(), "update");
		assertEquals("the hero aims at the weakest", 1, getInt(player(), "targetIndex"));

		int[] slow = (int[])get(type("Tower"), "slowChance");
		int[] stun = (int[])get(type("Tower"), "stunChance");
		slow[0] = stun[0] = 100;
		try
		{
			Object ice = create("Tower", 72, 400, 3, midlet);
			put(weak, "pathLength", 50);
			call(ice, "update");
			assertEquals("the first one not slowed", 1, getInt(ice, "targetIndex"));
			for(int i = 0; i < 30 && getInt(near, "slowTicks") + getInt(weak, "slowTicks") == 0; i++)
				call(ice, "update");
			assertEquals("slowed", 8, Math.max(getInt(near, "slowTicks"), getInt(weak, "slowTicks")));
			Object bomb = create("Tower", 72, 420, 4, midlet);
			for(int i = 0; i < 30 && getInt(near, "stunTicks") == 0; i++)
				call(bomb, "update");
			assertEquals("stunned", 4, getInt(near, "stunTicks"));
			assertEquals("stunned too", 4, getInt(weak, "stunTicks"));
		}
		finally
		{
			slow[0] = 10;
			stun[0] = 10;
		}
	}
}
