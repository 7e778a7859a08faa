/*
 * Runs one timed digit-typing exercise as a state machine on a MIDP Canvas, and subclasses supply
 * level setup, per-puzzle targets and drawing through the abstract hooks. reset() reads the
 * selected level's LevelConfig values, calls initLevel and enters STATE_LOADING. Each update()
 * call then advances one state: it loads one image per call, shows instructions, runs a countdown,
 * plays puzzles, and ends with the score and rank screens. handleKey feeds typed digits and soft
 * commands into the same state. checkAnswer scores each answer and picks the follow-up state, and
 * render() draws whatever state is current.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TypingGameScreen {
	/**
	 * Set from outside. It is acted on only in STATE_GAME outside the tutorial, and several other
	 * states clear it so that a stale request does not pause a later round.
	 */
	public boolean pauseRequested = false;
	/**
	 * True while the automatic demo plays. Key presses are then ignored, only command 5 is
	 * installed, and the verdict pause is tripled.
	 */
	public boolean tutorialOn = false;
	/**
	 * Caption drawn with an outline across the top of the screen while tutorialOn is true.
	 */
	public String overlayText = "";
	/**
	 * Key codes that must be pressed in this order on the pause dialog, each within comboTimer of
	 * the previous one, to set DCHead.unlockAll.
	 */
	private final int[] comboKeys = new int[] {Canvas.KEY_NUM4, Canvas.KEY_NUM3, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6};
	/**
	 * Position reached in comboKeys; zero means no sequence is in progress.
	 */
	public int comboIndex = 0;
	/**
	 * Milliseconds left to press the next sequence key; it counts down only while comboIndex is
	 * above zero.
	 */
	public int comboTimer = 1500;

	/**
	 * Set to 10 by the pound key when unlockAll is set, and cleared at each new puzzle. While it
	 * is above zero, the typed and target texts are printed and a second pound press adds time.
	 */
	private int hintTimer = 0;
	/** Number of shared images loaded after the level images */
	public static final int DEFAULT_IMG_NUM = 16;
	/**
	 * Index in images of the picture drawn behind the verdict meter.
	 */
	public static final int METER_BG_IMG = 15;

	/**
	 * Resource ids of the shared images, each loaded into images at the same index; an entry of -1
	 * is skipped and leaves that slot null.
	 */
	private static final int imageIds[] = {
    65553,
    65564,
    65560,
    65561,
    65562,
    65563,
    65583,
    65618,
    65619,
    65645,
    65646,
    65647,
    65648,
    65649,
    65650,
    65655
};

	/**
	 * Shared images: drawBorder uses slot 0, the meter uses slots 1 to 5, the time marker is slot
	 * 6, the keypad hints are 7 and 8, and drawIcon uses slots 9 to 14.
	 */
	public Image[] images;

	/**
	 * Display names of the five ranks, reloaded at each reset and indexed by levelIndex.
	 */
	private static String[] levelNames;
	/**
	 * Animation frames of the rank screen. They are nulled when that screen opens and loaded by
	 * update while in STATE_LEVEL.
	 */
	private Image []backFrames;
	/**
	 * Rank from 0 to 4 chosen by levelForScore; it selects the row used in backImgIds, backDelays
	 * and backCycles.
	 */
	private int levelIndex;

	/** Animation delay for each level on the background */
	private static final int backDelays[] = {
		1300, 1100, 900, 800, 700
	};
	/** Animation cycle duration on the background */
	private static final int backCycles[] = {
		13000, 9000, 4000, 2000, 1300
	};

	/**
	 * Resource ids of six background frames per rank, one row per levelIndex value.
	 */
	private static final int backImgIds[][] = {
			{
		    65594,
		    65595,
		    65596,
		    65597,
		    65598,
		    65599
		}, {
		    65600,
		    65601,
		    65602,
		    65603,
		    65604,
		    65605
		}, {
		    65612,
		    65613,
		    65614,
		    65615,
		    65616,
		    65617
		}, {
		    65588,
		    65589,
		    65590,
		    65591,
		    65592,
		    65593
		}, {
		    65606,
		    65607,
		    65608,
		    65609,
		    65610,
		    65611
		}
	};

	/** State - loading the images */
	public static final int STATE_LOADING = 0;
	/** State - level instructions are shown */
	public static final int STATE_INIT = 1;
	/** State - countdown before the game */
	public static final int STATE_READY = 2;
	/** State - result of the game is shown */
	public static final int STATE_SCORE = 3;
	/** State - the screen is finished */
	public static final int STATE_FINISHED = 4;
	/** State - pause menu is shown */
	public static final int STATE_DIALOG = 5;
	/** State - the screen starts over */
	public static final int STATE_RESTART = 6;
	/** State - leaving to the menu */
	public static final int STATE_QUIT = 7;
	/**
	 * State - a correct prefix was typed and a hint pause runs for hintCountdown.
	 */
	public static final int STATE_HINT = 8;
	/** State - the result of an answer is shown */
	public static final int STATE_VERDICT = 9;
	/** State - transition to the next puzzle */
	public static final int STATE_NEWGAME = 10;
	/** State - currently active exercise */
	public static final int STATE_GAME = 11;
	/**
	 * State - pause before a puzzle, timed by bonusTimeLeft and drawn with a pie timer.
	 */
	public static final int STATE_BONUS = 12;
	/**
	 * State - the closing frame animation after an answer, timed by shakeTimer.
	 */
	public static final int STATE_SHAKE = 13;
	/**
	 * State - set when the pause dialog continues; checkAnswer replaces it at once.
	 */
	public static final int STATE_CONTINUE = 14;
	/**
	 * State - a one-time message about gained time.
	 */
	public static final int STATE_WARNING = 15;
	/**
	 * State - rank screen with an animated background.
	 */
	public static final int STATE_LEVEL = 18;
	/**
	 * State - quit confirmation.
	 */
	public static final int STATE_QUIT_QUESTION = 19;
	/**
	 * State - full version offer.
	 */
	public static final int STATE_FULL_VERSION = 20;

	/** Key event types */
	private static final int TYPE_PRESSED = 0;
	/**
	 * A soft command event, where key holds the command id rather than a key code.
	 */
	private static final int TYPE_COMMAND = 3;

	/**
	 * Top of the text menu on screen; also used to place the rank background.
	 */
	private static final int MENU_Y = 80;

	/**
	 * Current state, one of the STATE_ constants; it is assigned only in setState.
	 */
	public int state = 0;
	/**
	 * State that was active before the last setState call.
	 */
	public int prevState = state;
	/**
	 * Set, together with STATE_FINISHED, when command 107 leaves the full version screen from any
	 * state other than STATE_INIT.
	 */
	public boolean exitToUrl = false;

	/**
	 * Level images loaded from tileIds at matching indices; slots whose id is -1 stay null.
	 */
	public Image tileImages[];
	public int tileIds[];
	/**
	 * Answers checked so far, including skipped and timed-out ones; setPrompt also uses it to pick
	 * every fourth prompt.
	 */
	public int attempts;
	public int correctCount;
	/**
	 * Digits entered for the current puzzle, emptied at each new puzzle.
	 */
	public String typedText;
	/**
	 * Answer for the current puzzle, read after onReset runs at each new puzzle; typedText is
	 * compared against its prefix.
	 */
	public String targetText = "";
	/**
	 * Result of the last checkAnswer, read by drawMeter.
	 */
	public boolean lastCorrect = false;
	public int score = 0;
	/**
	 * Starting time plus all time granted by addTime, reported in seconds in the final message.
	 */
	public int totalTime = 0;
	/**
	 * Points for a correct answer; a wrong answer costs half this and an empty one a quarter.
	 */
	public int pointsPerAnswer = 10;
	/**
	 * Milliseconds driving drawIcon's animation; showMessage and addTime restart it.
	 */
	private int animTick = 0;

	// Timed mode
	public boolean timedMode = false;
	/**
	 * Milliseconds left to finish the current answer in timed mode. It starts at charTimeout per
	 * target character and restarts on each key.
	 */
	public int charTimer;
	/**
	 * Static, so every screen shares it.
	 */
	public static int charTimeout = 2000;
	/**
	 * Milliseconds elapsed in the STATE_READY countdown, which ends after 3000.
	 */
	public int countdownTicks;
	/**
	 * Milliseconds left in the whole round. It is floored at -1 during play and capped at maxTime
	 * when time is added.
	 */
	public int timeLeft;
	/**
	 * Round length in ms and the full scale of drawProgress; static like the other durations.
	 */
	public static int maxTime = 0;

	// Bonus mode
	public boolean bonusRound = false;
	/**
	 * Milliseconds left in STATE_BONUS; drawPieTimer fills as it falls.
	 */
	public int bonusTimeLeft = 0;
	public static int bonusDuration = 4000;

	// Verdict mode
	public boolean verdictOn = false;
	/**
	 * Milliseconds left in STATE_VERDICT; set to -1 when it expires.
	 */
	public int verdictTimer = 0;
	public static int verdictDuration = 2000;

	// Hints mode
	public boolean hintOn = false;
	/**
	 * Milliseconds left in STATE_HINT.
	 */
	public int hintCountdown = 0;
	public static int hintDuration = 1000;

	// Shake mode
	public boolean shakeOn = false;
	/**
	 * Milliseconds left in STATE_SHAKE, read by drawShake.
	 */
	public int shakeTimer = 0;
	public static int shakeDuration = 1500;

	/** When time is gained, it is added to the timer slowly  */
	public int pendingTime = 0;

	/**
	 * Text menu that shows messages and instructions through showMessage.
	 */
	public TextMenu menu;
	/**
	 * Pause dialog, rebuilt by buildDialog.
	 */
	public TextMenu dialog;

	// Consecutive number of correct answers is the streak
	public int streak = 0;
	/**
	 * Streak bonuses earned this round. It raises the score bonus and the divisor of the granted
	 * time.
	 */
	public int comboLevel = 0;

	/** Side margin for all drawing */
	public int marginX = 0;
	/**
	 * Top of the play area, below the border.
	 */
	public int topY = 0;
	/**
	 * Width of the play area between the side margins.
	 */
	public int barWidth = 0;
	/**
	 * Height of the play area from topY down to just above the soft keys.
	 */
	public int barHeight = 0;

	/**
	 * Position in ms within the rank background's frame cycle, wrapping at backDelays.
	 */
	public int frameTimer = 0;
	/**
	 * Position in ms within the rank background's slide, wrapping at backCycles.
	 */
	public int slideTimer = 0;

	/**
	 * Milliseconds until the demo types its next character; it counts down only while tutorialOn
	 * is true.
	 */
	private int charCooldown = 0;
	/**
	 * Next index in promptText for the demo to type.
	 */
	private int charIndex = 0;
	/** Delay between adding chars to the text, when showing a demo */
	public int charInterval = 500;
	/**
	 * Delay before the demo's first character, loaded into charCooldown on entering STATE_GAME or
	 * STATE_HINT.
	 */
	public int resetInterval = 800;
	/**
	 * When true, drawHints draws no keypad.
	 */
	public boolean keypadHidden = false;
	/**
	 * Characters the demo types, built from targetText by setPrompt.
	 */
	private String promptText;
	/**
	 * Milliseconds each digit key stays highlighted on the demo keypad, indexed by digit.
	 */
	private int[] keyFlash = new int[10];
	private static final int KEY_FLASH_TIME = 250;

	/**
	 * Owning application, used for sounds, progress, fonts, random numbers and saved flags.
	 */
	public DCHead app;

	/**
	 * Runs reset, so a new screen starts in STATE_LOADING.
	 */
	public TypingGameScreen(DCHead app) {
		this.app = app;
		reset();
	}

	/**
	 * Restores all round values from the selected level's LevelConfig entries, calls initLevel,
	 * sizes the image arrays and rebuilds the menus and rank names. It ends in STATE_LOADING, so
	 * update reloads every image. It is also used for restart and to end the demo.
	 */
	public final void reset() {
		// A demo ends here, so its tripled verdict pause goes back to the normal one.
		if (tutorialOn)
			verdictDuration /= 3;
		this.tutorialOn = false;
		app.setProgress(0);
		setState(STATE_LOADING);
		countdownTicks = 0;
		pendingTime = 0;
		// bonusDuration is static, so this value applies to every screen.
		bonusDuration = LevelConfig.DELAYS[(DCHead.menuOrder[DCHead.selectedItem])];
		maxTime = LevelConfig.LIMITS[(DCHead.menuOrder[DCHead.selectedItem])];
		maxTime = 15000;
		timeLeft = maxTime;
		totalTime = timeLeft;
		attempts = 0;
		score = 0;
		correctCount = 0;
		streak = 0;
		comboLevel = 0;
		typedText = "";
		DCHead.frameCount = 0;
		verdictOn = false;
		timedMode = false;
		bonusRound = false;
		shakeOn = false;
		hintOn = false;

		// Index into the LevelConfig tables for the level picked in the menu; it sets the demo's
		// pacing below.
		final int level = DCHead.menuOrder[DCHead.selectedItem];
		resetInterval = LevelConfig.DEMOSTARTDELAYS[level];
		charInterval = LevelConfig.DEMOKEYDELAYS[level];
		// The keypad hint is hidden when the level's DEMOKEYPAD entry is false.
		keypadHidden = (LevelConfig.DEMOKEYPAD[level]) == false;

		// initLevel needs to leave tileIds and DCHead.frameLimit consistent, because loading reads
		// tileIds for every index below the tile count.
		initLevel();

		// The tile array is sized before frameLimit is raised by DEFAULT_IMG_NUM. Loading then
		// walks tile ids first and shared images second, one image per update.
		tileImages = new Image[DCHead.frameLimit];
		DCHead.frameLimit += DEFAULT_IMG_NUM;

		images = new Image[DEFAULT_IMG_NUM];
		menu = new TextMenu();
		menu.setup(2, 1, 5 * DCHead.screenWidth / 6, 14 * DCHead.screenHeight / 15 - 80, 0, -1);

		buildDialog();

		levelNames = new String[] { MainCanvas.loadString(161), MainCanvas.loadString(162), MainCanvas.loadString(163), MainCanvas.loadString(164), MainCanvas.loadString(
				165) };
		MainCanvas.clearCommands();
	}

	/**
	 * Creates the pause dialog with continue, restart, a music item whose label and icon follow
	 * getMusicOn, and the quit command. It is called again after the music item is chosen so that
	 * the label matches.
	 */
	public final void buildDialog() {
		dialog = new TextMenu();
		dialog.setup(0, 4, DCHead.screenWidth, DCHead.screenHeight, 0, -1);
		dialog.setHeader(MainCanvas.loadString(35), null, 1);
		dialog.addItem(0, 0, MainCanvas.loadString(36), IMG_CONTINUE, DMENU_CONTINUE);
		dialog.addItem(1, 0, MainCanvas.loadString(69), IMG_RESTART, DMENU_RESTART);
		if (MainCanvas.getMusicOn() != 0) {
			dialog.addItem(2, 0, MainCanvas.loadString(125), IMG_MUSIC_ON, DMENU_MUSIC);
		} else {
			dialog.addItem(2, 0, MainCanvas.loadString(126), IMG_MUSIC_OFF, DMENU_MUSIC);
		}
		dialog.setCommand(DMENU_QUIT, 1);

	}

	/** Called by reset() to set up the level */
	public abstract void initLevel();

	/**
	 * Advances the current state by one step, then calls onUpdate. delta drives menus, countdowns
	 * and demo timing, while tick drives the round clock and the answer timers; both are compared
	 * with millisecond constants. The calls that end a round return early, so onUpdate is skipped
	 * on those calls.
	 */
	public final void update(int delta, int tick) {
		// A pause requested during a live round, outside the tutorial, opens the pause dialog.
		if (pauseRequested && state == STATE_GAME && !tutorialOn) {
			setState(STATE_DIALOG);
			pauseRequested = false;
		}
		if (tutorialOn) {
			// keyFlash entries may sink far below zero; only positive ones are drawn.
			charCooldown -= delta;
			for (int i = 0; i < keyFlash.length; i++) {
				keyFlash[i] -= delta;
			}
		}
		// The secret key sequence times out
		if (this.comboIndex > 0) {
			this.comboTimer -= tick;
			if (this.comboTimer < 0) {
				this.comboIndex = 0;
				this.comboTimer = 1500;
			}
		}
		switch (state) {

		case STATE_LOADING:
			pauseRequested = false;
			// app.loadStep is called only in this phase, once per level tile, and not for shared
			// images.
			if (DCHead.frameCount < DCHead.frameLimit - DEFAULT_IMG_NUM) {
				if (this.tileIds[DCHead.frameCount] != -1) {
					this.tileImages[DCHead.frameCount] = MainCanvas.loadImage(this.tileIds[DCHead.frameCount]);
				}
				app.loadStep();
				DCHead.frameCount++;
			} else if (DCHead.frameCount < DCHead.frameLimit) {
				// Maps frameCount onto the shared image table once the level tiles are done.
				// Example: with 4 tiles, frameLimit is 20, so frameCount 4 gives act 0 and
				// frameCount 19 gives act 15.
				int act = DCHead.frameCount + DEFAULT_IMG_NUM - DCHead.frameLimit;
				if (imageIds[act] != -1) {
					images[act] = MainCanvas.loadImage(imageIds[act]);
				}
				DCHead.frameCount++;
			}
			// When all images are loaded, the layout is calculated
			else {
				// layout reads images[0], so it runs only after the shared images are in.
				layout();
				setState(STATE_INIT);
			}
			break;

		case STATE_INIT:
			int input[]=null;
			// A result of [0, 1] from the instruction menu starts the countdown; any other result,
			// or none, leaves the screen waiting.
			if ((input=this.menu.update(delta)) != null && input[0] == 0) {
				if (input[1] == 1) {
					setState(STATE_READY);
					// Marks the item as played, so later visits show the short instructions unless
					// fullInstructions is set.
					app.itemPlayed[DCHead.selectedItem] = true;
				}
			} else {
				pauseRequested = false;
				break;
			}
			break;

		case STATE_READY:
			countdownTicks += delta;
			// Three seconds, matching drawSpinner's count from 3 down to 1.
			if (countdownTicks > 3000) {
				setState(STATE_NEWGAME);
			}
			break;
		case STATE_SCORE:
			pauseRequested = false;
			menu.update(delta);
			break;

		case STATE_DIALOG:
			int[] menuResult;
			if ((menuResult = this.dialog.update(delta)) != null) {
				// menuResult[0] of 1 is an item choice; 0 together with DMENU_QUIT is the quit
				// command.
				if (menuResult[0] == 1) {

					// "Restart" chosen
					if (menuResult[1] == DMENU_RESTART) {
						setState(STATE_RESTART);
						this.reset();

					} else if (menuResult[1] == DMENU_CONTINUE) {
						setState(STATE_CONTINUE);
						// Continuing abandons the current puzzle: the empty answer counts as an
						// attempt, costs a quarter of pointsPerAnswer, and moves on.
						typedText = "";
						checkAnswer();

					} else if (menuResult[1] == DMENU_MUSIC) {

						// The music item rebuilds the dialog so that its label follows getMusicOn,
						// reopens it, and reselects item 2, the music item.
						MainCanvas.clearMusic();
						DCHead.setSoundEnabled(MainCanvas.getMusicOn() == 0);
						buildDialog();
						if (DCHead.screens != null)
							app.buildScreen(8);
						dialog.open();
						dialog.select(2);

					}
				} else if (menuResult[0] == 0 && menuResult[1] == DMENU_QUIT) {
					// Quitting asks for confirmation in the menu; STATE_QUIT_QUESTION then waits
					// for command 2 or 7.
					setState(STATE_QUIT_QUESTION);
					showMessage(MainCanvas.loadString(231), -1);
				}
			} else {
				pauseRequested = false;
			}
			break;

		case STATE_HINT:
			hintCountdown -= delta;
			if (hintCountdown < 0) {
				setState(STATE_GAME);
			}
			break;

		case STATE_VERDICT:
			verdictTimer -= tick;
			decayPending(tick);
			if (verdictTimer < 0) {
				verdictTimer = -1;
				setState(STATE_NEWGAME);
			}
			break;
		case STATE_NEWGAME:
			// timeLeft is checked only here, so a round that runs out mid-puzzle ends once that
			// puzzle is answered or times out. A demo never shows a score and restarts instead.
			if (timeLeft < 0) {
				if (tutorialOn) {
					setState(STATE_RESTART);
					reset();
					return;
				}
				String award = (MainCanvas.formatTokens(MainCanvas.loadString(34), new String[] { correctCount + "", attempts + "", totalTime / 1000 + "" }));
				// The score is scaled by the level's factor over 9 before the app bonus is applied.
				score = score * LevelConfig.SCOREFACTORS[(DCHead.menuOrder[DCHead.selectedItem])] / 9;
				this.score = DCHead.scaleScore(score);
				// The score line is appended unless actionMode is 1.
				if (DCHead.actionMode != 1)
					award = (award + MainCanvas.formatTokens(MainCanvas.loadString(67), new String[] { DCHead.formatScore(score) }));
				showMessage(award, -1);

				setState(STATE_SCORE);
				return;
			}
			// Hides the answer reveal for the new puzzle.
			this.hintTimer = 0;
			layout();
			decayPending(tick);
			// onReset runs before the demo prompt and the timer are set, because both read
			// targetText.
			onReset();
			typedText = "";
			if (tutorialOn)
				setPrompt(targetText);
			if (timedMode) {
				// Example: a 4-digit target with charTimeout 2000 allows 8000 ms; each key press
				// then resets the timer to charTimeout.
				charTimer = targetText.length() * charTimeout;
			}
			if (bonusRound) {
				setState(STATE_BONUS);
				bonusTimeLeft = bonusDuration;
			} else {
				setState(STATE_GAME);
			}
			break;

		case STATE_GAME:
			// In the tutorial the prompt is typed automatically
			if (tutorialOn && charCooldown < 0) {
				String hint = nextPromptChar();
				typedText += hint;
				charCooldown = charInterval;
				// The typed character's value picks the key to light. An empty string, returned
				// once the prompt is used up, parses as 0.
				int digit = parseNumber(hint);
				if (digit < 10) {
					keyFlash[digit] = KEY_FLASH_TIME;
				}
			}
			// The timed-mode clock runs only once the first digit is in.
			if (!this.typedText.equals("") && timedMode) {
				charTimer -= delta;
			}
			if (timedMode && charTimer < 0) {
				checkAnswer();
			}

			if (!timedMode) {
				// Untimed answers are checked as soon as they are complete or as soon as the typed
				// prefix stops matching, so one wrong digit ends the puzzle.
				if (targetText.length() == typedText.length()) {
					checkAnswer();
				} else {
					if (!(targetText.substring(0, typedText.length()))
							.equals(typedText)) {
						checkAnswer();
					}
				}
			}

			// Flooring at -1 lets the next STATE_NEWGAME see a finished round.
			timeLeft = Math.max(-1, timeLeft - tick);
			decayPending(tick);

			break;

		case STATE_BONUS:
			bonusTimeLeft -= tick;
			decayPending(tick);
			menu.update(delta);
			if (bonusTimeLeft < 0) {
				setState(STATE_GAME);
			}
			break;

		case STATE_SHAKE:
			shakeTimer -= tick;
			if (shakeTimer < 0) {
				setState(STATE_NEWGAME);
			}
			break;

		case STATE_WARNING:
			pauseRequested = false;
			menu.update(delta);
			break;

		case STATE_LEVEL:
			this.frameTimer += delta;
			this.slideTimer += delta;
			// Both timers wrap independently: frames cycle at backDelays, and the slide restarts
			// at backCycles.
			if (this.frameTimer >= backDelays[levelIndex]) {
				this.frameTimer = 0;
			}
			if (this.slideTimer >= backCycles[levelIndex]) {
				this.slideTimer = 0;
			}
			// Frames load on the first update after the rank screen opens. Commands are cleared
			// while loading, and command 1 is restored afterwards.
			if (backFrames == null) {
				// load storyline image
				MainCanvas.clearCommands();
				loadBackFrames();
				MainCanvas.updateCommand(1, 0);
			}
			break;

		case STATE_QUIT_QUESTION:
			menu.update(delta);
			break;
		}
		onUpdate(delta, tick);
	}

	/**
	 * Loads the current rank's frames in one go. After frame i the progress is i * 100 / count, so
	 * six frames report 0, 16, 33, 50, 66 and 83.
	 */
	private void loadBackFrames() {
		backFrames = new Image[backImgIds[levelIndex].length];
		for (int i = 0; i < backFrames.length; i++) {
			backFrames[i] = MainCanvas.loadImage(backImgIds[levelIndex][i]);
			app.setProgress(i * 100 / backFrames.length);
		}
	}

	//##################################################
	//##################### GUI #####################

	private void drawBackground(Graphics g) {
		// Draws the menu, then the current rank background frame clipped to the menu's width.
		drawMenu(g);
		// Take the number of a frame from the timer
		int frame;
		// Example for rank 0: six frames over 1300 ms, so frameTimer 650 gives frame 3. The clamp
		// covers frameTimer reaching the delay.
		if ((frame = this.frameTimer * this.backFrames.length / backDelays[levelIndex]) >= this.backFrames.length) {
			frame = this.backFrames.length - 1;
		}
		int width = this.backFrames[0].getWidth();
		// offsetX runs from barWidth at slideTimer 0 to -width at the end of the cycle, sliding
		// the picture right to left across the play area.
		int offsetX = ((backCycles[levelIndex] - this.slideTimer) * (width + barWidth) / backCycles[levelIndex]) - width;

		int offsetY = MENU_Y + menu.height / 2;
		g.setClip((DCHead.screenWidth - menu.width) / 2, 0, menu.width, DCHead.screenHeight);
		g.drawImage(backFrames[frame], (marginX + offsetX), (offsetY), Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
	}

	/**
	 * Plays a sound, restarts the icon animation and queues value ms to flow into timeLeft through
	 * decayPending. pendingTime is replaced, so any amount not yet drained is dropped, while
	 * totalTime counts the full value.
	 */
	public final void addTime(int value) {
		app.playSound(65542, 1, 2);
		animTick = 0;
		pendingTime = value;
		totalTime += value;
	}
	/**
	 * Drains pending time into timeLeft at five ms per ms of tick. Example: 2600 pending with tick
	 * 50 moves 250 per call and finishes in 11 calls, the last moving 250 although only 100 was
	 * left. timeLeft never exceeds maxTime.
	 */
	public final void decayPending(int tick) {
		// Add the pending time slowly
		if (pendingTime > 0) {
			pendingTime -= tick * 5;
			timeLeft += tick * 5;
			timeLeft = Math.min(timeLeft, maxTime);
		}
		if (pendingTime < 0) {
			pendingTime = 0;
		}
	}
	/**
	 * Derives the margins from the border sheet, which images[0] splits into four cells across and
	 * two down: marginX is one cell width plus 2, and topY is 9 plus one cell height. Without the
	 * image, fixed values are used.
	 */
	public final void layout() {
		if (images[0] == null)
			marginX = 4;
		else
			marginX = (images[0].getWidth() / 4) + 2;
		barWidth = DCHead.screenWidth - 2 * marginX;
		topY = 9;
		if (images[0] != null)
			topY += images[0].getHeight() / 2;
		barHeight = DCHead.screenHeight - topY;
		barHeight -= MainCanvas.getSoftkeyHeight();
		barHeight -= 8;
	}

	/**
	 * Draws the remaining round time as a 4-pixel bar, with a full bar equal to maxTime. Example:
	 * width 100 and timeLeft 7500 of 15000 give 7500 * 98 / 15000 = 49 pixels.
	 */
	public final void drawProgress(Graphics g) {
		int offsetX = 4;
		int offsetY = 4;
		if (imageIds[0] != -1) {
			offsetX = 4 + (images[0].getWidth() / 4);
			offsetY = 4 + (images[0].getHeight() / 2);
		}
		int width = DCHead.screenWidth - 2 * offsetX;
		if (imageIds[6] != -1) {
			width -= (images[6].getWidth() / 2);
		}
		int progress = timeLeft * (width-2) / maxTime;
		g.setColor(0xBABABA);
		if (imageIds[6] != -1) {
			g.setClip(offsetX + progress, offsetY - 4, images[6].getWidth() / 2, images[6].getHeight());
			// While time is pending, for 600 of every 900 ms of pendingTime the marker shows its
			// other half and the colour turns green.
			if (pendingTime % 900 > 300) {
				g.setColor(0x00FF00);
				g.drawImage(images[6], offsetX + progress - (images[6].getWidth() / 2), offsetY - 4, Graphics.LEFT|Graphics.TOP);
			} else {
				g.drawImage(images[6], offsetX + progress, offsetY - 4, Graphics.LEFT|Graphics.TOP);
			}
			g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
		}
		// The colour set above is still active, so the bar flashes green along with the marker.
		g.fillRect(offsetX, offsetY, progress, 4);

	}

	/**
	 * Compares typedText with targetText, updates the streak, combo and time bonus, calls
	 * onAnswerResult, then picks the next state. An empty target never counts as correct.
	 */
	public final void checkAnswer() {
		this.attempts++;
		if ((targetText.equals(typedText)) && targetText.length() != 0) {
			this.correctCount++;
			this.streak++;
			int streakNum = LevelConfig.STREAKS[(DCHead.menuOrder[DCHead.selectedItem])];
			// Each run of streakNum correct answers gives a combo. With streakNum 3 and maxTime
			// 15000: streak 3 adds 1*15000/6 = 2500 ms, streak 6 adds 2*15000/8 = 3750, and streak
			// 9 adds 3*15000/10 = 4500 and drops the streak back to 6. Later combos therefore come
			// every three answers with the factor held at 3, while the growing comboLevel shrinks
			// the time and raises the score bonus.
			if (streak % streakNum == 0) {
				comboLevel++;
				addTime(streak / streakNum * maxTime / (4 + 2 * comboLevel));
				score += (comboLevel * 10);
				if (streak == streakNum * 3) {
					streak = streakNum * 2;
				}
			} else {
				//If there's no time to add, we play just usual sound of success
				app.playSound(65539, 1, 2);
			}
			// Base points come on top of any combo bonus.
			score += pointsPerAnswer;
			onAnswerResult(true);
			this.lastCorrect = true;
		} else {
			this.streak = 0;

			// An empty answer, from a timeout or a skip, costs a quarter of pointsPerAnswer; a wrong
			// one costs half. With 10 these are 2 and 5. The score is then floored at 0.
			if (this.typedText.equals("")) {
				score -= pointsPerAnswer / 4;
			} else {
				app.playSound(65540, 1, 2);
				score -= pointsPerAnswer / 2;
			}
			onAnswerResult(false);
			this.lastCorrect = false;
		}
		this.score = Math.max(0, score);

		// The next state is chosen in priority order. The warning is shown once per app while time
		// is still pending, the verdict only when something was typed, then the shake, and
		// otherwise the next puzzle.
		if (!app.warningShown && this.pendingTime > 0 && !tutorialOn) {
			setState(STATE_WARNING);
			app.warningShown = true;

			showMessage(MainCanvas.loadString(94), -1);
		}

		else if (verdictOn && !typedText.equals("")) {
			setState(STATE_VERDICT);
			verdictTimer = verdictDuration;
		} else if (shakeOn) {
			shakeTimer = shakeDuration;
			setState(STATE_SHAKE);
		} else {
			setState(STATE_NEWGAME);
		}
	}

	//##################################################
	//#####################States #####################

	public final void setState(int newState) {
		// prevState is kept so key handling in STATE_FULL_VERSION can tell where it came from.
		prevState = state;
		// Clears the soft commands, installs the new state's commands and entry actions, and only
		// then stores the state. In the tutorial, command 5 is the only command left.
		MainCanvas.clearCommands();
		switch (newState) {
		case STATE_INIT:
			String info = "";
			// Action mode 2 puts the current player's name first.
			if (DCHead.actionMode == 2) {
				info = app.playerNames[app.playerIndex] + "\\n";

			}
			// Levels 9 and 6 get different instructions and a command 5, which handleKey routes to
			// STATE_FULL_VERSION.
			if (DCHead.menuOrder[DCHead.selectedItem] != 9 && DCHead.menuOrder[DCHead.selectedItem] != 6) {
				if (DCHead.menuOrder[DCHead.selectedItem] == 5 || DCHead.menuOrder[DCHead.selectedItem] == 0)
					info += MainCanvas.loadString(238) + "\\n\\n";
				info += MainCanvas.loadString(40);
			} else {
				info += MainCanvas.loadString(239);
			}
			// The full rules and the streak length are added on the item's first play, or always
			// when fullInstructions is set.
			if (app.fullInstructions || !app.itemPlayed[DCHead.selectedItem]) {
				String body = info + "\\n\\n" + MainCanvas.loadString(DCHead.descKeys[(DCHead.menuOrder[DCHead.selectedItem])]);
				String steps = "\\n\\n"
						+ MainCanvas.formatTokens(MainCanvas.loadString(65), new String[] { "" + LevelConfig.STREAKS[(DCHead.menuOrder[DCHead.selectedItem])] });
				if (DCHead.menuOrder[DCHead.selectedItem] != 9 && DCHead.menuOrder[DCHead.selectedItem] != 6) {
					info = body + steps;
				} else {
					info = body + "\\n\\n" + MainCanvas.loadString(235);
				}

			}
			showMessage(info, -1);

			menu.open();
			if (DCHead.menuOrder[DCHead.selectedItem] == 9 || DCHead.menuOrder[DCHead.selectedItem] == 6) {
				MainCanvas.clearCommands();
				MainCanvas.updateCommand(5, 0);
			}
			// handleKey uses command 103 to start the demo round.
			MainCanvas.updateCommand(103, 0);
			break;
		case STATE_SCORE:
		case STATE_WARNING:
		case STATE_LEVEL:
			MainCanvas.updateCommand(1, 0);
			break;
		case STATE_DIALOG:
			dialog.open();
			break;
		case STATE_GAME:
			// When the demo application property is present, counts one run while
			// DCHead.demoCounted is false and saves it. It then falls through to share the game
			// commands with STATE_HINT.
			if (AppHolder.getInstance().getAppProperty("DChoc-Demo") != null && !DCHead.demoCounted) {
				DCHead.demoCounted = true;
				DCHead.demoRuns++;
				app.saveState();
			}
		case STATE_HINT:
			// Entering play restarts the demo's typing from the prompt's first character, after
			// resetInterval.
			charCooldown = resetInterval;
			charIndex = 0;
			// handleKey treats commands 9 and 104 as pause and skip.
			MainCanvas.updateCommand(9, 0);
			MainCanvas.updateCommand(104, 0);
			break;
		case STATE_VERDICT:
		case STATE_BONUS:
			MainCanvas.updateCommand(9, 0);
			break;
		case STATE_QUIT_QUESTION:
			MainCanvas.updateCommand(2, 0);
			MainCanvas.updateCommand(7, 0);
			break;
		case STATE_FULL_VERSION:
			showMessage(MainCanvas.loadString(236), -1);
			menu.open();
			MainCanvas.clearCommands();
			MainCanvas.updateCommand(5, 0);
			MainCanvas.updateCommand(107, 0);
			break;
		}
		// Assigned after the switch, so the entry code above still sees the old state.
		state = newState;
		if (tutorialOn) {
			MainCanvas.clearCommands();
			MainCanvas.updateCommand(5, 0);
		}
	}

	public abstract void onUpdate(int delta, int tick);

	public abstract void paintLayer(Graphics g);

	public abstract void paintOverlay(Graphics g);

	/** Item ids of the pause menu
	 * ***********************************/
	public static final int DMENU_RESTART = 6;
	public static final int DMENU_QUIT = 13;
	public static final int DMENU_MUSIC = 16;
	public static final int DMENU_CONTINUE = 14;

	/** Image IDs for popup menu */
	public static final int IMG_RESTART = 65638;
	public static final int IMG_CONTINUE = 65640;
	public static final int IMG_MUSIC_ON = 65632;
	public static final int IMG_MUSIC_OFF = 65633;

	/**
	 * score was updated
	 * 
	 * @param ok
	 *            was the advance correct
	 */
	public abstract void onAnswerResult(boolean ok);

	/** Called before each new round */
	public abstract void onReset();

	public abstract void paintTop(Graphics g);

	/**
	 * Draws the current state, then the border in every state except loading and the pause dialog,
	 * then the demo caption on top.
	 */
	public final void render(Graphics g) {
		switch (state) {
		case STATE_LOADING:
			DCHead.drawLoading(g);
			break;
		case STATE_INIT:
			drawMenu(g);
			break;
		case STATE_READY:
			drawSpinner(g);
			break;
		case STATE_SCORE:
			drawMenu(g);
			break;
		case STATE_DIALOG:
			TextMenu.fillGradient(g, 0, 0, DCHead.screenWidth, DCHead.screenHeight, 9025292, 11528463, 4);
			dialog.paint(g, 0, 0);
			break;
		case STATE_HINT:
			paintTop(g);
			drawProgress(g);
			break;
		case STATE_VERDICT:
			paintLayer(g);
			drawProgress(g);
			drawMeter(g);
			if (tutorialOn)
				drawHints(g);
			break;
		case STATE_NEWGAME:
			// Before the first answer there is no earlier puzzle layer to show.
			if (attempts != 0)
				paintLayer(g);
			drawProgress(g);
			break;
		case STATE_GAME:
			paintLayer(g);
			drawProgress(g);
			if (tutorialOn)
				drawHints(g);
			// Shows the typed and expected text while the pound key reveal is active.
			if (hintTimer>0){
			g.setColor(0);
			g.setFont(app.smallFont);
			g.drawString(typedText, 2+marginX, topY, Graphics.TOP|Graphics.LEFT);
			g.drawString(targetText, 2+marginX, topY+1+app.smallFont.getHeight(), Graphics.TOP|Graphics.LEFT);
			}
			break;
		case STATE_BONUS:
			paintOverlay(g);
			drawPieTimer(g);
			drawProgress(g);
			break;
		case STATE_SHAKE:
			drawShake(g);
			drawProgress(g);
			break;
		case STATE_WARNING:
			drawMenu(g);
			drawProgress(g);
			break;
		case STATE_LEVEL:
			drawBackground(g);
			break;
		case STATE_QUIT_QUESTION:
			drawMenu(g);
			break;
		case STATE_FULL_VERSION:
			drawMenu(g);
			break;
		}
		if (state != STATE_DIALOG && state != STATE_LOADING)
			drawBorder(g);
		//If we're in a tutorial, show it
		if (tutorialOn) {
			// The caption is drawn four times in a light colour at 1-pixel offsets, then in black
			// at the centre, which gives it an outline.
			g.setFont(app.bigFont);
			g.setColor(0xFFFFB2);
			g.drawString(overlayText, DCHead.screenWidth / 2 + 1, 1, Graphics.TOP|Graphics.HCENTER);
			g.drawString(overlayText, DCHead.screenWidth / 2 - 1, 1, Graphics.TOP|Graphics.HCENTER);
			g.drawString(overlayText, DCHead.screenWidth / 2, 0, Graphics.TOP|Graphics.HCENTER);
			g.drawString(overlayText, DCHead.screenWidth / 2, 2, Graphics.TOP|Graphics.HCENTER);
			g.setColor(0);
			g.drawString(overlayText, DCHead.screenWidth / 2, 1, Graphics.TOP|Graphics.HCENTER);
		}
	}

	/**
	 * Draws a pie chart timer in the bottom of the screen
	 */
	public final void drawPieTimer(Graphics g) {
		g.setColor(0x68BAE0);
		// The radius is a twentieth of the shorter screen side, and at least 4.
		int radius = Math.max(4, Math.min(DCHead.screenWidth, DCHead.screenHeight) / 20);
		g.fillArc(DCHead.screenWidth / 2 - radius, topY + barHeight - 2 * radius - 20, 2 * radius, 2 * radius, 0, 360);

		g.setColor(0x71A6);
		// The filled angle grows from 0 at the start to 360 when 200 ms are left, clamped above.
		// Example: bonusDuration 4000 with 2100 left gives 360 - 360*1900/3800 = 180.
		int angle = Math.min(360, 360 - 360 * (bonusTimeLeft - 200) / (bonusDuration - 200));
		// Starting at (450 - angle) % 360 and sweeping angle makes the arc always end at 90
		// degrees, the top.
		g.fillArc(DCHead.screenWidth / 2 - radius, topY + barHeight - 2 * radius - 20, 2 * radius, 2 * radius, (450 - angle) % 360, angle);
	}
	/**
	 * Closes and reopens four bars from the play area's edges; the inset rises linearly to half
	 * the area at the middle of shakeDuration, then falls back. With 1500 and 750 ms left, the
	 * side bars are barWidth/2 wide and meet. In the first half, black bars cover the last puzzle
	 * layer; in the second half, light bars are drawn with no layer.
	 */
	public void drawShake(Graphics g) {
		g.setColor(0xFFFFB2);
		if (shakeTimer > shakeDuration / 2) {
			paintLayer(g);
			g.setColor(0);
		}
		int frameSize = (shakeDuration / 2 - Math.abs(shakeDuration / 2 - shakeTimer)) * barWidth / shakeDuration;
		int frameHeight = (shakeDuration / 2 - Math.abs(shakeDuration / 2 - shakeTimer)) * barHeight / shakeDuration;
		g.fillRect(marginX, topY, barWidth, frameHeight);
		g.fillRect(marginX, topY, frameSize, barHeight);
		g.fillRect(marginX + barWidth - frameSize, topY, frameSize, barHeight);
		g.fillRect(marginX, topY + barHeight - frameHeight, barWidth, frameHeight);
	}

	/**
	 * Draws a countdown spinner in the center of the screen
	 */
	public final void drawSpinner(Graphics g) {
		Font font = app.bigFont;
		// Sweeps once per second. Example: countdownTicks 1500 gives 180 while the number reads 3
		// - 1 = 2.
		int angle = (countdownTicks) % 1000 * 360 / (1000);
		int size = Math.min(DCHead.screenWidth, DCHead.screenHeight) / 3;
		// Rounds up to the next multiple of 10 above, so both 73 and 70 become 80.
		size = (size / 10 + 1) * 10;
		if (countdownTicks > 3000)
			angle = 0;
		// Background
		g.setColor(0xBDE1F1);
		g.fillArc(DCHead.screenWidth / 2 - size / 2, DCHead.screenHeight / 2 - size / 2, size, size, 0, 360);
		// Angle
		g.setColor(0x68BAE0);
		g.fillArc(DCHead.screenWidth / 2 - size / 2, DCHead.screenHeight / 2 - size / 2, size, size, 90 - angle, angle);
		// Crosshair
		g.setColor(0x499ABF);
		g.drawLine(DCHead.screenWidth / 2 - size / 2, DCHead.screenHeight / 2, DCHead.screenWidth / 2 + size / 2, DCHead.screenHeight / 2);
		g.drawLine(DCHead.screenWidth / 2, DCHead.screenHeight / 2 - size / 2, DCHead.screenWidth / 2, DCHead.screenHeight / 2 + size / 2);
		// Inner area
		g.setColor(0xFFF2F2);
		g.drawArc(DCHead.screenWidth / 2 - 2 * size / 5, DCHead.screenHeight / 2 - 2 * size / 5, 4 * size / 5, 4 * size / 5, 0, 360);
		g.setColor(0x0D0D0D);
		g.setFont(font);
		g.drawString((3 - countdownTicks / 1000) + "", DCHead.screenWidth / 2, DCHead.screenHeight / 2 - font.getHeight() / 2, Graphics.TOP|Graphics.HCENTER);
	}

	/** Draws the decorative border around the screen */
	public final void drawBorder(Graphics g) {

		// The sheet's top row holds the corners in the order top-left, top-right, bottom-left,
		// bottom-right, and its bottom row holds the top, bottom, left and right edge cells. Each
		// draw clips one cell and offsets the sheet so that the wanted cell falls inside the clip.
		if (images[0] == null) {
			return;
		}

		int x = 0, y = 0;
		int w = images[0].getWidth() / 4;
		int h = images[0].getHeight() / 2;

		// Edge cells repeat across the full width and height; the corners are drawn last, over
		// them.
		for (int i = 0; i < DCHead.screenWidth; i += w) {
			g.setClip(i, 0, w, h);
			g.drawImage(images[0], (i), (-h), Graphics.TOP|Graphics.LEFT);
		}
		for (int i = 0; i < DCHead.screenWidth; i += w) {
			g.setClip(i, DCHead.screenHeight - h, w, h);
			g.drawImage(images[0], (i - w), (DCHead.screenHeight - 2 * h), Graphics.TOP|Graphics.LEFT);
		}
		for (int i = 0; i < DCHead.screenHeight; i += h) {
			g.setClip(x, y + i, images[0].getWidth() / 4, h);
			g.drawImage(images[0], (x - 2 * w), (y + i - h), Graphics.TOP|Graphics.LEFT);
		}
		for (int i = 0; i < DCHead.screenHeight; i += h) {
			g.setClip(DCHead.screenWidth - w, y + i, w, h);
			g.drawImage(images[0], (DCHead.screenWidth - 4 * w), (y + i - h), Graphics.TOP|Graphics.LEFT);
		}
		// Corners
		g.setClip(x, y, w, h);
		g.drawImage(images[0], (x), (y), Graphics.TOP|Graphics.LEFT);
		g.setClip(DCHead.screenWidth - w, y, w, h);
		g.drawImage(images[0], (DCHead.screenWidth - 2 * w), (y), Graphics.TOP|Graphics.LEFT);
		g.setClip(x, DCHead.screenHeight - h, w, h);
		g.drawImage(images[0], (x - 2 * w), (DCHead.screenHeight - h), Graphics.TOP|Graphics.LEFT);
		g.setClip(DCHead.screenWidth - w, DCHead.screenHeight - h, w, h);
		g.drawImage(images[0], (DCHead.screenWidth - 4 * w), (DCHead.screenHeight - h), Graphics.TOP|Graphics.LEFT);
		g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
	}

	/** Draws the result of the last answer */
	public final void drawMeter(Graphics g) {
		// Reaches 100 after 80% of the verdict time. Example: with verdictDuration 2000 the
		// divisor is 1600, so 800 ms elapsed gives 50.
		int meterValue = (verdictDuration - verdictTimer) * 100 / (4 * verdictDuration / 5);

		if (imageIds[1] != -1) {
			int baseHeight = 3 * DCHead.screenHeight / 5;
			if (images[METER_BG_IMG] != null) {
				// The background picture is drawn, and the meter raised to two thirds of the
				// screen, only for levels other than 3, 4, 5, 6 and 7.
				if (!(DCHead.menuOrder[DCHead.selectedItem] == 5 || DCHead.menuOrder[DCHead.selectedItem] == 7) && !(DCHead.menuOrder[DCHead.selectedItem] == 6 || DCHead.menuOrder[DCHead.selectedItem] == 3 || DCHead.menuOrder[DCHead.selectedItem] == 4)) {
					baseHeight = 2 * DCHead.screenHeight / 3;
					g.drawImage(images[METER_BG_IMG], DCHead.screenWidth / 2 - 41, baseHeight - 65, Graphics.LEFT|Graphics.TOP);
				}
			}
			int w, h, x, y;
			meterValue = Math.min(100, meterValue);
			// A correct answer reveals images[2] during the first half of meterValue and images[3]
			// during the second half, each growing through the clip. The marker images[1] follows
			// the growing tip; for example, meterValue 25 shows half of images[2].
			if (lastCorrect) {
				x = 0;
				y = 0;
				if (meterValue < 50) {
					w = images[2].getWidth();
					h = images[2].getHeight();
					g.setClip(DCHead.screenWidth / 2 - w, baseHeight - h, w * meterValue / 50, h * meterValue / 50);
					g.drawImage(images[2], DCHead.screenWidth / 2 - w, baseHeight - h, Graphics.LEFT|Graphics.TOP);
					x = DCHead.screenWidth / 2 - w + w * meterValue / 50;
					y = baseHeight - h + h * meterValue / 50;
				} else {
					w = images[2].getWidth();
					h = images[2].getHeight();
					g.drawImage(images[2], DCHead.screenWidth / 2 - w, baseHeight - h, Graphics.LEFT|Graphics.TOP);

					w = images[3].getWidth();
					h = images[3].getHeight();
					g.setClip(DCHead.screenWidth / 2, baseHeight - h * (meterValue - 50) / 50, w * (meterValue - 50) / 50, h * (meterValue - 50) / 50);
					g.drawImage(images[3], DCHead.screenWidth / 2, baseHeight, Graphics.BOTTOM|Graphics.LEFT);
					x = DCHead.screenWidth / 2 + w * (meterValue - 50) / 50;
					y = baseHeight - h * (meterValue - 50) / 50;
				}
				// The marker is hidden during the last tenth of the verdict time.
				if (verdictTimer > verdictDuration / 10) {
					// Only the left half of images[1] is shown.
					g.setClip(x, y - images[1].getHeight(), images[1].getWidth() / 2, images[1].getHeight());
					g.drawImage(images[1], x, y - images[1].getHeight(), Graphics.LEFT|Graphics.TOP);
					g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
				}
			} else {
				// A wrong answer reveals images[4] up to 45, slides the marker back along the base
				// line from 45 to 55, then reveals images[5] from 55 to 100.
				x = 0;
				y = 0;
				if (meterValue < 45) {
					w = images[4].getWidth();
					h = images[4].getHeight();
					g.setClip(DCHead.screenWidth / 2 - w / 2, baseHeight - h, w * meterValue / 45, h * meterValue / 45);
					g.drawImage(images[4], DCHead.screenWidth / 2 - w / 2, baseHeight - h, Graphics.LEFT|Graphics.TOP);
					x = DCHead.screenWidth / 2 - w / 2 + w * meterValue / 45;
					y = baseHeight - h + h * meterValue / 45;
				} else if (meterValue < 55) {
					w = images[4].getWidth();
					h = images[4].getHeight();
					g.drawImage(images[4], DCHead.screenWidth / 2 - w / 2, baseHeight - h, Graphics.LEFT|Graphics.TOP);
					// Example: meterValue 50 gives w/2 - w*5/10 = 0, putting the marker at the
					// screen centre.
					x = DCHead.screenWidth / 2 + w / 2 - w * (meterValue - 45) / 10;
					y = baseHeight;
				} else {
					w = images[4].getWidth();
					h = images[4].getHeight();
					g.drawImage(images[4], DCHead.screenWidth / 2 - w / 2, baseHeight - h, Graphics.LEFT|Graphics.TOP);

					w = images[5].getWidth();
					h = images[5].getHeight();
					g.setClip(DCHead.screenWidth / 2 - w / 2, baseHeight - h * (meterValue - 55) / 45, w * (meterValue - 55) / 45, h * (meterValue - 55) / 45);
					g.drawImage(images[5], DCHead.screenWidth / 2 - w / 2, baseHeight - h, Graphics.LEFT|Graphics.TOP);
					x = DCHead.screenWidth / 2 - w / 2 + w * (meterValue - 55) / 45;
					y = baseHeight - h * (meterValue - 55) / 45;
				}
				g.setClip(x, y - images[1].getHeight(), images[1].getWidth() / 2, images[1].getHeight());
				g.drawImage(images[1], x - (images[1].getWidth() / 2), y - images[1].getHeight(), Graphics.LEFT|Graphics.TOP);
				g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
			}

		}
		// Symbolic display of the answer in case of missing picture
		else {
			// Without meter images, the text verdict appears once meterValue passes 15, or 50 in
			// the demo.
			if ((meterValue > 15 && !tutorialOn) || (tutorialOn && meterValue > 50)) {
				String text = MainCanvas.loadString(39);
				if (lastCorrect) {
					text = MainCanvas.loadString(38);
				}

				Font font = app.bigFont;
				g.setColor(0xF0F0F0);
				g.fillRect(DCHead.screenWidth / 2 - font.stringWidth(text) / 2 - 8, barHeight / 2 + 4, font.stringWidth(text) + 16, font.getHeight() + 8);
				g.setColor(0xFF0000);
				if (lastCorrect)
					g.setColor(0x00FF00);
				g.setFont(font);
				g.drawString(text, DCHead.screenWidth / 2, barHeight / 2 + 8, Graphics.TOP|Graphics.HCENTER);
				g.drawRect(DCHead.screenWidth / 2 - font.stringWidth(text) / 2 - 8, barHeight / 2 + 4, font.stringWidth(text) + 16, font.getHeight() + 8);
			}
		}
	}

	/**
	 * Maps the final score to a rank from 0 to 4: below 2500 gives 0, then one more rank for every
	 * 5000/3 points, capped at 4. Example: 5000 gives 1 + 2500*3/5000 = 2, and 12500 gives 1 + 6 =
	 * 7, capped to 4.
	 */
	private static int levelForScore(int score) {
		if (score < 2500) {
			return 0;
		}
		int level = 1+((score - 2500)*3 / 5000);
		return Math.min(level, 4);
	}

	/**
	 * A press (TYPE_PRESSED) carries a key code, which MainCanvas.mapKey turns into the value
	 * compared with the Canvas constants below. A soft command (TYPE_COMMAND) carries a command
	 * id. Global rules run first, then the current state's handling.
	 */
	public final void handleKey(int key, int type) {
		int digit = 0;
		if (type == TYPE_PRESSED) {
			digit = MainCanvas.mapKey(key);
		}
		// The demo ignores presses; only command 5 acts during it.
		if (type == TYPE_PRESSED && tutorialOn) {
			return;
		}
		if (tutorialOn && type == TYPE_COMMAND && key == 5) {
			setState(STATE_RESTART);
			reset();
			return;
		}
		// With unlockAll set, the first pound press in a game sets hintTimer and reveals the
		// answer, and a second press while it is set adds 10 seconds. The add test comes first, so
		// the first press only reveals.
		if (DCHead.unlockAll && type==TYPE_PRESSED && digit == Canvas.KEY_POUND && state==STATE_GAME && hintTimer>0){
			addTime(10000);
		}
		if (DCHead.unlockAll && type==TYPE_PRESSED && digit == Canvas.KEY_POUND && state==STATE_GAME){
			hintTimer=10;
		}

		// Pausing costs 500 ms while more than 2000 remain.
		if (type == TYPE_COMMAND && key == 9) {
			if (timeLeft > 2000) {
				timeLeft -= 500;
			}
			setState(STATE_DIALOG);
			return;
		}
		if (type == TYPE_COMMAND && key == 104) {
			if (timeLeft > 2000) {
				timeLeft -= 500;
			}
			setState(STATE_SHAKE);
			// A skip counts as an empty answer. checkAnswer then sets the final state, which is
			// never the verdict because nothing was typed.
			typedText = "";
			checkAnswer();
			return;
		}
		// Start the tutorial round
		if (type == TYPE_COMMAND && key == 103) {
			// The demo's prompt is built at the next update, when STATE_NEWGAME reads the new
			// target.
			setState(STATE_NEWGAME);
			tutorialOn = true;
			overlayText = MainCanvas.loadString(155);
			timedMode = false;
			// The demo's verdict pause is three times as long until reset() ends the demo.
			verdictDuration *= 3;
			return;
		}

		switch (state) {

		case STATE_INIT:
			// On levels 9 and 6, the select key does nothing and command 5 opens the full version
			// offer.
			if (DCHead.menuOrder[DCHead.selectedItem] == 9 || DCHead.menuOrder[DCHead.selectedItem] == 6) {
				if (key == Canvas.KEY_NUM5 || key == -5) {
					return;
				}
				if (type == TYPE_COMMAND && key == 5) {
					setState(STATE_FULL_VERSION);
					return;
				}
			}
			menu.handleKey(key, type);
			return;
		case STATE_SCORE:
			// Confirmed by command 1 or the 5 key; the rank comes from the final score.
			if (type == TYPE_COMMAND && key == 1 || type == TYPE_PRESSED && digit == Canvas.KEY_NUM5) {
				setState(STATE_LEVEL);
				frameTimer = 0;
				slideTimer = 0;
				backFrames = null;

				levelIndex = levelForScore(score);
				levelIndex = Math.min(levelIndex, levelNames.length - 1);

				showMessage(MainCanvas.formatTokens(MainCanvas.loadString(166), new String[] { levelNames[levelIndex] }), -1);
				return;
			}
			menu.handleKey(key, type);
			return;
		case STATE_DIALOG:
			if (DCHead.unlockAll && type == TYPE_PRESSED && digit == Canvas.KEY_STAR) {
				timeLeft = 1500;
			}

			// The key is compared with comboKeys as a raw key code, and a wrong key restarts the
			// sequence. comboTimer starts counting only after the first match.
			if (comboTimer > 0 && key == comboKeys[comboIndex]) {
				comboIndex++;
				comboTimer = 1500;
				// The full key sequence unlocks the bonus
				if (comboIndex == comboKeys.length) {
					// Sets unlockAll, rebuilds two screens with the progress shown, and reopens
					// the dialog.
					DCHead.unlockAll = true;
					app.setProgress(25);
					app.buildScreen(13);
					app.setProgress(75);
					app.buildScreen(4);
					app.setProgress(100);
					dialog.open();
					comboIndex = 0;
				}
			} else {
				comboIndex = 0;
				comboTimer = 1500;
			}
			dialog.handleKey(key, type);
			return;
		case STATE_GAME:
			if (state == STATE_GAME) {
				if (typedText.length() < targetText.length()) {
					// In timed mode, key -8 or star clears the answer and restarts the per-key
					// timer. Any other key also restarts the timer before it is decoded.
					if (timedMode && type == TYPE_PRESSED && (key == -8 || digit == Canvas.KEY_STAR)) {
						typedText = "";
						charTimer = charTimeout;
						return;
					} else {
						charTimer = charTimeout;
					}
					String str = keyToText(key, type, digit);
					if (str.length() == 0) {
						return;
					}
					typedText += str;
					// update checks a complete timed answer 200 ms later.
					if (timedMode && typedText.length() == targetText.length())
						charTimer = 200;

					// A correct but incomplete prefix opens the hint pause for hintDuration.
					if (hintOn && (typedText.length() < targetText.length())) {
						if ((targetText.substring(0, typedText.length())).equals(typedText)) {
							setState(STATE_HINT);
							hintCountdown = hintDuration;
						}
					}
					// Each correct digit in untimed mode earns one point; a wrong one is left for
					// update to judge.
					if (!timedMode && ((targetText.substring(0, typedText.length())).equals(typedText))) {
						score += 1;
						return;
					}
				}
			}
			break;
		case STATE_BONUS:
			if (type == TYPE_PRESSED) {
				menu.handleKey(key, type);
			}
		case STATE_FULL_VERSION:
			// Command 107 from the instructions sets the exit URI and ends the application. The
			// URI comes from an application property, or is a fixed address when the demo property
			// is absent. From any other screen, command 107 marks exitToUrl and finishes.
			if (type == TYPE_COMMAND && key == 107) {
				if (prevState == STATE_INIT) {
					String myURL = AppHolder.getInstance().getAppProperty("DChoc-Game-URL");
					if (AppHolder.getInstance().getAppProperty("DChoc-Demo") == null)
						myURL = "http://moregames.example/?cl=wml&aid=86&clk=M1BJPreload&car=3&lng=us";
					com.sprintpcs.util.System.setExitURI(myURL);
					AppHolder.getInstance().notifyDestroyed();
					return;
				}
				exitToUrl = true;
				setState(STATE_FINISHED);
				return;
			}
			if (type == TYPE_COMMAND && key == 5) {
				// Command 5 finishes from the rank or score screens, and quits from the
				// instructions.
				if (prevState == STATE_LEVEL || prevState == STATE_SCORE) {
					setState(STATE_FINISHED);
					return;
				}
				if (prevState == STATE_INIT) {
					setState(STATE_QUIT);
				}
			}
			break;
		case STATE_WARNING:
			// Command 1 dismisses the warning and moves on to the next puzzle.
			if (type == TYPE_COMMAND && key == 1) {
				setState(STATE_NEWGAME);
				return;
			}
			menu.handleKey(key, type);
			return;
		case STATE_LEVEL:
			if (type == TYPE_COMMAND && key == 1 || type == TYPE_PRESSED && digit == Canvas.KEY_NUM5) {
				setState(STATE_FULL_VERSION);
				return;
			}
			menu.handleKey(key, type);
			return;
		case STATE_QUIT_QUESTION:
			// Command 2 confirms quitting; command 7 returns to the pause dialog.
			if (type == TYPE_COMMAND && key == 2) {
				setState(STATE_QUIT);
				return;
			}
			if (type == TYPE_COMMAND && key == 7) {
				setState(STATE_DIALOG);
				return;
			}
			if (type == TYPE_PRESSED) {
				menu.handleKey(key, type);
				return;
			}
			break;
		}
	}

	/**
	 * The digit keys give their digit. On levels 5, 1 and 7 the directions, mapped to KEY_NUM2, 4, 6
	 * and 8, also give 2, 4, 6 and 8. Whatever results must still pass acceptsText.
	 */
	public final String keyToText(int key, int type, int digit) {
		// The raw key code is tried first. The mapped digit is used only on the listed levels, and
		// only when no digit key matched.
		String str = "";
		if (type == TYPE_PRESSED) {
			if (key == Canvas.KEY_NUM0) {
				str = "0";
			} else if (key == Canvas.KEY_NUM1) {
				str = "1";
			} else if (key == Canvas.KEY_NUM2) {
				str = "2";
			} else if (key == Canvas.KEY_NUM3) {
				str = "3";
			} else if (key == Canvas.KEY_NUM4) {
				str = "4";
			} else if (key == Canvas.KEY_NUM5) {
				str = "5";
			} else if (key == Canvas.KEY_NUM6) {
				str = "6";
			} else if (key == Canvas.KEY_NUM7) {
				str = "7";
			} else if (key == Canvas.KEY_NUM8) {
				str = "8";
			} else if (key == Canvas.KEY_NUM9) {
				str = "9";
			} else if (DCHead.menuOrder[DCHead.selectedItem] == 5 || DCHead.menuOrder[DCHead.selectedItem] == 1 || DCHead.menuOrder[DCHead.selectedItem] == 7) {

				if (digit == Canvas.KEY_NUM2) {
					str = "2";
				} else if (digit == Canvas.KEY_NUM4) {
					str = "4";
				} else if (digit == Canvas.KEY_NUM6) {
					str = "6";
				} else if (digit == Canvas.KEY_NUM8) {
					str = "8";
				}
			}
		}
		if (acceptsText(str)) {
			return str;
		}
		return "";
	}
	/**
	 * Accepts every string. Subclasses may override it to restrict what keyToText and the demo
	 * produce.
	 */
	public boolean acceptsText(String s) {
		return true;
	}

	/**
	 * Draws one cell of a five by two sprite sheet. Frame 7 is column 2, row 1, so the sheet is
	 * shifted left by two cell widths and up one cell height under a one-cell clip.
	 */
	public final void drawFrame(Graphics g, int frame, Image image, int x, int y) {
		g.setClip(x, y, image.getWidth() / 5, image.getHeight() / 2);
		g.drawImage(image, (x - (frame % 5) * image.getWidth() / 5), (y - (frame / 5) * image.getHeight() / 2), Graphics.LEFT|Graphics.TOP);
		g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
	}

	/**
	 * Converts a decimal string by adding each digit times ten to the power of its place; for
	 * example, "42" gives 4*10 + 2. Characters other than 0 to 9 count as 0, and an empty string
	 * gives 0.
	 */
	public static int parseNumber(String string) {
		int num = 0;
		int length = string.length();
		for (int i = 0; i < length; i++) {
			int digit = 0;
			for (int j = 0; j < 10; j++) {
				if ("0123456789".charAt(j) == string.charAt(i)) {
					digit = j;
				}
			}
			for (int j = 0; j < length - i - 1; j++) {
				digit *= 10;
			}
			num += digit;
		}
		return num;
	}
	/**
	 * Replaces the menu's content with one text item and restarts the icon animation; time is
	 * passed on to addItem.
	 */
	public final void showMessage(String text, int time) {
		menu.clear();
		menu.addItem(0, 1, text, time, -1);
		animTick = 0;
	}

	/**
	 * Paints the menu centred at MENU_Y, and the animated icon at the play area's right edge.
	 */
	public final void drawMenu(Graphics g) {
		menu.paint(g, (DCHead.screenWidth - menu.width) / 2, MENU_Y);
		drawIcon(g, marginX + barWidth - images[9].getWidth() / 2, topY);
	}

	/**
	 * Plays images[9] to images[14] once over 1800 ms, then loops images[12] to images[14] until
	 * 6900, shows images[11] briefly, and after that alternates images[10] and images[9] every
	 * 1200 ms. animTick advances by DCHead.tickMs per draw and wraps at 300000, which restarts the
	 * sequence.
	 */
	public final void drawIcon(Graphics g, int x, int y) {
		int frame = 0;
		if (animTick < 1800) {
			frame = (animTick / 300);
		} else if (animTick < 6900) {
			frame = 3 + (animTick / 300) % 3;
		} else if (animTick < 7200) {
			frame = 2;
		} else {
			frame = ((animTick % 2400 < 1200) ? 1 : 0);
		}
		g.drawImage(images[9 + frame], (x), (y), Graphics.TOP|Graphics.HCENTER);
		// How quickly the icon animates
		animTick += DCHead.tickMs;
		animTick %= 300000;
	}
	/**
	 * Draws the keypad images[7] at the play area's bottom left, with a highlight images[8] over
	 * each digit whose keyFlash is positive. Rows count up from the bottom: 0 sits in the middle
	 * of row 0 and 1 to 3 in row 3, so 7 is column 0, row 1.
	 */
	private void drawHints(Graphics g) {
		if (keypadHidden) {
			return;
		}
		int x = marginX + 4 + 1;
		int y = topY + barHeight - 10;
		g.drawImage(images[7], (x), (y), Graphics.BOTTOM|Graphics.LEFT);
		int dx = images[8].getWidth() + 1;
		int dy = images[8].getHeight() + 1;
		for (int i = 0; i < 10; i++) {
			if (this.keyFlash[i] > 0) {
				int col;
				int row;
				if (i == 0) {
					col = 1;
					row = 0;
				} else {
					col = (i - 1) % 3;
					row = 2 - (i - 1) / 3 + 1;
				}
				g.drawImage(images[8], (x + col * dx), (y - row * dy), Graphics.BOTTOM|Graphics.LEFT);
			}
		}
	}
	/**
	 * Clears the key highlights and stores text as the demo prompt. When attempts & 3 is 3
	 * (attempts 3, 7, 11 and so on), a 2, 4, 6 or 8 from app.random is inserted at a position from
	 * app.random(text.length()). This can make the demo's typed answer differ from targetText.
	 */
	public final void setPrompt(String text) {
		for (int i = 0; i < keyFlash.length; i++) {
			keyFlash[i] = 0;
		}
		if ((this.attempts & 3) != 3) {
			promptText = text;
			return;
		}
		// Every fourth prompt gets an extra digit inserted at a random position
		String fake = "2";
		int position = app.random(text.length());
		int cheat = app.random(4);
		switch (cheat) {
		case 1:
			fake = "4";
			break;
		case 2:
			fake = "6";
			break;
		case 3:
			fake = "8";
			break;
		}
		promptText = (text.substring(0, position) + fake + text.substring(position, text.length()));
	}
	/**
	 * Returns the next prompt character and advances charIndex. It returns an empty string when
	 * the prompt is used up or when acceptsText rejects the character; a rejected character is
	 * still consumed.
	 */
	private String nextPromptChar() {
		if (charIndex < promptText.length()) {
			String symbol = "" + promptText.charAt(charIndex++);
			if (acceptsText(symbol)) {
				return symbol;
			}
		}
		return "";
	}
}
