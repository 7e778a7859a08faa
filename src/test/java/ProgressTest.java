import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;

import org.junit.Test;

/** Progress comes back on the next start; a new day and a clock set back are handled. */
public class ProgressTest
{
	@Test
	public void savedProgressComesBackAndDaysTurn() throws Exception
	{
		Handset.toMainMenu();
		Handset.choose(3);
		Handset.toScreen(8);
		Handset.choose(2);
		Handset.waitFor("the option off", () -> Handset.savedByte(520) == 0);

		// The next start is a day later, with the first game of the day done.
		Handset.stopLoop();
		Handset.app.fullInstructions = true;
		int rating = Handset.ints("ratings")[0];
		save(0, Handset.savedInt(0) - 1, 16, 2, 531, 500);
		Handset.restart();
		assertFalse("the saved option", Handset.app.fullInstructions);
		assertEquals(2, Handset.get(DCHead.class, null, "todayDay"));
		assertEquals("a new daily list", 3, Handset.ints("itemStatus")[0]);
		assertEquals("a tenth less", rating - rating / 10, Handset.ints("ratings")[0]);
		int[][] chart = (int[][]) Handset.get(DCHead.class, null, "chart");
		assertEquals(2, chart[24][0]);
		assertEquals(1, chart[23][0]);
		assertEquals(500, Handset.ints("highScores")[0]);

		// The next start has the clock more than a day back: the game starts over.
		Handset.stopLoop();
		save(0, Handset.savedInt(0) + 3);
		Handset.restart();
		assertEquals(1, Handset.get(DCHead.class, null, "todayDay"));
		assertEquals(0, Handset.ints("highScores")[0]);
	}

	/** Changes the saved record: pairs of a byte offset and the int to write there. */
	private static void save(int... changes)
	{
		ByteBuffer record = ByteBuffer.wrap(MainCanvas.readRecord("SumeaHeadFull"));
		for(int i = 0; i < changes.length; i += 2)
		{
			record.putInt(changes[i], changes[i + 1]);
		}
		MainCanvas.writeRecord("SumeaHeadFull", record.array());
	}
}
