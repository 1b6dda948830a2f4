import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS purchase with the billing stand-in set by this test to accept: unlocks, stored and kept, and the map screen. */
public class SmsPaidTest extends Game
{
	@Before
	public void pay() throws Exception
	{
		start();
		Connection.accepted = true;
	}

	@After
	public void stopPaying()
	{
		Connection.accepted = false;
		toTitle();
	}

	/** Unlocks challenge mode through the SMS dialog, unless it is already. */
	static void challengeMode()
	{
		key(FIRE);
		select(get(canvas, "modeMenu"), 1);
		key(FIRE);
		if(scene() == SMS)
			key(FIRE);
		assertEquals(MAPS, scene());
	}

	@Test
	public void unlocksAreStoredAndKeptAfterARestart() throws Exception
	{
		challengeMode();
		assertEquals(1 + 32 + 64, getInt(canvas, "unlockBits") & (1 + 32 + 64));
		assertEquals(getInt(canvas, "unlockBits"), call(get(canvas, "saveStore"), "readUnlockBits"));
		key(UP, UP);
		key(FIRE);
		assertEquals(SMS, scene());
		key(FIRE);
		waitUi(FREE);
		assertEquals(2, getInt(canvas, "mapIndex"));
		assertEquals(1 + 4 + 32 + 64, getInt(canvas, "unlockBits") & (1 + 4 + 32 + 64));
		set(canvas, "cursorX", getInt(player(), "posX"));
		set(canvas, "cursorY", getInt(player(), "posY"));
		heroMenu(5);
		key(FIRE);
		assertEquals(SMS, scene());
		key(FIRE);
		assertEquals(300009, ui());
		int bits = getInt(canvas, "unlockBits");
		assertEquals(256, bits & 256);
		assertEquals(bits, call(get(canvas, "saveStore"), "readUnlockBits"));
		toTitle();

		Connection.accepted = false;
		restart();
		assertEquals(bits, getInt(canvas, "unlockBits"));
		challengeMode();
		key(UP, UP);
		key(FIRE);
		waitUi(FREE);
		assertEquals(2, getInt(canvas, "mapIndex"));
	}

	/** Choosing a map: UP/DOWN cycle the five maps, R goes back, FIRE starts the shown map. */
	@Test
	public void choosingAMap()
	{
		challengeMode();
		String[] names = (String[])get(type("TowerDefenseCanvas"), "mapNames");
		assertEquals("莱西近滩", names[getInt(canvas, "mapIndex")]);
		key(DOWN);
		assertEquals("莱西冬云岛", names[getInt(canvas, "mapIndex")]);
		key(UP, UP);
		assertEquals(1, getInt(canvas, "mapIndex"));
		key(R);
		assertEquals(MODES, scene());
		key(FIRE);
		assertEquals(MAPS, scene());
		assertEquals(0, getInt(canvas, "mapIndex"));
		key(FIRE);
		waitUi(100000);
		assertEquals(1, getInt(canvas, "modeIndex"));
		assertEquals(0, getInt(canvas, "mapIndex"));
	}
}
