/*
 * Builds games directly on the running app and drives them by calling update and checkAnswer by
 * hand. The loop is stopped once for the class. Each test starts at a fresh puzzle in STATE_GAME,
 * and judge sets the typed text and score before checking.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of TypingGameScreen that every game rests on: judging, scoring, combos, timers. */
public class GameRulesTest
{
	private TypingGameScreen game;

	@BeforeClass
	public static void startAndStopTheLoop() throws Exception
	{
		Handset.toMainMenu();
		// With the loop stopped, only the test's own update calls advance a game, so states and
		// timers stay where the test puts them.
		Handset.stopLoop();
	}

	/** A sums game (position 2, id 0) past its loading, at a puzzle. */
	@Before
	public void sumsGameAtAPuzzle()
	{
		DCHead.selectedItem = 2;
		game = new SlotZeroGame(Handset.app);
		// Loading spans several updates; each 20 ms call advances it.
		while(game.state == TypingGameScreen.STATE_LOADING)
		{
			game.update(20, 20);
		}
		// One update from NEWGAME deals a puzzle through onReset and enters STATE_GAME.
		game.setState(TypingGameScreen.STATE_NEWGAME);
		game.update(20, 20);
		assertEquals(TypingGameScreen.STATE_GAME, game.state);
	}

	private void judge(String typed, int score)
	{
		game.typedText = typed;
		game.score = score;
		game.checkAnswer();
	}

	@Test
	public void rightWrongAndEmptyAnswersScoreAndMoveOn()
	{
		// The asserts give the scoring. A right answer adds 10 (0 to 10) and a wrong one takes 5
		// (20 to 15). An empty one takes 2 (20 to 18) and skips the verdict pause, and the score
		// stops at 0 (1 to 0).
		judge(game.targetText, 0);
		assertEquals(10, game.score);
		assertEquals(TypingGameScreen.STATE_VERDICT, game.state);
		judge(game.targetText + "0", 20);
		assertEquals("a wrong answer costs half", 15, game.score);
		assertEquals(0, game.streak);
		assertEquals(TypingGameScreen.STATE_VERDICT, game.state);
		judge("", 20);
		assertEquals("an empty answer costs a quarter", 18, game.score);
		assertEquals("no verdict pause", TypingGameScreen.STATE_NEWGAME, game.state);
		judge("", 1);
		assertEquals("never below 0", 0, game.score);
		// An empty answer would match an empty target, so this case checks it still counts as
		// wrong.
		game.targetText = "";
		judge("", 0);
		assertEquals("an empty puzzle is never right", false, game.lastCorrect);
	}

	@Test
	public void answersAreJudgedWhenCompleteOrOffThePuzzle()
	{
		// "1" is a prefix of "12", so it waits; "3" cannot begin "12", so it is judged at once and
		// is wrong.
		game.targetText = "12";
		game.typedText = "1";
		game.update(20, 20);
		assertEquals(0, game.attempts);
		game.typedText = "3";
		game.update(20, 20);
		assertEquals(1, game.attempts);
		assertEquals(false, game.lastCorrect);
	}

	@Test
	public void everyTenthRightInARowAddsLessTimeAndTheStreakFallsBackAfterThree()
	{
		int start = game.totalTime;
		// From streak 9, the tenth right answer sets comboLevel 1. It adds 15000 / 6 = 2500 ms to
		// totalTime and to pendingTime, and scores 10 plus a 10-point combo bonus. From streak 29
		// at combo 2, the next right answer leaves streak at 20.
		game.streak = 9;
		judge(game.targetText, 0);
		assertEquals(1, game.comboLevel);
		assertEquals(start + 15000 / 6, game.totalTime);
		assertEquals(2500, game.pendingTime);
		assertEquals("points and the combo bonus", 20, game.score);
		game.streak = 29;
		game.comboLevel = 2;
		judge(game.targetText, 0);
		assertEquals(20, game.streak);
	}

	@Test
	public void addedTimeFillsTheBarUpToTheLimit()
	{
		game.timeLeft = 14000;
		game.pendingTime = 2500;
		// One 300 ms decay takes 1500 of the pending 2500. timeLeft, starting at 14000, ends at
		// maxTime.
		game.decayPending(300);
		assertEquals(1000, game.pendingTime);
		assertEquals(TypingGameScreen.maxTime, game.timeLeft);
	}

	@Test
	public void timeUpScalesTheScoreByTheLevelAndShowsTheResult()
	{
		// timeLeft below 0 makes the NEWGAME update end the round. The score 90 becomes
		// scaleScore(90 * 65 / 9), that is scaleScore(650). The pairs below pin scaleScore at
		// three points: 1000 to 3000, 5000 to 7000 and 15000 to 11000.
		DCHead.actionMode = 0;
		game.score = 90;
		game.timeLeft = -1;
		game.setState(TypingGameScreen.STATE_NEWGAME);
		game.update(20, 20);
		assertEquals(TypingGameScreen.STATE_SCORE, game.state);
		assertEquals(DCHead.scaleScore(90 * 65 / 9), game.score);
		assertTrue(Handset.text(game.menu).endsWith("Score: " + DCHead.formatScore(game.score)));
		assertEquals(3000, DCHead.scaleScore(1000));
		assertEquals(7000, DCHead.scaleScore(5000));
		assertEquals(11000, DCHead.scaleScore(15000));
	}

	@Test
	public void timedAnswersWaitForTheirTimerAndStarClearsThem()
	{
		DCHead.selectedItem = 0;
		DualSlotGame.mode = 2;
		game = new DualSlotGame(Handset.app);
		// Here loading is followed until STATE_INIT rather than only past STATE_LOADING.
		while(game.state != TypingGameScreen.STATE_INIT)
		{
			game.update(20, 20);
		}
		game.setState(TypingGameScreen.STATE_NEWGAME);
		game.update(20, 20);
		String[] numbers = ((SlotZeroGame) game).puzzle.split(" +");
		assertEquals(Integer.parseInt(numbers[0]) + Integer.parseInt(numbers[1]) + "", game.targetText);
		// Two numbers from 10 to 99 sum to at least 20, so one digit is only a prefix and stays
		// unjudged. '*' then clears it.
		game.handleKey(game.targetText.charAt(0), 0);
		game.handleKey('*', 0);
		assertEquals("", game.typedText);
		game.handleKey(game.targetText.charAt(0), 0);
		// Retyped, the digit is still unjudged at 1900 ms and judged by 2100 ms, once its timer
		// runs out.
		game.update(1900, 1900);
		assertEquals(0, game.attempts);
		game.update(200, 200);
		assertEquals("judged when its time runs out", 1, game.attempts);
	}
}
