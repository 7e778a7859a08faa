/*
 * Play first shows screen 18 with string 105, and its OK starts a DualSlotGame. After one right
 * answer and time-up, OK steps through screens 6, 18, 7, 18 and 21 to the daily menu. tutorialStep
 * is then 3, and after command 13, Play from the main menu opens screen 1 directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first Play walks through a game and the pages that explain the daily menu. */
public class FirstPlayTest
{
	@Test
	public void firstPlayLeadsThroughGameAndPagesToTheDailyMenu() throws Exception
	{
		Handset.toMainMenu();
		Handset.choose(1);
		Handset.toScreen(18);
		assertEquals(MainCanvas.loadString(105), Handset.text(DCHead.screens[18]));
		Handset.command(1);
		Handset.toGameState(TypingGameScreen.STATE_INIT);
		assertTrue(Handset.game() instanceof DualSlotGame);
		Handset.play(1000);
		Handset.answer(true);
		Handset.timeUp();
		Handset.toFullVersionText();
		Handset.command(5);
		for(int screen : new int[] {6, 18, 7, 18, 21})
		{
			Handset.toScreen(screen);
			Handset.command(1);
		}
		Handset.toScreen(2);
		assertEquals(3, Handset.app.tutorialStep);
		Handset.command(13);
		Handset.toScreen(0);
		Handset.choose(1);
		Handset.toScreen(1);
	}
}
