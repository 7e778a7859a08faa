import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A game's demo types its answers, every fourth one wrong, with a tripled verdict pause;
 * Back leaves it. */
public class DemoTest
{
	@Test
	public void demosTypeTheirAnswersAndBackLeaves() throws Exception
	{
		Handset.toMainMenu();
		Handset.toDailyList();
		TypingGameScreen arrows = Handset.startGame(1);
		// The game seeds from the clock; with this seed the extra digit of the fourth demo prompt
		// makes the typed answer wrong, as it does not always.
		Handset.set("rngState", 30);
		Handset.command(103);
		Handset.waitFor("four answers", () -> arrows.attempts == 4);
		assertEquals("the fourth is wrong", 3, arrows.correctCount);
		assertEquals(MainCanvas.loadString(155), arrows.overlayText);
		Handset.command(5);
		Handset.toGameState(TypingGameScreen.STATE_INIT);
		assertEquals(0, arrows.attempts);
		Handset.play(1000);
		Handset.answer(true);
		assertTrue("a real answer's verdict pause is the normal one again", arrows.verdictTimer <= 2000);
		Handset.timeUp();
		Handset.toFullVersionText();
		Handset.command(5);
		Handset.toScreen(6);
		Handset.command(1);
		for(int position = 3; position < 5; position++)
		{
			Handset.toScreen(2);
			Handset.choose(0);
			Handset.toScreen(3);
			TypingGameScreen game = Handset.startGame(position);
			Handset.command(103);
			assertEquals("each demo triples the normal pause", 6000, TypingGameScreen.verdictDuration);
			if(position == 4)
			{
				Handset.toGameState(TypingGameScreen.STATE_BONUS);
				assertEquals("the digits show first", 15000, TypingGameScreen.bonusDuration);
			}
			Handset.waitFor("an answer", () -> game.attempts == 1);
			assertTrue("typed right", game.lastCorrect);
			Handset.command(5);
			Handset.toGameState(TypingGameScreen.STATE_INIT);
			Handset.command(5);
			Handset.command(5);
		}
		Handset.toScreen(2);
	}
}
