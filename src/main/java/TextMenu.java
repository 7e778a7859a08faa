import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The control behind every screen: a list of entries to choose from (kind 0), a text page (kind 1)
 * or a framed popup box (kind 2). Items sit in numbered slots; empty slots are skipped. A choice
 * gives the result {1, code}, a soft command {0, command id}, each returned once by update.
 */
public class TextMenu
{
	public int width;
	public int height;
	public int backScreen;
	public int selectedIndex;

	private static final int MARGIN = 4;

	private int kind;
	private int areaWidth;
	private int areaHeight;
	private String header;
	private Image headerImage;
	private int headerAlign;
	private String[] headerLines;
	private int[] itemKinds;
	private String[] texts;
	private Image[] icons;
	private int[] codes;
	private boolean[] dimmed;
	private String[][] lines;
	private int[] itemTops;
	private int contentHeight;
	private int scroll;
	private int leftCommand;
	private int rightCommand;
	private int[] result;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public void setup(int kind, int capacity, int width, int height, int style, int backScreen)
	{
		this.kind = kind;
		areaWidth = width;
		areaHeight = height;
		this.backScreen = backScreen;
		itemKinds = new int[capacity];
		texts = new String[capacity];
		icons = new Image[capacity];
		codes = new int[capacity];
		dimmed = new boolean[capacity];
		lines = new String[capacity][];
		itemTops = new int[capacity];
		// Lists choose with Select and popups close with OK; pages have no left command.
		leftCommand = kind == 0 ? 0 : (kind == 2 ? 1 : -1);
		rightCommand = backScreen != -1 ? 5 : -1;
		layout();
	}

	public void setHeader(String text, Image image, int align)
	{
		header = text;
		headerImage = image;
		headerAlign = align;
		layout();
	}

	/**
	 * Kind 0 is an entry with an icon resource id and an action code; kind 1 is a text block, its
	 * icon drawn above the text. Adding to a used slot replaces its item.
	 */
	public void addItem(int index, int kind, String text, int icon, int code)
	{
		itemKinds[index] = kind;
		texts[index] = text == null ? "" : text;
		icons[index] = MainCanvas.loadImage(icon);
		codes[index] = code;
		dimmed[index] = false;
		layout();
	}

	public void setLocked(int index, int flag)
	{
		dimmed[index] = flag == 1;
	}

	public void setCommand(int command, int side)
	{
		if(side == 0)
		{
			leftCommand = command;
		}
		else
		{
			rightCommand = command;
		}
	}

	public void layout()
	{
		width = areaWidth;
		int textWidth = areaWidth - 2 * MARGIN;
		int y = MARGIN;
		headerLines = header == null ? new String[0] : wrapText(header, headerFont, textWidth);
		y += headerLines.length * (headerFont.getHeight() + 2);
		if(headerImage != null)
		{
			y += headerImage.getHeight() + 2;
		}
		for(int i = 0; i < texts.length; i++)
		{
			if(texts[i] == null)
			{
				continue;
			}
			itemTops[i] = y;
			int indent = itemKinds[i] == 0 && icons[i] != null ? icons[i].getWidth() + 2 : 0;
			lines[i] = wrapText(texts[i], font, textWidth - indent);
			int itemHeight = lines[i].length * (font.getHeight() + 2);
			if(icons[i] != null)
			{
				itemHeight = itemKinds[i] == 0 ? Math.max(itemHeight, icons[i].getHeight())
				                               : itemHeight + icons[i].getHeight() + 2;
			}
			y += itemHeight + 2;
		}
		contentHeight = y + MARGIN;
		height = Math.min(contentHeight, areaHeight);
		if(selectedIndex < 0 || texts[selectedIndex] == null)
		{
			selectedIndex = nextItem(-1, 1);
		}
	}

	/**
	 * Moves the selection to the first entry and the page to the top, and shows this menu's soft
	 * commands.
	 */
	public void reset()
	{
		selectedIndex = nextItem(-1, 1);
		scroll = 0;
		MainCanvas.clearCommands();
		if(leftCommand != -1)
		{
			MainCanvas.updateCommand(leftCommand, 1);
		}
		if(rightCommand != -1)
		{
			MainCanvas.updateCommand(rightCommand, 3);
		}
	}

	public void open()
	{
		layout();
		reset();
	}

	public void clear()
	{
		for(int i = 0; i < texts.length; i++)
		{
			texts[i] = null;
		}
		layout();
	}

	public void select(int index)
	{
		selectedIndex = index;
		showSelected();
	}

	/**
	 * Type 3 is a soft command; types 0 and 2 are key presses and repeats. Up and down move the
	 * selection of a list or scroll a page; Select and fire choose the selected entry.
	 */
	public void handleKey(int key, int type)
	{
		if(type == 3)
		{
			if(key == 0 && kind == 0)
			{
				choose();
			}
			else
			{
				result = new int[] {0, key};
			}
			return;
		}
		if(type != 0 && type != 2)
		{
			return;
		}
		int code = MainCanvas.mapKey(key);
		int step = code == Canvas.KEY_NUM2 ? -1 : (code == Canvas.KEY_NUM8 ? 1 : 0);
		if(kind == 0 && step != 0)
		{
			int next = nextItem(selectedIndex, step);
			if(next != -1)
			{
				select(next);
			}
		}
		else if(step != 0)
		{
			scrollTo(scroll + step * (font.getHeight() + 2));
		}
		else if(kind == 0 && code == Canvas.KEY_NUM5)
		{
			choose();
		}
	}

	public int[] update(int delta)
	{
		int[] r = result;
		result = null;
		return r;
	}

	public void paint(Graphics g, int x, int y)
	{
		int top = y;
		if(kind == 2)
		{
			top = y + (areaHeight - height) / 2;
			g.setColor(0xFFFFFF);
			g.fillRect(x, top, width, height);
			g.setColor(0);
			g.drawRect(x, top, width - 1, height - 1);
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, top, width, height);
		int lineY = top + MARGIN - scroll;
		int centre = x + width / 2;
		g.setColor(0);
		g.setFont(headerFont);
		for(int i = 0; i < headerLines.length; i++)
		{
			if(headerAlign == 1)
			{
				g.drawString(headerLines[i], centre, lineY, Graphics.TOP | Graphics.HCENTER);
			}
			else
			{
				g.drawString(headerLines[i], x + MARGIN, lineY, Graphics.TOP | Graphics.LEFT);
			}
			lineY += headerFont.getHeight() + 2;
		}
		if(headerImage != null)
		{
			g.drawImage(headerImage, centre, lineY, Graphics.TOP | Graphics.HCENTER);
		}
		g.setFont(font);
		for(int i = 0; i < texts.length; i++)
		{
			if(texts[i] == null)
			{
				continue;
			}
			int itemY = top + itemTops[i] - scroll;
			int textX = x + MARGIN;
			if(itemKinds[i] == 0)
			{
				if(i == selectedIndex)
				{
					g.setColor(0xFFE080);
					g.fillRect(x + 2, itemY - 1, width - 4, lines[i].length * (font.getHeight() + 2) + 2);
				}
				if(icons[i] != null)
				{
					g.drawImage(icons[i], textX, itemY, Graphics.TOP | Graphics.LEFT);
					textX += icons[i].getWidth() + 2;
				}
			}
			else if(icons[i] != null)
			{
				g.drawImage(icons[i], centre, itemY, Graphics.TOP | Graphics.HCENTER);
				itemY += icons[i].getHeight() + 2;
			}
			g.setColor(dimmed[i] ? 0x808080 : 0);
			for(int l = 0; l < lines[i].length; l++)
			{
				if(kind == 2)
				{
					g.drawString(lines[i][l], centre, itemY, Graphics.TOP | Graphics.HCENTER);
				}
				else
				{
					g.drawString(lines[i][l], textX, itemY, Graphics.TOP | Graphics.LEFT);
				}
				itemY += font.getHeight() + 2;
			}
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Breaks at each backslash-n pair and between words so that every line fits the width. A word
	 * wider than the width stands alone on its line.
	 */
	public static String[] wrapText(String text, Font font, int width)
	{
		Vector result = new Vector();
		int start = 0;
		while(start >= 0)
		{
			int end = text.indexOf("\\n", start);
			String paragraph = text.substring(start, end < 0 ? text.length() : end);
			start = end < 0 ? -1 : end + 2;
			String line = null;
			int pos = 0;
			do
			{
				int space = paragraph.indexOf(' ', pos);
				if(space < 0)
				{
					space = paragraph.length();
				}
				String word = paragraph.substring(pos, space);
				if(line == null)
				{
					line = word;
				}
				else if(font.stringWidth(line + " " + word) <= width)
				{
					line = line + " " + word;
				}
				else
				{
					result.addElement(line);
					line = word;
				}
				pos = space + 1;
			}
			while(pos <= paragraph.length());
			result.addElement(line);
		}
		String[] array = new String[result.size()];
		result.copyInto(array);
		return array;
	}

	/**
	 * Fills the rectangle with a vertical gradient from the top colour to the bottom colour, in
	 * bands of the given height.
	 */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int topColour,
	                                int bottomColour, int band)
	{
		for(int row = 0; row < h; row += band)
		{
			int colour = 0;
			for(int shift = 0; shift <= 16; shift += 8)
			{
				int a = topColour >> shift & 0xFF;
				int b = bottomColour >> shift & 0xFF;
				colour |= (a + (b - a) * row / h) << shift;
			}
			g.setColor(colour);
			g.fillRect(x, y + row, w, Math.min(band, h - row));
		}
	}

	private void choose()
	{
		if(selectedIndex != -1)
		{
			result = new int[] {1, codes[selectedIndex]};
		}
	}

	/**
	 * The next used slot from index in the direction step, or -1 when there is none.
	 */
	private int nextItem(int index, int step)
	{
		for(int i = index + step; i >= 0 && i < texts.length; i += step)
		{
			if(texts[i] != null)
			{
				return i;
			}
		}
		return -1;
	}

	private void showSelected()
	{
		if(selectedIndex < 0)
		{
			return;
		}
		int next = nextItem(selectedIndex, 1);
		int itemBottom = next != -1 ? itemTops[next] : contentHeight;
		if(itemTops[selectedIndex] < scroll)
		{
			scrollTo(itemTops[selectedIndex] - MARGIN);
		}
		else if(itemBottom > scroll + height)
		{
			scrollTo(itemBottom - height);
		}
	}

	private void scrollTo(int position)
	{
		scroll = Math.max(0, Math.min(position, contentHeight - height));
	}
}
