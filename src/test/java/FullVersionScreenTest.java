/*
 * tutorialStep 3, the value a first play leaves, makes Play open screen 1 directly. Main menu slot
 * 0 and list slots 1 and 2 each open screen 25, and Back returns from it. Daily slot 5 then
 * reaches screen 25, whose Buy ends the MIDlet with the expected exit address.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The full-version screen from the main menu and the locked entries; Buy ends the MIDlet. */
public class FullVersionScreenTest
{
	@Test
	public void lockedEntriesOpenTheFullVersionScreen() throws Exception
	{
		Handset.toMainMenu();
		Handset.app.tutorialStep = 3;
		promote(0, 0);
		Handset.choose(1);
		Handset.toScreen(1);
		promote(1, 1);
		promote(2, 1);
		Handset.choose(0);
		Handset.toScreen(2);
		Handset.choose(5);
		Handset.toScreen(25);
		Handset.command(107);
		Handset.waitFor("the MIDlet to end", Handset::ended);
		assertEquals("http://moregames.example/?cl=wml&aid=APP_ID&clk=M1BJPreload&car=3&lng=us",
		             com.sprintpcs.util.System.exitURI);
	}

	/**
	 * Chooses slot, expects the full-version screen 25, then Back must return to the given screen.
	 */
	private static void promote(int slot, int screen)
	{
		Handset.choose(slot);
		Handset.toScreen(25);
		Handset.command(5);
		Handset.toScreen(screen);
	}
}
