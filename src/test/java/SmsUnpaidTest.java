/*
 * Walks through the SMS purchase prompts for modes 1 and 2, a locked story map and hero menu entry
 * 5, with every payment answered unpaid, and checks that the unlock bits stay at their starting
 * value in memory, after a restart and in the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The SMS purchase as it stands: the billing stand-in answers unpaid, so nothing is ever unlocked. */
public class SmsUnpaidTest extends Game
{
	@Test
	public void lockedContentStaysLocked() throws Exception
	{
		start();
		assertEquals(1 + 32, getInt(canvas, "unlockBits"));
		key(FIRE);
		for(int mode = 1; mode <= 2; mode++)
		{
			select(get(canvas, "modeMenu"), mode);
			key(FIRE);
			assertEquals(SMS, scene());
			assertTrue(((String)get(canvas, "dialogText")).contains("短信收费一元"));
			key(R);
			assertEquals(MODES, scene());
			// Two FIRE presses confirm the purchase; the failed send leads to the low-balance
			// scene, and R returns to the mode menu, tried twice per mode.
			for(int i = 0; i < 2; i++)
			{
				key(FIRE);
				key(FIRE);
				assertEquals(LOW_BALANCE, scene());
				key(R);
				assertEquals(MODES, scene());
			}
		}
		assertEquals(1 + 32, getInt(canvas, "unlockBits"));

		// the story's locked maps and the cheat list
		select(get(canvas, "modeMenu"), 0);
		key(FIRE);
		set(canvas, "mapIndex", 1);
		key(FIRE);
		assertEquals(SMS, scene());
		key(FIRE);
		assertEquals(LOW_BALANCE, scene());
		key(R);
		assertEquals(MAPS, scene());
		set(canvas, "mapIndex", 0);
		key(FIRE);
		waitUi(100000);
		key(FIRE, R);
		heroMenu(5);
		key(FIRE);
		assertEquals(SMS, scene());
		key(FIRE);
		assertEquals(LOW_BALANCE, scene());
		key(R);
		assertEquals(300008, ui());
		toTitle();

		restart();
		assertEquals(1 + 32, getInt(canvas, "unlockBits"));
		// The store still reads -1, so no purchase was ever written to it.
		assertEquals(-1, call(get(canvas, "saveStore"), "readUnlockBits"));
	}
}
