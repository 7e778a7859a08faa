/*
 * Runs a day-based collection of mini-games on a MIDP canvas. tick queues at most one key, steps a
 * state machine (language menu, sound prompt, splash, loading, menu screens, running game, bonus
 * content) and marks the frame dirty; paint then draws whatever the current state shows. Menu
 * screens live in the shared screens array, are rebuilt by buildScreen whenever the data they show
 * changes, and report choices back through handleMenuAction. Finished games feed
 * recordChallengeResult, recordPracticeScore or the per-player scores, which update the static
 * progress fields, the 25-day chart and the ratings. saveState writes all progress as one record,
 * and loadState reads it back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most progress is static, so every method reads and writes one shared copy. Per-session interface
 * state, such as player scores, timers and fonts, is held on the instance.
 */
public class DCHead extends AppHolder {
   /**
    * Set by onInterrupt and cleared in tick by certain keys; while it is true, playSound returns
    * without playing anything.
    */
   public boolean soundMuted = false;
   /**
    * When true, saveState writes nothing, every list position is offered on screens 4, 12 and 13
    * and the help list whatever the progress, and paint frames the screen with a border.
    */
   public static boolean unlockAll = false;
   /**
    * While bonusOwned is false, screen 2 carries the high score entry and screen 24 is built.
    * initialize clears both bonus flags.
    */
   private static boolean bonusOwned = false;
   private static boolean bonusOwnedB = false;
   /**
    * Set in initialize from whether MainCanvas.getLabel(5) is non-null; it gates the extra entry
    * on screen 0, state 10 and every BonusContent call.
    */
   private static boolean extraEnabled = false;
   /**
    * True until initialize finishes. tick calls initialize while it is set, and drawLoading picks
    * the plain bar while it is set.
    */
   private static boolean firstRun = true;
   /**
    * Set at the end of every full tick and cleared by paint, so paint only redraws after a tick
    * has advanced something.
    */
   private boolean dirty = false;
   /**
    * Timing shared with the game screens. tickAccum holds milliseconds from calls too short to
    * process, elapsedTicks is the processed total capped at 200, and tickMs is the larger of that
    * total and the latest raw delta.
    */
   public static int elapsedTicks = 0;
   public static int tickMs = 0;
   public static int tickAccum = 0;
   /**
    * Milliseconds spent in state 2. Below 3000 the first splash image shows, and above 6000 tick
    * moves on to loading.
    */
   private int splashTimer = 0;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Progress shared by the state 6 loader and setProgress; drawLoading shows frameCount out of
    * frameLimit + 1.
    */
   public static int frameLimit = 100;
   public static int frameCount = 0;
   /**
    * Status per list position. It is 3 after a reset for positions up to currentItem, 2 once a
    * result with actionMode 1 is recorded, 1 when unlocked by the streak, and 0 otherwise. It also
    * indexes the four icons in buildScreen, so it must stay in 0..3.
    */
   private static int[] itemStatus = new int[12];
   /**
    * Top three practice scores per list position, highest first, filled by recordPracticeScore and
    * shown on screens 5 and 12.
    */
   private static int[][] scores = new int[12][3];
   /**
    * One row per day for the last 25 days, oldest first: day number, that day's averaged challenge
    * value, and the sprites index drawn under its bar. After resetStage, row 24 holds todayDay,
    * and its column 2 also counts the results averaged so far.
    */
   private static int[][] chart = new int[25][3];
   /**
    * startDay is the absolute day of the first play, from daysSince(true). todayDay is counted
    * relative to it, so it is 1 on that first day.
    */
   private static int startDay = 0;
   private static int todayDay = 0;
   /**
    * Last unlocked list position. Challenge status and the practice and multiplayer lists all
    * compare positions against it.
    */
   private static int currentItem = 2;
   /**
    * Incremented each time a third challenge of the day is finished; recordChallengeResult unlocks
    * the next position when it equals that position's thresholds entry.
    */
   private static int streak = 0;
   /**
    * Five best day values, highest first, taken from chart[24][1] when a finished challenge leaves
    * all three done.
    */
   private static int[] highScores = new int[]{0, 0, 0, 0, 0};
   /**
    * Three running values, one per slot selectedItem % 3. Each result keeps four fifths of the old
    * value and adds the score, and drawRatings shows their shares as a pie.
    */
   private static int[] ratings = new int[]{10000, 10000, 10000};
   /**
    * Both are reset to -1 and saved beside the ratings. unlockedIds holds, per slot position % 3,
    * the position unlocked last; tick clears the entry once that position is played as a
    * challenge.
    */
   private static int[] bestIds = new int[]{-1, -1, -1};
   private static int[] unlockedIds = new int[]{-1, -1, -1};
   /**
    * Tells tick how to record a finished game: 0 practice, 1 challenge, 2 multiplayer turn.
    */
   public static int actionMode = 0;
   /**
    * List position of the game being played, used as an index into menuOrder, scores and
    * itemStatus.
    */
   public static int selectedItem = 0;
   /**
    * -1 until the first setState; onKey accepts no input in that state.
    */
   private static int currentState = -1;
   /**
    * Saved and loaded only when the demo app property is present; initialize opens screen 25 once
    * it reaches 2.
    */
   public static int demoRuns = 0;
   public static boolean demoCounted = false;
   /**
    * Game created by setState(7). tick updates it and reads its state and score, and sets it to
    * null after the game finishes or quits.
    */
   public TypingGameScreen activeState;
   /**
    * Runs from 0 to 3 as first-use guidance moves through screens 18, 6, 7 and 21. It is saved
    * with progress, so a finished tutorial does not repeat.
    */
   public int tutorialStep = 0;
   public boolean warningShown = false;
   public boolean fullInstructions = true;
   public boolean[] itemPlayed = new boolean[12];
   /**
    * Milliseconds left on the new-record banner of screen 5 and the unlock banner of screen 6.
    * tick counts each down only while its screen is shown, and onKey drops keys while either is
    * positive.
    */
   public int recordTimer = 0;
   public int unlockTimer = 0;
   /**
    * Multiplayer round: playerCount is chosen on screen 14, playerIndex is the next player to
    * play, playerScores holds [last score, rounds won] per player, and bestIndex is the current
    * round's leader.
    */
   public int playerCount = 0;
   public int playerIndex = 0;
   public int[][] playerScores;
   public int bestIndex = 0;
   public boolean musicOn = true;
   /**
    * Index of the language chosen in state 0. It is saved with progress, and state 8 reads it for
    * its confirmation text.
    */
   public int pendingItem = -1;
   /**
    * Menu for states 0 and 8, kept apart from the screens array, which may not exist yet on first
    * launch.
    */
   public TextMenu menu;
   /**
    * Filled in setState(6): four player names for up to four players, and three legend names
    * matching the three rating slots.
    */
   public String[] playerNames;
   public String[] ratingNames;
   /**
    * Pie slice fill colours; shadowColors holds the shadow and legend border for the same slice.
    */
   private int[] sliceColors = new int[]{16742144, 6042623, 16776960};
   private int[] shadowColors = new int[]{8925952, 2431112, 8947712};
   /**
    * -999 in both means no key is waiting. onKey stores the latest key, and tick hands it to
    * processKey on its next full step.
    */
   public int pendingKey = -999;
   public int pendingKind = -999;
   /**
    * String ids indexed by countCompleted() - 1 for the result line on screen 6.
    */
   private static final int[] rankTextIds = new int[]{72, 71, 70};
   /**
    * Page shown on help screen 9; handleMenuAction sets it and buildHelpScreen reads it.
    */
   private static int helpPage = 0;
   /**
    * Set to 1 when screen 20 is opened from the day result; screen 20 then shows a count, and
    * confirming it enters state 10.
    */
   private int subMode = 0;
   /**
    * Maps list position to entry id. nameKeys, descKeys and enabledItems are indexed by entry id,
    * while itemStatus, scores and itemPlayed are indexed by position.
    */
   public static final int[] menuOrder = new int[]{8, 5, 0, 9, 6, 1, 4, 10, 11, 7, 3, 2};
   public static final boolean[] enabledItems = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true};
   public static final int[] nameKeys = new int[]{41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52};
   public static final int[] descKeys = new int[]{53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64};
   private boolean musicPending = false;
   /**
    * Menu screens by id, created by buildScreen with 26 slots. currentScreen is the one state 4
    * updates and paints.
    */
   public static TextMenu[] screens;
   public static int currentScreen = 0;
   public int fontFaceA = Font.FACE_SYSTEM;
   public int fontFaceB = Font.FACE_SYSTEM;
   public int fontFaceC = Font.FACE_SYSTEM;
   /**
    * drawBanner steps down from bigFont to mainFont to smallFont until the wrapped text fits.
    */
   public Font smallFont = Font.getFont(fontFaceA, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   public Font mainFont = Font.getFont(fontFaceB, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public Font bigFont = Font.getFont(fontFaceC, Font.STYLE_BOLD, Font.SIZE_LARGE);
   /**
    * Splash and sound-prompt images loaded in initialize; setState(6) drops them when it is
    * entered from the splash.
    */
   private Image[] images;
   /**
    * Resource ids loaded into sprites, one per tick, in state 6; an entry of -1 would be skipped.
    */
   private static final int[] imageIds = new int[]{65548, 65550, 65551, 65552, 65549, 65651, 65587, 65652, 65653};
   public static Image[] sprites;
   /**
    * Holds two cells side by side; drawLoading clips each bar cell to half the image width to show
    * one of them.
    */
   public static Image barImage;
   /**
    * Milliseconds on the current screen in state 4, reset on every screen change. It drives the
    * chart bar growth and caption and the ratings sprite frame.
    */
   private int animTick = 0;
   /**
    * February is 28 here; daysSince adds the leap day itself.
    */
   private static final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   /**
    * State of the generator in random; seedRandom sets it.
    */
   private int rngState = 0;
   /**
    * Streak needed to unlock each list position, read by recordChallengeResult and the bonus check
    * in handleMenuAction.
    */
   public int[] thresholds = new int[]{0, 0, 0, 1, 2, 3, 5, 8, 11, 14, 17, 20};
   /**
    * Cache for drawRatings: the legend x position, the percentages last wrapped, and the wrapped
    * lines for each slice.
    */
   private int textX = 0;
   private int[] lastPercents = new int[3];
   private String[][] legendLines = new String[3][];
   /**
    * Set by setProgress and loadStep so the next paint draws only the loading bar; paint clears it
    * again.
    */
   public boolean progressOnly = false;

   /**
    * Starts a new day. Positions 0..4 become playable challenges (status 3) and the rest are
    * locked, the streak restarts, the chart scrolls so its last row is todayDay, ratings decay,
    * and the result is saved. todayDay must already hold the new day when this runs.
    */
   public final void resetStage() {
      streak = 0;
      currentItem = 4;

      int item;
      for(item = 0; item <= currentItem; ++item) {
         itemStatus[item] = 3;
      }

      for(item = currentItem + 1; item < 12; ++item) {
         itemStatus[item] = 0;
      }

      // Days since the last chart row, capped at the row count. For example, last row day 7 and
      // todayDay 9 give a shift of 2: rows 0..22 take rows 2..24, and the copy runs upward so no
      // source row is overwritten before it is read.
      int shift = todayDay - chart[24][0];
      shift = Math.min(shift, 25);

      int row;
      for(row = 0; row < 25 - shift; ++row) {
         chart[row][0] = chart[row + shift][0];
         chart[row][1] = chart[row + shift][1];
         chart[row][2] = chart[row + shift][2];
      }

      // Rows freed by the shift get consecutive days ending at todayDay; with the shift of 2
      // above, rows 23 and 24 become days 8 and 9, each with value 0 and sprite 4.
      for(row = 25 - shift; row < 25; ++row) {
         chart[row][0] = todayDay - (25 - row - 1);
         chart[row][1] = 0;
         chart[row][2] = 4;
      }

      // Today's column 2 restarts at 0 because recordChallengeResult uses it as the count of
      // averaged results.
      chart[24][2] = 0;
      // Each rating loses a tenth per call, so 10000 becomes 9000.
      ratings[0] -= ratings[0] / 10;
      ratings[1] -= ratings[1] / 10;
      ratings[2] -= ratings[2] / 10;
      this.saveState();
   }

   /**
    * Wipes all progress and starts day one. The loop below stops at the third enabled list
    * position, which is 2 when every entry is enabled; resetStage, called afterwards, then sets
    * the day state.
    */
   public final void newGame() {
      currentItem = -1;

      int index = 0;
      while(index < 3) {
         ++currentItem;
         if (enabledItems[menuOrder[currentItem]]) {
            ++index;
         }
      }

      // startDay must be assigned before daysSince(false) is called, so that todayDay comes out as
      // 1.
      startDay = daysSince(true);
      todayDay = daysSince(false);
      streak = 0;
      highScores = new int[]{0, 0, 0, 0, 0};

      for(index = 0; index < 12; ++index) {
         if (index <= currentItem) {
            itemStatus[index] = 3;
         } else {
            itemStatus[index] = 0;
         }

         scores[index][0] = 0;
         scores[index][1] = 0;
         scores[index][2] = 0;
      }

      // Chart rows start at day 0 with sprite 4; resetStage then shifts by todayDay - 0 = 1, so
      // row 24 becomes day 1.
      for(index = 0; index < 25; ++index) {
         chart[index][0] = 0;
         chart[index][1] = 0;
         chart[index][2] = 4;
      }

      itemPlayed = new boolean[12];
      ratings = new int[]{10000, 10000, 10000};
      bestIds = new int[]{-1, -1, -1};
      unlockedIds = new int[]{-1, -1, -1};
      this.resetStage();
      // The screens exist only after the loading state has built them; before that they are built
      // there with this data.
      if (screens != null) {
         this.buildScreen(3);
         this.buildScreen(4);
         this.buildScreen(13);
         this.buildScreen(6);
         this.buildScreen(12);
      }

   }

   /**
    * Serialises progress as fixed-order big-endian ints and booleans: 587 bytes, or 591 when the
    * demo counter is added. loadState reads the same order, so a field added here must be added
    * there at the same point.
    */
   public final void saveState() {
      if (!unlockAll) {
         try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(startDay);
            out.writeInt(todayDay);
            out.writeInt(currentItem);
            out.writeInt(streak);

            int index;
            for(index = 0; index < 12; ++index) {
               out.writeInt(itemStatus[index]);
               out.writeInt(scores[index][0]);
               out.writeInt(scores[index][1]);
               out.writeInt(scores[index][2]);
            }

            for(index = 0; index < 25; ++index) {
               out.writeInt(chart[index][0]);
               out.writeInt(chart[index][1]);
               out.writeInt(chart[index][2]);
            }

            for(index = 0; index < 12; ++index) {
               out.writeBoolean(itemPlayed[index]);
            }

            out.writeBoolean(fullInstructions);
            out.writeBoolean(warningShown);
            out.writeInt(tutorialStep);
            out.writeBoolean(musicOn);
            out.writeInt(pendingItem);

            for(index = 0; index < 5; ++index) {
               out.writeInt(highScores[index]);
            }

            for(index = 0; index < 3; ++index) {
               out.writeInt(ratings[index]);
               out.writeInt(bestIds[index]);
               out.writeInt(unlockedIds[index]);
            }

            // Whether the demo counter is written depends on the app property, so saving and
            // loading must see the same property for the layout to match.
            if (this.getAppProperty("DChoc-Demo") != null) {
               out.writeInt(demoRuns);
            }

            byte[] data = buffer.toByteArray();
            out.close();
            buffer.close();
            MainCanvas.writeRecord("SumeaHeadFull", data);
         } catch (IOException e) {
         }
      }
   }

   /**
    * Overwrites the static progress fields from the saved record in saveState's order. It returns
    * false when there is no record or a read throws; initialize then starts a new game, which
    * resets every field.
    */
   public final boolean loadState() {
      boolean loaded = false;

      try {
         byte[] data;
         if ((data = MainCanvas.readRecord("SumeaHeadFull")) != null) {
            ByteArrayInputStream buffer = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(buffer);
            startDay = in.readInt();
            todayDay = in.readInt();
            currentItem = in.readInt();
            streak = in.readInt();

            int index;
            for(index = 0; index < 12; ++index) {
               itemStatus[index] = in.readInt();
               scores[index][0] = in.readInt();
               scores[index][1] = in.readInt();
               scores[index][2] = in.readInt();
            }

            for(index = 0; index < 25; ++index) {
               chart[index][0] = in.readInt();
               chart[index][1] = in.readInt();
               chart[index][2] = in.readInt();
            }

            for(index = 0; index < 12; ++index) {
               itemPlayed[index] = in.readBoolean();
            }

            fullInstructions = in.readBoolean();
            warningShown = in.readBoolean();
            tutorialStep = in.readInt();
            musicOn = in.readBoolean();
            pendingItem = in.readInt();

            for(index = 0; index < 5; ++index) {
               highScores[index] = in.readInt();
            }

            for(index = 0; index < 3; ++index) {
               ratings[index] = in.readInt();
               bestIds[index] = in.readInt();
               unlockedIds[index] = in.readInt();
            }

            if (this.getAppProperty("DChoc-Demo") != null) {
               demoRuns = in.readInt();
            }

            in.close();
            buffer.close();
            loaded = true;
         }
      } catch (IOException e) {
      }

      return loaded;
   }

   /**
    * Recreates the menu screen with the given id from current progress. Every call then passes the
    * id to buildSubScreen, which builds the ids with no case here, such as 5 and 6. The command
    * list is refreshed afterwards.
    */
   public final void buildScreen(int id) {
      // Indexed by itemStatus 0..3 on the list screens.
      int[] icons = new int[]{65623, 65625, 65626, 65624};
      if (screens == null) {
         screens = new TextMenu[26];
      }

      int count;
      switch(id) {
      case 0:
         screens[0] = new TextMenu();
         screens[0].setup(0, 8, screenWidth, screenHeight, 0, 102);
         screens[0].setHeader(null, sprites[5], 1);
         // The last addItem argument is the code handleMenuAction receives in action[1]: here 116
         // opens screen 25, 104 enters state 10, and 1, 8, 9 and 10 are screen ids it switches to.
         screens[0].addItem(0, 0, MainCanvas.loadString(237), 65624, 116);
         screens[0].addItem(1, 0, MainCanvas.loadString(17), 65638, 1);
         screens[0].addItem(3, 0, MainCanvas.loadString(19), 65637, 8);
         if (extraEnabled) {
            screens[0].addItem(4, 0, MainCanvas.loadString(15), 65641, 104);
         }

         screens[0].addItem(6, 0, MainCanvas.loadString(18), 65636, 9);
         screens[0].addItem(7, 0, MainCanvas.loadString(134), 65620, 10);
         // Attaches command 6, which handleMenuAction turns into a quit request.
         screens[0].setCommand(6, 1);
         break;
      case 1:
         screens[1] = new TextMenu();
         screens[1].setup(0, 3, screenWidth, screenHeight, 0, 0);
         screens[1].setHeader(MainCanvas.loadString(20), null, 0);
         screens[1].addItem(0, 0, MainCanvas.loadString(21), 65627, 2);
         screens[1].addItem(1, 0, MainCanvas.loadString(22), 65628, 19);
         screens[1].addItem(2, 0, MainCanvas.loadString(99), 65629, 14);
         screens[1].addItem(1, 0, MainCanvas.loadString(22), 65623, 19);
         screens[1].addItem(2, 0, MainCanvas.loadString(99), 65623, 14);
         screens[1].setLocked(1, 1);
         screens[1].setLocked(2, 1);
         break;
      case 2:
         screens[2] = new TextMenu();
         screens[2].setup(0, 6, screenWidth, screenHeight, 0, 1);
         screens[2].setHeader(MainCanvas.loadString(148), null, 0);
         screens[2].addItem(0, 0, MainCanvas.loadString(144), 65638, 3);
         screens[2].addItem(1, 0, MainCanvas.loadString(23), 65621, 7);
         // The high score entry leads to screen 24, which is built only while bonusOwned is false.
         if (!bonusOwned) {
            screens[2].addItem(2, 0, MainCanvas.loadString(229), 65644, 24);
         }

         screens[2].addItem(3, 0, MainCanvas.loadString(149), 65642, 6);
         screens[2].addItem(4, 0, MainCanvas.loadString(174), 65622, 21);
         screens[2].addItem(5, 0, MainCanvas.loadString(88), 65639, 11);
         screens[2].addItem(5, 0, MainCanvas.loadString(88), 65623, 11);
         screens[2].setLocked(5, 1);
         screens[2].setCommand(13, 1);
         break;
      case 3:
         screens[3] = new TextMenu();
         screens[3].setup(0, 12, screenWidth, screenHeight, 0, 2);
         // The header shows todayDay, so this screen is rebuilt after each new day and each
         // result.
         screens[3].setHeader(MainCanvas.formatTokens(MainCanvas.loadString(26), new String[]{todayDay + ""}), null, 0);
         count = 0;

         // Entries are keyed by list position, so the code 150 + position lets handleMenuAction
         // recover it. count numbers only enabled entries; with all enabled, position 0 reads "1)
         // ". Positions past currentItem show placeholder string 233 instead of a name.
         for(int item = 0; item < 12; ++item) {
            if (enabledItems[menuOrder[item]]) {
               ++count;
               StringBuffer line = (new StringBuffer()).append(count).append(") ");
               String text = line.append(MainCanvas.loadString(233)).toString();
               if (item <= currentItem) {
                  line = (new StringBuffer()).append(count).append(") ");
                  text = line.append(MainCanvas.loadString(nameKeys[menuOrder[item]])).toString();
               }

               screens[3].addItem(item, 0, text, icons[itemStatus[item]], 150 + item);
               if (itemStatus[item] != 3) {
                  screens[3].setLocked(item, 1);
               }

               // Entries whose id is 9 or 6 always end with setLocked(item, 0), whatever their
               // status.
               if (menuOrder[item] == 9 || menuOrder[item] == 6) {
                  screens[3].setLocked(item, 0);
               }
            }
         }
         break;
      case 4:
         screens[4] = new TextMenu();
         screens[4].setup(0, 12, screenWidth, screenHeight, 0, 19);
         screens[4].setHeader(MainCanvas.loadString(27), null, 0);
         count = 0;

         for(int item = 0; item < 12; ++item) {
            if (enabledItems[menuOrder[item]]) {
               ++count;
               StringBuffer line;
               String text;
               // Positions after currentItem are shown with the placeholder and locked unless
               // unlockAll is set; unlocked ones all use icons[3], whatever their status.
               if (item > currentItem && !unlockAll) {
                  line = (new StringBuffer()).append(count).append(") ");
                  text = line.append(MainCanvas.loadString(233)).toString();
                  screens[4].addItem(item, 0, text, icons[0], 150 + item);
                  screens[4].setLocked(item, 1);
               } else {
                  line = (new StringBuffer()).append(count).append(") ");
                  text = line.append(MainCanvas.loadString(nameKeys[menuOrder[item]])).toString();
                  screens[4].addItem(item, 0, text, icons[3], 150 + item);
               }
            }
         }
         break;
      case 8:
         if (screens[8] == null) {
            screens[8] = new TextMenu();
            screens[8].setup(0, 4, screenWidth, screenHeight, 0, 0);
            screens[8].setHeader(MainCanvas.loadString(19), null, 0);
         }

         // The screen object is created only once; later calls re-add entries 0 and 2 labelled
         // with the current music and instruction settings.
         if (MainCanvas.getMusicOn() != 0) {
            screens[8].addItem(0, 0, MainCanvas.loadString(125), 65632, 106);
         } else {
            screens[8].addItem(0, 0, MainCanvas.loadString(126), 65633, 106);
         }

         if (fullInstructions) {
            screens[8].addItem(2, 0, MainCanvas.loadString(129), 65630, 114);
         } else {
            screens[8].addItem(2, 0, MainCanvas.loadString(130), 65631, 114);
         }
         break;
      case 9:
         buildHelpScreen();
         break;
      case 11:
         screens[11] = new TextMenu();
         screens[11].setup(2, 1, screenWidth, screenHeight, 1, 1);
         screens[11].addItem(0, 1, MainCanvas.loadString(89), -1, 101);
         screens[11].setCommand(2, 0);
         screens[11].setCommand(7, 1);
         break;
      case 12:
         screens[12] = new TextMenu();
         screens[12].setup(1, 1, screenWidth, screenHeight, 0, 19);
         screens[12].setHeader(MainCanvas.loadString(152), null, 1);
         String summary = "";

         for(int item = 0; item < 12; ++item) {
            // && binds tighter than ||, so unlockAll lists every position, even one whose entry is
            // disabled.
            if (enabledItems[menuOrder[item]] && currentItem >= item || unlockAll) {
               if (!summary.equals("")) {
                  // Lines are joined with a literal backslash followed by n, not a newline
                  // character; the text passes to the menu in that form.
                  summary = (new StringBuffer()).append(summary).append("\\n").toString();
               }

               summary = (new StringBuffer()).append(summary).append(MainCanvas.loadString(nameKeys[menuOrder[item]])).append(" = ").append(formatScore(scores[item][0])).toString();
            }
         }

         screens[12].addItem(0, 1, summary, -1, 101);
         break;
      case 13:
         screens[13] = new TextMenu();
         screens[13].setup(0, 12, screenWidth, screenHeight, 0, 17);
         screens[13].setHeader(MainCanvas.loadString(100), null, 0);
         count = 0;

         for(int item = 0; item < 12; ++item) {
            if (enabledItems[menuOrder[item]]) {
               ++count;
               StringBuffer line;
               String text;
               if (item > currentItem && !unlockAll) {
                  line = (new StringBuffer()).append(count).append(") ");
                  text = line.append(MainCanvas.loadString(233)).toString();
                  screens[13].addItem(item, 0, text, icons[0], 150 + item);
                  screens[13].setLocked(item, 1);
               } else {
                  line = (new StringBuffer()).append(count).append(") ");
                  text = line.append(MainCanvas.loadString(nameKeys[menuOrder[item]])).toString();
                  screens[13].addItem(item, 0, text, icons[3], 150 + item);
               }
            }
         }
         break;
      case 14:
         screens[14] = new TextMenu();
         screens[14].setup(0, 3, screenWidth, screenHeight, 0, 1);
         screens[14].setHeader(MainCanvas.loadString(103), null, 0);

         // Offers 2, 3 and 4 players with codes 111..113; handleMenuAction subtracts 109 to get
         // the count.
         for(count = 0; count < 3; ++count) {
            screens[14].addItem(count, 0, (new StringBuffer()).append(count + 2).append("").toString(), 65629, 109 + count + 2);
         }
         break;
      case 15:
         screens[15] = new TextMenu();
         screens[15].setup(1, 2, screenWidth, screenHeight, 0, 1);
         screens[15].setHeader(MainCanvas.loadString(101), null, 0);
         // Only after every player has played is the best player's name shown. The results list
         // covers only players who have played so far, and playerNames has four entries to match
         // the largest count.
         if (playerIndex == playerCount) {
            screens[15].addItem(0, 1, MainCanvas.formatTokens(MainCanvas.loadString(102), new String[]{playerNames[bestIndex]}), -1, 101);
         } else {
            screens[15].addItem(0, 1, MainCanvas.loadString(104), -1, 101);
         }

         String results = "";

         for(int player = 0; player < playerIndex; ++player) {
            if (player != 0) {
               results = (new StringBuffer()).append(results).append("\\n").toString();
            }

            results = (new StringBuffer()).append(results).append(playerNames[player]).append(": ").append(formatScore(playerScores[player][0])).toString();
         }

         screens[15].addItem(1, 1, results, -1, 101);
         screens[15].setCommand(-1, 1);
         screens[15].setCommand(1, 0);
         break;
      case 16:
         screens[16] = new TextMenu();
         screens[16].setup(1, 2, screenWidth, screenHeight, 0, 17);
         screens[16].setHeader(MainCanvas.loadString(141), null, 0);
         // playerScores stays null until a player count is chosen, so no lines are added before
         // that.
         if (playerScores != null) {
            count = 0;

            for(int player = 0; player < playerScores.length; ++player) {
               // Summing each player's wins gives the number of rounds played.
               count += playerScores[player][1];
            }

            screens[16].addItem(0, 1, MainCanvas.formatTokens(MainCanvas.loadString(142), new String[]{count + ""}), -1, 101);
            String wins = "";

            for(int player = 0; player < playerScores.length; ++player) {
               if (player != 0) {
                  wins = (new StringBuffer()).append(wins).append("\\n").toString();
               }

               wins = (new StringBuffer()).append(wins).append(playerNames[player]).append(": ").append(playerScores[player][1]).toString();
            }

            screens[16].addItem(1, 1, wins, -1, 101);
         }
         break;
      case 17:
         screens[17] = new TextMenu();
         screens[17].setup(0, 2, screenWidth, screenHeight, 0, 1);
         screens[17].setHeader(MainCanvas.loadString(143), null, 0);
         screens[17].addItem(0, 0, MainCanvas.loadString(144), 65638, 13);
         screens[17].addItem(1, 0, MainCanvas.loadString(145), 65643, 16);
         screens[17].setCommand(13, 1);
         break;
      case 19:
         screens[19] = new TextMenu();
         screens[19].setup(0, 2, screenWidth, screenHeight, 0, 1);
         screens[19].setHeader(MainCanvas.loadString(146), null, 0);
         screens[19].addItem(0, 0, MainCanvas.loadString(144), 65638, 4);
         screens[19].addItem(1, 0, MainCanvas.loadString(147), 65644, 12);
         screens[19].setCommand(13, 1);
         break;
      case 24:
         if (!bonusOwned) {
            screens[24] = new TextMenu();
            screens[24].setup(1, 1, screenWidth, screenHeight, 0, 2);
            screens[24].setHeader(MainCanvas.loadString(229), null, 1);
            String table = "";

            for(int rank = 0; rank < 5; ++rank) {
               // The separator is added before each rank, so the table text starts with one.
               table = (new StringBuffer()).append(table).append("\\n").append(rank + 1).append(": ").append(formatScore(highScores[rank])).toString();
            }

            screens[24].addItem(0, 1, table, -1, 101);
         }
         break;
      case 25:
         screens[25] = new TextMenu();
         screens[25].setup(2, 1, screenWidth, screenHeight, 1, 1);
         screens[25].setHeader(MainCanvas.loadString(237), null, 1);
         screens[25].addItem(0, 1, MainCanvas.loadString(236), -1, 101);
         // Commands 107, which exits to the game link, and 5, which goes back; initialize swaps 5
         // for 6 when it shows this screen at start-up.
         screens[25].setCommand(107, 0);
         screens[25].setCommand(5, 1);
         break;
      default:
         break;
      }

      // Runs for every id, so ids already handled above also reach buildSubScreen, which does
      // nothing for them.
      this.buildSubScreen(id);
      MainCanvas.refreshCommands();
   }

   /**
    * Second half of the screen builder, covering ids 5, 6, 7, 10, 18, 20, 21 and 23; any other id,
    * 22 included, builds nothing.
    */
   public final void buildSubScreen(int id) {
      int[] medalIcons = new int[]{-1, 65580, 65581, 65582};
      switch(id) {
      case 5:
         screens[5] = new TextMenu();
         screens[5].setup(2, 1, screenWidth, screenHeight, 1, 1);
         screens[5].setHeader(MainCanvas.loadString(28), null, 1);
         // Name and three best scores of the position just practised; tick builds this right after
         // recordPracticeScore.
         String result = MainCanvas.formatTokens(MainCanvas.loadString(29), new String[]{MainCanvas.loadString(nameKeys[menuOrder[selectedItem]]), formatScore(scores[selectedItem][0]), formatScore(scores[selectedItem][1]), formatScore(scores[selectedItem][2])});
         screens[5].addItem(0, 1, result, -1, 101);
         return;
      case 6:
         screens[6] = new TextMenu();
         screens[6].setup(1, 4, screenWidth, screenHeight, 0, 2);
         // Day result. With all three done it shows the completion text; with 1 or 2 it shows the
         // partial header. With 2 done, the line uses rankTextIds[1] and medalIcons[2]; with none,
         // only the prompt text shows.
         if (countCompleted() == 3) {
            screens[6].setHeader(MainCanvas.loadString(24), null, 1);
            screens[6].addItem(0, 1, MainCanvas.loadString(25), -1, 101);
            screens[6].addItem(1, 1, MainCanvas.formatTokens(MainCanvas.loadString(31), new String[]{formatScore(chart[24][1]), MainCanvas.loadString(rankTextIds[countCompleted() - 1])}), medalIcons[countCompleted()], 101);
            return;
         }

         if (countCompleted() > 0) {
            screens[6].setHeader(MainCanvas.loadString(30), null, 1);
            screens[6].addItem(0, 1, MainCanvas.formatTokens(MainCanvas.loadString(31), new String[]{formatScore(chart[24][1]), MainCanvas.loadString(rankTextIds[countCompleted() - 1])}), medalIcons[countCompleted()], 101);
            screens[6].addItem(1, 1, MainCanvas.loadString(151), -1, 101);
            return;
         }

         if (countCompleted() == 0) {
            screens[6].setHeader(MainCanvas.loadString(150), null, 1);
            screens[6].addItem(1, 1, MainCanvas.loadString(151), -1, 101);
            return;
         }
         break;
      case 7:
         screens[7] = new TextMenu();
         screens[7].setup(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].addItem(0, 1, null, -1, 101);
         return;
      case 10:
         screens[10] = new TextMenu();
         screens[10].setup(1, 4, screenWidth, screenHeight, 0, 0);
         screens[10].setHeader(MainCanvas.loadString(134), null, 0);
         screens[10].addItem(0, 1, (new StringBuffer()).append(MainCanvas.loadString(135)).append("\\n").toString(), -1, 101);
         screens[10].addItem(1, 1, null, 65584, 101);
         screens[10].addItem(2, 1, (new StringBuffer()).append("\\n").append(MainCanvas.loadString(136)).append("\\n").toString(), -1, 101);
         screens[10].addItem(3, 1, MainCanvas.loadString(137), -1, 101);
         return;
      case 18:
         screens[18] = new TextMenu();
         screens[18].setup(2, 1, screenWidth, screenHeight, 0, 1);
         // One text per tutorial step; step 3 and later build the screen with no entries.
         if (tutorialStep == 0) {
            screens[18].addItem(0, 1, MainCanvas.loadString(105), -1, 101);
            return;
         }

         if (tutorialStep == 1) {
            screens[18].addItem(0, 1, MainCanvas.loadString(106), -1, 101);
            return;
         }

         if (tutorialStep == 2) {
            screens[18].addItem(0, 1, MainCanvas.loadString(107), -1, 101);
            return;
         }
         break;
      case 20:
         // Built only when one of the three flags is set; otherwise any earlier screens[20] is
         // left as it was.
         if (!bonusOwned && !bonusOwnedB && !extraEnabled) {
            break;
         }

         screens[20] = new TextMenu();
         screens[20].setup(2, 1, screenWidth, screenHeight, 0, 1);
         // The count line appears only for the bonus step reached from the day result.
         if (subMode == 1 && extraEnabled) {
            int count = 0;

            for(int item = 0; item < currentItem; ++item) {
               if (enabledItems[currentItem]) {
                  ++count;
               }
            }

            count -= 2;
            screens[20].addItem(0, 1, MainCanvas.formatTokens(MainCanvas.loadString(219), new String[]{count + ""}), -1, 101);
         }

         screens[20].setCommand(2, 0);
         screens[20].setCommand(7, 1);
         return;
      case 21:
         screens[21] = new TextMenu();
         screens[21].setup(1, 1, screenWidth, screenHeight, 0, 2);
         screens[21].addItem(0, 1, null, -1, 101);
         return;
      case 22:
         return;
      case 23:
         screens[23] = new TextMenu();
         screens[23].setup(2, 1, screenWidth, screenHeight, 1, 1);
         screens[23].addItem(0, 1, MainCanvas.loadString(232), -1, 101);
         screens[23].setCommand(2, 0);
         screens[23].setCommand(7, 1);
         break;
      default:
         break;
      }
   }

   /**
    * The page is chosen by helpPage, which handleMenuAction sets from the selected entry's code.
    * Page 0 leads to 1, 2, 6 and 19, page 2 to 3, 4 and 5, and page 6 sends 7 + position.
    */
   public static void buildHelpScreen() {
      screens[9] = new TextMenu();
      if (helpPage == 0) {
         screens[9].setup(0, 4, screenWidth, screenHeight, 0, 0);
         screens[9].setHeader(MainCanvas.loadString(108), null, 0);
         screens[9].addItem(0, 0, MainCanvas.loadString(109), 65636, 1);
         screens[9].addItem(1, 0, MainCanvas.loadString(110), 65627, 2);
         screens[9].addItem(2, 0, MainCanvas.loadString(111), 65638, 6);
         screens[9].addItem(3, 0, MainCanvas.loadString(112), 65634, 19);
         return;
      }

      if (helpPage == 1) {
         screens[9].setup(1, 1, screenWidth, screenHeight, 0, 0);
         screens[9].setHeader(MainCanvas.loadString(113), null, 0);
         screens[9].addItem(0, 1, MainCanvas.loadString(114), -1, 101);
         return;
      }

      if (helpPage == 19) {
         screens[9].setup(1, 1, screenWidth, screenHeight, 0, 0);
         screens[9].setHeader(MainCanvas.loadString(115), null, 0);
         screens[9].addItem(0, 1, MainCanvas.loadString(116), -1, 101);
         return;
      }

      if (helpPage == 3) {
         screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
         screens[9].setHeader(MainCanvas.loadString(117), null, 0);
         screens[9].addItem(0, 1, MainCanvas.loadString(118), -1, 101);
         return;
      }

      if (helpPage == 4) {
         screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
         screens[9].setHeader(MainCanvas.loadString(119), null, 0);
         screens[9].addItem(0, 1, MainCanvas.loadString(120), -1, 101);
         return;
      }

      if (helpPage == 5) {
         screens[9].setup(1, 1, screenWidth, screenHeight, 0, 2);
         screens[9].setHeader(MainCanvas.loadString(121), null, 0);
         screens[9].addItem(0, 1, MainCanvas.loadString(122), -1, 101);
         return;
      }

      if (helpPage == 2) {
         screens[9].setup(0, 3, screenWidth, screenHeight, 0, 0);
         screens[9].setHeader(MainCanvas.loadString(123), null, 0);
         screens[9].addItem(0, 0, MainCanvas.loadString(21), 65627, 3);
         screens[9].addItem(1, 0, MainCanvas.loadString(22), 65628, 4);
         screens[9].addItem(2, 0, MainCanvas.loadString(99), 65629, 5);
         return;
      }

      if (helpPage == 6) {
         screens[9].setup(0, 12, screenWidth, screenHeight, 0, 0);
         screens[9].setHeader(MainCanvas.loadString(124), null, 0);

         for(int item = 0; item < 12; ++item) {
            // Only positions already unlocked are offered, or all enabled ones with unlockAll.
            if (enabledItems[menuOrder[item]] && (item <= currentItem || unlockAll)) {
               screens[9].addItem(item, 0, MainCanvas.loadString(nameKeys[menuOrder[item]]), 65624, 7 + item);
            }
         }
      } else if (helpPage >= 7 && helpPage <= 18) {
         // Pages 7..18 show the name and description for position helpPage - 7, so position 4 on
         // page 6 sends 11 and opens the text for menuOrder[4].
         int item = helpPage - 7;
         screens[9].setup(1, 1, screenWidth, screenHeight, 0, 6);
         screens[9].setHeader(MainCanvas.loadString(nameKeys[menuOrder[item]]), null, 0);
         screens[9].addItem(0, 1, MainCanvas.loadString(descKeys[menuOrder[item]]), -1, 101);
      }
   }

   /**
    * Runs once from the first tick. It loads or creates progress, reconciles the stored day with
    * the clock, loads the splash images and enters the sound prompt (state 1). A demo that has run
    * at least twice goes to screen 25 in state 4 instead.
    */
   public final void initialize() {
      bonusOwned = false;
      bonusOwnedB = false;
      extraEnabled = MainCanvas.getLabel(5) != null;
      barImage = MainCanvas.loadImage(65654);
      MainCanvas.createSettings();
      this.seedRandom();
      pendingItem = -1;
      // daysSince(false) depends on the loaded startDay, so the comparison must follow loadState.
      // With stored todayDay 5, a clock day of 5 or 6 keeps the state, 7 moves todayDay to 7 and
      // starts a new stage, and 4 or less (stored 9 against clock 5, say) starts a new game.
      if (!this.loadState()) {
         this.newGame();
      } else if (todayDay - 1 != daysSince(false)) {
         if (todayDay - 1 > daysSince(false)) {
            this.newGame();
         } else if (todayDay != daysSince(false)) {
            todayDay = daysSince(false);
            this.resetStage();
         }
      }

      images = new Image[3];
      images[0] = MainCanvas.loadImage(65545);
      images[1] = MainCanvas.loadImage(65546);
      images[2] = MainCanvas.loadImage(65547);
      defineCommands();
      this.setState(1);
      // The demo check runs after setState(1) and overrides it with state 4 on screen 25.
      if (demoRuns >= 2 && this.getAppProperty("DChoc-Demo") != null) {
         this.buildScreen(25);
         currentScreen = 25;
         screens[25].setCommand(107, 0);
         screens[25].setCommand(6, 1);
         this.setState(4);
      }

      firstRun = false;
   }

   // Day number counted from the start of 2006; relative to the first play day unless absolute is set.
   public static int daysSince(boolean absolute) {
      Calendar now = Calendar.getInstance();
      int year = now.get(Calendar.YEAR);
      // Whole years since 2006 plus one day per leap year already passed: for 2009 this is 3 * 365
      // + 1 = 1096. The current year's own leap day is added below, only after February.
      int days = (year - 2006) * 365 + (year - 2005) / 4;
      int month = now.get(Calendar.MONTH);

      for(int m = 0; m < month; ++m) {
         days += daysInMonth[m];
      }

      if (month > 1 && year % 4 == 0) {
         ++days;
      }

      int result = days + now.get(Calendar.DAY_OF_MONTH);
      // Relative days count the first play day as 1; for example startDay 100 and an absolute day
      // of 104 give 5.
      if (!absolute) {
         result -= startDay - 1;
      }

      return result;
   }

   /**
    * Enters a state and does its one-time setup. It always clears any pending key, so a press
    * meant for the old state is never processed in the new one.
    */
   public final void setState(int state) {
      switch(state) {
      case 0:
         MainCanvas.defineCommand(0, 3, 0);
         MainCanvas.defineCommand(5, 7, 2);
         menu = new TextMenu();
         String[][] languages = MainCanvas.getLanguages();
         // One entry per language, labelled with the first element of each entry.
         menu.setup(0, languages.length, screenWidth, screenHeight, 3, 8);

         for(int index = 0; index < languages.length; ++index) {
            menu.addItem(index, 0, languages[index][0], -1, 101);
         }

         menu.setCommand(0, 0);
         // On first launch, before any screen exists, the menu gets no header and no back command;
         // later it gets string 131 as header and command 5.
         if (screens == null) {
            menu.setCommand(-1, 1);
         } else {
            menu.setHeader(MainCanvas.loadString(131), null, 1);
            menu.setCommand(5, 1);
         }

         menu.layout();
         break;
      case 1:
         MainCanvas.refreshCommands();
         MainCanvas.updateCommand(2, 0);
         MainCanvas.updateCommand(7, 0);
         break;
      case 2:
         MainCanvas.refreshCommands();
         splashTimer = 0;
         break;
      case 4:
         // Re-lays out and resets the current screen whenever menu mode is entered.
         screens[currentScreen].layout();
         screens[currentScreen].reset();
         break;
      case 6:
         // Entering loading from the splash starts at screen 0 and frees the splash images.
         if (currentState == 2) {
            currentScreen = 0;
            images = null;
         }

         // frameLimit counts the steps tick takes in state 6: nine sprite loads, plus 26 screen
         // builds when screens is null. With sprites already loaded, frameCount starts at 9; if
         // the screens also exist, only buildScreen(0) runs before state 4.
         frameCount = 0;
         frameLimit = 9;
         MainCanvas.refreshCommands();
         playerNames = new String[]{MainCanvas.loadString(95), MainCanvas.loadString(96), MainCanvas.loadString(97), MainCanvas.loadString(98)};
         ratingNames = new String[]{MainCanvas.loadString(159), MainCanvas.loadString(160), MainCanvas.loadString(158)};
         if (sprites == null) {
            sprites = new Image[9];
         } else {
            frameCount = 9;
         }

         if (screens == null) {
            frameLimit += 26;
         }
         break;
      case 7:
         MainCanvas.stopMusic();
         MainCanvas.refreshCommands();
         // Creates the game for the selected entry: entry 0, 5 and 6 get their own classes, and 8
         // and 9 share DualSlotGame. Any other entry leaves activeState as it was.
         if (menuOrder[selectedItem] == 0) {
            activeState = new SlotZeroGame(this);
            break;
         }

         if (menuOrder[selectedItem] == 2 || menuOrder[selectedItem] == 1 || menuOrder[selectedItem] == 3 || menuOrder[selectedItem] == 4) {
            break;
         }

         if (menuOrder[selectedItem] == 5) {
            activeState = new SlotFiveGame(this);
            break;
         }

         if (menuOrder[selectedItem] == 6) {
            activeState = new SlotSixGame(this);
            break;
         }

         if (menuOrder[selectedItem] == 7 || menuOrder[selectedItem] == 11 || menuOrder[selectedItem] == 10) {
            break;
         }

         if (menuOrder[selectedItem] == 9) {
            // mode is static and must be set before construction: 2 for entry 9 and 1 for entry 8.
            DualSlotGame.mode = 2;
            activeState = new DualSlotGame(this);
            break;
         }

         if (menuOrder[selectedItem] == 8) {
            DualSlotGame.mode = 1;
            activeState = new DualSlotGame(this);
         }
         break;
      case 8:
         MainCanvas.refreshCommands();
         menu = new TextMenu();
         String[][] choices = MainCanvas.getLanguages();
         menu.setup(1, 1, screenWidth, screenHeight, 0, 8);
         menu.setHeader(MainCanvas.loadString(131), null, 1);
         // pendingItem, set by processKey in state 0, indexes the language list again for the
         // confirmation text.
         menu.addItem(0, 1, MainCanvas.formatTokens(MainCanvas.loadString(138), new String[]{choices[pendingItem][0]}), -1, 101);
         menu.setCommand(6, 1);
         menu.setCommand(13, 0);
         menu.layout();
         break;
      case 10:
         if (extraEnabled) {
            MainCanvas.refreshCommands();
         }
         break;
      default:
         break;
      }

      currentState = state;
      pendingKey = -999;
      pendingKind = -999;
   }

   /**
    * Counts positions with status 2, which only recordChallengeResult sets; 3 means today's three
    * challenges are done.
    */
   public static int countCompleted() {
      int count = 0;

      for(int item = 0; item < 12; ++item) {
         if (itemStatus[item] == 2) {
            ++count;
         }
      }

      return count;
   }

   /**
    * After an interrupt, soundMuted mutes playSound until tick sees a clearing key, and a running
    * game is paused.
    */
   public final void onInterrupt(int kind) {
      if (kind == 0 || kind == 1) {
         soundMuted = true;
         if (currentState == 7) {
            activeState.pauseRequested = true;
         }

         if (kind == 1) {
            MainCanvas.playMusic(65536, -1);
         }
      }
   }

   /**
    * Registers the command ids that setCommand and handleMenuAction use, each with a string id.
    * State 0 defines 0 and 5 itself, because on first launch it runs before this is called.
    */
   public static void defineCommands() {
      MainCanvas.defineCommand(0, 3, 0);
      MainCanvas.defineCommand(1, 2, 0);
      MainCanvas.defineCommand(2, 4, 0);
      MainCanvas.defineCommand(3, 5, 1);
      MainCanvas.defineCommand(4, 6, 1);
      MainCanvas.defineCommand(5, 7, 2);
      MainCanvas.defineCommand(6, 8, 3);
      MainCanvas.defineCommand(7, 9, 2);
      MainCanvas.defineCommand(8, 10, 4);
      MainCanvas.defineCommand(11, 175, 2);
      MainCanvas.defineCommand(9, 11, 2);
      MainCanvas.defineCommand(104, 157, 0);
      MainCanvas.defineCommand(12, 157, 0);
      MainCanvas.defineCommand(10, 12, 2);
      MainCanvas.defineCommand(13, 37, 2);
      MainCanvas.defineCommand(103, 155, 2);
      MainCanvas.defineCommand(107, 234, 0);
   }

   // Linear congruential step; result lies in [0, bound).
   public final int random(int bound) {
      rngState = -1644122275 * rngState - 1644122275;
      // Multiplication binds before >>>, so the low 16 bits are scaled by bound and shifted down:
      // bound 10 with low bits 32768 gives 327680 >>> 16 = 5.
      return bound * (rngState & 0xffff) >>> 16;
   }

   public final void seedRandom() {
      // Seeded from the clock, so each launch draws another sequence.
      rngState = (int)System.currentTimeMillis();
   }

   /**
    * Called with the milliseconds since the last call. It processes at most one queued key, then
    * advances the current state by one step.
    */
   public final void tick(int delta) {
      int step;
      tickMs = step = Math.max(1, delta);
      int total;
      // Short calls accumulate: deltas of 4 and 4 are stored as 8 and return, and a further 4
      // gives 12, which is processed as elapsedTicks 12.
      if ((total = step + tickAccum) < 10) {
         tickAccum = total;
         return;
      }

      tickAccum = 0;
      // The cap of 200 keeps a long pause, such as an interrupt, from jumping game timers by a
      // large amount.
      elapsedTicks = Math.min(200, total);
      tickMs = Math.max(tickMs, elapsedTicks);
      if (this.pendingKind != -999) {
         int key = this.pendingKey;
         int kind = this.pendingKind;
         this.pendingKey = -999;
         this.pendingKind = -999;
         this.processKey(key, kind);
         // soundMuted lifts on any kind 0 key, or on kind 3 keys 0, 1 and 5.
         if (soundMuted && (kind == 0 || (key == 0 || key == 1 || key == 5) && kind == 3)) {
            soundMuted = false;
         }
      }

      screenWidth = MainCanvas.getCanvasWidth();
      screenHeight = MainCanvas.getCanvasHeight();
      // Nothing else runs on the tick that calls initialize; state handling starts on the next
      // one.
      if (firstRun) {
         this.initialize();
      } else if (extraEnabled && currentState == 10) {
         if (BonusContent.update(tickMs) != 0) {
            this.setState(4);
         }
      } else if (currentState != 0 && currentState != 8) {
         // processKey can push splashTimer past 3000 or 6000 to skip ahead.
         if (currentState == 2) {
            splashTimer += elapsedTicks;
            if (splashTimer > 6000) {
               this.setState(6);
            }
         } else if (currentState == 6) {
            // One resource is loaded or one screen built per tick, so the loading bar can advance
            // between steps.
            if (frameCount < 9 && imageIds[frameCount] != -1) {
               sprites[frameCount] = MainCanvas.loadImage(imageIds[frameCount]);
            } else if (frameCount >= 9) {
               this.buildScreen(frameCount - 9);
            }

            ++frameCount;
            if (frameCount > frameLimit) {
               this.setState(4);
            }
         } else if (currentState == 4) {
            animTick += tickMs;
            if (currentScreen == 5 && recordTimer > 0) {
               recordTimer -= tickMs;
            }

            if (currentScreen == 6 && unlockTimer > 0) {
               unlockTimer -= tickMs;
            }

            int[] action;
            // A non-null result is the [kind, code] pair described in handleMenuAction.
            if ((action = screens[currentScreen].update(tickMs)) != null) {
               this.handleMenuAction(action);
            }
         } else if (currentState == 7) {
            activeState.update(elapsedTicks, tickMs);
            // How the finished game is recorded depends on actionMode; every branch ends in state
            // 4 on the chosen result screen.
            if (activeState.state == TypingGameScreen.STATE_FINISHED) {
               if (actionMode == 1) {
                  // Playing the position just unlocked in its slot clears that slot's marker.
                  if (unlockedIds[selectedItem % 3] == selectedItem) {
                     unlockedIds[selectedItem % 3] = -1;
                  }

                  // Screen 6 is rebuilt inside recordChallengeResult, so its commands are set only
                  // after that call.
                  int outcome = this.recordChallengeResult(activeState.score);
                  screens[6].setCommand(-1, 1);
                  screens[6].setCommand(1, 0);

                  // insert today's score into the sorted high score table
                  int rank;
                  // With the table {900, 800, 700, 600, 500} and a day value of 750, the loop
                  // moves 500, 600 and 700 down one place, stops at rank 1 and leaves {900, 800,
                  // 750, 700, 600}. The loop only runs while all three challenges are done.
                  for(rank = 4; countCompleted() == 3 && rank >= 0 && chart[24][1] > highScores[rank]; --rank) {
                     if (rank < 4) {
                        highScores[rank + 1] = highScores[rank];
                     }

                     highScores[rank] = chart[24][1];
                  }

                  // rank moves from 4 only when the value entered the table, so screen 24 is
                  // rebuilt only then.
                  if (rank != 4) {
                     this.buildScreen(24);
                  }

                  currentScreen = 6;
                  this.saveState();
                  // Outcome 1 (day completed) and 2 (position unlocked) each play their own
                  // effect; 0 plays nothing.
                  if (outcome == 1) {
                     this.playSound(65541, 1, 2);
                  } else if (outcome == 2) {
                     this.playSound(65538, 1, 2);
                  }

                  // The game can ask to leave for the game link; the address comes from the app
                  // property, or a fixed one when the demo property is absent, and then the
                  // application is destroyed.
                  if (activeState.exitToUrl) {
                     activeState.exitToUrl = false;
                     String url = this.getAppProperty("DChoc-Game-URL");
                     if (this.getAppProperty("DChoc-Demo") == null) {
                        url = "http://moregames.example/?cl=wml&aid=APP_ID&clk=M1BJPreload&car=3&lng=us";
                     }

                     com.sprintpcs.util.System.setExitURI(url);
                     this.notifyDestroyed();
                  }
               } else if (actionMode == 0) {
                  this.recordPracticeScore(activeState.score);
                  this.buildScreen(5);
                  currentScreen = 5;
               } else if (actionMode == 2) {
                  playerScores[playerIndex][0] = activeState.score;
                  if (playerScores[playerIndex][0] > playerScores[bestIndex][0]) {
                     bestIndex = playerIndex;
                  }

                  ++playerIndex;
                  this.buildScreen(15);
                  currentScreen = 15;
               }

               // Music resumes when the player leaves the result screen, through musicPending.
               activeState = null;
               this.setState(4);
               screens[currentScreen].layout();
               musicPending = true;
            } else if (activeState.state == TypingGameScreen.STATE_QUIT) {
               currentScreen = 2;
               this.playSound(65536, -1, 1);
               this.setState(4);
               screens[currentScreen].layout();
               activeState = null;
            }
         }
      } else {
         menu.update(tickMs);
      }

      dirty = true;
   }

   /**
    * action[0] == 1 means an entry was selected and action[1] holds its code; any other value
    * means a command whose id is in action[1]. Codes are mostly target screen ids, with the ranges
    * 150..161 for list positions and 110..113 for player counts.
    */
   public final void handleMenuAction(int[] action) {
      int previous = currentScreen;
      // The code checks below run in order, so a code matching an earlier test never reaches a
      // later one.
      if (action[0] == 1) {
         if (action[1] == 102) {
            quitRequested = true;
         } else if (action[1] == 115) {
            this.setState(0);
         } else if (extraEnabled && action[1] == 104) {
            this.setState(10);
         } else if (action[1] == 116) {
            // Screen 25 returns to whichever screen opened it through backScreen.
            screens[25].backScreen = previous;
            currentScreen = 25;
         } else if (action[1] >= 150 && action[1] < 162) {
            selectedItem = action[1] - 150;
            boolean start = false;
            // On the challenge list only status 3 starts a game; a locked (0) or already finished
            // (2) position opens screen 25, and status 1 does nothing.
            if (currentScreen == 3) {
               if (itemStatus[selectedItem] == 3) {
                  actionMode = 1;
                  start = true;
               } else if (itemStatus[selectedItem] == 0 || itemStatus[selectedItem] == 2) {
                  screens[25].backScreen = previous;
                  currentScreen = 25;
               }
            } else if (currentScreen == 4) {
               if (itemStatus[selectedItem] > 0 || unlockAll) {
                  actionMode = 0;
                  start = true;
               }
            } else if (currentScreen == 13) {
               // Choosing a game on the multiplayer list starts a new round, clearing last scores
               // but keeping the wins.
               playerIndex = 0;
               bestIndex = 0;

               for(int player = 0; player < playerCount; ++player) {
                  playerScores[player][0] = 0;
               }

               if (itemStatus[selectedItem] > 0 || unlockAll) {
                  actionMode = 2;
                  start = true;
               }
            }

            if (start) {
               this.setState(7);
            }
         } else if (action[1] > 109 && action[1] < 114) {
            currentScreen = 17;
            playerCount = action[1] - 109;
            playerScores = new int[playerCount][2];
            this.buildScreen(16);
         } else if (currentScreen == 2) {
            if (action[1] == 11) {
               screens[25].backScreen = previous;
               currentScreen = 25;
            } else {
               currentScreen = action[1];
            }
         } else if (currentScreen == 1) {
            if (action[1] != 14 && action[1] != 19) {
               currentScreen = action[1];
            } else {
               screens[25].backScreen = previous;
               currentScreen = 25;
            }
         } else if (currentScreen == 0 && action[1] == 1 && tutorialStep == 0) {
            this.buildScreen(18);
            tutorialStep = 1;
            currentScreen = 18;
         } else if (currentScreen == 9) {
            // On the help screen the code is the next help page, not a screen id.
            helpPage = action[1];
            this.buildScreen(9);
            screens[currentScreen].layout();
            screens[currentScreen].reset();
         } else if (action[1] == 106) {
            MainCanvas.stopMusic();
            setSoundEnabled(MainCanvas.getMusicOn() == 0);
            if (MainCanvas.getMusicOn() != 0) {
               this.playSound(65536, -1, 1);
            }

            this.buildScreen(8);
            screens[currentScreen].layout();
            screens[currentScreen].select(0);
         } else if (action[1] == 114) {
            fullInstructions = !fullInstructions;
            this.buildScreen(8);
            this.saveState();
            screens[currentScreen].layout();
            screens[currentScreen].select(2);
         } else if (action[1] == 6) {
            screens[6].backScreen = 2;
            currentScreen = action[1];
         } else if (action[1] == 3 && countCompleted() == 3) {
            screens[6].backScreen = 2;
            currentScreen = 6;
         } else if (action[1] != 101) {
            currentScreen = action[1];
         }
      } else {
         // Commands: 1 continue, 2 and 7 answer the prompt screens, 5 back, 6 quit, 13 leave, 107
         // exit to the game link.
         switch(action[1]) {
         case 1:
            // From the practice result, continue goes to screen 19.
            if (currentScreen == 5) {
               recordTimer = 0;
               currentScreen = 19;
               this.playSound(65536, -1, 1);
               break;
            }

            // Leaving the chart goes back to screen 2, unless tutorial step 2 is pending, in which
            // case the last tutorial text comes first.
            if (currentScreen == 7) {
               currentScreen = 2;
               if (tutorialStep == 2) {
                  this.buildScreen(18);
                  currentScreen = 18;
                  tutorialStep = 3;
                  this.saveState();
               } else if (musicPending) {
                  this.playSound(65536, -1, 1);
                  musicPending = false;
               }

               screens[7].setCommand(-1, 0);
               screens[7].setCommand(5, 1);
               break;
            }

            if (currentScreen == 21) {
               currentScreen = 2;
               screens[21].setCommand(-1, 0);
               screens[21].setCommand(5, 1);
               if (musicPending) {
                  this.playSound(65536, -1, 1);
                  musicPending = false;
               }
               break;
            }

            // Leaving the day result picks the next step: the next tutorial text, the bonus step,
            // the chart when the day is complete, or screen 2.
            if (currentScreen == 6) {
               if (tutorialStep == 1) {
                  this.buildScreen(18);
                  currentScreen = 18;
                  tutorialStep = 2;
                  this.saveState();
               } else if (extraEnabled && countCompleted() == 3 && (currentItem + 1) % 3 == 0 && currentItem + 1 > 3 && thresholds[currentItem] == streak) {
                  subMode = 1;
                  this.buildScreen(20);
                  currentScreen = 20;
               } else if (countCompleted() == 3) {
                  currentScreen = 7;
                  screens[7].setCommand(-1, 1);
                  screens[7].setCommand(1, 0);
               } else {
                  currentScreen = 2;
                  this.playSound(65536, -1, 1);
               }

               screens[6].setCommand(-1, 0);
               screens[6].setCommand(5, 1);
               break;
            }

            // While players remain, the next one plays straight away; once all have played, the
            // leader gets a win and screen 16 is rebuilt.
            if (currentScreen == 15) {
               if (playerIndex < playerCount) {
                  this.setState(7);
                  break;
               }

               ++playerScores[bestIndex][1];
               this.buildScreen(16);
               currentScreen = 17;
               break;
            }

            // Tutorial step 1 starts a challenge at the first enabled position; steps 2 and 3 show
            // the chart and the ratings.
            if (currentScreen == 18) {
               if (tutorialStep == 1) {
                  selectedItem = 0;
                  actionMode = 1;

                  while(!enabledItems[menuOrder[selectedItem]]) {
                     ++selectedItem;
                  }

                  this.setState(7);
                  break;
               }

               if (tutorialStep == 2) {
                  currentScreen = 7;
                  screens[7].setCommand(-1, 1);
                  screens[7].setCommand(1, 0);
                  break;
               }

               if (tutorialStep == 3) {
                  currentScreen = 21;
                  screens[21].setCommand(-1, 1);
                  screens[21].setCommand(1, 0);
               }
            }
            break;
         case 2:
            // Confirming screen 11 wipes progress through newGame and returns to screen 2.
            if (currentScreen == 11) {
               MainCanvas.refreshCommands();
               this.newGame();
               currentScreen = 2;
               break;
            }

            // Confirming screen 22 quits.
            if (currentScreen == 22) {
               quitRequested = true;
               break;
            }

            if (currentScreen == 23) {
               currentScreen = 0;
               if (musicPending) {
                  this.playSound(65536, -1, 1);
                  musicPending = false;
               }
               break;
            }

            if (currentScreen == 20) {
               currentScreen = 7;
               screens[7].setCommand(-1, 1);
               screens[7].setCommand(1, 0);
               if (extraEnabled && subMode == 1) {
                  this.setState(10);
               }
            }
            break;
         case 5:
            // Inside the help pages, back rebuilds the page stored as the current help screen's
            // backScreen rather than leaving screen 9.
            if (currentScreen == 9 && helpPage != 0) {
               helpPage = screens[currentScreen].backScreen;
               this.buildScreen(9);
               screens[currentScreen].layout();
               break;
            }

            // Elsewhere, back goes to the backScreen the current screen holds.
            currentScreen = screens[currentScreen].backScreen;
            break;
         case 6:
            quitRequested = true;
            break;
         // Declining a prompt returns to the screen each prompt came from.
         case 7:
            if (currentScreen == 11) {
               currentScreen = 2;
               break;
            }

            if (currentScreen == 22) {
               currentScreen = 0;
               break;
            }

            if (currentScreen == 23) {
               currentScreen = 17;
               break;
            }

            if (currentScreen == 20) {
               currentScreen = 7;
               screens[7].setCommand(-1, 1);
               screens[7].setCommand(1, 0);
            }
            break;
         case 13:
            if (currentScreen == 17) {
               currentScreen = 23;
               break;
            }

            currentScreen = 0;
            break;
         // Same exit to the game link as in tick.
         case 107:
            String url = this.getAppProperty("DChoc-Game-URL");
            if (this.getAppProperty("DChoc-Demo") == null) {
               url = "http://moregames.example/?cl=wml&aid=APP_ID&clk=M1BJPreload&car=3&lng=us";
            }

            com.sprintpcs.util.System.setExitURI(url);
            AppHolder.getInstance().notifyDestroyed();
            break;
         default:
            break;
         }
      }

      // Any screen change in state 4 lays out and resets the new screen and restarts animTick,
      // which replays the chart growth.
      if (currentState == 4 && currentScreen != previous) {
         screens[currentScreen].layout();
         screens[currentScreen].reset();
         animTick = 0;
      }
   }

   /**
    * Maps a raw score piecewise linearly: 0..1000 to 0..3000, 1000..7000 to 3000..9000, and above
    * 7000 at a quarter of that rate. For example 500 gives 1500, 4000 gives 6000 and 11000 gives
    * 10000.
    */
   public static int scaleScore(int raw) {
      int scaled;
      if (raw > 7000) {
         scaled = 9000 + (raw - 7000) * 2000 / 8000;
      } else if (raw > 1000) {
         scaled = 3000 + (raw - 1000) * 6000 / 6000;
      } else {
         scaled = raw * 3000 / 1000;
      }

      return scaled;
   }

   /**
    * Records a finished challenge at selectedItem. It updates the slot rating and today's average,
    * marks the position done, and on the third completion advances the streak and may unlock the
    * next position. It returns 0, 1 for a completed day or 2 for a completion that also unlocked,
    * then rebuilds the affected screens with loading progress between them.
    */
   public final int recordChallengeResult(int score) {
      int outcome = 0;
      int slot = selectedItem % 3;
      // A rating of 10000 and a score of 3000 give 8000 + 3000 = 11000.
      ratings[slot] = 4 * ratings[slot] / 5 + score;
      // Running average, with each result weighted by (count + 20) / 20: a first score of 5000
      // gives 21 * 5000 / 20 = 5250; a second score of 6000 gives (5250 + 22 * 6000 / 20) / 2 =
      // 11850 / 2 = 5925.
      int weighted = chart[24][1] * chart[24][2];
      ++chart[24][2];
      int sum = weighted + (chart[24][2] + 20) * score / 20;
      chart[24][1] = sum / chart[24][2];
      // Status 2 also makes this position's later taps on the challenge list open screen 25.
      itemStatus[selectedItem] = 2;
      unlockTimer = 0;
      if (countCompleted() == 3) {
         ++streak;
         // nextItem is -1 once no later enabled position exists, so no unlock happens then.
         if (nextItem() != -1 && streak == thresholds[nextItem()]) {
            currentItem = nextItem();
            unlockedIds[currentItem % 3] = currentItem;
            itemStatus[currentItem] = 1;
            // unlockTimer drives the banner on screen 6 for 3000 ms and blocks input in onKey
            // meanwhile.
            unlockTimer = 3000;
            outcome = 2;
         } else {
            outcome = 1;
         }
      }

      // Each setProgress makes the next paint draw only the bar, at 10 to 90 percent, between the
      // screen rebuilds.
      this.setProgress(10);
      this.buildScreen(12);
      this.setProgress(30);
      this.buildScreen(3);
      this.setProgress(50);
      this.buildScreen(4);
      this.setProgress(70);
      this.buildScreen(13);
      this.setProgress(90);
      this.buildScreen(6);
      return outcome;
   }

   /**
    * Returns the first position after currentItem whose entry is enabled, or -1 past the end; with
    * every entry enabled that is currentItem + 1, until currentItem is 11.
    */
   public static int nextItem() {
      int item = currentItem + 1;

      while(item < 12 && !enabledItems[menuOrder[item]]) {
         ++item;
      }

      if (item >= 12 || !enabledItems[menuOrder[item - 1]]) {
         item = -1;
      }

      return item;
   }

   public final void recordPracticeScore(int score) {
      // insert the score into the item's sorted top three
      int place;
      // With {500, 300, 0} and a score of 400, the loop writes 400 into place 2, then moves 300
      // down and writes 400 into place 1, and stops at place 1 because 400 is not above 500,
      // leaving {500, 400, 300}.
      for(place = 3; place > 0 && score > scores[selectedItem][place - 1]; --place) {
         if (place < 3) {
            scores[selectedItem][place] = scores[selectedItem][place - 1];
         }

         scores[selectedItem][place - 1] = score;
      }

      boolean newRecord = false;
      // place 0 means a new best. The banner shows only when a second score exists, so the first
      // score ever set does not count as a record. Screen 12 is rebuilt because it lists each best
      // score.
      if (place == 0) {
         if (scores[selectedItem][1] > 0) {
            recordTimer = 3000;
            newRecord = true;
         }

         this.buildScreen(12);
      }

      // The record is saved only when the score entered the top three.
      if (place < 3) {
         this.saveState();
      } else {
         recordTimer = 0;
      }

      if (newRecord) {
         this.playSound(65537, 1, 2);
      }
   }

   /**
    * Queues a key for the next tick instead of acting on it at once, keeping only the latest one.
    * Keys are dropped before the first state, while loading, while a banner shows, and for kind 1.
    */
   public final void onKey(int key, int kind) {
      if (currentState != -1 && currentState != 6 && recordTimer <= 0 && unlockTimer <= 0) {
         if (kind != 1) {
            this.pendingKey = key;
            this.pendingKind = kind;
         }
      }
   }

   /**
    * kind 0 carries a raw key, mapped through MainCanvas.mapKey; kind 3 carries a command id as
    * registered in defineCommands.
    */
   public final void processKey(int key, int kind) {
      int keyCode = 0;
      if (kind == 0) {
         keyCode = MainCanvas.mapKey(key);
      }

      switch(currentState) {
      case 0:
         // Command 5 leaves the language menu for the current screen.
         if (kind == 3 && key == 5) {
            this.setState(4);
            return;
         }

         if (kind == 3 && key == 0 || kind == 0 && keyCode == Canvas.KEY_NUM5) {
            // On first launch the choice goes straight to the sound prompt; later it goes to the
            // confirmation in state 8.
            if (screens == null) {
               pendingItem = menu.selectedIndex;
               this.saveState();
               defineCommands();
               this.setState(1);
               return;
            }

            pendingItem = menu.selectedIndex;
            this.saveState();
            this.setState(8);
            return;
         }

         // Keys 2 and 8 move the selection; on first launch the menu's commands are set again
         // after each move.
         if (kind == 0 && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8)) {
            menu.handleKey(key, kind);
            if (screens == null) {
               MainCanvas.defineCommand(0, 3, 0);
               menu.setCommand(0, 0);
               menu.setCommand(-1, 1);
               menu.layout();
               return;
            }
         }
         break;
      case 1:
         if (kind == 3) {
            // Command 2 turns sound on and starts music, command 7 turns it off, and any command
            // continues to the splash.
            if (key == 2) {
               soundMuted = false;
               setSoundEnabled(true);
               this.playSound(65536, -1, 1);
            } else if (key == 7) {
               setSoundEnabled(false);
            }

            this.setState(2);
            return;
         }
         break;
      case 2:
         if (kind == 0) {
            // The first key skips to the second splash image; a later one passes 6000, so tick
            // moves to loading.
            if (splashTimer < 3000) {
               splashTimer = 3001;
               return;
            }

            splashTimer = 6001;
            return;
         }
         break;
      case 4:
         screens[currentScreen].handleKey(key, kind);
         return;
      case 5:
         return;
      case 7:
         activeState.handleKey(key, kind);
         break;
      case 8:
         // Command 13 returns to screen 0 and command 6 quits.
         if (kind == 3 && key == 13) {
            currentScreen = 0;
            this.setState(4);
            return;
         }

         if (kind == 3 && key == 6) {
            quitRequested = true;
            return;
         }

         if (kind == 0 && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8)) {
            menu.handleKey(key, kind);
            return;
         }
         break;
      case 9:
         return;
      case 10:
         if (extraEnabled) {
            BonusContent.handleKey(key, kind);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Sets both music and effects to level 3 or 0; handleMenuAction reads getMusicOn back as the
    * current setting.
    */
   public static void setSoundEnabled(boolean enabled) {
      int volume = enabled ? 3 : 0;
      MainCanvas.setMusicOn(volume);
      MainCanvas.setEffectsOn(volume);
   }

   /**
    * A single label pair, strings 229 and 230.
    */
   public final String[][] getMenuEntries() {
      return new String[][]{{MainCanvas.loadString(229), MainCanvas.loadString(230)}};
   }

   public final void paint(Graphics graphics) {
      // A pending progress request draws only the bar, even when nothing else has changed.
      if (progressOnly) {
         drawLoading(graphics);
         progressOnly = false;
         return;
      }

      // Nothing is drawn until tick has run since the last paint.
      if (!dirty) {
         return;
      }

      graphics.setColor(16777215);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      switch(currentState) {
      case 0:
         menu.paint(graphics, 0, 0);
         break;
      case 1:
         this.drawSoundPrompt(graphics);
         break;
      case 2:
         this.drawSplash(graphics);
         break;
      case 4:
         TextMenu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 9025292, 11528463, 4);
         screens[currentScreen].paint(graphics, 0, 0);
         // Screens 7 and 21 draw the chart and the ratings over the menu screen, and screens 5 and
         // 6 draw their banners while the timers run.
         if (currentScreen == 7) {
            this.drawChart(graphics);
         }

         if (currentScreen == 21) {
            this.drawRatings(graphics);
         }

         if (currentScreen == 5 && recordTimer > 0) {
            this.drawBanner(graphics, MainCanvas.loadString(66), recordTimer);
         }

         if (currentScreen == 6 && unlockTimer > 0) {
            this.drawBanner(graphics, MainCanvas.loadString(87), unlockTimer);
         }
         break;
      case 6:
         drawLoading(graphics);
         break;
      case 7:
         graphics.setColor(16777138);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         activeState.render(graphics);
         break;
      case 8:
         TextMenu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 9025292, 11528463, 4);
         menu.paint(graphics, 0, 0);
         break;
      case 10:
         if (extraEnabled) {
            TextMenu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 9025292, 11528463, 4);
            BonusContent.paint(graphics);
         }
         break;
      default:
         break;
      }

      // The border marks that unlockAll is on.
      if (unlockAll) {
         graphics.setColor(16711680);
         graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
      }

      dirty = false;
   }

   /**
    * Picks the largest font whose wrapped lines fit within screenWidth - 8, centres the block
    * vertically on a filled strip, and switches the text colour every half second of the remaining
    * time.
    */
   public final void drawBanner(Graphics graphics, String text, int time) {
      Font font = this.bigFont;
      String[] lines = TextMenu.wrapText(text, font, screenWidth - 8);
      boolean fits = true;

      // The wrap can still leave a single word wider than the limit, which is why each line is
      // measured again.
      for(int index = 0; index < lines.length; ++index) {
         if (font.stringWidth(lines[index]) > screenWidth - 8) {
            font = mainFont;
            fits = false;
         }
      }

      if (!fits) {
         lines = TextMenu.wrapText(text, font, screenWidth - 8);

         for(int index = 0; index < lines.length; ++index) {
            if (font.stringWidth(lines[index]) > screenWidth - 8) {
               font = smallFont;
            }
         }
      }

      int top = (screenHeight - lines.length * (font.getHeight() + 2)) / 2;
      graphics.setColor(16776960);
      graphics.setFont(font);
      graphics.fillRect(2, top - 4, screenWidth - 4, lines.length * (font.getHeight() + 2) + 6);
      graphics.setColor(3244032);
      // For example 2700 ms left gives 700, above 500, so the second colour is used.
      if (time % 1000 > 500) {
         graphics.setColor(5164032);
      }

      for(int index = 0; index < lines.length; ++index) {
         graphics.drawString(lines[index], screenWidth / 2, top + index * (font.getHeight() + 2), Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Rewraps only when a percentage changes. The percentages always sum to 100, so the first call
    * never matches the zeroed cache, and legendLines is filled before drawRatings reads it.
    */
   private void updateRatingLines(int[] percents, int margin) {
      boolean unchanged = true;

      for(int index = 0; index < 3; ++index) {
         if (lastPercents[index] != percents[index]) {
            unchanged = false;
         }

         lastPercents[index] = percents[index];
      }

      if (unchanged) {
         return;
      }

      int widest = 0;

      for(int index = 0; index < 3; ++index) {
         String line = (new StringBuffer()).append(ratingNames[index]).append(" ").append(percents[index]).append("%").toString();
         widest = Math.max(mainFont.stringWidth(line), widest);
         legendLines[index] = TextMenu.wrapText(line, mainFont, screenWidth - margin);
      }

      if (widest < screenWidth - margin) {
         textX = screenWidth - margin - widest >> 1;
         return;
      }

      textX = 6;
   }

   /**
    * Draws the three ratings as a spinning pie with a shadow, an animated sprite above it and a
    * legend below, sized from the screen and the softkey height.
    */
   public final void drawRatings(Graphics graphics) {
      Font font = this.mainFont;
      graphics.setFont(font);
      TextMenu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 9025292, 11528463, 4);
      // The low 13 bits of the clock cover 8192 ms, mapped onto 0..359 degrees, so the pie turns
      // once every 8192 ms.
      int angle = ((int)System.currentTimeMillis() & 0x1fff) * 360 >> 13;
      int box = Math.min(screenHeight, screenWidth) / 11;
      // Legend rows are at least one font height tall.
      int lineHeight = Math.max(Math.min(screenHeight, screenWidth) / 10 + 1, font.getHeight());
      int legendHeight = lineHeight * 3;
      int total = ratings[0] + ratings[1] + ratings[2];
      int[] sweep = new int[3];
      // Slices 1 and 2 get their share of 360 degrees, at least 10 each, and slice 0 takes the
      // rest, also at least 10. Equal ratings give 120 each; ratings of 1000, 9000 and 90000 give
      // 324 and 32, leaving 4, which is raised to 10, so the sweeps then add up to 366.
      sweep[2] = ratings[2] * 360 / total;
      sweep[2] = Math.max(10, sweep[2]);
      sweep[1] = ratings[1] * 360 / total;
      sweep[1] = Math.max(10, sweep[1]);
      sweep[0] = 360 - sweep[1] - sweep[2];
      sweep[0] = Math.max(10, sweep[0]);
      int[] percents = new int[3];
      // Slice 0 takes the remainder so the percentages always add up to 100: three equal ratings
      // give 34, 33 and 33.
      percents[2] = ratings[2] * 100 / total;
      percents[1] = ratings[1] * 100 / total;
      percents[0] = 100 - percents[2] - percents[1];
      this.updateRatingLines(percents, lineHeight + 1);
      // The sprite holds two frames side by side; the clip shows one, and the frame alternates
      // every 250 ms of animTick.
      Image image = sprites[6];
      int frameWidth = image.getWidth() / 2;
      int height = image.getHeight();
      int imageX = (screenWidth - frameWidth >> 1) - 4;
      int frame = animTick % 500 < 250 ? 1 : 0;
      graphics.setClip(imageX, 8, frameWidth, height);
      graphics.drawImage(image, imageX - frame * frameWidth, 8, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      int top = 8 + height;
      int areaHeight = screenHeight - top - legendHeight - MainCanvas.getSoftkeyHeight();
      // The ellipse is about as tall as the free area and at most two thirds of the width: an area
      // height of 90 gives 100, a width of 176 gives 58, so radiusX is 58 and radiusY is 9 * 58 /
      // 20 = 26.
      int radiusX = Math.min(areaHeight * 20 / 9 >> 1, screenWidth / 3);
      int radiusY = 9 * radiusX / 20;
      int left = (screenWidth >> 1) - radiusX;

      // pie shadow, then the pie itself
      int start = 0;
      // The shadow is the same pie drawn 6 pixels lower before the pie itself.
      for(int slice = 0; slice < 3; ++slice) {
         graphics.setColor(shadowColors[slice]);
         graphics.fillArc(left, top + (areaHeight >> 1) + 6 - radiusY, 2 * radiusX, 2 * radiusY, (start + angle) % 360, sweep[slice]);
         start += sweep[slice];
      }

      start = 0;
      for(int slice = 0; slice < 3; ++slice) {
         graphics.setColor(sliceColors[slice]);
         graphics.fillArc(left, top + (areaHeight >> 1) - radiusY, 2 * radiusX, 2 * radiusY, (start + angle) % 360, sweep[slice]);
         start += sweep[slice];
      }

      int y = top + areaHeight;
      int x = textX;

      for(int slice = 0; slice < 3; ++slice) {
         graphics.setColor(shadowColors[slice]);
         graphics.drawRect(x, y + 1, box, box);
         graphics.setColor(sliceColors[slice]);
         graphics.fillRect(x + 1, y + 2, box - 1, box - 1);
         graphics.setColor(0);
         // Each legend entry cycles through its wrapped lines over 4096 ms; with two lines, each
         // shows for 2048 ms.
         int line = ((int)System.currentTimeMillis() & 0xfff) * legendLines[slice].length >> 12;
         graphics.drawString(legendLines[slice][line], x + lineHeight + 4, y + box, Graphics.BASELINE | Graphics.LEFT);
         y += lineHeight;
      }
   }

   /**
    * Draws today and the previous days as a bar chart: the value 12000 reaches the top, each
    * column carries its day's sprite, and today's bar grows in and then shows a cycling caption.
    */
   public final void drawChart(Graphics graphics) {
      TextMenu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 9025292, 11528463, 4);
      Font font = this.smallFont;
      graphics.setFont(font);
      // Room left for columns after the axis labels, which are measured with "100".
      int available = screenWidth - 4 - font.stringWidth("100");
      int step = sprites[3].getWidth() + 2;
      int columns;
      // For example a width of 176, a label width of 18 and a sprite 14 wide give 154 / 16 = 9
      // columns; fewer than 8 get one more, and there are never more than the 25 chart rows.
      if ((columns = available / (sprites[3].getWidth() + 2)) < 8) {
         ++columns;
      }

      columns = Math.min(columns, 25);
      // The axis labels 40, 80 and 120 sit at thirds of the height, matching values divided by 100
      // as the caption shows them.
      int top = 3 * font.getHeight() / 2;
      int bottom = screenHeight - MainCanvas.getSoftkeyHeight() - sprites[3].getHeight();
      int axisX = 2 + font.stringWidth("100");
      graphics.setColor(16777215);
      graphics.fillRect(axisX + step / 2, top, 2, bottom - top);
      graphics.fillRect(axisX + step / 2, bottom - 2, axisX + step / 2 + (columns - 1) * step - (axisX + step / 2), 2);

      for(int mark = 0; mark < 7; ++mark) {
         graphics.drawLine(axisX + step / 2 - 2, top + mark * (bottom - top) / 6, axisX + step / 2 + 2, top + mark * (bottom - top) / 6);
      }

      graphics.setColor(0);
      graphics.drawString("80", axisX + step / 2 - 2, top + 1 * (bottom - top) / 3, Graphics.TOP | Graphics.RIGHT);
      graphics.drawString("40", axisX + step / 2 - 2, top + 2 * (bottom - top) / 3, Graphics.TOP | Graphics.RIGHT);
      graphics.drawString("120", axisX + step / 2 - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
      graphics.drawString(MainCanvas.loadString(154), axisX + step / 2, top - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
      // Today is placed in column columns - 3, leaving two columns to its right: with 10 columns
      // and today on day 30, firstDay is 23 and today's column is 7.
      int firstDay = Math.max(0, chart[24][0] - (columns - 3));

      for(int row = 0; row < 25; ++row) {
         int column;
         if ((column = chart[row][0] - firstDay) > 0 && column < columns) {
            // Only today's row may draw sprite 0; an earlier row still holding 0, one that
            // scrolled without any result, is set to 4 in the chart itself.
            if (chart[row][2] == 0 && row != 24) {
               chart[row][2] = 4;
            }

            graphics.drawImage(sprites[chart[row][2]], axisX + column * step, bottom, Graphics.TOP | Graphics.HCENTER);
         }

         if (column > 0) {
            int barX = axisX + column * step;
            // The bar height is proportional to the value over 12000: with 120 pixels of range,
            // 6000 gives 60 pixels, and the top is never above the chart.
            int barTop = Math.max(top, bottom - 2 - chart[row][1] * (bottom - top - 4) / 12000);
            graphics.setColor(5085627);
            if (row == 24) {
               // today's bar grows in, then its caption cycles
               int growTime = 3000 * chart[row][1] / 12000;
               graphics.setColor(16580608);
               if (animTick > growTime + 500 && animTick < 10000) {
                  animTick = 10001;
               }

               if (animTick > 10000) {
                  Font captionFont = this.mainFont;
                  String[] lines = TextMenu.wrapText((new StringBuffer()).append(MainCanvas.loadString(132)).append(": ").append(chart[row][0]).append("\\n").append(MainCanvas.loadString(133)).append(": ").append(chart[row][1] / 100).toString(), captionFont, screenWidth - (barX - step / 3));
                  // After 10000 the caption shows one wrapped line per second.
                  int line = (animTick - 10000) / 1000 % lines.length;
                  int labelX = Math.min(barX - step / 3, screenWidth - captionFont.stringWidth(lines[line]));
                  // Four copies offset by one pixel draw an outline behind the caption.
                  graphics.setColor(0);
                  graphics.drawString(lines[line], labelX + 1, barTop - captionFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                  graphics.drawString(lines[line], labelX - 1, barTop - captionFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                  graphics.drawString(lines[line], labelX, barTop - captionFont.getHeight() + 1, Graphics.TOP | Graphics.LEFT);
                  graphics.drawString(lines[line], labelX, barTop - captionFont.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
                  graphics.setColor(16580608);
                  graphics.drawString(lines[line], labelX, barTop - captionFont.getHeight(), Graphics.TOP | Graphics.LEFT);
               } else if (animTick < growTime) {
                  // While growing, the height is scaled by animTick / growTime: at 750 of 1500 ms
                  // a 60-pixel bar is 30 pixels tall.
                  barTop = bottom - 2 - chart[row][1] * (bottom - top - 4) / 12000 * animTick / growTime;
               }
            }

            graphics.fillRect(barX - step / 3, barTop, 2 * step / 3, bottom - 2 - barTop);
         }
      }

      // Columns after today are filled with sprite 0.
      for(int column = chart[24][0] + 1 - firstDay; column < columns; ++column) {
         if (column > 0 && column < columns) {
            graphics.drawImage(sprites[0], axisX + column * step, bottom, Graphics.TOP | Graphics.HCENTER);
         }
      }
   }

   /**
    * Asks the next paint to show the loading bar at the given percentage. frameLimit is set to 100
    * when it is 0, so 50 gives frameCount 50.
    */
   public final void setProgress(int percent) {
      progressOnly = true;
      if (frameLimit == 0) {
         frameLimit = 100;
      }

      frameCount = percent * frameLimit / 100;
      MainCanvas.refreshCommands();
   }

   // Redraws the loading bar at once for the level image just loaded, frameCount being its index.
   public final void loadStep() {
      progressOnly = true;
      MainCanvas.refreshCommands();
   }

   /**
    * Two styles: after start-up, outside state 6, a row of image cells over the gradient;
    * otherwise a plain bar on white.
    */
   public static void drawLoading(Graphics graphics) {
      if (!firstRun && currentState != 6) {
         TextMenu.fillGradient(graphics, 0, 0, screenWidth, screenHeight, 9025292, 11528463, 4);
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      // frameLimit + 1 is the divisor, so a limit of 35 with frameCount 18 gives 1800 / 36 = 50
      // percent.
      int percent = 100 * frameCount / (frameLimit + 1);
      if (!firstRun && currentState != 6) {
         // Cells with an index up to filled draw the image shifted left by half its width, so the
         // clip shows its second half; later cells show the first half. At 50 percent with 10
         // cells, filled is 6, so cells 0..6 use the second half.
         int cell = barImage.getWidth() / 2 + 4;
         int cells = (screenWidth - 4) / cell;
         int filled = percent * cells / 100 + 1;
         int left = (screenWidth - cells * cell) / 2;

         for(int index = 0; index < cells; ++index) {
            graphics.setClip(left + 2 + index * cell, 0, barImage.getWidth() / 2, screenHeight);
            if (index > filled) {
               graphics.drawImage(barImage, left + 2 + index * cell, 3 * screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            } else {
               graphics.drawImage(barImage, left + 2 + index * cell - barImage.getWidth() / 2, 3 * screenHeight / 4, Graphics.TOP | Graphics.LEFT);
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
         return;
      }

      int barWidth = 4 * screenWidth / 5;
      int fill = barWidth * percent / 100;
      graphics.setColor(0);
      graphics.fillRect((screenWidth - barWidth) / 2 - 1, 3 * screenHeight / 4 + 2, barWidth + 2, 10);
      graphics.setColor(16777215);
      graphics.fillRect((screenWidth - barWidth) / 2, 3 * screenHeight / 4 + 3, fill, 8);
   }

   public final void drawSplash(Graphics graphics) {
      // The first image shows for 3000 ms, then the second if it loaded, or otherwise string 16 as
      // centred text.
      if (splashTimer < 3000) {
         graphics.drawImage(images[0], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
         return;
      }

      if (images[1] != null) {
         graphics.drawImage(images[1], screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
         return;
      }

      Font font = this.bigFont;
      graphics.setFont(font);
      graphics.setColor(0);
      String[] lines = TextMenu.wrapText(MainCanvas.loadString(16), font, screenWidth - 4);
      int lineHeight = font.getHeight() + 4;
      int blockHeight = lines.length * lineHeight;

      for(int index = 0; index < lines.length; ++index) {
         graphics.drawString(lines[index], screenWidth / 2, (screenHeight - blockHeight) / 2 + index * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }
   }

   public final void drawSoundPrompt(Graphics graphics) {
      Font font = this.mainFont;
      graphics.setFont(font);
      graphics.setColor(0);
      String[] lines = TextMenu.wrapText(MainCanvas.loadString(33), font, screenWidth - 4);
      int lineHeight = font.getHeight() + 4;
      int textHeight = lines.length * lineHeight;
      int imageHeight = 0;
      // The image is optional; without it only the wrapped prompt text is centred.
      if (images != null && images[2] != null) {
         imageHeight = images[2].getHeight() + 4;
      }

      int blockHeight = textHeight + imageHeight;
      if (images != null && images[2] != null) {
         graphics.drawImage(images[2], screenWidth / 2, (screenHeight - blockHeight) / 2, Graphics.TOP | Graphics.HCENTER);
      }

      for(int index = 0; index < lines.length; ++index) {
         graphics.drawString(lines[index], screenWidth / 2, (screenHeight - blockHeight) / 2 + imageHeight + index * lineHeight, Graphics.TOP | Graphics.HCENTER);
      }
   }

   /**
    * Values are hundredths: 1234 gives "12.34" and 1205 gives "12.05", followed by a space and
    * string 154.
    */
   public static String formatScore(int value) {
      int cents = value % 100;
      String fraction = value % 100 < 10 ? (new StringBuffer()).append("0").append(cents).toString() : Integer.toString(cents);
      return (new StringBuffer()).append(value / 100).append(".").append(fraction).append(" ").append(MainCanvas.loadString(154)).toString();
   }

   public final void playSound(int soundId, int loops, int channel) {
      // Silent while soundMuted is set after an interrupt. Channel 2 plays an effect; any other
      // channel plays music.
      if (soundMuted) {
         return;
      }

      if (channel == 2) {
         MainCanvas.playEffect(soundId, loops);
         return;
      }

      MainCanvas.playMusic(soundId, loops);
   }
}
