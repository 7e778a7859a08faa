/**
 * Every array holds one entry per level, twelve each, and all are read with the same index, so
 * they must stay the same length.
 */
public final class LevelConfig
{
	// Level time limits.
	public static final int[] LIMITS = {45000, 60000, 60000, 30000, 50000, 
		30000, 20000, 45000, 45000, 45000, 45000, 60000};
	
	// Delay intervals.
	public static final int[] DELAYS = {1000, 1000, 1000, 7000, 2500,
		4000, 15000, 1000, 2500, 4000, 5000, 2500};
		
	// Number of fish to score.
	public static final int[] FISHCOUNT = {10, 5, 5, 4, 5,
		5, 4, 7, 6, 4, 4, 6};
	
	// Size of hole.
	public static final int[] HOLESIZE = {65, 160, 70, 190, 150,
		70, 140, 70, 100, 170, 190, 220};
		
	// The minimum interval between launchings.
	public static final int[] FISHINTV = {3000, 3000, 5000, 1000, 4000,
		1500, 3000, 3500, 3000, 3000, 3000, 3000};
		
	// The maximum interval variation between launchings.
	public static final int[] ITEMINTV = {1000, 1000, 1000, 500, 1000,
		500, 1000, 1000, 1000, 1000, 1000, 1000};
		
	// Whether it's possible to come back from under the map.
	public static final boolean[] ALLOWREVIVE = {true, false, true, true, true,
		false, true, false, true, true, true, true};
}
