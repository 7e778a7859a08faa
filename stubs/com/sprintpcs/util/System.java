package com.sprintpcs.util;

/**
 * Stand-in for the handset's system calls (com.sprintpcs.util.System), which no registry serves.
 * The handset opens the exit address in its browser once the MIDlet ends; this class only keeps
 * the address it was given.
 */
public class System
{
	public static String exitURI;

	public static void setExitURI(String uri)
	{
		exitURI = uri;
	}
}
