/*
 * Pauses a running round through the emulator's MIDlet access and then starts it again, checking
 * the round's dialog, the mute flag and the looped music at each step.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.sprintpcs.media.Player;

/** An interruption opens the pause menu of a running round and mutes sounds until a key. */
public class InterruptTest
{
	@Test
	public void pauseAndResumeMuteUntilAKeyAndPauseTheRound() throws Exception
	{
		// Answers Yes to the sound question, so that there is music for startApp to resume.
		Handset.sound = true;
		Handset.toMainMenu();
		Handset.toDailyList();
		Handset.startGame(2);
		Handset.play(20000);
		MIDletAccess access = MIDletBridge.getMIDletAccess(Handset.app);
		access.pauseApp();
		Handset.toGameState(TypingGameScreen.STATE_DIALOG);
		assertTrue("muted", Handset.app.soundMuted);
		// Cleared here so that the next check shows startApp itself set the player playing again.
		Player.playing = false;
		access.startApp();
		assertTrue("the music resumes", Player.playing && Player.loops == -1);
		assertTrue("still muted", Handset.app.soundMuted);
		Handset.press('8');
		assertFalse(Handset.app.soundMuted);
	}
}
