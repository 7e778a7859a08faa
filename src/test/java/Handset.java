import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet DCHead in MicroEmulator with no window, as the README's run does, and drives it
 * with keys and soft commands the way MainCanvas passes them on. Each test class runs in a fresh
 * JVM (see the pom), since the game keeps its state in static fields.
 */
public final class Handset
{
	public static DCHead app;
	/** Whether toMainMenu answers the sound question with Yes */
	public static boolean sound;

	/** Starts the MIDlet and waits for the sound question; extra are more emulator arguments. */
	public static DCHead start(String... extra) throws Exception
	{
		List<String> args = new ArrayList<String>(Arrays.asList("--appclassloader", "system", "DCHead"));
		args.addAll(Arrays.asList(extra));
		Headless.main(args.toArray(new String[0]));
		waitFor("the MIDlet to start", () -> AppHolder.getInstance() != null);
		app = (DCHead) AppHolder.getInstance();
		waitFor("the sound question", () -> state() == 1);
		return app;
	}

	/** Starts the MIDlet and goes through the sound question, splash and loading to the main menu. */
	public static DCHead toMainMenu(String... extra) throws Exception
	{
		start(extra);
		pastTheSplash();
		return app;
	}

	/** From the sound question through the splash and loading to the main menu. */
	public static void pastTheSplash()
	{
		command(sound ? 2 : 7);
		waitFor("the splash", () -> state() == 2);
		press('1');
		press('1');
		waitFor("the main menu", () -> state() == 4 && DCHead.currentScreen == 0);
	}

	/** Stops the game loop, the MIDlet kept alive, so that a test can call the game's code on its
	 * own thread. */
	public static void stopLoop() throws Exception
	{
		put(AppHolder.class, app, "destroyed", true);
		AppHolder.quitRequested = true;
		((Thread) get(AppHolder.class, app, "loop")).join(10000);
	}

	/** Starts the game again from its saved record, as the next start of the MIDlet would. */
	public static void restart() throws Exception
	{
		stopLoop();
		set("firstRun", true);
		AppHolder.quitRequested = false;
		Thread loop = new Thread(app);
		put(AppHolder.class, app, "loop", loop);
		loop.start();
		waitFor("the start", () -> get(DCHead.class, null, "firstRun").equals(false));
	}

	/** DCHead's state: 1 sound question, 2 splash, 4 menus, 6 loading, 7 a game, 10 extras. */
	public static int state()
	{
		return (Integer) get(DCHead.class, null, "currentState");
	}

	public static Object get(Class<?> type, Object owner, String name)
	{
		try
		{
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		}
		catch(Exception e)
		{
			throw new AssertionError(e);
		}
	}

	public static void put(Class<?> type, Object owner, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	public static void set(String name, Object value) throws Exception
	{
		put(DCHead.class, app, name, value);
	}

	public static int[] ints(String name)
	{
		return (int[]) get(DCHead.class, app, name);
	}

	/** A key press, handed to the game once the last key has been taken by a tick. */
	public static void press(int key)
	{
		send(key, 0);
	}

	public static void type(String keys)
	{
		for(char key : keys.toCharArray())
		{
			press(key);
		}
	}

	/** A soft command; it must be one of the two the screen shows. */
	public static void command(int id)
	{
		waitFor("command " + id + " on a soft key", () -> shows(id));
		send(id, 3);
	}

	public static boolean shows(int id)
	{
		return (Integer) get(MainCanvas.class, null, "leftId") == id
		    || (Integer) get(MainCanvas.class, null, "rightId") == id;
	}

	private static void send(int key, int kind)
	{
		waitFor("the last key to be taken", () -> app.pendingKind == -999);
		app.onKey(key, kind);
		waitFor("the key to be handled", () -> app.pendingKind == -999);
	}

	/** Moves the selection of the current screen to the slot and chooses it with fire. */
	public static void choose(int slot)
	{
		choose(DCHead.screens[DCHead.currentScreen], slot);
	}

	public static void choose(TextMenu menu, int slot)
	{
		while(menu.selectedIndex != slot)
		{
			int before = menu.selectedIndex;
			press(before < slot ? '8' : '2');
			waitFor("the selection to move", () -> menu.selectedIndex != before);
		}
		press('5');
	}

	public static void toScreen(int screen)
	{
		waitFor("screen " + screen, () -> state() == 4 && DCHead.currentScreen == screen);
	}

	/** From the main menu to the daily list (screen 3), as a player who has done the first play. */
	public static void toDailyList() throws Exception
	{
		app.tutorialStep = 3;
		choose(1);
		toScreen(1);
		choose(0);
		toScreen(2);
		choose(0);
		toScreen(3);
	}

	public static TypingGameScreen game()
	{
		return app.activeState;
	}

	public static void toGameState(int state)
	{
		waitFor("game state " + state, () -> game() != null && game().state == state);
	}

	/** Chooses the daily list's position and waits for its instructions. */
	public static TypingGameScreen startGame(int position)
	{
		choose(position);
		toGameState(TypingGameScreen.STATE_INIT);
		return game();
	}

	/** Starts the rounds from the instructions with the time given for them. */
	public static void play(int time)
	{
		game().timeLeft = time;
		command(1);
		toGameState(TypingGameScreen.STATE_GAME);
	}

	/** Waits for a puzzle and types its answer, or a wrong first digit, then for the verdict. */
	public static void answer(boolean right)
	{
		toGameState(TypingGameScreen.STATE_GAME);
		TypingGameScreen game = game();
		String target = game.targetText;
		int attempts = game.attempts;
		for(char key : (right ? target : target.charAt(0) == '1' ? "2" : "1").toCharArray())
		{
			toGameState(TypingGameScreen.STATE_GAME);
			press(key);
		}
		waitFor("the verdict", () -> game.attempts > attempts);
	}

	/** Lets the time run out, skips the puzzle and waits for the result. */
	public static void timeUp()
	{
		TypingGameScreen game = game();
		waitFor("the time to run out", () -> game.timeLeft < 0);
		command(104);
		toGameState(TypingGameScreen.STATE_SCORE);
	}

	/** From the result through the level page to the full-version text. */
	public static void toFullVersionText()
	{
		command(1);
		toGameState(TypingGameScreen.STATE_LEVEL);
		command(1);
		toGameState(TypingGameScreen.STATE_FULL_VERSION);
	}

	/** The text of a menu's first item. */
	public static String text(TextMenu menu)
	{
		return ((String[]) get(TextMenu.class, menu, "texts"))[0];
	}

	/** The saved record's byte at the offset, in saveState's layout: fullInstructions at 520. */
	public static byte savedByte(int offset)
	{
		return MainCanvas.readRecord("SumeaHeadFull")[offset];
	}

	/** The saved record's int at the offset: startDay at 0, todayDay 4, itemStatus[i] 16 + 16 i. */
	public static int savedInt(int offset)
	{
		return ByteBuffer.wrap(MainCanvas.readRecord("SumeaHeadFull")).getInt(offset);
	}

	/**
	 * Waits for the condition, checked while the game loop rests between two ticks, so that no tick
	 * is half done; the condition may throw while the game is still writing what it reads.
	 */
	public static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 30000;
		while(!resting() || !holds(condition))
		{
			if(System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	public static boolean ended()
	{
		return (Boolean) get(MIDlet.class, app, "destroyed");
	}

	/** Whether the game loop sleeps between two ticks, or runs no more: once the MIDlet has ended,
	 * its loop waits for ever for a screen that the emulator no longer shows. */
	private static boolean resting()
	{
		Thread loop = app == null ? null : (Thread) get(AppHolder.class, app, "loop");
		if(loop == null || !loop.isAlive() || ended())
		{
			return true;
		}
		for(StackTraceElement frame : loop.getStackTrace())
		{
			if(!frame.getClassName().equals("java.lang.Thread"))
			{
				return frame.getClassName().equals("AppHolder") && frame.getMethodName().equals("run");
			}
		}
		return false;
	}

	private static boolean holds(BooleanSupplier condition)
	{
		try
		{
			return condition.getAsBoolean();
		}
		catch(RuntimeException e)
		{
			return false;
		}
	}
}
