/*
 * Opens the options screen from the main menu and switches its first entry, the menu music, on and
 * off and its third, the full instructions, off and on, checking the player and the saved byte
 * each time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.sprintpcs.media.Player;

/** The options switch the menu music and the full instructions, which are saved. */
public class OptionsTest
{
	@Test
	public void musicAndFullInstructionsSwitch() throws Exception
	{
		Handset.toMainMenu();
		Handset.choose(3);
		Handset.toScreen(8);
		Handset.choose(0);
		Handset.waitFor("the menu music", () -> Player.playing && Player.loops == -1);
		assertEquals(MainCanvas.loadString(125), Handset.text(DCHead.screens[8]));
		Handset.choose(0);
		Handset.waitFor("the music to stop", () -> !Player.playing);
		assertEquals(0, MainCanvas.getMusicOn());

		Handset.choose(2);
		// Waits for the saved byte as well as the field, since the record is written after the
		// switch.
		Handset.waitFor("the option off, saved", () -> !Handset.app.fullInstructions && Handset.savedByte(520) == 0);
		Handset.choose(2);
		Handset.waitFor("the option on, saved", () -> Handset.app.fullInstructions && Handset.savedByte(520) == 1);
	}
}
