/*
 * Tests TextMenu and MainCanvas straight from the test thread, once the loop has stopped, so that
 * no tick changes the static soft-key ids or the menus at the same time. Each menu is built by one
 * helper with items in slots 0 and 2 and none in slot 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextMenu's results and soft commands, and MainCanvas's reading of the packs l0_0 and r1. */
public class MenuAndPackTest
{
	/**
	 * Runs once for the class: the game goes to the main menu, then its loop stops so that only
	 * this thread drives the code below.
	 */
	@BeforeClass
	public static void startAndStopTheLoop() throws Exception
	{
		Handset.toMainMenu();
		Handset.stopLoop();
	}

	private static TextMenu menu(int kind, int backScreen)
	{
		TextMenu menu = new TextMenu();
		menu.setup(kind, 3, 176, 176, 0, backScreen);
		// Slot 1 stays empty; choosing the first item gives {1, 150} and the third {1, 152} in the
		// test below, the last argument being the result's second value.
		menu.addItem(0, kind == 0 ? 0 : 1, "first", -1, 150);
		menu.addItem(2, 0, "third", 65624, 152);
		// The tests read MainCanvas's leftId and rightId right after reset, which sets them from
		// the menu's commands.
		menu.reset();
		return menu;
	}

	@Test
	public void eachKindShowsItsDefaultCommands()
	{
		menu(0, 3);
		assertEquals(0, Handset.get(MainCanvas.class, null, "leftId"));
		assertEquals(5, Handset.get(MainCanvas.class, null, "rightId"));
		menu(2, -1);
		assertEquals(1, Handset.get(MainCanvas.class, null, "leftId"));
		assertEquals(-1, Handset.get(MainCanvas.class, null, "rightId"));
		TextMenu page = menu(1, 2);
		// Gives the page command 13 and resets it again, so the soft keys show -1 on the left and
		// 13 on the right.
		page.setCommand(13, 1);
		page.reset();
		assertEquals(-1, Handset.get(MainCanvas.class, null, "leftId"));
		assertEquals(13, Handset.get(MainCanvas.class, null, "rightId"));
	}

	@Test
	public void choicesAndCommandsGiveOneResultEach()
	{
		TextMenu menu = menu(0, 3);
		// Dims slot 2, which the check below still chooses.
		menu.setLocked(2, 1);
		menu.handleKey('8', 0);
		assertEquals("the empty slot is skipped", 2, menu.selectedIndex);
		menu.handleKey('8', 0);
		// A second down press stays on slot 2, the last item: the selection does not wrap.
		assertEquals(2, menu.selectedIndex);
		// Kind 3 is a soft command; id 0 chooses the selected entry, and its result comes only
		// once, the next update giving null.
		menu.handleKey(0, 3);
		assertArrayEquals("a dimmed entry is still chosen", new int[] {1, 152}, menu.update(20));
		assertNull(menu.update(20));
		menu.handleKey('2', 0);
		menu.handleKey('5', 0);
		assertArrayEquals(new int[] {1, 150}, menu.update(20));
		// Command 5 gives {0, 5}: a command's result is 0 and its id, where an entry's is 1 and
		// its value.
		menu.handleKey(5, 3);
		assertArrayEquals(new int[] {0, 5}, menu.update(20));
		TextMenu page = menu(1, 2);
		page.handleKey('5', 0);
		assertNull("fire chooses nothing on a page", page.update(20));
	}

	@Test
	public void textBreaksAtBackslashNAndBetweenWords()
	{
		Font font = Font.getDefaultFont();
		// The width fits "aaa bbb" exactly, so "cc" starts a new line, the two escaped \n give an
		// empty line, and a word wider than the line stays whole.
		int width = font.stringWidth("aaa bbb");
		assertArrayEquals(new String[] {"aaa bbb", "cc", "", "dddddddddddd"},
		                  TextMenu.wrapText("aaa bbb cc\\n\\ndddddddddddd", font, width));
	}

	@Test
	public void packsHoldEveryEntryUpToTheLast()
	{
		assertEquals("OK", MainCanvas.loadString(2));
		assertNull("an empty entry", MainCanvas.loadString(13));
		assertEquals("This game is in the full version. Watch the demo to see it.", MainCanvas.loadString(239));
		assertEquals(16, MainCanvas.loadImage(65545).getWidth());
		assertEquals(16, MainCanvas.loadImage(65655).getHeight());
		// formatTokens fills the string's tokens in order from the array, as "Day 3" and the three
		// numbers below show.
		assertEquals("Day 3", MainCanvas.formatTokens(MainCanvas.loadString(26), new String[] {"3"}));
		assertEquals("2 of 5 right in 15 s",
		             MainCanvas.formatTokens(MainCanvas.loadString(34), new String[] {"2", "5", "15"}));
	}
}
