/**
 * Level ids 8 and 9: two numbers side by side. In mode 1 the answer is the larger, in mode 2 their
 * sum. Each answer has its own timer, and * clears it.
 */
public class DualSlotGame extends SlotZeroGame {
	/** 1 for the larger number, 2 for the sum; set before the game is created */
	public static int mode = 1;

	public DualSlotGame(DCHead app) {
		super(app);
	}

	public void initLevel() {
		super.initLevel();
		timedMode = true;
		shakeOn = true;
	}

	public void onReset() {
		int a = 10 + app.random(90);
		int b = 10 + app.random(90);
		puzzle = a + "   " + b;
		targetText = "" + (mode == 1 ? Math.max(a, b) : a + b);
	}
}
