/*
 * Checks that Continue on the title brings back a saved game: save pauses play, saves from the
 * pause menu and returns to the title, and resume picks Continue and waits for free play. The test
 * saves twice, once between waves with a bomb tower in flight and once with monsters on the route.
 * After each resume it compares the game's fields with the values set or read before saving.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Continue with no save, then a saved game restored and played on. */
public class ContinueTest extends Game
{
	static void save()
	{
		key(L);
		select(get(canvas, "startMenu"), 1);
		key(FIRE);
		assertEquals(300001, scene());
		key(R);
		toTitle();
	}

	static void resume()
	{
		select(get(canvas, "mainMenu"), 1);
		key(FIRE);
		waitUi(FREE);
	}

	@Test
	public void continueRestoresTheSavedGame() throws Exception
	{
		start();
		select(get(canvas, "mainMenu"), 1);
		key(FIRE);
		// Continue is tried first and shows scene 300004, from which R returns to the title.
		assertEquals(300004, scene());
		key(R);
		assertEquals(TITLE, scene());

		// saved between waves, before a monster is out: towers, hero, castle and wave
		select(get(canvas, "mainMenu"), 0);
		newGame(0);
		set(canvas, "waveCountdown", 100000);
		set(player(), "crystals", 1000);
		// The two towers cost 20 and 50, which is why 930 crystals come back after the resume.
		build(0, 108, 372);
		build(4, 72, 372);
		set(city(), "castleLevel", 2);
		set(canvas, "waveIndex", 1);
		set(player(), "posX", 48);
		set(player(), "posY", 420);
		set(canvas, "waveCountdown", 80);
		// the bomb tower is saved in flight
		cursorTo(72, 336);
		// The bomb tower is picked at row 336, 36 pixels above where it was built, and sent to row
		// 300; the save runs before it lands, so it comes back with state 1.
		key(FIRE);
		select(get(canvas, "activeMenu"), 0);
		key(FIRE);
		cursorTo(72, 300);
		key(FIRE);
		save();
		resume();
		assertEquals(0, getInt(canvas, "modeIndex"));
		assertEquals(1, getInt(canvas, "waveIndex"));
		assertEquals(1000 - 20 - 50, getInt(player(), "crystals"));
		assertEquals(48, getInt(player(), "posX"));
		assertEquals(2, getInt(city(), "castleLevel"));
		Vector towers = vector("towers");
		assertEquals(2, towers.size());
		assertEquals(4, getInt(towers.elementAt(1), "towerType"));
		Object bomb = towers.elementAt(1);
		assertEquals(1, getInt(bomb, "state"));
		waitFor("the bomb tower lands", () -> getInt(bomb, "state") == 0);
		// Positions are kept times 1000, so row 300 reads as 300000.
		assertEquals(300000, getInt(bomb, "curY"));

		// play goes on: the hero's menus paint and work, monsters come, the hero fights
		set(canvas, "waveCountdown", 100000);
		heroMenu(3);
		waitFor("the hero's stats", () -> ((String)get(midlet, "lastText")).contains("范特西"));
		key(R);
		select(get(player(), "commandMenu"), 5);
		key(FIRE);
		assertEquals(300008, ui());
		key(FIRE);
		assertEquals(SMS, scene());
		key(R, R, R);
		assertEquals(FREE, ui());
		set(canvas, "waveCountdown", 1);
		waitFor("a hero's bullet", () -> ((Vector)get(player(), "attacks")).size() > 0);
		// The restored ground tower at 108 still blocks a tower at 120, as it did before saving.
		assertEquals("a ground tower still blocks beside it", false, build(1, 120, 372));

		// saved with monsters on the route
		toTitle();
		select(get(canvas, "mainMenu"), 1);
		key(FIRE);
		waitUi(FREE);
		set(canvas, "waveCountdown", 1);
		waitFor("two monsters", () -> vector("enemies").size() >= 2);
		// The first monster is stunned and the next wave held so that its position and the count
		// cannot change before the save.
		Object monster = vector("enemies").elementAt(0);
		set(monster, "stunTicks", 100000);
		set(canvas, "waveCountdown", 100000);
		int x = getInt(monster, "posX");
		int y = getInt(monster, "posY");
		int count = vector("enemies").size();
		save();
		resume();
		assertEquals(count, vector("enemies").size());
		Object restored = vector("enemies").elementAt(0);
		assertEquals(x, getInt(restored, "posX"));
		assertEquals(y, getInt(restored, "posY"));
	}
}
