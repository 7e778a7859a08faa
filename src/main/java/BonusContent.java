import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The distributor's extras, run by DCHead in state 10 while resource "p" carries label 5: a page
 * showing that label's text until Back or fire ends it.
 */
public final class BonusContent
{
	private static TextMenu page;
	private static boolean done;

	/**
	 * Returns non-zero once the page has ended; the next call opens it again.
	 */
	public static int update(int delta)
	{
		if(page == null)
		{
			page = new TextMenu();
			page.setup(1, 1, DCHead.screenWidth, DCHead.screenHeight, 0, 0);
			page.setHeader(MainCanvas.loadString(15), null, 1);
			page.addItem(0, 1, MainCanvas.getLabel(5), -1, 101);
			page.reset();
		}
		if(page.update(delta) != null || done)
		{
			page = null;
			done = false;
			return 1;
		}
		return 0;
	}

	public static void handleKey(int key, int type)
	{
		if(type == 0 && MainCanvas.mapKey(key) == Canvas.KEY_NUM5)
		{
			done = true;
		}
		else if(page != null)
		{
			page.handleKey(key, type);
		}
	}

	public static void paint(Graphics g)
	{
		if(page != null)
		{
			page.paint(g, 0, 0);
		}
	}
}
