/**
 * Every array holds one entry per level, twelve each, and all are read with the same index, so
 * they must stay the same length.
 */
public final class LevelConfig
{
	// Level time limits.
	public static final int[] LIMITS = {45000, 60000, 60000, 30000, 50000, 
		30000, 20000, 45000, 45000, 45000, 45000, 60000};
	
	// Length of the bonus round.
	public static final int[] DELAYS = {1000, 1000, 1000, 7000, 2500,
		4000, 15000, 1000, 2500, 4000, 5000, 2500};
		
	// Right answers in a row that add time.
	public static final int[] STREAKS = {10, 5, 5, 4, 5,
		5, 4, 7, 6, 4, 4, 6};
	
	// Score factor, in ninths, applied when the time is up.
	public static final int[] SCOREFACTORS = {65, 160, 70, 190, 150,
		70, 140, 70, 100, 170, 190, 220};
		
	// The demo's wait before it types the first digit of an answer.
	public static final int[] DEMOSTARTDELAYS = {3000, 3000, 5000, 1000, 4000,
		1500, 3000, 3500, 3000, 3000, 3000, 3000};
		
	// The demo's wait between two typed digits.
	public static final int[] DEMOKEYDELAYS = {1000, 1000, 1000, 500, 1000,
		500, 1000, 1000, 1000, 1000, 1000, 1000};
		
	// Whether the demo shows the keypad with the keys it presses.
	public static final boolean[] DEMOKEYPAD = {true, false, true, true, true,
		false, true, false, true, true, true, true};
}
