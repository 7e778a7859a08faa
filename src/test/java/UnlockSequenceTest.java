/*
 * Types the unlock sequence in a round's pause menu, then checks the red border drawn in the
 * screen buffer, the time keys, and that the saved record is byte for byte the same after the
 * round.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** 4 3 2 3 7 6 6 6 in the pause menu unlocks everything; then # adds time and * cuts it. */
public class UnlockSequenceTest
{
	@Test
	public void keySequenceUnlocksAndNothingIsSaved() throws Exception
	{
		Handset.toMainMenu();
		Handset.toDailyList();
		byte[] saved = MainCanvas.readRecord("SumeaHeadFull");
		TypingGameScreen game = Handset.startGame(2);
		Handset.play(20000);
		Handset.command(9);
		Handset.toGameState(TypingGameScreen.STATE_DIALOG);
		Handset.type("43237666");
		assertTrue(DCHead.unlockAll);
		// The top-left pixel of MainCanvas's buffer turns red once unlockAll is on.
		Handset.waitFor("the red border", () -> {
			int[] pixel = new int[1];
			((Image) Handset.get(MainCanvas.class, null, "buffer")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
			return (pixel[0] & 0xFFFFFF) == 0xFF0000;
		});
		Handset.choose(game.dialog, 0);
		Handset.toGameState(TypingGameScreen.STATE_GAME);
		int start = game.totalTime;
		Handset.press('#');
		Handset.press('#');
		// Each # adds 5000 ms to the round's total time, so two add 10000.
		assertEquals(start + 10000, game.totalTime);
		Handset.waitFor("the added time to fill the bar", () -> game.pendingTime == 0);
		Handset.command(9);
		Handset.toGameState(TypingGameScreen.STATE_DIALOG);
		Handset.press('*');
		// The * key sets the time left to 1500 ms.
		assertEquals(1500, game.timeLeft);
		Handset.choose(game.dialog, 0);
		Handset.timeUp();
		Handset.toFullVersionText();
		Handset.command(5);
		Handset.toScreen(6);
		// The position is marked played in memory, status 2, yet the record read before the round
		// is unchanged.
		assertEquals(2, Handset.ints("itemStatus")[2]);
		assertArrayEquals("nothing saved", saved, MainCanvas.readRecord("SumeaHeadFull"));
	}
}
