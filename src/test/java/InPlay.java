import org.junit.After;
import org.junit.Before;

/** Tests that each begin in a new story game on map 0 and end at the title. */
public abstract class InPlay extends Game
{
	@Before
	public void play() throws Exception
	{
		start();
		select(get(canvas, "mainMenu"), 0);
		newGame(0);
		// holds the first wave back; the tests that want monsters let it go
		set(canvas, "waveCountdown", 100000);
	}

	@After
	public void leave()
	{
		toTitle();
	}
}
