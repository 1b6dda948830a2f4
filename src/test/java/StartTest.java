import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MicroEmulator starts GameMidlet; splash, then the title menu with its six buttons. */
public class StartTest extends Game
{
	@Test
	public void splashThenTitleWithSixButtons() throws Exception
	{
		start();
		assertEquals("GameMidlet", midlet.getClass().getName());
		assertTrue(getInt(canvas, "splashTimer") >= 31);
		Object menu = get(canvas, "mainMenu");
		assertEquals(0, getInt(menu, "current"));
		key(UP);
		assertEquals(5, getInt(menu, "current"));
		key(DOWN, DOWN);
		assertEquals(1, getInt(menu, "current"));
	}
}
