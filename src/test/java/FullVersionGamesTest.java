/*
 * The game at position 3 shows no OK, and fire leaves it in STATE_INIT. Its Back opens the
 * full-version state with string 236, and a second Back returns to the daily menu. At position 4,
 * one Back brings Buy, which ends the MIDlet with an http exit address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The games of the full version offer only their demo, the full-version text and Buy. */
public class FullVersionGamesTest
{
	@Test
	public void backShowsTheFullVersionTextWhoseBuyEndsTheMidlet() throws Exception
	{
		Handset.toMainMenu();
		Handset.toDailyList();
		TypingGameScreen game = Handset.startGame(3);
		assertFalse("no OK", Handset.shows(1));
		// '5' is fire; the state check below shows the game ignored it.
		Handset.press('5');
		assertEquals(TypingGameScreen.STATE_INIT, game.state);
		Handset.command(5);
		Handset.toGameState(TypingGameScreen.STATE_FULL_VERSION);
		assertEquals(MainCanvas.loadString(236), Handset.text(game.menu));
		Handset.command(5);
		Handset.toScreen(2);

		Handset.choose(0);
		Handset.toScreen(3);
		Handset.startGame(4);
		Handset.command(5);
		Handset.command(107);
		Handset.waitFor("the MIDlet to end", Handset::ended);
		assertTrue(com.sprintpcs.util.System.exitURI.startsWith("http://"));
	}
}
