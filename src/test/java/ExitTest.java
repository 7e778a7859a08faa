/*
 * Command 6 on the main menu must end the MIDlet, and AppHolder's loop thread must then stop
 * within a five-second join.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit on the main menu ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Handset.toMainMenu();
		Handset.command(6);
		Handset.waitFor("the MIDlet to end", Handset::ended);
		Thread loop = (Thread) Handset.get(AppHolder.class, Handset.app, "loop");
		loop.join(5000);
		assertFalse("the game loop has stopped", loop.isAlive());
	}
}
