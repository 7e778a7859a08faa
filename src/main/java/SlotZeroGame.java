import javax.microedition.lcdui.Graphics;

/**
 * Level id 0: sums. The puzzle shows "a + b" with digits 0 to 9 and the answer is the sum. The
 * other games draw their puzzles the same way and extend this class.
 */
public class SlotZeroGame extends TypingGameScreen {
	/** The puzzle as shown above the answer */
	public String puzzle;

	public SlotZeroGame(DCHead app) {
		super(app);
	}

	public void initLevel() {
		// The art is blank, so the level has no images of its own.
		tileIds = new int[0];
		DCHead.frameLimit = tileIds.length;
		verdictOn = true;
	}

	public void onReset() {
		int a = app.random(10);
		int b = app.random(10);
		puzzle = a + " + " + b;
		targetText = "" + (a + b);
	}

	public void paintLayer(Graphics g) {
		drawLine(g, puzzle, 1);
		drawLine(g, typedText, 2);
		// The meter art is blank, so the verdict is written out.
		if (state == STATE_VERDICT) {
			drawLine(g, MainCanvas.loadString(lastCorrect ? 38 : 39), 3);
		}
	}

	public void paintOverlay(Graphics g) {
	}

	public void paintTop(Graphics g) {
	}

	public void onAnswerResult(boolean ok) {
	}

	public void onUpdate(int delta, int tick) {
	}

	/** Draws text centred on row 1, 2 or 3 of the play area, which is split in quarters. */
	public final void drawLine(Graphics g, String text, int row) {
		g.setFont(app.bigFont);
		g.setColor(0);
		g.drawString(text, DCHead.screenWidth / 2, topY + row * barHeight / 4, Graphics.TOP | Graphics.HCENTER);
	}
}
