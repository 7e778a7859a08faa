package com.sprintpcs.media;

/**
 * Stand-in for the handset's sound player (com.sprintpcs.media.Player), which no registry serves.
 * The player is a device: this class makes no sound, it keeps the clip it was given, its loop
 * count and whether it is playing, so that the game runs.
 */
public class Player
{
	public static Clip clip;
	public static int loops;
	public static boolean playing;

	public static void play(Clip c, int loopCount)
	{
		clip = c;
		loops = loopCount;
		playing = true;
	}

	public static void stop()
	{
		playing = false;
	}

	public static void resume()
	{
		playing = clip != null;
	}
}
