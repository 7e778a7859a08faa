import javax.microedition.lcdui.Graphics;

/**
 * Level id 6: memory. A row of digits shows during the bonus time, then hides, and the answer is
 * that row.
 */
public class SlotSixGame extends SlotZeroGame {
	public SlotSixGame(DCHead app) {
		super(app);
	}

	public void initLevel() {
		super.initLevel();
		bonusRound = true;
	}

	public void onReset() {
		targetText = "";
		puzzle = "";
		for (int i = 0; i < 4; i++) {
			targetText += app.random(10);
			puzzle += "?";
		}
	}

	/** Shows the digits to remember. */
	public void paintOverlay(Graphics g) {
		drawLine(g, targetText, 1);
	}
}
