import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** Rules the game rests on: reading codes, menu selection and what the record stores keep. */
public class RulesTest extends Game
{
	@Before
	public void title() throws Exception
	{
		start();
	}

	@Test
	public void parseLeadingInt()
	{
		Object[][] cases = { { "4029", 4029 }, { "12a", 12 }, { "", 0 }, { "a1", 0 }, { "007", 7 } };
		for(Object[] c : cases)
			assertEquals((String)c[0], c[1], call(canvas, "parseLeadingInt", c[0]));
	}

	/** Menus skip locked and disabled entries both ways, wrap around, and stay put when nothing can be chosen. */
	@Test
	public void ringSelectorSkipsWhatCannotBeChosen()
	{
		Object ring = create("RingSelector", 5);
		((boolean[])get(ring, "locked"))[1] = true;
		((boolean[])get(ring, "enabled"))[2] = false;
		int[] down = { 3, 4, 0, 3 };
		for(int i : down)
			assertEquals(i, call(ring, "scrollDown"));
		int[] up = { 0, 4, 3, 0 };
		for(int i : up)
			assertEquals(i, call(ring, "scrollUp"));
		boolean[] locked = (boolean[])get(ring, "locked");
		for(int i = 0; i < 5; i++)
			locked[i] = i != 0;
		assertEquals(0, call(ring, "scrollDown"));
		assertEquals(0, call(ring, "scrollUp"));
	}

	/** An empty store reports nothing; a game, the unlocks and the sound setting come back in a new SaveStore. */
	@Test
	public void saveStoreKeepsWhatItIsGiven() throws Exception
	{
		Object store = create("SaveStore");
		assertEquals(-1, call(store, "readUnlockBits"));
		assertEquals(true, call(store, "loadSoundSetting"));
		call(store, "openForRead");
		assertEquals(0, getInt(store, "size"));

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		put(store, "buffer", buffer);
		put(store, "output", new DataOutputStream(buffer));
		((DataOutputStream)get(store, "output")).writeInt(4029);
		call(store, "commitWrite");
		call(store, "writeUnlockBits", 1 + 32 + 256);
		call(store, "saveSoundSetting", false);

		Object later = create("SaveStore");
		assertEquals(1 + 32 + 256, call(later, "readUnlockBits"));
		assertEquals(false, call(later, "loadSoundSetting"));
		call(later, "openForRead");
		assertEquals(4, getInt(later, "size"));
		assertEquals(4029, ((DataInputStream)get(later, "input")).readInt());
	}
}
