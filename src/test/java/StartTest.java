/*
 * Starts the MIDlet, answers Yes to the sound question, presses 1 twice at the splash, and checks
 * the main menu comes within three seconds with the music looping and Exit, command 6, on a soft
 * key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sprintpcs.media.Player;

/** Sound question, splash skipped by keys, loading bar, main menu. */
public class StartTest
{
	@Test
	public void yesPlaysMusicAndKeysSkipTheSplashToTheMainMenu() throws Exception
	{
		Handset.start();
		assertTrue(Handset.shows(2) && Handset.shows(7));
		Handset.command(2);
		Handset.waitFor("the splash", () -> Handset.state() == 2);
		assertTrue("the menu music plays", Player.playing && Player.loops == -1);
		long pressed = System.currentTimeMillis();
		Handset.press('1');
		Handset.press('1');
		Handset.waitFor("the main menu", () -> Handset.state() == 4);
		assertTrue("the keys skip the splash", System.currentTimeMillis() - pressed < 3000);
		assertEquals(0, DCHead.currentScreen);
		assertTrue("Exit is offered", Handset.shows(6));
	}
}
