package com.sprintpcs.media;

/**
 * Stand-in for the handset's sound clip (com.sprintpcs.media.Clip), which no registry serves. The
 * handset's sound player is a device: Player keeps the clip it is given and plays nothing, so the
 * clip needs to hold nothing.
 */
public class Clip
{
	public Clip(byte[] data, String type, int priority, int vibration)
	{
	}
}
