/*
 * Writes resource p beside the test classes as byte 5 and a UTF text, so the label carries that
 * text. The test then starts the handset and opens main menu slot 4 twice. Each time
 * BonusContent's page must show the text, and it is closed once by Back and once by the key.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** With the distributor's resource p carrying label 5, the main menu offers the extras. */
public class ExtrasTest
{
	@Test
	public void extrasPageOpensAndCloses() throws Exception
	{
		File p = new File(new File(ExtrasTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "p");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(p));
		out.writeByte(5);
		out.writeUTF("Two more games from your operator");
		out.close();
		try
		{
			Handset.start();
		}
		finally
		{
			// Deleting in finally removes the file even when start fails.
			p.delete();
		}
		Handset.pastTheSplash();
		// 5 is the Back command id; '5' is the key that BonusContent.handleKey maps to KEY_NUM5
		// and treats as done. Both must return to screen 0.
		for(int close : new int[] {5, '5'})
		{
			Handset.choose(4);
			Handset.waitFor("the extras", () -> Handset.state() == 10);
			Handset.waitFor("the page", () -> Handset.get(BonusContent.class, null, "page") != null);
			assertEquals("Two more games from your operator",
			             Handset.text((TextMenu) Handset.get(BonusContent.class, null, "page")));
			if(close == 5)
			{
				Handset.command(5);
			}
			else
			{
				Handset.press(close);
			}
			Handset.toScreen(0);
		}
	}
}
