/*
 * Writes a temporary JAD that marks the build a demo and gives a game address, then starts the
 * handset with it. Each of two runs starts a game and plays for 20 seconds, and the run count must
 * reach the saved record. A third start must land in state 4 on screen 25, showing commands 107
 * and 6. Command 107 must hand the JAD's address to the exit call.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/** A demo build counts the runs that start a game and, after two, offers only Buy and Exit. */
public class DemoBuildTest
{
	@Test
	public void twoCountedRunsLeadToTheFullVersionScreen() throws Exception
	{
		File jad = File.createTempFile("demo", ".jad");
		jad.deleteOnExit();
		FileWriter writer = new FileWriter(jad);
		writer.write("DChoc-Demo: true\nDChoc-Game-URL: http://localhost/full\n");
		writer.close();
		Handset.toMainMenu("--propertiesjad", jad.getPath());
		for(int run = 1; run <= 2; run++)
		{
			if(run == 2)
			{
				Handset.restart();
				// demoCounted is static, so it is cleared here for the restarted run to be counted
				// as well.
				DCHead.demoCounted = false;
				Handset.pastTheSplash();
			}
			Handset.toDailyList();
			Handset.startGame(2);
			Handset.play(20000);
			// Waiting for saved slot 587 to match makes sure the count is on record before the
			// next restart reads it.
			Handset.waitFor("the count to be saved", () -> Handset.savedInt(587) == DCHead.demoRuns);
			assertEquals(run, DCHead.demoRuns);
		}
		Handset.restart();
		assertEquals(4, Handset.state());
		assertEquals(25, DCHead.currentScreen);
		assertTrue(Handset.shows(107) && Handset.shows(6));
		Handset.command(107);
		Handset.waitFor("the exit address", () -> com.sprintpcs.util.System.exitURI != null);
		assertEquals("http://localhost/full", com.sprintpcs.util.System.exitURI);
	}
}
