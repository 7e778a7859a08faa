/*
 * Gives a game a single full-screen canvas and a set of static services: drawing, key input, two
 * soft-key commands, audio, packed resources, localized strings and record-store saves. setHandler
 * must run before init, since init uses the instance it creates. Screen updates go through
 * refreshCommands, which paints the handler's frame through an off-screen buffer and then updates
 * the soft keys. Key presses and command selections go back to the handler as onKey calls. Images
 * and strings come from packed resource files that hold an offset table, and the results are
 * cached by their packed id.
 */
import com.sprintpcs.media.Clip;
import com.sprintpcs.media.Player;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements CommandListener 
{
	/**
	 * Reads the resource "p" as pairs of a one-byte index and a UTF string until the read fails at
	 * the end of the stream. Indices are 1-based into eight slots. The first language name is
	 * string resource 1, which is entry 1 of file "l0_0".
	 */
	public static void init()
	{
		labels = new String[8];
		try
		{
			DataInputStream din = 
				new DataInputStream(instance.getClass().getResourceAsStream("p"));
			try
			{
				while(true)
				{
					int idx = din.readByte();
					labels[idx - 1] = din.readUTF();
				}
			}
			catch(Exception e)
			{
				din.close();
			}
		}
		catch(Exception e)
		{
		}
		
		imageCache = new Hashtable();
		stringCache = new Hashtable();
		languageNames = new String[1];
		languageNames[0] = loadString(1);
		
		commandTable = new Hashtable();
		leftId = -1;
		rightId = -1;
		lastLeftId = -1;
		lastRightId = -1;
		instance.setCommandListener(instance);
	}

	public static void setHandler(AppHolder h)
	{
		if(instance == null)
		{
			instance = new MainCanvas();
		}
		handler = h;
	}

	public static void makeCurrent(boolean show)
	{
		if(show)
		{
			shown = true;
			Display.getDisplay(handler).setCurrent(instance);
		}
	}
	
	public static int getCanvasHeight() { return instance.getHeight(); }
	
	public static int getCanvasWidth() { return instance.getWidth(); }

	public static void playEffect(int rsc, int loop)
	{
		if(effectsOn == 0 || rsc == -1)
		{
			return;
		}
		stopEffect();
		effectClip = createClip(rsc, loop);
	}

	public static void playMusic(int rsc, int loop)
	{
		if(musicOn == 0 || rsc == -1)
		{
			return;
		}
		clearMusic();
		musicClip = createClip(rsc, loop);
	}
	
	/**
	 * Stores the value, label and priority under three keys, each made by OR-ing a flag into the
	 * id. For id 5 the keys are 5, 0x1000005 and 0x3000005, so ids must stay below 0x1000000 or
	 * the keys would collide.
	 */
	public static void defineCommand(int id, int val, int prio)
	{
		if(id == leftId || id == rightId)
		{
			// label may change, so the commands must be rebuilt
			commandsDirty = true;
		}
		
		commandTable.put(new Integer(BUTTON_ID | id), new Integer(val));
		commandTable.put(new Integer(BUTTON_STRING | id), loadString(val));
		commandTable.put(new Integer(BUTTON_PRIORITY | id), new Integer(prio));
	}
	
	/**
	 * Side 0 lets priority choose, side 1 forces the left slot and any other side forces the
	 * right. The id must first be defined with defineCommand, or the priority lookup fails.
	 * Example: A (priority 1) holds the left slot and the right slot is empty. B (priority 0)
	 * arrives on side 0; since 0 < 1, A moves to the right slot and B takes the left slot.
	 */
	public static void updateCommand(int id, int side)
	{
		int otherId = -1; // displaced command, if any
		boolean addNow = true;
		String str = (String)commandTable.get(new Integer(BUTTON_STRING | id));
		int nextPrio = ((Integer)commandTable.get(new Integer(BUTTON_PRIORITY | id))).intValue();
		if(side == 0) // left
		{
			// Priorities 0 and 1 want the left slot; any higher priority goes right only if the
			// right slot is empty or holds a smaller priority, and otherwise goes left.
			if(nextPrio == 0 || nextPrio == 1)
			{
				if(leftId == -1) // noone on left command
				{
				}
				else if(nextPrio < leftPriority) // preempts left
				{
					if(rightId == -1)
					{
						otherId = leftId;
					}
				}
				else // goes right
				{
					addNow = false;
				}
			}
			else if(rightId == -1)
			{
				addNow = false;
			}
			else if(nextPrio > rightPriority) // more important than right?
			{
				// If the left slot is occupied, the command in the right slot is dropped without
				// being placed elsewhere.
				addNow = false;
				if(leftId == -1) // shift right to left?
				{
					otherId = rightId;
				}
			}
			// The displaced command is moved with side 3 or 1, so this recursion never goes deeper
			// than one level.
			if(otherId != -1) // move the displaced command
			{
				if(addNow) // to the right
				{
					updateCommand(otherId, 3);
				}
				else // to the left
				{
					updateCommand(otherId, 1);
				}
			}
		}
		else if(side != 1) // any other side goes right
		{
			addNow = false;
		}
		if(addNow)
		{
			leftId = id;
			leftPriority = nextPrio;
			leftLabel = str;
		}
		else
		{
			rightId = id;
			rightPriority = nextPrio;
			rightLabel = str;
		}
	}
	
	/**
	 * Paints synchronously, with the painting flag open only for this window, so paint() draws
	 * nothing at other times. The commands are then rebuilt only when a slot's id changed or a
	 * label was redefined.
	 */
	public static void refreshCommands()
	{
		painting = true;
		instance.repaint();
		instance.serviceRepaints();
		painting = false;
		
		if(!commandsDirty && leftId == lastLeftId &&
		                     rightId == lastRightId)
		{
			// compatible with what I have
			return;
		}
		
		if(rightCommand != null)
		{
			instance.removeCommand(rightCommand);
		}
		if(leftCommand != null)
		{
			instance.removeCommand(leftCommand);
		}
		if(commandsDirty || leftId != lastLeftId)
		{
			if(leftId != -1)
			{
				// OK and CANCEL are the types that put these commands on the left and right soft
				// keys.
				leftCommand = new Command(leftLabel, Command.OK, 0);
			}
			else
			{
				leftCommand = null;
			}
		}
		if(commandsDirty || rightId != lastRightId)
		{
			if(rightId != -1)
			{
				rightCommand = new Command(rightLabel, Command.CANCEL, 0);
			}
			else
			{
				rightCommand = null;
			}
		}
		lastLeftId = leftId;
		lastRightId = rightId;
		if(leftCommand != null)
		{
			instance.addCommand(leftCommand);
		}
		if(rightCommand != null)
		{
			instance.addCommand(rightCommand);
		}
		commandsDirty = false;
	}
	
	/**
	 * Only resets the slots; the commands stay on screen until the next refreshCommands sees the
	 * changed ids.
	 */
	public static void clearCommands()
	{
		leftId = -1;
		rightId = -1;
	}
	
	public static int getSoftkeyHeight()
	{
		return 0;
	}
	
	public static String getLabel(int id)
	{
		return labels[id - 1];
	}
	
	public static Cfg createSettings()
	{
		return new Cfg();
	}

	public static int getMusicOn() { return musicOn; }
	
	public static void setEffectsOn(int v)
	{
		effectsOn = v;
		if(effectsOn == 0)
		{
			stopEffect();
		}
	}

	/**
	 * Turning music back on stops the shared player and resumes the music clip if one was kept.
	 */
	public static void setMusicOn(int v)
	{
		musicOn = v;
		if(musicOn == 0)
		{
			clearMusic();
		}
		else
		{
			stopPlayer();
			resumeMusic();
		}
	}

	/**
	 * One Player plays everything, so stopping an effect also stops any music that is playing.
	 */
	public static void stopEffect()
	{
		if(effectClip != null)
		{
			stopPlayer();
			effectClip = null;
		}
	}

	public static void clearMusic()
	{
		if(musicClip != null)
		{
			stopPlayer();
			musicClip = null;
		}
	}

	/**
	 * Unlike clearMusic, keeps the clip so resumeMusic can continue it later.
	 */
	public static void stopMusic()
	{
		if(musicClip != null)
		{
			Player.stop();
		}
	}

	private static void stopPlayer()
	{
	    try
	    {
	        Player.stop();
	    }
	    catch(Exception e)
	    {
	    }
	}

	private static void resumeMusic()
	{
		if(musicClip != null)
		{
		   	Player.resume();
		}
	}
	
	/**
	 * The top 16 bits of id select the file and the low 16 bits select the entry. File 0 is named
	 * by the entry number, so id 7 reads entry 7 of file "7". Id 0x30002 reads entry 2 of file
	 * "r3".
	 */
	private static byte[] loadResource(int id)
	{
		if(id == -1)
		{
			return null;
		}
		byte[] rsc = (byte[])imageCache.get(new Integer(id));
		if(rsc != null)
		{
			return rsc;
		}
		int rid = id >>> 16;
		int off = id & 0xFFFF;
		String str;
		if(rid == 0)
		{
			str = "" + off;
		}
		else
		{
            str = "r" + rid;
		}
		loadResourceFile(str);
		rsc = extractResource(off);
		imageCache.put(new Integer(id), rsc);
		return rsc;
	}

	private static Clip createClip(int id, int loop)
	{
	    Clip clip = null;
		try
		{
			// A loop of -1 is passed unchanged; any other count is reduced by one. If creation or
			// playback fails, nothing plays.
			clip = new Clip(loadResource(id), "audio/midi", 1, 0);
			if(loop != -1)
			{
				loop--;
			}
			Player.play(clip, loop);
		}
		catch(Exception e)
		{
		}
		return clip;
	}

	public static Image loadImage(int rsc)
	{
		if(rsc == -1)
		{
			return null;
		}
		Image img = (Image)imageCache.get(new Integer(rsc));
		if(img == null)
		{
			byte[] arr = loadResource(rsc);
			// The Image replaces the raw bytes that loadResource cached under the same key.
			img = Image.createImage(arr, 0, arr.length);
			imageCache.put(new Integer(rsc), img);
		}
		return img;
	}
	
	public static String loadString(int rsc)
	{
		if(rsc == -1)
		{
			return null;
		}
		String str = (String)stringCache.get(new Integer(rsc));
		if(str == null)
		{
			try
			{
	    		// Example: with languageIndex 0, rsc 0x20005 reads entry 5 of file "l0_2". That
	    		// entry holds one UTF string with its two-byte length prefix.
	    		int rid = rsc >>> 16;
	    		int off = rsc & 0xFFFF;
				String rfn = "l" + languageIndex + "_" + rid;
				loadResourceFile(rfn);
				byte[] data = extractResource(off);
				DataInputStream din = 
					new DataInputStream(new ByteArrayInputStream(data));
				str = din.readUTF();
				din.close();
			}
			catch(Exception e)
			{
			}
			// Failed loads return null and are not cached, so the next call tries again.
			if(str != null)
			{
				stringCache.put(new Integer(rsc), str);
			}
		}
		return str;
	}
	
	public static String[][] getLanguages()
	{
		return null;
	}

	public static byte[] readRecord(String label)
	{
		byte[] arr = null;
		try
		{
			RecordStore rs = RecordStore.openRecordStore(label, false);
			try
			{
				// Only record 1 is read; a missing store or any failure gives null.
				arr = rs.getRecord(1);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
		return arr;
	}
	
	public static void writeRecord(String label, byte[] arr)
	{
		try
		{
			// Deleting first means the new store's first record gets id 1, which is the record
			// readRecord reads. A null array just deletes the store.
			RecordStore.deleteRecordStore(label);
		}
		catch(Exception e)
		{
			// No-op
		}
		if(arr == null)
		{
			return;
		}
		try
		{
			RecordStore rs = RecordStore.openRecordStore(label, true);
			try
			{
				rs.addRecord(arr, 0, arr.length);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch(Exception e)
		{
		}
	}
	
	public static String getLanguageName() { return languageNames[languageIndex]; }
	
	/**
	 * One value replaces "%U"; several replace "%0U", "%1U" and so on, and each token is replaced
	 * only at its first occurrence. Example: "Level %0U of %1U" with {"3","12"} gives "Level 3 of
	 * 12".
	 */
	public static String formatTokens(String str, String[] srcs)
	{
		try
		{
			if(srcs.length == 1)
			{
				str = replaceToken(str, "%U", srcs[0]);
			}
			else
			{
				for(int i = 0; i < srcs.length; i++)
				{
					str = replaceToken(str, "%" + i + "U", srcs[i]);
				}
			}
		}
		catch(Exception e)
		{
		}
		return str;
	}

	private static String replaceToken(String s, String token, String replacement)
	{
		int idx;
		if((idx = s.indexOf(token)) >= 0)
		{
			return s.substring(0, idx) + replacement +
			       s.substring(idx + token.length());
		}
		return s;
	}

	/**
	 * Digits, star and pound pass through unchanged. The game actions fire, up, down, left and
	 * right become the keypad keys 5, 2, 8, 4 and 6. Every other key, including codes that
	 * getGameAction rejects, gives 0.
	 */
	public static int mapKey(int code)
	{
	    if((code >= KEY_NUM0 && code <= KEY_NUM9) || code == KEY_STAR ||
	              code == KEY_POUND)
	    {
	        return code;
	    }
		int ga = 0;
		try 
        {
	        ga = instance.getGameAction(code);
        }
        catch(Exception anyException)
        {
        }
		int vkey = 0;
		if(ga == 0)
		{
		   return 0;
		}
		else if(ga == Canvas.FIRE)
		{
			vkey = KEY_NUM5;
		}
		else if(ga == Canvas.UP)
		{
			vkey = KEY_NUM2;
		}
		else if(ga == Canvas.DOWN)
		{
			vkey = KEY_NUM8;
		}
		else if(ga == Canvas.LEFT)
		{
			vkey = KEY_NUM4;
		}
		else if(ga == Canvas.RIGHT)
		{
			vkey = KEY_NUM6;
		}
	    return vkey;
	}

	/**
	 * Only the most recently loaded file is kept, so switching between files reads each one again.
	 */
	private static void loadResourceFile(String resourceName)
	{
		if(resourceName.equals(loadedResourceFile))
		{
			return;
		}
		loadedResourceFile = resourceName;
		try
		{
		    switch(resourceBase)
		    {
				case 0:
				    InputStream in = instance.getClass().getResourceAsStream(resourceName);
					// Go get the size header.
					resourceArray = new byte[4];
					in.read(resourceArray, 0, 4);
					int length = readInt(0);
					int readSize = 4;
					resourceArray = new byte[length];
					while(readSize < length)
					{
						readSize += in.read(resourceArray, readSize, 
						                          length - readSize);
					}
					in.close();
					break;
				case 1:
				    resourceArray = readRecord(resourceName);
					break;
			}
		}
		catch(Exception e)
		{
			// Clearing the name makes the next request try to load the file again.
			loadedResourceFile = null;
			resourceArray = null;
		}
	}
	
	/**
	 * Example: three entries at offsets 20, 50 and 90 in a 120-byte file. Entry 1 spans 40 bytes
	 * from 50, and the last entry runs to the end, giving 30 bytes.
	 */
	private static byte[] extractResource(int off)
	{
		int size = resourceArray.length;
		// entry count at 4, entry offsets from 8 on
		int count = readInt(4);
		int loc = readInt(8 + (off * 4));
		int blockSize;
		if(off == count - 1)
		{
			blockSize = size - loc;
		}
		else
		{
			int end = readInt(8 + ((off + 1) * 4));
			blockSize = end - loc;
		}
		byte[] arr = new byte[blockSize];
		System.arraycopy(resourceArray, loc, arr, 0, blockSize);
		return arr;
	}
	
	private static int readInt(int off)
	{
	    // Big-endian; masking with 0xFF stops negative bytes from sign-extending into the higher
	    // bits.
	    return ((resourceArray[off] & 0xFF) << 24) |
	           ((resourceArray[off + 1] & 0xFF) << 16) |
	           ((resourceArray[off + 2] & 0xFF) << 8) |
	           (resourceArray[off + 3] & 0xFF);
	}

    /**
     * Soft commands reach the handler as event 3, which is distinct from press (0), release (1)
     * and repeat (2).
     */
    public final void commandAction(Command c, Displayable d)
    {
        if(c == leftCommand)
        {
            handler.onKey(leftId, 3);
        }
        else if(c == rightCommand)
        {
        	handler.onKey(rightId, 3);
        }
    }
	
	public final void paint(Graphics g)
	{
		if(!painting)
		{
			return;
		}
		// The buffer is created once at the canvas size at that time.
		if(buffer == null)
		{
		    buffer = Image.createImage(getCanvasWidth(), getCanvasHeight());
		}
		Graphics fg = buffer.getGraphics();
		handler.paint(fg);
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
    
    public final void keyReleased(int code)
    {
    	// The soft keys are ignored here, so they reach the handler only through commandAction.
    	if(code == KEY_SOFT1)
    	{
    		return;
    	}
    	if(code == KEY_SOFT2)
    	{
    		return;
    	}
    	handler.onKey(code, 1);
    }

    public final void keyPressed(int code)
    {
    	if(code == KEY_SOFT1)
    	{
    		return;
    	}
    	if(code == KEY_SOFT2)
    	{
    		return;
    	}
    	handler.onKey(code, 0);
    }

    public final void keyRepeated(int code)
    {
    	if(code == KEY_SOFT1)
    	{
    		return;
    	}
    	if(code == KEY_SOFT2)
    	{
    		return;
    	}
    	handler.onKey(code, 2);
    }

	public final void showNotify()
	{
		if(shown)
		{
			shown = false;
		}
	}
	
	public final void hideNotify()
	{
	}

	// Fields
	private static final int BUTTON_ID = 0;
	/**
	 * The priority flag includes the string flag's bit plus 0x2000000, so the two flags give
	 * different keys.
	 */
	private static final int BUTTON_STRING = 0x1000000;
	private static final int BUTTON_PRIORITY = 0x3000000;
	private static final int KEY_SOFT1 = -6;
	private static final int KEY_SOFT2 = -7;

	private static MainCanvas instance;

	private static AppHolder handler;
	private static String[] labels;
	private static boolean shown;
	private static Image buffer;
	private static Hashtable imageCache;
	private static Hashtable stringCache;
	private static String[] languageNames;
	private static int languageIndex;
	private static Hashtable commandTable;
	private static String leftLabel;
	/**
	 * -1 means the slot is empty.
	 */
	private static int leftId;
	private static int leftPriority;
	private static String rightLabel;
	private static int rightId;
	private static int rightPriority;
	private static boolean commandsDirty;
	private static boolean painting;
	private static Clip effectClip;
	private static Clip musicClip;
	private static int effectsOn;
	private static int musicOn;
	private static String loadedResourceFile;
	private static byte[] resourceArray;
	private static int resourceBase;
	private static Command leftCommand;
	private static Command rightCommand;
	/**
	 * Ids last shown as commands, which refreshCommands compares against to skip rebuilding.
	 */
	private static int lastLeftId;
	private static int lastRightId;
}
