import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The About page opens from the main menu and Back returns. */
public class AboutTest
{
	@Test
	public void aboutPageOpensAndBackReturns() throws Exception
	{
		Handset.toMainMenu();
		Handset.choose(7);
		Handset.toScreen(10);
		assertEquals(MainCanvas.loadString(134), Handset.get(TextMenu.class, DCHead.screens[10], "header"));
		Handset.command(5);
		Handset.toScreen(0);
	}
}
