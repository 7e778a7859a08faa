import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The help pages open from their index pages, and Back walks back page by page. */
public class HelpTest
{
	@Test
	public void helpPagesOpenAndBackWalksBack() throws Exception
	{
		Handset.toMainMenu();
		Handset.choose(6);
		Handset.toScreen(9);
		// slot on the index page -> the page it opens, and a slot there -> its page
		int[][] paths = {{0, 1, -1, -1}, {1, 2, 0, 3}, {1, 2, 2, 5}, {2, 6, 1, 8}, {3, 19, -1, -1}};
		for(int[] path : paths)
		{
			open(path[0], path[1]);
			if(path[2] != -1)
			{
				open(path[2], path[3]);
				back(path[1]);
			}
			back(0);
		}
		Handset.command(5);
		Handset.toScreen(0);
	}

	private static void open(int slot, int page)
	{
		Handset.choose(slot);
		Handset.waitFor("help page " + page, () -> (Integer) Handset.get(DCHead.class, null, "helpPage") == page);
	}

	private static void back(int page)
	{
		Handset.command(5);
		Handset.waitFor("help page " + page, () -> (Integer) Handset.get(DCHead.class, null, "helpPage") == page);
		assertEquals(9, DCHead.currentScreen);
	}
}
