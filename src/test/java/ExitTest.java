/*
 * Picks the title's entry 5 and checks that a MIDlet other than the game is current afterwards.
 */
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's exit button ends the MIDlet. */
public class ExitTest extends Game
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		start();
		select(get(canvas, "mainMenu"), 5);
		// Sent without key(), which waits on the MIDlet's event thread.
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(FIRE);
		waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertNotEquals("GameMidlet", MIDletBridge.getCurrentMIDlet().getClass().getName());
	}
}
