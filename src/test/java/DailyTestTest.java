/*
 * Plays the three daily games in turn: each gets a right answer, runs to time-up, then leaves the
 * full-version text by Back for the result page. After each game its item status must be 2 and
 * today's chart row 24 must hold a score. Once the third is done, the day's page, streak, top high
 * score and first rating are checked. The test then walks back to the daily list, where entries 0
 * and 5 both lead to screen 25.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The daily test records each game and completes the day after the third. */
public class DailyTestTest
{
	@Test
	public void threeGamesCompleteTheDay() throws Exception
	{
		Handset.toMainMenu();
		Handset.toDailyList();
		assertEquals("Day 1", Handset.get(TextMenu.class, DCHead.screens[3], "header"));
		for(int position = 0; position < 3; position++)
		{
			Handset.startGame(position);
			// A game started from the daily list runs in action mode 1.
			assertEquals(1, DCHead.actionMode);
			Handset.play(1000);
			Handset.answer(true);
			Handset.timeUp();
			Handset.toFullVersionText();
			Handset.command(5);
			Handset.toScreen(6);
			assertEquals(2, Handset.ints("itemStatus")[position]);
			assertTrue("today's chart score", ((int[][]) Handset.get(DCHead.class, null, "chart"))[24][1] > 0);
			// Only the first two games need this: OK goes from the result page to the daily menu
			// (screen 2), whose entry 0 reopens the list for the next position.
			if(position < 2)
			{
				Handset.command(1);
				Handset.toScreen(2);
				Handset.choose(0);
				Handset.toScreen(3);
			}
		}
		assertEquals(MainCanvas.loadString(24), Handset.get(TextMenu.class, DCHead.screens[6], "header"));
		assertEquals(1, Handset.get(DCHead.class, null, "streak"));
		int[][] chart = (int[][]) Handset.get(DCHead.class, null, "chart");
		assertEquals("the day's score tops the high scores", chart[24][1], Handset.ints("highScores")[0]);
		assertNotEquals(10000, Handset.ints("ratings")[0]);
		Handset.command(1);
		Handset.toScreen(7);
		Handset.command(1);
		Handset.toScreen(2);
		Handset.choose(0);
		Handset.toScreen(3);
		// With the day complete, choosing the first game again leads to screen 25, not to a game.
		Handset.choose(0);
		Handset.toScreen(25);
		Handset.command(5);
		Handset.toScreen(3);
		Handset.choose(5);
		Handset.toScreen(25);
	}
}
