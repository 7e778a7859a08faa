/*
 * Plays position 2 of the daily list and works its pause menu, opened by command 9: entry 0
 * continues, 2 switches the music, 1 restarts the round, and command 13 leads towards leaving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu's continue, music, restart and leave. */
public class PauseMenuTest
{
	@Test
	public void pauseMenuEntriesAndLeaving() throws Exception
	{
		Handset.toMainMenu();
		Handset.toDailyList();
		TypingGameScreen game = Handset.startGame(2);
		Handset.play(20000);
		Handset.command(9);
		Handset.toGameState(TypingGameScreen.STATE_DIALOG);
		Handset.choose(game.dialog, 0);
		// Continuing counts the puzzle as a skipped attempt.
		Handset.waitFor("the skipped puzzle", () -> game.attempts == 1);
		Handset.toGameState(TypingGameScreen.STATE_GAME);

		Handset.command(9);
		Handset.choose(game.dialog, 2);
		Handset.waitFor("the music on", () -> MainCanvas.getMusicOn() != 0);
		assertEquals(MainCanvas.loadString(125), ((String[]) Handset.get(TextMenu.class, game.dialog, "texts"))[2]);
		// The selection stays on the music entry, whose text is now string 125.
		assertEquals(2, game.dialog.selectedIndex);

		Handset.choose(game.dialog, 1);
		Handset.toGameState(TypingGameScreen.STATE_INIT);
		// Restarting goes back to the instructions with no attempts counted.
		assertEquals(0, game.attempts);
		Handset.play(20000);
		Handset.command(9);
		Handset.command(13);
		Handset.toGameState(TypingGameScreen.STATE_QUIT_QUESTION);
		assertEquals(MainCanvas.loadString(231), Handset.text(game.menu));
		// Command 7 at the quit question returns to the pause dialog; the second time, command 2
		// leaves to screen 2 and drops the active game.
		Handset.command(7);
		Handset.toGameState(TypingGameScreen.STATE_DIALOG);
		Handset.command(13);
		Handset.command(2);
		Handset.toScreen(2);
		assertTrue(Handset.app.activeState == null);
	}
}
