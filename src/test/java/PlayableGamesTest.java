/*
 * Plays daily positions 2, 1 and 0 in turn with short times: each puzzle's answer is checked
 * against its shown text, answered, and the round is run out to its result and the full-version
 * text. After the first two, Back returns to the daily list; after the last, command 107 ends the
 * MIDlet and sets an exit address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The sums, directions and larger-number games, each played to the end and recorded. */
public class PlayableGamesTest
{
	@Test
	public void eachPlayableGameRunsToItsRecordedResult() throws Exception
	{
		Handset.toMainMenu();
		Handset.toDailyList();

		TypingGameScreen game = Handset.startGame(2);
		assertTrue(game instanceof SlotZeroGame);
		Handset.play(1500);
		Handset.toGameState(TypingGameScreen.STATE_GAME);
		String[] terms = ((SlotZeroGame) game).puzzle.split(" \\+ ");
		// The sums puzzle shows "a + b", and its answer is the sum as text.
		assertEquals(Integer.parseInt(terms[0]) + Integer.parseInt(terms[1]) + "", game.targetText);
		Handset.answer(false);
		assertFalse(game.lastCorrect);
		assertEquals(0, game.score);
		Handset.answer(true);
		assertTrue(game.lastCorrect && game.score > 0);
		Handset.toGameState(TypingGameScreen.STATE_GAME);
		Handset.command(104);
		// Command 104 skips the puzzle, the third attempt.
		Handset.waitFor("the skip", () -> game.attempts == 3);
		Handset.command(9);
		Handset.toGameState(TypingGameScreen.STATE_DIALOG);
		Handset.choose(game.dialog, 0);
		Handset.timeUp();
		// One right of five attempts: the wrong answer, the right one, the skip, the puzzle
		// skipped by continuing, and the one skipped when time ran out.
		assertTrue(Handset.text(game.menu).startsWith("1 of 5 right in 15 s"));
		finish(2, 5);

		TypingGameScreen arrows = Handset.startGame(1);
		assertTrue(arrows instanceof SlotFiveGame);
		Handset.play(3000);
		Handset.toGameState(TypingGameScreen.STATE_GAME);
		// Each arrow stands for a digit: ^ for 2, < for 4, > for 6 and v for 8.
		String shown = ((SlotZeroGame) arrows).puzzle.replace(" ", "");
		for(int i = 0; i < 3; i++)
		{
			assertEquals("2468".charAt("^<>v".indexOf(shown.charAt(i))), arrows.targetText.charAt(i));
		}
		Canvas canvas = (Canvas) Handset.get(MainCanvas.class, null, "instance");
		int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN};
		for(char key : arrows.targetText.toCharArray())
		{
			Handset.toGameState(TypingGameScreen.STATE_GAME);
			// (key - '2') / 2 turns 2, 4, 6 and 8 into 0 to 3, picking UP, LEFT, RIGHT or DOWN,
			// whose key code the canvas gives.
			Handset.press(canvas.getKeyCode(actions[(key - '2') / 2]));
		}
		Handset.waitFor("the verdict", () -> arrows.attempts == 1);
		assertTrue("the navigation keys answer", arrows.lastCorrect);
		for(int i = 0; i < 4; i++)
		{
			Handset.answer(true);
		}
		assertTrue("five right in a row add time", arrows.totalTime > 15000);
		// The five right answers lead to a warning state, which command 1 leaves.
		Handset.toGameState(TypingGameScreen.STATE_WARNING);
		Handset.command(1);
		Handset.timeUp();
		finish(1, 5);

		TypingGameScreen larger = Handset.startGame(0);
		// Position 0 sets DualSlotGame's mode to 1, where the answer is the larger of the two
		// numbers.
		assertEquals(1, DualSlotGame.mode);
		Handset.play(1000);
		Handset.toGameState(TypingGameScreen.STATE_GAME);
		String[] numbers = ((SlotZeroGame) larger).puzzle.split(" +");
		assertEquals(Math.max(Integer.parseInt(numbers[0]), Integer.parseInt(numbers[1])) + "", larger.targetText);
		Handset.answer(true);
		Handset.timeUp();
		finish(0, 107);
		Handset.waitFor("the MIDlet to end", Handset::ended);
		assertTrue(com.sprintpcs.util.System.exitURI.startsWith("http://"));
		// The last position is recorded as played, status 2, though the MIDlet has ended.
		assertEquals(2, Handset.ints("itemStatus")[0]);
	}

	/** From the full-version text by Back or Buy; after Back, on to the daily list again. */
	private static void finish(int position, int command)
	{
		Handset.toFullVersionText();
		Handset.command(command);
		// Only Back leads on: screen 6 shows the position with status 2, and command 1 then slot 0
		// return to the daily list.
		if(command == 5)
		{
			Handset.toScreen(6);
			assertEquals(2, Handset.ints("itemStatus")[position]);
			Handset.command(1);
			Handset.toScreen(2);
			Handset.choose(0);
			Handset.toScreen(3);
		}
	}
}
