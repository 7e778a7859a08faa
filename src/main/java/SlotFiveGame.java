import javax.microedition.lcdui.Graphics;

/**
 * Level id 5: directions. The puzzle shows three arrows and the answer is their direction keys in
 * order: up 2, left 4, right 6, down 8. Each correct arrow pauses the round.
 */
public class SlotFiveGame extends SlotZeroGame {
	private static final String ARROWS = "^<>v";
	private static final String KEYS = "2468";

	public SlotFiveGame(DCHead app) {
		super(app);
	}

	public void initLevel() {
		super.initLevel();
		hintOn = true;
	}

	public void onReset() {
		puzzle = "";
		targetText = "";
		for (int i = 0; i < 3; i++) {
			int direction = app.random(4);
			puzzle += ARROWS.charAt(direction) + " ";
			targetText += KEYS.charAt(direction);
		}
		puzzle = puzzle.trim();
	}

	/** Shows the arrows answered so far while the round pauses. */
	public void paintTop(Graphics g) {
		drawLine(g, puzzle.substring(0, 2 * typedText.length() - 1), 1);
	}
}
