/*
 * Calls DCHead's rule methods straight from the test thread: the loop is stopped once for the
 * class, and each test starts from newGame with unlockAll off, because the game's state outlives a
 * test. The tests set fields by reflection, call one rule and read back the chart, ratings, item
 * statuses and high scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** DCHead's rules of the daily test: results, unlocking, days, the chart, scores and saving. */
public class ProgressRulesTest
{
	@BeforeClass
	public static void startAndStopTheLoop() throws Exception
	{
		Handset.toMainMenu();
		Handset.stopLoop();
	}

	@Before
	public void newDay()
	{
		DCHead.unlockAll = false;
		Handset.app.newGame();
	}

	private static int[][] chart()
	{
		return (int[][]) Handset.get(DCHead.class, null, "chart");
	}

	@Test
	public void resultsAverageIntoTodayAndTheThirdCompletesTheDay() throws Exception
	{
		DCHead.selectedItem = 0;
		int rating = Handset.ints("ratings")[0];
		assertEquals(0, Handset.app.recordChallengeResult(4000));
		// Row 24 of the chart is today: after one result of 4000 its second column is 4200, after
		// two it is 4300.
		assertEquals(4200, chart()[24][1]);
		// The rating keeps four fifths of its old value and adds the result: from 1000 it would
		// become 800 + 4000 = 4800.
		assertEquals(4 * rating / 5 + 4000, Handset.ints("ratings")[0]);
		assertEquals(2, Handset.ints("itemStatus")[0]);
		DCHead.selectedItem = 1;
		assertEquals(0, Handset.app.recordChallengeResult(4000));
		assertEquals("later plays weigh more", 4300, chart()[24][1]);
		DCHead.selectedItem = 2;
		// The third play of the daily three completes the day, returns 1 and raises the streak
		// from 0 to 1.
		assertEquals("day complete", 1, Handset.app.recordChallengeResult(4000));
		assertEquals(1, Handset.get(DCHead.class, null, "streak"));
	}

	@Test
	public void theStreakThatMatchesTheThresholdUnlocksTheNextPosition() throws Exception
	{
		// A streak of 2 with the first two positions played: the third play returns 2, and
		// position 5 becomes the current item, status 1, listed third in unlockedIds.
		Handset.set("streak", 2);
		Handset.ints("itemStatus")[0] = 2;
		Handset.ints("itemStatus")[1] = 2;
		DCHead.selectedItem = 2;
		assertEquals(2, Handset.app.recordChallengeResult(1000));
		assertEquals(5, Handset.get(DCHead.class, null, "currentItem"));
		assertEquals(1, Handset.ints("itemStatus")[5]);
		assertEquals(5, Handset.ints("unlockedIds")[2]);
		assertEquals(3000, Handset.app.unlockTimer);
		Handset.set("currentItem", 11);
		// With item 11, the last of the twelve statuses, nextItem has nothing to give.
		assertEquals("none after the last", -1, DCHead.nextItem());
	}

	@Test
	public void aPlacingDayScoreMovesTheLowerHighScoresDown() throws Exception
	{
		int[] highScores = Handset.ints("highScores");
		System.arraycopy(new int[] {2000, 1500, 1000, 800, 500}, 0, highScores, 0, 5);
		Handset.ints("itemStatus")[0] = 2;
		Handset.ints("itemStatus")[1] = 2;
		DCHead.selectedItem = 2;
		// A finished round in state 7 is set up by hand, so one tick records it as the day's third
		// play.
		DCHead.actionMode = 1;
		Handset.app.activeState = new SlotZeroGame(Handset.app);
		Handset.app.activeState.score = 1000;
		Handset.app.activeState.state = TypingGameScreen.STATE_FINISHED;
		Handset.set("currentState", 7);
		Handset.app.tick(20);
		// The day's score 1050 places third, 1000 and 800 move down one place, and 500 drops out
		// of the five.
		assertArrayEquals(new int[] {2000, 1500, 1050, 1000, 800}, Handset.ints("highScores"));
		assertEquals(6, DCHead.currentScreen);
	}

	@Test
	public void daysCountFromTheStartOf2006AndTheFirstPlayDay() throws Exception
	{
		Calendar now = Calendar.getInstance();
		Calendar first = Calendar.getInstance();
		first.clear();
		first.set(2006, Calendar.JANUARY, 1);
		now.set(Calendar.HOUR_OF_DAY, 12);
		// Day 1 is the first day itself, so the whole days between the two dates are counted plus
		// one.
		long days = (now.getTimeInMillis() - first.getTimeInMillis()) / 86400000L + 1;
		assertEquals(days, DCHead.daysSince(true));
		// With startDay four days back, daysSince(false) counts today as day 5.
		Handset.set("startDay", (int) days - 4);
		assertEquals(5, DCHead.daysSince(false));
	}

	@Test
	public void aNewDayShiftsTheChartAndUnlocksTheFirstFivePositions() throws Exception
	{
		int[][] chart = chart();
		// Fills the 25 rows with days -14 to 10 and values 0 to 24, so the shift can be traced.
		for(int row = 0; row < 25; row++)
		{
			chart[row][0] = row - 14;
			chart[row][1] = row;
		}
		Handset.set("todayDay", 12);
		Handset.ints("itemStatus")[0] = 2;
		// With todayDay 12, resetStage moves the rows up by two: row 0 takes old row 2, row 22 old
		// row 24, and rows 23 and 24 start over for days 11 and 12 with zero values.
		Handset.app.resetStage();
		assertEquals(2, chart[0][1]);
		assertEquals(24, chart[22][1]);
		assertEquals(11, chart[23][0]);
		assertEquals(0, chart[23][1]);
		assertEquals(12, chart[24][0]);
		assertEquals(0, chart[24][2]);
		// The first five positions get status 3 and the rest 0, position 0 included though it was
		// played.
		assertArrayEquals(new int[] {3, 3, 3, 3, 3, 0, 0, 0, 0, 0, 0, 0}, Handset.ints("itemStatus"));
	}

	@Test
	public void scoresShowInHundredths()
	{
		// formatScore puts the point two digits from the end and pads: 5 gives 0.05 and 310 gives
		// 3.10.
		assertEquals("12.34 pts", DCHead.formatScore(1234));
		assertEquals("0.05 pts", DCHead.formatScore(5));
		assertEquals("3.10 pts", DCHead.formatScore(310));
	}

	@Test
	public void theSavedRecordLoadsBackAndNoRecordMeansANewGame() throws Exception
	{
		Handset.set("streak", 7);
		chart()[10][1] = 1234;
		Handset.app.tutorialStep = 2;
		Handset.app.fullInstructions = false;
		// The fields are saved, then overwritten in memory, so loadState must bring the saved
		// values back.
		Handset.app.saveState();
		Handset.set("streak", 0);
		chart()[10][1] = 0;
		Handset.app.tutorialStep = 0;
		Handset.app.fullInstructions = true;
		assertTrue(Handset.app.loadState());
		assertEquals(7, Handset.get(DCHead.class, null, "streak"));
		assertEquals(1234, chart()[10][1]);
		assertEquals(2, Handset.app.tutorialStep);
		assertFalse(Handset.app.fullInstructions);
		// After null is written for the record, loadState returns false.
		MainCanvas.writeRecord("SumeaHeadFull", null);
		assertFalse(Handset.app.loadState());
	}
}
