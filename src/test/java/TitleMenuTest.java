import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The sound setting, help and about from the title. */
public class TitleMenuTest extends Game
{
	@Before
	public void title() throws Exception
	{
		start();
	}

	/** FIRE toggles the sound setting and stores it at once. */
	@Test
	public void soundSetting()
	{
		Object store = get(canvas, "saveStore");
		select(get(canvas, "mainMenu"), 2);
		key(FIRE);
		assertEquals(100006, scene());
		assertEquals(true, get(canvas, "soundOn"));
		key(FIRE);
		assertEquals(false, get(canvas, "soundOn"));
		assertEquals(false, call(store, "loadSoundSetting"));
		key(FIRE);
		assertEquals(true, call(store, "loadSoundSetting"));
		key(L);
		assertEquals(TITLE, scene());
	}

	/** Help and about show their texts, scroll, and a soft key returns. */
	@Test
	public void helpAndAbout()
	{
		String[] starts = { "游戏目标", "一款" };
		for(int i = 0; i < 2; i++)
		{
			select(get(canvas, "mainMenu"), 3 + i);
			key(FIRE);
			assertEquals(100005 - i, scene());
			assertTrue(((String)get(canvas, "helpContent")).startsWith(starts[i]));
			waitFor("the text", () -> get(midlet, "lastText").equals(get(canvas, "helpContent") + "  "));
			onEventThread(() -> { }); // the paint that wraps the text ends before this
			// The wrap depends on the fonts: scroll past the last screen, then back one. The help text
			// is longer than a screen; without a CJK font the about text fits on one.
			int last = Math.max(0, ((String[])get(midlet, "textLines")).length - getInt(midlet, "linesPerScreen"));
			assertTrue(i == 1 || last > 0);
			for(int n = 0; n <= last; n++)
				key(DOWN);
			assertEquals(last, getInt(midlet, "scrollIndex"));
			key(UP);
			assertEquals(Math.max(0, last - 1), getInt(midlet, "scrollIndex"));
			key(i == 0 ? R : L);
			assertEquals(TITLE, scene());
		}
	}
}
