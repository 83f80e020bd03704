/*
 * Runs a 3D mobile game in which a player-steered worm crawls over a fruit-shaped mesh, eating
 * insects while avoiding its own body, a stalk and an enemy worm. The constructor starts a thread
 * that executes runGame, which moves in order through the logo, the splash, a language wheel,
 * sound and image loading, the saved settings and the menu loop. Menu items start playLevel or
 * playCampaign; each calls loadFruit to build the mesh and the wrapped cell grid, then repeats
 * playAttempt, one frame loop per life. State is kept in public fields shared with GameCanvas and
 * the objects built with this instance, above all the occupied grid, the worm's cell arrays,
 * menuId and screen, which the drawing code reads to decide what to show. Scores, difficulty,
 * volume and the unlocked fruit count are written to and read back from a record store.
 */
package quaneVio;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Walker;
import unnamed.Grub;
import unnamed.BoardTile;
import unnamed.ImageCache;
import unnamed.GameCanvas;
import unnamed.SoundPlayer;

/**
 * A MIDlet that is also the Runnable for its own game thread; its members are public so the helper
 * objects built with it (canvas, worms, insects, tiles) can read and change game state directly.
 */
public class MainPRG extends MIDlet implements Runnable {

   /**
    * Obtained in the constructor; startApp makes gameCanvas the current displayable on it.
    */
   public Display display;
   public GameCanvas gameCanvas;
   public ImageCache imageCache;
   public SoundPlayer soundPlayer;
   /**
    * Created and started in the constructor, so game logic runs on this thread rather than inside
    * the MIDlet lifecycle callbacks.
    */
   public Thread gameThread = null;

   public boolean started = false;

   //screen identifiers
   public int noScreen = -1;
   /**
    * Only identity matters for these screen ids: drawSoftKeys compares screen against them, and
    * the loops below set screen on entry and usually restore it on exit.
    */
   public int blankScreen = 0;
   public int screenMenu = 1;
   public int screenGame = 2;
   public int screenLoading = 3;
   public int screenCredits = 7;
   public int screenNameEntry = 12;
   public int screenScores = 13;
   public int screenPick = 14;
   public int screenMessage = 15;

   /**
    * Holds one of the screen ids above; playAttempt, chooseFruitLevel, showLevelResult and
    * enterName save it, replace it while they run, and put it back before they return.
    */
   public int screen = noScreen;
   /**
    * Volume restored by resetSettings and used by menuNext when sound is turned back on; menuPrev
    * and menuNext change the volume in steps of 10 up to 100.
    */
   public int defaultVolume = 80;

   //passing through the holes of the fruit
   public boolean warpPending;
   /**
    * While true, moveWorm shifts the body without snapping the head to a hole, and
    * checkSelfCollision ignores column jumps; it clears once the last stored segment is on neither
    * hole cell.
    */
   public boolean warping;

   /**
    * Multiplier for eaten insects: reset to 1 when more than 2000 ms pass between meals and raised
    * by one for each meal inside that window.
    */
   public int comboCount;
   /**
    * Time of the last meal; drives the combo window, the eating-face timeout and how full the
    * timer bar in drawTimerBar is.
    */
   public long lastEatTime;
   /**
    * Fruit-specific row chosen by createStalk; checkSelfCollision treats a head step from stalkRow
    * + 1 into stalkRow as a crash when a stalk exists.
    */
   public int stalkRow;
   /**
    * Either 1 or -1; flipped at each pole crossing so that the same key keeps moving the worm the
    * same way on screen after it passes over a pole.
    */
   public int direction;
   /**
    * Set in playAttempt when the last insect is eaten; drawTimerBar then forces the counter to
    * show zero.
    */
   public boolean levelCleared;

   //scrolling foreground strip
   public int frontX;
   public int frontWidth;
   public int frontCount;

   /**
    * Enemy worm; playAttempt creates it on its first frame and it is disposed after a crash or a
    * cleared level, so it is null between attempts.
    */
   public Grub badWorm;
   public int badWormLength = 4;
   /**
    * Attempt phase: 0 and 1 show the two start messages, 2 is live play with input, 3 follows
    * eating the last insect and ends the attempt after 2500 ms.
    */
   public int phase;

   //bonus items
   public BoardTile scissorsBonus;
   public BoardTile shieldBonus;
   public BoardTile extraBonus;
   public boolean scissorsTaken;
   public boolean shieldActive;
   public int bonusPopupY;
   /**
    * Seconds left on the shield; -1 means no shield is running, and the collision checks treat any
    * negative value as unshielded.
    */
   public int shieldSeconds;
   /**
    * Visible and hidden durations of the worm's blink while shielded, shortened by 50 ms at each
    * five-second mark.
    */
   public long blinkOnTime;
   public long blinkOffTime;
   public long blinkStamp;
   public long shieldSecondStamp;
   /**
    * Passed to worm.setVisible each frame; forced true whenever no shield countdown is running.
    */
   public boolean wormVisible;

   /**
    * Insects still to eat this attempt; when it reaches zero checkInsectHit reports a cleared
    * level, and relocateInsect never keeps more insects on the board than this.
    */
   public int insectsLeft;

   //bad worm behaviour
   public int badWormMode = -1;
   public long badWormMoveStamp;
   public long badWormModeStamp;
   /**
    * Defaults only; applyDifficulty overwrites both intervals from the chosen difficulty.
    */
   public long badWormMoveInterval = 1000L;
   public long badWormModeInterval = 6000L;

   /**
    * Reset to zero at the start of each attempt and applied to the fruit mesh's orientation there.
    */
   public int sceneTiltX;
   public int sceneTiltY;
   /**
    * Computed by updateView from the head's offset to the start cell; yawAngle also feeds
    * setHeadAngle and placeOnSurface.
    */
   public int pitchAngle;
   public int yawAngle;
   /**
    * Yaw of the previous frame; updateView compares against it to detect a sudden half turn.
    */
   public int lastYaw;
   /**
    * Toggled by updateView when the yaw jumps by about 180 degrees, which happens when the head
    * crosses a pole; it selects the mirrored row-offset formula and an extra 180-degree spin.
    */
   public boolean flipped = false;
   /**
    * Reset each frame by playAttempt and raised by isVisibleFrom for every cell it judges far from
    * the viewer.
    */
   public int farCellCount;

   public float wormWidth = 10.0F;
   public float wormDepth = 10.0F;

   //insects on the board at the same time are limited
   public int maxInsects = 30;
   public Walker[] insects = new Walker[maxInsects];
   public int insectCount = 0;
   public Appearance insectAppearance;
   public Appearance spiderAppearance;
   public Appearance larvaAppearance;
   /**
    * Half-size of the block markArea covers around a cell: with both radii at 1 it walks a 3 by 3
    * block.
    */
   public int markRadiusRows = 1;
   public int markRadiusCols = 1;

   public Grub worm = null;
   /**
    * Filled by imageCache.loadPalette from the current fruit's palette file and used to recolour
    * the enemy worm's textures.
    */
   public byte[] palette = new byte[768];

   /**
    * Texture coordinates of flat blocks are stored as shorts in the range 0 to 1000; this scale
    * maps 1000 to 1.0, and the bias moves every coordinate by half a unit of the stored range.
    */
   public float flat_tex_factor = 0.001F;
   public float[] flat_tex_bias = {0.0005F, 0.0005F};

   //fruit profiles and shaping parameters
   public short[][] fruitProfileA = { { 0, 140}, { -17, 143}, { -22, 140}, { -28, 134}, { -49, 119},
    { -64, 96}, { -70, 70}, { -64, 44}, { -49, 21}, { -26, 6}, { 0, 0} };
   public float fruitAGrowth = 1.0F;
   public float fruitAForced = -1.0F;
   public float fruitABend = 0.0F;
   public int fruitAStartRow = 4;

   public short[][] fruitProfileB = { { 0, 160}, {-3, 160}, { -27, 156}, { -50, 138}, { -66, 110},
   { -72, 80}, { -66, 50}, { -50, 22}, { -27, 4}, { 0, 0} };
   public float fruitBGrowth = 1.0F;
   public float fruitBForced = -1.0F;
   public float fruitBBend = 0.0F;
   public int fruitBStartRow = 3;

   public short[][] fruitProfileC = { { 0, 100}, {-10, 100}, { -30, 120}, { -60, 110}, { -70, 70},
   { -60, 40}, { -40, 10}, { 0, 0} };
   /**
    * Four fractions in the order column A, row A, column B, row B; buildFruit multiplies them by
    * gridCols or gridRows to place the two holes.
    */
   public float[] fruitCHoles = {0.016F, 0.205F, 0.547F, 0.705F};
   public float fruitCGrowth = 0.3F;
   public float fruitCForced = 0.9F;
   public float fruitCBend = 0.0F;
   public int fruitCStartRow = 3;

   public short[][] fruitProfileD = { { 0, 130}, { -30, 150}, { -46, 154}, { -65, 140}, { -65, 102},
      { -64, 74}, { -58, 56}, { -45, 20}, {-42, 13}, {-35, 6}, {0, 20} };
   public float fruitDGrowth = 1.0F;
   public float fruitDForced = -1.0F;
   public float fruitDBend = 0.0F;
   public int fruitDStartRow = 3;

   public short[][] fruitProfileE = { { 0, 150}, {-8, 150}, { -15, 147}, { -24, 120}, { -30, 113},
   { -53, 75}, { -60, 53}, { -53, 18}, {-23, 0}, {0, 0} };
   public float[] fruitEHoles = {0.016F, 0.305F, 0.547F, 0.705F};
   public float fruitEGrowth = 0.4F;
   public float fruitEForced = 0.5F;
   public float fruitEBend = 0.0F;
   public int fruitEStartRow = 4;

   public short[][] fruitProfileF = { { 0, 203}, {-8, 203}, { -26, 189}, { -39, 152}, { -52, 101},
   { -52, 51}, { -33, 17}, { 0, 0} };
   public float fruitFGrowth = 1.0F;
   public float fruitFForced = -1.0F;
   public float fruitFBend = 22.0F;
   public int fruitFStartRow = 3;

   public short[][] fruitProfileG = { { 0, 156}, {-20, 145}, { -30, 117}, { -30, 78}, { -30, 39},
   { -25, 13}, { 0, 0} };
   public float fruitGGrowth = 1.0F;
   public float fruitGForced = -1.0F;
   public float fruitGBend = 20.0F;
   public int fruitGStartRow = 2;

   public short[][] fruitProfileH = { { 0, 126}, {-13, 129}, { -17, 126}, { -22, 121}, { -35, 107},
   { -47, 86}, { -49, 67}, { -44, 40}, {-32, 19}, {-9, 5}, {-7, 2}, { 0, 0} };
   public float fruitHGrowth = 1.0F;
   public float fruitHForced = -1.0F;
   public float fruitHBend = 0.0F;
   public int fruitHStartRow = 4;

   public short[][] fruitProfileI = { { 0, 203}, {-3, 203}, { -20, 189}, { -30, 152}, { -30, 101},
   { -30, 51}, { -25, 17}, { -10, 2}, { 0, 0} };
   public float fruitIGrowth = 1.0F;
   public float fruitIForced = -1.0F;
   public float fruitIBend = 40.0F;
   public int fruitIStartRow = 3;

   public short[][] fruitProfileJ = { { 0, 70}, {-7, 70}, { -21, 84}, { -42, 77}, { -49, 49},
   { -42, 28}, { -28, 7}, { 0, 0} };
   public float[] fruitJHoles = {0.016F, 0.205F, 0.547F, 0.705F};
   public float fruitJGrowth = 0.3F;
   public float fruitJForced = 0.9F;
   public float fruitJBend = 0.0F;
   public int fruitJStartRow = 3;

   //wrapping grid over the fruit surface
   public boolean[][] occupied;
   /**
    * Cumulative stops: ringStops holds the end arc length of each ring around the fruit,
    * pointStops the running length along the profile from the first pole; both are filled by
    * buildGrid.
    */
   public short[] ringStops;
   public short[] pointStops;
   public int gridRows;
   public int gridCols;
   /**
    * Half of gridCols: added to a column when a path crosses a pole, so the path continues on the
    * far side of the fruit.
    */
   public int halfCols;
   /**
    * Distances used by isVisibleFrom to decide whether a cell is near the viewer; minRowGap also
    * sets the enemy worm's starting row.
    */
   public int minRowGap;
   public int minColGap;
   /**
    * One unit normal per triangle of the fruit's strips, filled by computeNormals and looked up
    * through normalIndex.
    */
   public float[][] faceNormals;
   public int ringCount;
   /**
    * pointsPerRing is the profile length, poles included; pointsPerRingEdge is the length of one
    * ring's triangle strip, 2 * pointsPerRing - 2.
    */
   public int pointsPerRing;
   public int pointsPerRingEdge;
   /**
    * Two poles plus one column of pointsPerRing - 2 vertices for each of ringCount + 1 rings, the
    * last ring repeating the first so the texture can wrap; profile A with 16 rings gives 2 + 9 *
    * 17 = 155.
    */
   public int vertexCount;
   public int normalsPerRing;
   public int normalCount;
   public VertexArray texCoordArray;
   public VertexArray vertexPositions;
   /**
    * Fruit vertex positions as x, y, z shorts multiplied by fixedScale; transformedVertices
    * receives four floats per vertex from updateView.
    */
   public short[] vertices;
   public float[] transformedVertices;
   public float forcedFraction;
   /**
    * Coordinates are stored as shorts scaled by 100; vertex buffers use 1 / fixedScale to restore
    * mesh units, and placeOnSurface divides by it by hand.
    */
   public float fixedScale = 100.0F;
   public float profileHalfHeight;
   public int holeARow;
   public int holeACol;
   public int holeBRow;
   public int holeBCol;
   public boolean hasHoles;
   public boolean hasStalk;
   /**
    * Texture coordinates are stored multiplied by 1000 and scaled back by 1 / uvScale in the
    * vertex buffers.
    */
   public float uvScale = 1000.0F;

   //text-printing related variables
   public int fruitNameIndex = 30;
   /**
    * pulseIndex walks back and forth through pulseColors, one step per highlighted drawShadowText
    * call, with pulseUp giving the current direction.
    */
   public int pulseIndex = 0;
   public int[] pulseColors = {16661007, 16486042, 16507911, 8377137, 7483602};
   public boolean pulseUp = true;

   public int pickIndex;
   /**
    * True during playCampaign; it disables free fruit choice, the back key on the pick screen, and
    * switches on extra lives.
    */
   public boolean campaignMode;

   //background crop
   public int savedClipX;
   public int savedClipY;
   public int clipX;
   public int clipY;
   public int clipW;
   public int clipH;
   /**
    * Index into pointStops for the start row of the current fruit, copied from the fruit's
    * StartRow by loadFruit.
    */
   public int startRow;

   //menu section
   public int menuCount = 8;
   /**
    * Entries of menuLinks are menuTexts indexes; -1 marks an item drawn by drawMenuItem
    * (difficulty, sound switch, volume bar) which runMenu's cursor skips over.
    */
   public int[] menuItemCounts = { 5, 2, 4, 2, 2, 3, 1, 2};
   public int[][] menuLinks = { { 0, 1, 12, 2, 3}, {5, 6}, {14, -1, 15, -1}, {16, -1},
    {21, -1}, {1, 2, 24}, {10}, {15, -1} };
   /**
    * Per-menu item positions computed by loadMenuLayout.
    */
   public int[][] menuY = new int[menuCount][];
   public int[][] menuX = new int[menuCount][];
   public int menuId;
   /**
    * Cursor per menu; runMenu resets the entry of the menu it opens to 0.
    */
   public int[] menuCursor = new int[menuCount];
   public String[] menuTexts = null;

   //sounds are defined only once and stored in an array, are IDed with an integer
   public int soundMenu = 0;
   public int soundCrash = 1;
   public int soundEat = 2;
   public int soundGetReady = 3;
   public int soundGo = 4;
   public int soundWellDone = 5;
   public int soundOhNo = 6;
   public int soundEndTrial = 7;
   public int soundVictory = 8;
   public int soundExtra = 9;
   public int soundScissors = 10;
   public int soundShield = 11;

   /**
    * Loading progress from 0 to 100, clamped by addLoadProgress; drawLoadBar shows one icon for
    * each full 10 percent.
    */
   public int loadProgress;
   public int fruitType;
   /**
    * loadFruit knows types 0 to 9; the campaign ends once the last of them is cleared.
    */
   public int maxFruitType = 10;
   /**
    * Number of fruits that can be chosen in free play; the campaign raises it to fruitType + 2
    * after a clear and saves it.
    */
   public int unlockedLevel = 2;
   public int startLives = 3;
   public int lives;
   public int extraLives;
   public boolean inGame;
   /**
    * Size class 0 to 3 from chooseScreenSize, used to scale layouts and the background crop.
    */
   public int screenSize;

   //the language texts used
   public String[] languageCodes = {"E", "I", "F", "D", "S", "P"};
   public String[] languageNames = {"English", "Italiano", "Fran\u00e7ais", "Deutsch", "Espa\u00f1ol", "Portugu\u00eas"};
   public boolean[] languageAvailable = {true, true, true, true, true, true};
   public int languageIndex = 0;
   public int languageSpinStep = 6;
   public boolean menuReady = false;
   public int difficulty = 0;
   public int score;

   //image slots
   public int imgMenu = 0;
   public int imgArrow = 1;
   public int imgHead = 2;
   public int imgFrame = 3;
   public int imgFruitBase = 4;
   public int imgTemp = 9;
   public int imgInsect = imgTemp + 1;
   public int imgStatusHead = imgInsect + 1;

   //spinning fruits on the loading screen
   public int flyCount;
   public int spinAngle;
   public int spinStep;
   public int spinRadius;
   public int[] flyX;
   public int[] flyY;
   public int spinPhase;
   public long spinPhaseStamp;

   /**
    * Keeps loadSounds and releaseSounds from running twice in a row; pauseApp releases the sounds
    * and resumeGame loads them again.
    */
   public boolean resourcesLoaded = false;

   //credits and help scrolling
   public String[] creditLines = null;
   public boolean creditsRunning = false;
   public int creditsY;
   public int creditsTop;
   public int creditsSpeedBase = 2;
   public int creditsSpeedMax = 5;
   public int creditsSpeed = creditsSpeedBase;

   //file io related variables
   public int textBufferSize = 6000;
   /**
    * readText fills this buffer with a whole text file; wrapLines and splitLines then work on it
    * in place.
    */
   public byte[] textBuffer = new byte[textBufferSize];

   //for scores and recordstore
   public int nameKeyCount;
   /**
    * Names are stored and shown as exactly six characters, padded with spaces.
    */
   public int nameLength = 6;
   public int newScoreSlot;
   public int scoreSlots = 10;
   public String[] scoreNames = new String[scoreSlots];
   public int[] scoreValues = new int[scoreSlots];
   public String recordStoreName = "grub";
   /**
    * Each save writes a record of this size; the data uses 10 * (6 + 4) + 3 * 4 = 112 bytes of it
    * and the rest stays zero.
    */
   public int recordSize = 2048;
   public int recordId;
   public int readPos = 0;

   /**
    * Builds the display, canvas, image cache and sound player in the order each needs the previous
    * one, then starts the game thread at once; the canvas only becomes visible when startApp runs.
    */
   public MainPRG() {
      display = Display.getDisplay(this);
      gameCanvas = new GameCanvas(this);
      imageCache = new ImageCache(gameCanvas);
      soundPlayer = new SoundPlayer(imageCache);
      gameCanvas.createBuffer(500, 500);

      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Entry point of the game thread: switches the canvas to full screen and runs the whole game
    * until destroyApp.
    */
   public void run() {
      gameCanvas.setFullScreenMode(true);
      runGame();
   }

   /**
    * Turns the intended move into the head's facing angle relative to the current yaw: moving down
    * the rows gives yaw + 180, up gives yaw, and sideways gives yaw + 90 or yaw + 270 depending on
    * the sign of move[1] * direction. For example yawAngle 30, move {0, 1} and direction -1 make
    * the product -1, so the head faces 120. A zero move leaves the angle unchanged.
    */
   public final void setHeadAngle(int[] move) {
      if (move[0] > 0) {
         worm.dir[0] = (yawAngle + 180) % 360;
         return;
      }
      if (move[0] < 0) {
         worm.dir[0] = yawAngle % 360;
         return;
      }
      if (move[1] * direction < 0) {
         worm.dir[0] = (yawAngle + 90) % 360;
         return;
      }
      if (move[1] * direction > 0) {
         worm.dir[0] = (yawAngle + 270) % 360;
      }
   }

   /**
    * Advances the worm one cell and returns true only when the step ends in a crash. It clears the
    * block around the cell being vacated, shifts every segment back one slot, handles holes, moves
    * the head with column wrap-around and pole crossing, marks the new head block, and then checks
    * collisions. A zero move, or a step that snaps the head onto a hole, returns false without a
    * collision check.
    */
   public final boolean moveWorm(int[] move, long time) {
      if (move[0] == 0 && move[1] == 0) {
         return false;
      }
      worm.update(time);
      // Slot length + 1 is the cell the tail leaves this step; its block is cleared before the
      // shift overwrites it.
      markArea(worm.cellX[worm.length + 1], worm.cellY[worm.length + 1], 1);
      setHeadAngle(move);
      if (warping) {
         warpPending = false;
         // Copying from the tail forwards means slot 0 still holds the old head afterwards; it is
         // overwritten below.
         for (int i = worm.length + 1; i > 0; i--) {
            worm.cellX[i] = worm.cellX[i - 1];
            worm.cellY[i] = worm.cellY[i - 1];
            worm.dir[i] = worm.dir[i - 1];
         }
         // Warping lasts while the last segment sits exactly on a hole cell.
         if (holeAt(worm.length + 1, true) == 0) {
            warping = false;
         }
      } else {
         for (int i = worm.length + 1; i > 0; i--) {
            worm.cellX[i] = worm.cellX[i - 1];
            worm.cellY[i] = worm.cellY[i - 1];
            worm.dir[i] = worm.dir[i - 1];
            if (holeAt(worm.length + 1, true) != 0) {
               warpPending = true;
            }
         }
         int hole;
         // When the head's block touches a hole, the head is placed exactly on that hole's cell
         // and does not take a normal step this frame.
         if ((hole = holeAt(0, false)) != 0) {
            if (hole > 0) {
               worm.cellX[0] = holeARow;
               worm.cellY[0] = holeACol;
            } else {
               worm.cellX[0] = holeBRow;
               worm.cellY[0] = holeBCol;
            }
            return false;
         }
      }
      // Column steps wrap around the fruit: with gridCols 36, column 35 + 1 becomes 0 and column 0
      // - 1 becomes (0 + 36 - 1) % 36 = 35.
      if (move[1] * direction > 0) {
         worm.cellY[0] = (worm.cellY[0] + 1) % gridCols;
      } else if (move[1] * direction < 0) {
         worm.cellY[0] = (worm.cellY[0] + gridCols - 1) % gridCols;
      }
      if (move[0] > 0) {
         worm.cellX[0]++;
         // Past the last row the head stays on it, jumps half way around (with 36 columns, column
         // 5 becomes 23), reverses direction and rewrites the caller's move so later steps head
         // back up the far side.
         if (worm.cellX[0] == gridRows) {
            //crossing the bottom pole
            worm.cellX[0]--;
            worm.cellY[0] = (worm.cellY[0] + halfCols) % gridCols;
            direction = -direction;
            move[0] = -1;
         }
      } else if (move[0] < 0) {
         worm.cellX[0]--;
         if (worm.cellX[0] == -1) {
            //crossing the top pole
            worm.cellX[0]++;
            worm.cellY[0] = (worm.cellY[0] + halfCols) % gridCols;
            direction = -direction;
            move[0] = 1;
         }
      }
      markArea(worm.cellX[0], worm.cellY[0], 0);
      boolean crashed = false;
      // With a shield counting down, the short-circuit skips checkSelfCollision altogether; frame
      // 3 is set only on a crash.
      if ((!shieldActive || shieldSeconds < 0) && (crashed = checkSelfCollision())) {
         worm.setFrame(3);
      }
      return crashed;
   }

   /**
    * Returns -1 when no insect was eaten, 0 when one was, and 1 when that meal leaves none to eat;
    * at most one insect is eaten per call. Points are 100 * (difficulty + 1) * comboCount, so a
    * third quick meal on difficulty 1 gives 100 * 2 * 3 = 600.
    */
   public final int checkInsectHit(long time) {
      if (time - lastEatTime > 2000L) {
         comboCount = 1;
      } else if (worm.frame == 2 && time - lastEatTime > 500L) {
         worm.setFrame(0);
      }
      for (int i = 0; i < insectCount; i++) {
         // Insects in state 2 or 3 cannot be eaten; mode 3 asks whether the head lies in the 3 by
         // 3 block around the insect.
         if (insects[i].isVisible && insects[i].state != 2 && insects[i].state != 3
               && markArea(insects[i].position_x, insects[i].position_y, 3)) {
            worm.setFrame(2);
            soundPlayer.play(soundEat, soundPlayer.volume, 1);
            // The first meal after a pause keeps comboCount at the 1 set above; each meal inside
            // 2000 ms adds one.
            if (time - lastEatTime < 2000L) {
               comboCount++;
            }
            lastEatTime = time;
            int points = 100 * (difficulty + 1) * comboCount;
            score += points;
            insectsLeft--;
            insects[i].kill(points, comboCount);
            worm.grow();
            if (insectsLeft == 0) {
               return 1;
            }
            return 0;
         }
      }
      return -1;
   }

   /**
    * A crash is the head on any other stored segment, two or more column jumps along the body,
    * stepping onto the stalk row from below it, or touching the enemy worm. One jump larger than a
    * neighbour is allowed for a pole crossing; a gap of gridCols - 1 is ordinary wrap-around and
    * does not count, so with 36 columns a gap of 18 is a jump but a gap of 35 is not.
    */
   public final boolean checkSelfCollision() {
      int jumps = 0;
      for (int i = 1; i <= worm.length + 1; i++) {
         if (worm.cellX[0] == worm.cellX[i] && worm.cellY[0] == worm.cellY[i]) {
            return true;
         }
         int gap;
         if ((gap = Math.abs(worm.cellY[i - 1] - worm.cellY[i])) > 1 && gap < gridCols - 1 && !warping) {
            jumps++;
         }
      }
      if (jumps > 1) {
         return true;
      }
      if (hasStalk && worm.cellX[0] == stalkRow && worm.cellX[1] == stalkRow + 1) {
         return true;
      }
      if (badWorm != null && badWorm.overlaps(worm, false)) {
         return true;
      }
      return false;
   }

   /**
    * Returns 1 for hole A, -1 for hole B and 0 for neither; exact compares the segment's cell with
    * the hole cells, otherwise markArea tests whether a hole lies in the block around it. Fruits
    * without holes always give 0.
    */
   public final int holeAt(int segment, boolean exact) {
      if (!hasHoles) {
         return 0;
      }
      if (exact) {
         if (worm.cellX[segment] == holeARow && worm.cellY[segment] == holeACol) {
            return 1;
         }
         if (worm.cellX[segment] == holeBRow && worm.cellY[segment] == holeBCol) {
            return -1;
         }
      } else {
         if (markArea(worm.cellX[segment], worm.cellY[segment], 4)) {
            return 1;
         }
         if (markArea(worm.cellX[segment], worm.cellY[segment], 5)) {
            return -1;
         }
      }
      return 0;
   }

   /**
    * Refuses a turn within two rows of the first pole or three rows of the last, where the column
    * shift of a pole crossing is near, and refuses a turn whose target cell is the segment right
    * behind the head. The target column follows moveWorm: with direction 1, right is column + 1.
    */
   public final boolean canTurnRight() {
      if (worm.cellX[0] < 2) {
         return false;
      }
      if (worm.cellX[0] > gridRows - 4) {
         return false;
      }
      int col = (worm.cellY[0] + 1) % gridCols;
      if (direction < 0) {
         col = (worm.cellY[0] + gridCols - 1) % gridCols;
      }
      if (worm.cellX[1] == worm.cellX[0] && worm.cellY[1] == col) {
         return false;
      }
      return true;
   }

   /**
    * Mirror of canTurnRight with the column step reversed.
    */
   public final boolean canTurnLeft() {
      if (worm.cellX[0] < 2) {
         return false;
      }
      if (worm.cellX[0] > gridRows - 4) {
         return false;
      }
      int col = (worm.cellY[0] + gridCols - 1) % gridCols;
      if (direction < 0) {
         col = (worm.cellY[0] + 1) % gridCols;
      }
      if (worm.cellX[1] == worm.cellX[0] && worm.cellY[1] == col) {
         return false;
      }
      return true;
   }

   /**
    * Checks the cell an up move would reach (row - direction in moveWorm's terms); across the pole
    * the target becomes the same edge row shifted halfCols. The move is refused only when the
    * segment behind the head already fills that cell.
    */
   public final boolean canMoveUp() {
      int row = worm.cellX[0];
      int col = worm.cellY[1];
      if (direction > 0) {
         if (--row == -1) {
            row = 0;
            col = (worm.cellY[0] + halfCols) % gridCols;
         }
      } else if (row < gridRows - 1) {
         row++;
      } else {
         col = (worm.cellY[0] + halfCols) % gridCols;
      }
      if (worm.cellX[1] == row && worm.cellY[1] == col) {
         return false;
      }
      return true;
   }

   /**
    * Same check for a down move, whose row step is + direction, again crossing the pole by
    * shifting halfCols.
    */
   public final boolean canMoveDown() {
      int row = worm.cellX[0];
      int col = worm.cellY[0];
      if (direction > 0) {
         row++;
         if (row == gridRows) {
            row = gridRows - 1;
            col = (worm.cellY[0] + halfCols) % gridCols;
         }
      } else if (row > 0) {
         row--;
      } else {
         col = (worm.cellY[0] + halfCols) % gridCols;
      }
      if (worm.cellX[1] == row && worm.cellY[1] == col) {
         return false;
      }
      return true;
   }

   /**
    * Left-pads with zeros to width; text already at least that long is returned unchanged, so
    * ("42", 5) gives "00042".
    */
   public final String padZeros(String text, int width) {
      String result = text;
      for (int i = 0; i < width - text.length(); i++) {
         result = "0" + result;
      }
      return result;
   }

   /**
    * Right-pads with spaces to width in the same way.
    */
   public final String padRight(String text, int width) {
      String result = text;
      for (int i = 0; i < width - text.length(); i++) {
         result = result + " ";
      }
      return result;
   }

   /**
    * Draws the insects-left counter and, beside it, a bar that empties over 2000 ms after the last
    * meal. With a bar 24 pixels wide, 1000 ms after a meal the filled part is 24 - 24 * 1000 /
    * 2000 = 12 pixels; the elapsed time is clamped so it never overfills or goes negative.
    */
   public final void drawTimerBar(Graphics g, int height) {
      int iconWidth = imageCache.imageWidth(imgStatusHead + 1) >> 1;
      int iconHeight = imageCache.imageHeight(imgStatusHead + 1) >> 1;
      // Addition binds tighter than the shift, so the whole sum is halved: icon width 8 and text
      // width 14 give (8 + 2 + 14) >> 1 = 12.
      int halfBar = iconWidth + 2 + imageCache.textWidth("00") >> 1;
      int barHeight = height >> 2;
      g.setColor(13056034);
      g.drawRect(gameCanvas.canvasWidth - 2 * halfBar - 1, height >> 1, 2 * halfBar, barHeight);
      int remaining = 2 * halfBar - Math.min(Math.max(
            (int) (2 * halfBar * Math.max(0L, System.currentTimeMillis() - lastEatTime) / 2000L), 0), 2 * halfBar);
      g.setColor(16711680);
      g.fillRect(gameCanvas.canvasWidth - 2 * halfBar, (height >> 1) + 1, remaining - 2, barHeight - 1);
      // This drawing code also changes state: once the level is cleared the counter is pinned to
      // zero.
      if (levelCleared) {
         insectsLeft = 0;
      }
      drawShadowText(g, padZeros("" + insectsLeft, 2), gameCanvas.canvasWidth - 1, 1, 24, false);
      int iconX = gameCanvas.canvasWidth - 2 * halfBar - 2;
      // The clip shows only the top-left quarter of the icon image.
      g.setClip(iconX, 1, iconWidth, iconHeight);
      imageCache.drawImage(imgStatusHead + 1, iconX, 1, 20);
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
   }

   /**
    * Shows the scissors points at bonusPopupY while updateBonuses moves that y up; it stops once
    * the tile is set to null.
    */
   public final void drawBonusPopup(Graphics g) {
      if (scissorsBonus != null && scissorsTaken) {
         drawShadowText(g, "" + scissorsBonus.points, gameCanvas.centerX, bonusPopupY, 3, true);
      }
   }

   /**
    * Draws the value of each insect in state 3 at the screen centre offset by the insect's
    * moveTimer and hideTimer, prefixed by its combo, e.g. "2X200" on difficulty 1.
    */
   public final void drawInsectValues(Graphics g) {
      for (int i = 0; i < insectCount; i++) {
         String text = "" + 100 * (difficulty + 1);
         if (insects[i].combo > 1) {
            text = insects[i].combo + "X" + text;
         }
         if (insects[i].isVisible && insects[i].state == 3) {
            drawShadowText(g, text, (int) (gameCanvas.centerX + insects[i].moveTimer),
                  (int) (gameCanvas.centerY - insects[i].hideTimer), 3, true);
         }
      }
   }

   public final void drawBonusTimer(Graphics g) {
      if (!shieldActive) {
         return;
      }
      if (shieldSeconds < 0) {
         return;
      }
      drawShadowText(g, padZeros("" + shieldSeconds, 2), gameCanvas.centerX, gameCanvas.centerY, 3, false);
   }

   /**
    * Loads the foreground strip for the current fruit and spreads enough tiles to cover the width
    * plus one, centred: a 240 pixel canvas with 64 pixel tiles needs 240 / 64 + 1 = 4 tiles, so
    * frontX = 120 - 128 = -8.
    */
   public final void loadFront() {
      imageCache.loadImage(imgStatusHead + 2, "/mesh/front_0" + frontIndex(fruitType) + ".png");
      frontWidth = imageCache.imageWidth(imgStatusHead + 2);
      frontCount = gameCanvas.canvasWidth / frontWidth + 1;
      frontX = gameCanvas.centerX - frontCount * frontWidth / 2;
   }

   public final void unloadFront() {
      imageCache.images[imgStatusHead + 2] = null;
   }

   /**
    * Tiles the foreground strip along the bottom edge; the smallest screen size uses a different
    * anchor.
    */
   public final void drawFront(Graphics g) {
      int anchor = 36;
      if (screenSize == 0) {
         anchor = 6;
      }
      for (int i = 0; i < frontCount; i++) {
         imageCache.drawImage(imgStatusHead + 2, frontX + i * frontWidth, gameCanvas.canvasHeight, anchor);
      }
   }

   /**
    * Draws the first quarter of the head image as the lives icon, then the lives count to its
    * right.
    */
   public final void drawLives(Graphics g) {
      int iconWidth = imageCache.imageWidth(imgStatusHead) >> 1;
      g.setClip(1, 1, iconWidth, imageCache.imageHeight(imgStatusHead) >> 1);
      imageCache.drawImage(imgStatusHead, 1, 1, 20);
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      drawShadowText(g, padZeros("" + lives, 2), 1 + iconWidth + 4, 1, 20, false);
   }

   /**
    * Popups and the shield timer appear only during play; the score, lives and timer bar always;
    * the centred message depends on phase (start, go, level cleared).
    */
   public final void drawHud(Graphics g) {
      if (phase == 2) {
         drawInsectValues(g);
         drawBonusPopup(g);
         drawBonusTimer(g);
      }
      short lineHeight = imageCache.lineSpacing[imageCache.fontIndex];
      drawLives(g);
      drawShadowText(g, padZeros("" + score, 5), gameCanvas.centerX, 1, 17, false);
      drawTimerBar(g, 2 * lineHeight);
      if (phase == 0) {
         drawShadowText(g, menuTexts[19], gameCanvas.centerX, gameCanvas.centerY, 3, false);
         return;
      }
      if (phase == 1) {
         drawShadowText(g, menuTexts[20], gameCanvas.centerX, gameCanvas.centerY, 3, false);
         return;
      }
      if (phase == 3) {
         drawShadowText(g, menuTexts[13], gameCanvas.centerX, gameCanvas.centerY, 3, false);
      }
   }

   /**
    * Stops every sound and opens the pause menu (menu 5); returns true when the player confirmed
    * quitting through it. The previous screen id comes back afterwards, and the menu music is
    * stopped when play resumes.
    */
   public final boolean pauseGame() {
      stopAllSounds();
      int prevScreen = screen;
      gameCanvas.resetFrameTimer();
      boolean quit = runMenu(5);
      screen = prevScreen;
      if (!quit) {
         soundPlayer.stop(soundMenu);
      }
      return quit;
   }

   /**
    * Vertical scrolling uses move[0] * direction so it follows the screen motion after a pole
    * crossing, while horizontal scrolling uses move[1] as is.
    */
   public final void scrollBackground(int[] move) {
      if (move[0] * direction < 0) {
         scrollUp();
      } else if (move[0] * direction > 0) {
         scrollDown();
      }
      if (move[1] < 0) {
         scrollLeft();
         return;
      }
      if (move[1] > 0) {
         scrollRight();
      }
   }

   /**
    * Moves the background crop and the foreground strip together by one pixel, and only while the
    * crop stays within twice its start offset and the strip's left edge is still off screen.
    */
   public final void scrollLeft() {
      boolean canCrop = clipX < 2 * savedClipX;
      boolean frontFits = frontX < 0;
      if (canCrop && frontFits) {
         clipX++;
         gameCanvas.colorBackground.setCrop(clipX, clipY, clipW, clipH);
         frontX++;
      }
   }

   /**
    * Mirror of scrollLeft, stopping when the crop reaches 0 or the strip's right edge would come
    * onto the screen.
    */
   public final void scrollRight() {
      boolean canCrop = clipX > 0;
      boolean frontFits = frontX + frontWidth * frontCount > gameCanvas.canvasWidth;
      if (frontFits && canCrop) {
         clipX--;
         gameCanvas.colorBackground.setCrop(clipX, clipY, clipW, clipH);
         frontX--;
      }
   }

   /**
    * Vertical crop shifts are bounded by 0 and twice the starting offset; the crop is reapplied
    * even when at the bound.
    */
   public final void scrollUp() {
      if (clipY < 2 * savedClipY) {
         clipY++;
      }
      gameCanvas.colorBackground.setCrop(clipX, clipY, clipW, clipH);
   }

   public final void scrollDown() {
      if (clipY > 0) {
         clipY--;
      }
      gameCanvas.colorBackground.setCrop(clipX, clipY, clipW, clipH);
   }

   /**
    * Places the scissors and shield tiles from a chain of gameCanvas.randomBelow calls, each
    * seeded from the previous value. The shield row is moved half the rows on, so with 30 rows a
    * pick of 4 becomes (4 + 15) % 30 = 19. shieldSeconds starts at -1, meaning no shield is
    * running.
    */
   public final void createBonuses() {
      scissorsTaken = false;
      shieldActive = false;
      int scissorsRow = gameCanvas.randomBelow(1000L, gridRows);
      int scissorsCol = gameCanvas.randomBelow(scissorsRow * 1000, gridCols);
      scissorsBonus = new BoardTile(this, 0, 16, 16, 1, 2, scissorsRow, scissorsCol);
      int shieldRow = (gameCanvas.randomBelow(scissorsCol * 1000, gridRows) + gridRows / 2) % gridRows;
      int shieldCol = gameCanvas.randomBelow(shieldRow * 1000, gridCols);
      shieldBonus = new BoardTile(this, 1, 16, 16, 2, 2, shieldRow, shieldCol);
      shieldSeconds = -1;
   }

   /**
    * Removes each bonus tile still present from the scene and drops the reference.
    */
   public final void disposeBonuses() {
      if (scissorsBonus != null) {
         scissorsBonus.removeFromScene();
         scissorsBonus = null;
      }
      if (shieldBonus != null) {
         shieldBonus.removeFromScene();
         shieldBonus = null;
      }
      if (extraBonus != null) {
         extraBonus.removeFromScene();
         extraBonus = null;
      }
   }

   /**
    * A tile whose animate call returns true counts as picked up. Scissors call worm.shrink with
    * half of Grub.maxLength and award 100 points per segment actually removed (5 segments give
    * 500), then raise a popup that rises 4 pixels per frame until it leaves the top. A shield
    * starts a 10 second countdown with a 200 ms visible and 100 ms hidden blink.
    */
   public final void updateBonuses(long time) {
      if (scissorsBonus != null) {
         if (!scissorsTaken) {
            if (scissorsBonus.animate(time)) {
               scissorsBonus.removeFromScene();
               scissorsTaken = true;
               soundPlayer.play(soundScissors, soundPlayer.volume, 1);
               int oldLength = worm.length;
               worm.shrink(Grub.maxLength / 2);
               int removed = oldLength - worm.length;
               scissorsBonus.points = removed * 100;
               score += scissorsBonus.points;
               bonusPopupY = gameCanvas.centerY;
            }
         } else {
            //the score popup floats upwards
            bonusPopupY -= 4;
            if (bonusPopupY < 0) {
               scissorsBonus = null;
            }
         }
      }
      if (shieldBonus != null && shieldBonus.animate(time)) {
         shieldBonus.removeFromScene();
         shieldActive = true;
         shieldBonus = null;
         soundPlayer.play(soundShield, soundPlayer.volume, 1);
         shieldSeconds = 10;
         blinkOnTime = 200L;
         blinkOffTime = 100L;
         blinkStamp = time;
         shieldSecondStamp = time;
      }
      if (extraBonus != null && extraBonus.animate(time)) {
         extraBonus.removeFromScene();
         extraBonus = null;
      }
   }

   /**
    * Toggles visibility on the blink durations and counts shield seconds each 1000 ms. At 5 and 0
    * both durations lose 50 ms (150/50, then 100/0). On the tick that reaches -1, -1 % 5 is -1 in
    * Java, so the else branch stops the shield sound; later calls take the early returns.
    */
   public final void updateBonusTimer(long time) {
      if (!shieldActive) {
         wormVisible = true;
         return;
      }
      if (shieldSeconds < 0) {
         wormVisible = true;
         return;
      }
      //the worm blinks while the shield is on
      if (wormVisible) {
         if (time - blinkStamp > blinkOnTime) {
            wormVisible = false;
            blinkStamp = time;
         }
      } else if (time - blinkStamp > blinkOffTime) {
         wormVisible = true;
         blinkStamp = time;
      }
      if (time - shieldSecondStamp > 1000L) {
         shieldSeconds--;
         if (shieldSeconds % 5 == 0) {
            blinkOnTime -= 50L;
            blinkOffTime -= 50L;
         } else if (shieldSeconds < 0) {
            soundPlayer.stop(soundShield);
         }
         shieldSecondStamp = time;
      }
   }

   /**
    * Plays one life on the loaded fruit and returns 0 after a crash, 1 after the last insect is
    * eaten, and -1 when the player quit through the pause menu. It resets the crop, camera, tilt
    * and worm, then loops once per frame: phase timing, input, view rotation, enemy worm, insects
    * and bonuses, meals, movement and extra lives, rendering, and the frame-rate limit.
    */
   public final int playAttempt() {
      clipX = savedClipX;
      clipY = savedClipY;
      int prevScreen = screen;
      screen = screenGame;
      gameCanvas.clearKeys();
      gameCanvas.clearBuffer();
      gameCanvas.resetFrameTimer();
      boolean finished = false;
      float cameraY = 180.0F;
      float cameraZ = 160.0F;
      setCamera(-45, 0.0F, cameraY, cameraZ);
      sceneTiltX = 0;
      sceneTiltY = 0;
      gameCanvas.meshes[0].setOrientation(sceneTiltX, 1.0F, 0.0F, 0.0F);
      gameCanvas.meshes[0].setOrientation(sceneTiltY, 0.0F, 1.0F, 0.0F);
      gameCanvas.meshes[0].setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      // The start row comes from the fruit's StartRow stop; the start column from the ring a
      // quarter of the way round plus one, e.g. ringStops[5] with 16 rings.
      int headRow = toRow(pointStops[startRow]);
      int headCol = toCol(ringStops[ringCount / 4 + 1]);
      yawAngle = 360 * (worm.cellY[0] - headCol) / gridCols;
      worm.place(headRow, headCol, 2, worm.cellY[0]);
      // The worm grows by one per insect, so exactly enough insects are set to reach Grub.maxLength.
      insectsLeft = Grub.maxLength - worm.length + 1;
      resetInsects();
      // Each attempt begins moving down the rows (move[0] = 1) with direction 1; the array is kept
      // between frames, so the worm keeps moving without input.
      int[] move = new int[2];
      move[0] = 1;
      move[1] = 0;
      direction = 1;
      flipped = false;
      pitchAngle = 0;
      yawAngle = 0;
      lastYaw = 0;
      warpPending = false;
      warping = false;
      boolean crashed = false;
      badWorm = null;
      int hitResult = -1;
      boolean quit = false;
      phase = 0;
      long phaseStamp = System.currentTimeMillis();
      levelCleared = false;
      // Backdating the last meal by 4000 ms makes the combo restart at 1 and the timer bar start
      // empty.
      lastEatTime = System.currentTimeMillis() - 4000L;
      worm.setFrame(0);
      createBonuses();
      boolean announced = false;
      wormVisible = true;
      while (!finished) {
         gameCanvas.continueGame();
         long now = System.currentTimeMillis();
         //"get ready" and "go" before the worm starts
         if (phase < 2) {
            // Each start phase plays its sound once 750 ms in and moves on after 1500 ms.
            if (!announced && now - phaseStamp > 750L) {
               if (phase == 0) {
                  soundPlayer.play(soundGetReady, soundPlayer.volume, 1);
               } else {
                  soundPlayer.play(soundGo, soundPlayer.volume, 1);
               }
               announced = true;
            } else if (now - phaseStamp > 1500L) {
               phase++;
               phaseStamp = now;
               announced = false;
            }
         }
         if (phase == 2) {
            // Only one key is handled per frame; turns are refused near the poles, into the neck,
            // or when the head is next to a hole.
            if (isBackPressed()) {
               gameCanvas.clearKeys();
               quit = pauseGame();
               finished |= quit;
            } else if (gameCanvas.gameActionDown[Canvas.RIGHT]) {
               if (canTurnRight() && holeAt(0, false) == 0) {
                  move[0] = 0;
                  move[1] = 1;
               }
            } else if (gameCanvas.gameActionDown[Canvas.LEFT]) {
               if (canTurnLeft() && holeAt(0, false) == 0) {
                  move[0] = 0;
                  move[1] = -1;
               }
            } else if (gameCanvas.gameActionDown[Canvas.DOWN]) {
               if (canMoveDown() && holeAt(0, false) == 0) {
                  move[1] = 0;
                  move[0] = direction;
               }
            } else if (gameCanvas.gameActionDown[Canvas.UP] && canMoveUp() && holeAt(0, false) == 0) {
               move[1] = 0;
               move[0] = -direction;
            }
            scrollBackground(move);
         }
         farCellCount = 0;
         // Rotates the fruit so the head cell faces the camera; this call can also move the head
         // through a hole.
         updateView(worm.cellX[0], worm.cellY[0], move, headRow, headCol, transformedVertices);
         // The enemy worm is created on the first frame, even during the start phases, opposite
         // the start column.
         if (badWorm == null) {
            createBadWorm(headCol);
         } else if (phase == 2) {
            boolean badHit;
            // On an enemy hit the view centres on the enemy's head; since crashed is set before
            // the movement step, the attempt ends this same frame without moving.
            if (badHit = updateBadWorm(now)) {
               updateView(badWorm.cellX[0], badWorm.cellY[0], move, headRow, headCol, transformedVertices);
            }
            crashed |= badHit;
         }
         if (phase == 2) {
            updateInsects(now);
            updateBonuses(now);
            updateBonusTimer(now);
         }
         if (hasHoles) {
            updateHoleVisibility();
         }
         worm.setVisible(wormVisible);
         // The flags are: head on a hole, segment 1 on a hole while not warping, and head above
         // the fruit's row limit.
         worm.refresh(holeAt(0, true) != 0, !warping && holeAt(1, true) != 0, worm.cellX[0] < rowLimit());
         if (phase == 2) {
            // The final meal switches to phase 3 but the worm still moves this frame.
            if ((hitResult = checkInsectHit(now)) == 1) {
               phase = 3;
               soundPlayer.play(soundWellDone, soundPlayer.volume, 1);
               phaseStamp = now;
               levelCleared = true;
            }
            // A crash from moveWorm is acted on in the next frame, after one more render.
            if (!crashed) {
               crashed = moveWorm(move, now);
            } else {
               finished = true;
            }
            checkExtraLife();
         } else if (phase == 3 && now - phaseStamp > 2500L) {
            finished = true;
         }
         // && binds tighter than ||, so a cleared level renders even when drawing is otherwise
         // off.
         if (gameCanvas.drawEnabled && !quit || hitResult == 1) {
            gameCanvas.renderScene(gameCanvas.bufferGraphics);
            gameCanvas.flushRepaint();
         }
         gameCanvas.limitFrameRate(100);
      }
      // A crash plays the crash animation then waits 1000 ms; a clear disposes the enemy; only the
      // quit path restores the previous screen id.
      disposeBonuses();
      if (!quit) {
         if (crashed) {
            playCrash();
            gameCanvas.waitMillis(1000);
            return 0;
         }
         if (hitResult == 1) {
            badWorm.dispose();
            badWorm = null;
            return 1;
         }
      }
      screen = prevScreen;
      return -1;
   }

   /**
    * In the campaign, grants one life each time score reaches (extraLives + 1) * (5000 + 2000 *
    * difficulty): on difficulty 1 at 7000, 14000 and so on, at most one per call.
    */
   public final void checkExtraLife() {
      //add an extra life for certain scores gained
      if (!campaignMode) {
         return;
      }
      if ((extraLives + 1) * (5000 + difficulty * 2000) <= score) {
         extraLives++;
         lives++;
         soundPlayer.play(soundExtra, soundPlayer.volume, 1);
      }
   }

   /**
    * Repeats render frames until worm.advance returns true, then disposes the enemy; it needs
    * badWorm to exist, which playAttempt ensures from its first frame.
    */
   public final void playCrash() {
      boolean done = false;
      worm.enterAir();
      soundPlayer.play(soundCrash, soundPlayer.volume, 1);
      while (!done) {
         gameCanvas.continueGame();
         done = worm.advance();
         gameCanvas.renderScene(gameCanvas.bufferGraphics);
         gameCanvas.flushRepaint();
         gameCanvas.limitFrameRate(100);
      }
      worm.exitAir();
      badWorm.dispose();
      badWorm = null;
   }

   /**
    * Each mode lasts badWormModeInterval and the enemy moves once every badWormMoveInterval within
    * it, reporting a hit only on those move ticks and only without a running shield. When the mode
    * expires, or none is set, the next is (mode + 1 + 2r) % 4 for the random r, so mode 1 with r =
    * 1 becomes 0.
    */
   public final boolean updateBadWorm(long time) {
      badWorm.update(time);
      boolean hit = false;
      if (time - badWormModeStamp <= badWormModeInterval && badWormMode != -1) {
         if (time - badWormMoveStamp > badWormMoveInterval) {
            badWormMode = badWorm.move(badWormMode, worm.cellY[0]);
            badWormMoveStamp = time;
            if (!shieldActive || shieldSeconds < 0) {
               hit = badWorm.overlaps(worm, false);
            }
         }
      } else {
         badWormMode = (badWormMode + 1 + 2 * gameCanvas.randomBelow(time, 2)) % 4;
         badWormModeStamp = time;
      }
      return hit;
   }

   /**
    * An insect that turns invisible during its update lets relocateInsect bring a hidden one back,
    * if more insects remain to be eaten.
    */
   public final void updateInsects(long time) {
      for (int i = 0; i < insectCount; i++) {
         if (insects[i].isVisible) {
            insects[i].update(i, worm.cellY[0], time);
            if (!insects[i].isVisible) {
               relocateInsect(false);
            }
         }
      }
   }

   /**
    * Turns the opaque and tile layers so the cell (row, col) appears in front of the camera,
    * optionally writing mesh 0's transformed vertices to out. Yaw is the column offset times 360 /
    * gridCols, pitch the row offset times 180 / gridRows. Once flipped, the row offset is mirrored
    * across the pole: with 30 rows, start row 4 and row 29, it is (60 - 29 - 4 - 1) = 26, a pitch
    * of 26 * 6 = 156, and it keeps growing as the head moves back through the rows.
    */
   public final void updateView(int row, int col, int[] move, int originRow, int originCol, float[] out) {
      float colStep = 360 / gridCols;
      // A pending warp moves the head onto the hole it is not on, turns the head, and sets
      // warping.
      if (warpPending) {
         if (holeAt(0, true) > 0) {
            worm.cellY[0] = col = holeBCol;
            worm.cellX[0] = row = holeBRow;
            setHeadAngle(move);
         } else {
            worm.cellY[0] = col = holeACol;
            worm.cellX[0] = row = holeARow;
            setHeadAngle(move);
         }
         warping = true;
      }
      int colOffset = (col - originCol + gridCols) % gridCols;
      float rowStep = 180 / gridRows;
      int rowOffset;
      if (!flipped) {
         rowOffset = row - originRow;
      } else {
         rowOffset = gameCanvas.sign(gridRows - originRow) * (2 * gridRows - row - originRow - 1);
      }
      yawAngle = (int) (colOffset * colStep);
      pitchAngle = (int) (rowOffset * rowStep);
      int turn;
      // A yaw change within one column step of 180 degrees means the head crossed a pole, so
      // flipped toggles; nothing toggles while the head is next to a hole.
      if ((turn = (yawAngle - lastYaw + 360) % 360) >= 180.0F - colStep && turn <= 180.0F + colStep
            && holeAt(0, false) == 0) {
         flipped = !flipped;
      }
      if (!flipped) {
         int angle = -yawAngle;
         // setOrientation resets each layer's rotation, so the pitch applied below is composed on
         // top of a fresh yaw every frame.
         gameCanvas.opaqueLayer.setOrientation(angle, 0.0F, 1.0F, 0.0F);
         gameCanvas.tileLayer.setOrientation(angle, 0.0F, 1.0F, 0.0F);
      } else {
         int angle = 180 - yawAngle;
         gameCanvas.opaqueLayer.setOrientation(angle, 0.0F, 1.0F, 0.0F);
         gameCanvas.tileLayer.setOrientation(angle, 0.0F, 1.0F, 0.0F);
      }
      lastYaw = yawAngle;
      gameCanvas.opaqueLayer.preRotate(-pitchAngle, 1.0F, 0.0F, 0.0F);
      gameCanvas.tileLayer.preRotate(-pitchAngle, 1.0F, 0.0F, 0.0F);
      if (out != null) {
         Transform transform = new Transform();
         gameCanvas.opaqueLayer.getCompositeTransform(transform);
         // The 4-component output keeps w for each vertex, which is why transformedVertices holds
         // four floats per vertex.
         transform.transform(gameCanvas.meshes[0].getVertexBuffer().getPositions(null), out, true);
      }
   }

   private void setCamera(int pitch, float x, float y, float z) {
      gameCanvas.perspectiveCamera.setTranslation(x, y, z);
      gameCanvas.perspectiveCamera.setOrientation(pitch, 1.0F, 0.0F, 0.0F);
   }

   /**
    * Builds an appearance with the given blending and an alpha threshold; depth writes are turned
    * off for one blending value. A file name adds a texture, loaded directly or recoloured through
    * the imgTemp slot when paletteData is given, plus a polygon mode; a failed load leaves the
    * appearance without texture. A colour of -1 skips the material.
    */
   public Appearance CreateStandardAppearance(String fileName, int blending, int color, byte[] paletteData) {
      boolean depthWrite = blending != 64;
      Appearance appearance = new Appearance();
      CompositingMode mode = new CompositingMode();
      mode.setBlending(blending);
      mode.setAlphaThreshold(0.1F);
      mode.setDepthWriteEnable(depthWrite);
      appearance.setCompositingMode(mode);
      Image image = null;
      if (fileName != null) {
         if (paletteData == null) {
            try {
               image = Image.createImage(fileName);
            } catch (IOException e) {
               System.out.println("texture loading failed: " + fileName);
            }
         } else {
            // Paletted loads pass through the shared imgTemp slot, so each one overwrites the
            // previous image there.
            imageCache.loadPalettedImage(imgTemp, fileName, paletteData, 1);
            image = imageCache.images[imgTemp];
         }
         if (image != null) {
            Texture2D texture = new Texture2D(new Image2D(100, image));
            texture.setWrapping(241, 240);
            texture.setBlending(227);
            texture.setFiltering(208, 210);
            appearance.setTexture(0, texture);
         }
         PolygonMode polygonMode = new PolygonMode();
         polygonMode.setWinding(168);
         polygonMode.setPerspectiveCorrectionEnable(false);
         appearance.setPolygonMode(polygonMode);
      }
      if (color != -1) {
         Material material = new Material();
         material.setColor(1024, color);
         appearance.setMaterial(material);
      }
      return appearance;
   }

   /**
    * Writes four (u, v) pairs in the vertex order CreateFlatBlock uses, corners (x, y), (x, y +
    * h), (x + w, y), (x + w, y + h), so eight shorts from offset must be free.
    */
   public void SetTexel(short u0, short v0, short u1, short v1, short[] coords, int offset) {
      coords[offset] = u0;
      offset++;
      coords[offset] = v0;
      offset++;
      coords[offset] = u0;
      offset++;
      coords[offset] = v1;
      offset++;
      coords[offset] = u1;
      offset++;
      coords[offset] = v0;
      offset++;
      coords[offset] = u1;
      offset++;
      coords[offset] = v1;
   }

   /**
    * Same vertex order as SetTexel but with the corners turned a quarter: moving along x changes v
    * and moving along y lowers u.
    */
   public void SetTexelRotated(short u0, short v0, short u1, short v1, short[] coords, int offset) {
      coords[offset] = u1;
      offset++;
      coords[offset] = v0;
      offset++;
      coords[offset] = u0;
      offset++;
      coords[offset] = v0;
      offset++;
      coords[offset] = u1;
      offset++;
      coords[offset] = v1;
      offset++;
      coords[offset] = u0;
      offset++;
      coords[offset] = v1;
   }

   /**
    * Returns whether a cell is close to the viewing cell and counts every far cell in
    * farCellCount. Column distance is cyclic: with 36 columns, columns 2 and 34 are min(36 - 32,
    * 32) = 4 apart. Once the columns are a quarter turn or more apart, the row distance is
    * measured over the nearer pole instead of straight.
    */
   public final boolean isVisibleFrom(int row, int col, int viewRow, int viewCol) {
      int colDiff;
      int colDist;
      if ((colDiff = col - viewCol) < 0) {
         colDist = Math.min(gridCols + colDiff, -colDiff);
      } else {
         colDist = Math.min(gridCols - colDiff, colDiff);
      }
      int rowDist = Math.abs(row - viewRow);
      if (colDist >= halfCols >> 1) {
         rowDist = Math.min(2 * gridRows - row - viewRow - 1, row + viewRow + 1);
      }
      boolean near;
      if (!(near = rowDist < minRowGap || colDist < minColGap)) {
         farCellCount++;
      }
      return near;
   }

   /**
    * Places and turns a mesh so it sits on the fruit at a cell, raised by lift along the face
    * normal, optionally writing the transformed vertices to out. The cell becomes an arc and a
    * length, then a ring, profile point, vertex and normal; the position interpolates along the
    * profile by pointFraction and towards the same point one ring further by ringFraction.
    */
   public final void placeOnSurface(Mesh mesh, int row, int col, int angle, float lift, float[] out) {
      short arc = colToArc(col);
      short length = rowToLength(row);
      int ring = ringIndex(arc);
      int point = pointIndex(length);
      int vertex = vertexIndex(ring, point);
      int normal = normalIndex(ring, point);
      float nx = faceNormals[normal][0];
      float ny = faceNormals[normal][1];
      float nz = faceNormals[normal][2];
      mesh.setTranslation(0.0F, 0.0F, 0.0F);
      int relativeAngle = (angle + 360 - yawAngle) % 360;
      // A normal along the y axis has no horizontal part, so the mesh is flipped about z or x
      // depending on which quarter its angle falls in, then spun about y.
      if (nx == 0.0F && nz == 0.0F) {
         if (relativeAngle > 45 && relativeAngle < 135 || relativeAngle > 225 && relativeAngle < 315) {
            mesh.setOrientation(180.0F, 0.0F, 0.0F, 1.0F);
         } else {
            mesh.setOrientation(180.0F, 1.0F, 0.0F, 0.0F);
         }
         mesh.postRotate(angle, 0.0F, ny, 0.0F);
      } else {
         // Rotating by -acos(ny) about (-nz, 0, nx) equals rotating +acos(ny) about y cross n,
         // which turns the mesh's up axis onto the normal.
         mesh.setOrientation(-(float) (gameCanvas.acos(ny) * 180.0F / 3.141592653589793), -nz, 0.0F, nx);
         mesh.preRotate(angle, nx, ny, nz);
      }
      int nextRing = (ring + 1) % ringCount;
      float ringFraction;
      // Only arcs not past the first stop land on the last ring; the arc is shifted by that ring's
      // stop and the span of the previous ring is used, so arc 0 gives fraction 0.
      if (nextRing == 0) {
         if (arc < ringStops[ring]) {
            arc += ringStops[ring];
         }
         ringFraction = (float) (arc - ringStops[ring]) / (ringStops[ring] - ringStops[ring - 1]);
      } else {
         ringFraction = (float) (arc - ringStops[ring]) / (ringStops[nextRing] - ringStops[ring]);
      }
      float pointFraction;
      int nextVertex;
      int oppositeNext;
      int opposite;
      // Vertex 0 is the first pole: the fraction is measured from it to the first ring point
      // unless forcedFraction overrides it, and the partner vertex one ring on is wrapped back
      // into range.
      if (vertex == 0) {
         pointFraction = (float) length / pointStops[1];
         if (forcedFraction >= 0.0F) {
            pointFraction = forcedFraction;
         }
         if ((oppositeNext = (nextVertex = vertexIndex(ring, 1)) + pointsPerRing - 2) >= vertexCount) {
            oppositeNext = oppositeNext - vertexCount + 2;
         }
         opposite = 0;
      } else {
         int nextPoint = (point + 1) % pointsPerRing;
         pointFraction = (float) (length - pointStops[point]) / (pointStops[nextPoint] - pointStops[point]);
         // Indices past the last vertex fold back over the seam: with 155 vertices and 9 per ring,
         // 150 + 9 = 159 becomes 159 - 155 + 2 = 6.
         if ((opposite = vertex + pointsPerRing - 2) >= vertexCount) {
            opposite = opposite - vertexCount + 2;
         }
         // When the next profile point is the last pole, vertex 1 serves as the next vertex for
         // both rings.
         if (nextPoint == pointsPerRing - 1) {
            oppositeNext = 1;
            nextVertex = 1;
         } else {
            if ((nextVertex = vertex + 1) % (pointsPerRing - 2) == 2) {
               nextVertex = 1;
            }
            if ((oppositeNext = opposite + 1) % (pointsPerRing - 2) == 2) {
               oppositeNext = 1;
            }
         }
      }
      // Profile points share one height across rings, so y needs only the profile interpolation; x
      // and z also blend towards the next ring and are scaled down at the end.
      short y = (short) ((vertices[vertex * 3 + 1] + pointFraction * (vertices[nextVertex * 3 + 1] - vertices[vertex * 3 + 1])) / fixedScale);
      short x0 = (short) (vertices[vertex * 3] + pointFraction * (vertices[nextVertex * 3] - vertices[vertex * 3]));
      short z0 = (short) (vertices[vertex * 3 + 2] + pointFraction * (vertices[nextVertex * 3 + 2] - vertices[vertex * 3 + 2]));
      short x1 = (short) (vertices[opposite * 3] + pointFraction * (vertices[oppositeNext * 3] - vertices[opposite * 3]));
      short z1 = (short) (vertices[opposite * 3 + 2] + pointFraction * (vertices[oppositeNext * 3 + 2] - vertices[opposite * 3 + 2]));
      mesh.setTranslation((short) ((short) ((x0 + ringFraction * (x1 - x0)) / fixedScale) + lift * nx),
            (short) (y + lift * ny), (short) ((short) ((z0 + ringFraction * (z1 - z0)) / fixedScale) + lift * nz));
      if (out != null) {
         Transform transform = new Transform();
         mesh.getCompositeTransform(transform);
         transform.transform(mesh.getVertexBuffer().getPositions(null), out, true);
      }
   }

   /**
    * Row limit passed to worm.refresh for fruits 5, 6 and 8; other fruits return gridRows, which
    * every valid row is below.
    */
   public final int rowLimit() {
      if (fruitType == 5) {
         return gridRows - 8;
      }
      if (fruitType == 6) {
         return gridRows - 6;
      }
      if (fruitType == 8) {
         return gridRows - 6;
      }
      return gridRows;
   }

   /**
    * Creates an insect at a cell, makes it render and marks its block as occupied.
    */
   public final void addInsect(int row, int col, Appearance appearance) {
      if (insectCount == maxInsects - 1) {
         System.out.println("Too many insects created!");
         return;
      }
      insects[insectCount] = new Walker(this, appearance, row, col, 2, 2, 12.0F, 12.0F, worm.cellY[0]);
      insects[insectCount].mesh.setRenderingEnable(true);
      markArea(row, col, 0);
      insectCount++;
   }

   /**
    * Revives the first free insect (eaten ones when fromEaten, hidden ones otherwise) only if
    * fewer insects are active than remain to be eaten. The new row mirrors the old one plus a
    * small random step, clamped to 4 through gridRows - 5: with 30 rows, row 10 and step 1 give
    * (29 - 10 + 1 + 30) % 30 = 20. The column moves half way round, and the position then slides
    * forward, wrapping rows back to 4, until its block is unoccupied.
    */
   public final void relocateInsect(boolean fromEaten) {
      int free = -1;
      int busy = 0;
      int maxRow = gridRows - 5;
      for (int i = 0; i < insectCount; i++) {
         if (fromEaten) {
            if (free == -1 && insects[i].state == 3) {
               free = i;
            }
            if (insects[i].state != 3) {
               busy++;
            }
         } else {
            if (free == -1 && !insects[i].isVisible) {
               free = i;
            }
            if (insects[i].isVisible) {
               busy++;
            }
         }
      }
      boolean enough = insectsLeft <= busy;
      if (free > -1 && !enough) {
         int row = Math.min(Math.max((gridRows - 1 - insects[free].position_x + gameCanvas.randomBelow(free * 1000, 3) + gridRows) % gridRows, 4), maxRow);
         int col = (insects[free].position_y + halfCols + gameCanvas.randomBelow((insectCount - 1 - free) * 1000, 3) + gridCols) % gridCols;
         //look for a free spot
         while (markArea(row, col, 2)) {
            col++;
            if (col == gridCols) {
               if (++row > maxRow) {
                  row = 4;
               }
               col = 0;
            }
         }
         insects[free].revive();
         insects[free].setPosition(row, col, 4.0F, worm.cellY[0]);
         markArea(row, col, 0);
      }
   }

   /**
    * Waits, polling every 100 ms, until the star key is down, then reloads the sounds that
    * pauseApp released and leaves message mode.
    */
   public final void resumeGame() {
      gameCanvas.flushRepaint();
      for (boolean pressed = false; !pressed; pressed = gameCanvas.isKeyDown(Canvas.KEY_STAR)) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {}
      }
      gameCanvas.clearKeys();
      loadSounds();
      gameCanvas.messageMode = false;
      gameCanvas.flushRepaint();
   }

   //mode 0 marks, 1 clears, 2 tests occupation, 3/6/7 test the worm head, 4/5 test the holes
   public final boolean markArea(int row, int col, int mode) {
      boolean reversed = false;
      int r;
      if ((r = row - markRadiusRows) < 0) {
         reversed = true;
         r = -(r + 1);
         if ((col += halfCols) >= gridCols) {
            col -= gridCols;
         }
      }
      for (int i = 0; i <= 2 * markRadiusRows; i++) {
         int c;
         if ((c = col - markRadiusCols) < 0) {
            c += gridCols;
         }
         for (int j = 0; j <= 2 * markRadiusCols; j++) {
            if (mode == 0) {
               occupied[r][c] = true;
            } else if (mode == 1) {
               occupied[r][c] = false;
            } else if (mode == 2) {
               if (occupied[r][c]) {
                  return true;
               }
            } else if (mode != 3 && mode != 6 && mode != 7) {
               if (mode == 4) {
                  if (holeARow == r && holeACol == c) {
                     return true;
                  }
               } else if (mode == 5 && holeBRow == r && holeBCol == c) {
                  return true;
               }
            } else if (worm.cellX[0] == r && worm.cellY[0] == c) {
               return true;
            }
            c++;
            if (c == gridCols) {
               c = 0;
            }
         }
         if (!reversed) {
            r++;
            if (r == gridRows) {
               reversed = true;
               r = gridRows - 1;
               if ((col += halfCols) >= gridCols) {
                  col -= gridCols;
               }
            }
         } else if (--r < 0) {
            reversed = false;
            r = 0;
            if ((col -= halfCols) < 0) {
               col += gridCols;
            }
         }
      }
      return false;
   }

   /**
    * Each hole mesh renders only while isVisibleFrom judges it near the head.
    */
   public final void updateHoleVisibility() {
      gameCanvas.meshes[100].setRenderingEnable(isVisibleFrom(holeARow, holeACol, worm.cellX[0], worm.cellY[0]));
      gameCanvas.meshes[101].setRenderingEnable(isVisibleFrom(holeBRow, holeBCol, worm.cellX[0], worm.cellY[0]));
   }

   /**
    * Builds a 16 by 16 quad lying flat (upright false puts it in the x-z plane), adds it to the
    * tile layer and places it on the cell 2 units out along the normal.
    */
   public final Mesh createHole(int row, int col) {
      float width = 16.0F;
      float height = 16.0F;
      Appearance appearance = CreateStandardAppearance("/mesh/hole.png", 68, -1, null);
      Mesh mesh = CreateFlatBlock(-width / 2.0F, -height / 2.0F, 0.0F, width, height, false, 1, 1);
      mesh.setAppearance(0, appearance);
      gameCanvas.tileLayer.addChild(mesh);
      placeOnSurface(mesh, row, col, 0, 2.0F, null);
      return mesh;
   }

   /**
    * Builds the player worm at Grub.minLength, so applyDifficulty must already have set that
    * length.
    */
   public final void createWorm() {
      Appearance head = CreateStandardAppearance("/mesh/head.png", 68, -1, null);
      Appearance body = CreateStandardAppearance("/mesh/grub.png", 68, -1, null);
      Appearance tail = CreateStandardAppearance("/mesh/tail.png", 68, -1, null);
      worm = new Grub(this, Grub.minLength, wormWidth, wormDepth, head, body, tail, 2, 2);
      addLoadProgress(20);
   }

   /**
    * Several fruits share a palette file; an unknown fruit gives an empty name.
    */
   public final String paletteFile(int fruit) {
      if (fruit == 0) {
         return "/mesh/palette_0.act";
      }
      if (fruit == 1) {
         return "/mesh/palette_1.act";
      }
      if (fruit == 2) {
         return "/mesh/palette_3.act";
      }
      if (fruit == 3) {
         return "/mesh/palette_0.act";
      }
      if (fruit == 4) {
         return "/mesh/palette_1.act";
      }
      if (fruit == 5) {
         return "/mesh/palette_4.act";
      }
      if (fruit == 6) {
         return "/mesh/palette_1.act";
      }
      if (fruit == 7) {
         return "/mesh/palette_0.act";
      }
      if (fruit == 8) {
         return "/mesh/palette_3.act";
      }
      if (fruit == 9) {
         return "/mesh/palette_4.act";
      }
      return "";
   }

   /**
    * Loads the fruit's palette into the shared palette array, recolours the enemy textures with it
    * and places the enemy opposite the given column at row minRowGap + 2 - r; with 30 rows,
    * minRowGap is 15, so r = 1 gives row 16.
    */
   public final void createBadWorm(int col) {
      imageCache.loadPalette(paletteFile(fruitType), palette);
      Appearance head = CreateStandardAppearance("/mesh/bad_head.png", 68, -1, palette);
      Appearance body = CreateStandardAppearance("/mesh/bad_grub.png", 68, -1, palette);
      Appearance tail = CreateStandardAppearance("/mesh/bad_tail.png", 68, -1, palette);
      badWorm = new Grub(this, badWormLength, wormWidth, wormDepth, head, body, tail, 1, 2);
      int row = minRowGap + (2 - gameCanvas.randomBelow(0L, 4));
      int badCol = (col + halfCols) % gridCols;
      badWorm.place(row, badCol, 1, worm.cellY[0]);
   }

   /**
    * Builds one quad as a four-vertex triangle strip: upright in the x-y plane at depth z,
    * otherwise lying in the x-z plane at height z. Corner values are cast to short, dropping
    * fractions. Texture coordinates run from 0 to 1000 / uTiles and 1000 / vTiles, which the 0.001
    * scale turns into 0 to 1 / uTiles and 1 / vTiles.
    */
   public Mesh CreateFlatBlock(float x, float y, float z, float width, float height, boolean upright, int vTiles, int uTiles) {
      short[] positions;
      if (upright) {
         positions = new short[]{(short) x, (short) y, (short) z, (short) x,
               (short) (y + height), (short) z, (short) (x + width), (short) y,
               (short) z, (short) (x + width), (short) (y + height), (short) z};
      } else {
         positions = new short[]{(short) x, (short) z, (short) y, (short) x, (short) z,
               (short) (y + height), (short) (x + width), (short) z, (short) y,
               (short) (x + width), (short) z, (short) (y + height)};
      }
      VertexArray positionArray = new VertexArray(positions.length / 3, 3, 2);
      positionArray.set(0, positions.length / 3, positions);
      // The shared fullTexCoords is filled here and copied into the vertex array at once, so its
      // contents must not be relied on afterwards.
      SetTexel((short) 0, (short) 0, (short) (1000 / uTiles), (short) (1000 / vTiles), GameCanvas.fullTexCoords, 0);
      VertexArray texArray = new VertexArray(GameCanvas.fullTexCoords.length / 2, 2, 2);
      texArray.set(0, GameCanvas.fullTexCoords.length / 2, GameCanvas.fullTexCoords);
      int[] indices = {0, 1, 2, 3};
      int[] lengths = {4};
      TriangleStripArray strips = new TriangleStripArray(indices, lengths);
      VertexBuffer buffer = new VertexBuffer();
      buffer.setPositions(positionArray, 1.0F, null);
      buffer.setTexCoords(0, texArray, flat_tex_factor, flat_tex_bias);
      return new Mesh(buffer, strips, null);
   }

   /**
    * These four convert between grid cells and arc or profile lengths in proportion, with integer
    * division truncating: length 70 with a last stop of 200 and 30 rows gives row 10.
    */
   public final int toRow(short length) {
      return length * gridRows / pointStops[pointsPerRing - 1];
   }

   public final int toCol(short arc) {
      return arc * gridCols / ringStops[ringCount - 1];
   }

   public final short colToArc(int col) {
      return (short) (col * ringStops[ringCount - 1] / gridCols);
   }

   public final short rowToLength(int row) {
      return (short) (row * pointStops[pointsPerRing - 1] / gridRows);
   }

   /**
    * Returns the highest ring up to ringCount - 2 whose stop the arc passes; an arc not past the
    * first stop returns the last ring.
    */
   public final int ringIndex(int arc) {
      for (int i = ringCount - 2; i >= 0; i--) {
         if (arc > ringStops[i]) {
            return i;
         }
      }
      return ringCount - 1;
   }

   /**
    * Returns the highest profile point up to pointsPerRing - 2 whose stop the length passes, else
    * 0.
    */
   public final int pointIndex(int length) {
      for (int i = pointsPerRing - 2; i >= 0; i--) {
         if (length > pointStops[i]) {
            return i;
         }
      }
      return 0;
   }

   /**
    * Point 0 is the pole vertex; other points index the ring's block, which starts at 2 + ring *
    * (pointsPerRing - 2): 11 points, ring 3 and point 4 give 2 + 27 + 3 = 32. Results are clamped
    * to the last vertex.
    */
   public final int vertexIndex(int ring, int point) {
      int base = 2 + ring * (pointsPerRing - 2);
      if (point > 0) {
         return Math.min(base + point - 1, vertexCount - 1);
      }
      return 0;
   }

   public final int vertexAt(int row, int col) {
      short arc = colToArc(col);
      short length = rowToLength(row);
      return vertexIndex(ringIndex(arc), pointIndex(length));
   }

   /**
    * A ring's strip has one triangle per strip slot, so a profile point beyond the pole maps to
    * triangle 2 * point - 1 in its ring.
    */
   public final int normalIndex(int ring, int point) {
      int base = ring * normalsPerRing;
      if (point == 0) {
         return base;
      }
      return base + (2 * point - 1);
   }

   /**
    * Splits the circumference at the mean radius into equal ring stops and lays cumulative profile
    * lengths into pointStops, weighting the early segments by min(growth * i, 1); growth 0.3
    * weights segments 1 to 3 by 0.3, 0.6 and 0.9. The grid is about one cell per 6 units: a length
    * of 200 gives 33 rows, raised to 36, and a circumference of 251 gives 41 columns, raised to
    * 45. Because of that, the integer steps 360 / gridCols and 180 / gridRows in updateView come
    * out exact.
    */
   public final void buildGrid(short[][] profile, int rings, float growth) {
      int points = profile.length;
      ringStops = new short[rings];
      pointStops = new short[points];
      float radiusSum = 0.0F;
      for (int i = 0; i < points; i++) {
         radiusSum += Math.abs(profile[i][0]);
      }
      float circumference;
      // The mean radius is truncated to a short before the circumference is taken.
      float ringStep = (circumference = (float) (6.283185307179586 * (short) (radiusSum / points))) / rings;
      for (int i = 0; i < rings; i++) {
         ringStops[i] = (short) ((i + 1) * ringStep);
      }
      float length = 0.0F;
      pointStops[0] = 0;
      for (int i = 1; i < points; i++) {
         float weight = Math.min(growth * i, 1.0F);
         int dx = profile[i][0] - profile[i - 1][0];
         int dy = profile[i][1] - profile[i - 1][1];
         length = (float) (length + weight * Math.sqrt(dx * dx + dy * dy));
         pointStops[i] = (short) length;
      }
      //grid sizes must divide the half and full circle
      gridRows = (int) (length / 6);
      while (180 % gridRows != 0) {
         gridRows++;
      }
      minRowGap = gridRows / 2;
      gridCols = (int) (circumference / 6);
      while (360 % gridCols != 0) {
         gridCols++;
      }
      halfCols = gridCols / 2;
      minColGap = gridCols / 3;
      System.out.println("2D Table created: rows " + gridRows + " cols " + gridCols);
      occupied = new boolean[gridRows][gridCols];
      clearGrid();
   }

   /**
    * Empties the occupied grid; playLevel and playCampaign call it between lives.
    */
   public final void clearGrid() {
      for (int i = 0; i < gridRows; i++) {
         for (int j = 0; j < gridCols; j++) {
            occupied[i][j] = false;
         }
      }
   }

   /**
    * Drops the grid and both stop arrays so that unloadBoard can free them.
    */
   public final void releaseGrid() {
      gridRows = 0;
      gridCols = 0;
      occupied = null;
      ringStops = null;
      pointStops = null;
   }

   /**
    * Writes the unit normal of a triangle as the cross product of its two edges, negated when
    * invert is set.
    */
   public final void computeNormal(int first, int second, int third, boolean invert, float[] out) {
      short x0 = vertices[3 * first];
      short y0 = vertices[3 * first + 1];
      short z0 = vertices[3 * first + 2];
      short x1 = vertices[3 * second];
      short y1 = vertices[3 * second + 1];
      short z1 = vertices[3 * second + 2];
      short x2 = vertices[3 * third];
      short y2 = vertices[3 * third + 1];
      short z2 = vertices[3 * third + 2];
      float ax = x1 - x0;
      float ay = y1 - y0;
      float az = z1 - z0;
      float bx = x2 - x1;
      float by = y2 - y1;
      float bz = z2 - z1;
      float nx = ay * bz - az * by;
      float ny = az * bx - ax * bz;
      float nz = ax * by - ay * bx;
      float norm = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
      int sign = 1;
      if (invert) {
         sign = -1;
      }
      out[0] = sign * nx / norm;
      out[1] = sign * ny / norm;
      out[2] = sign * nz / norm;
   }

   /**
    * Strips alternate winding, so each odd triangle's normal is inverted to keep all of them
    * facing the same way. normalsPerRing equals pointsPerRingEdge - 2, the number of triangles in
    * one ring's strip; 11 profile points give 18.
    */
   public final void computeNormals(int[] strips) {
      normalsPerRing = (pointsPerRing - 3) * 2 + 2;
      normalCount = ringCount * normalsPerRing;
      faceNormals = new float[normalCount][3];
      for (int ring = 0; ring < ringCount; ring++) {
         for (int j = 0; j < pointsPerRingEdge - 2; j++) {
            int normal = ring * (pointsPerRingEdge - 2) + j;
            int first;
            int second = (first = ring * pointsPerRingEdge + j) + 1;
            computeNormal(strips[first], strips[second], strips[first + 2], j % 2 == 1, faceNormals[normal]);
         }
      }
   }

   /**
    * Shifts the profile down by half its greatest height so the fruit is centred on the origin.
    * The rows are changed in place in the shared profile arrays, so on a later load the negative
    * last point skips the shift and profileHalfHeight keeps its earlier value.
    */
   public final void centerProfile(short[][] profile) {
      //an already centered profile has a negative last point
      if (profile[pointsPerRing - 1][1] < 0) {
         return;
      }
      float maxY = 0.0F;
      for (int i = 0; i < pointsPerRing; i++) {
         if (profile[i][1] > maxY) {
            maxY = profile[i][1];
         }
      }
      profileHalfHeight = maxY / 2.0F;
      for (int i = 0; i < pointsPerRing; i++) {
         short[] point = profile[i];
         point[1] = (short) (point[1] - profileHalfHeight);
      }
   }

   /**
    * Bends the fruit along a circular arc whose sag is bend, using the sagitta radius (b^2 + h^2)
    * / (2b): for bend 22 and a half height of 101.5 that is (484 + 10302) / 44, about 245. Each
    * profile point gets an angle along the arc in proportion to its height, every ring is rebuilt
    * around that arc, and all non-pole x values and both poles are shifted by half the x range of
    * ring 0.
    */
   public final void bendMesh(short[] coords, float bend, short[][] profile) {
      if (bend == 0.0F) {
         return;
      }
      float halfHeight = coords[1] / fixedScale;
      float radius = (bend * bend + halfHeight * halfHeight) / (2.0F * bend);
      float arcAngle = 2.0F * gameCanvas.atan(halfHeight / (radius - bend));
      float[][] centers = new float[pointsPerRing][2];
      float[] angles = new float[pointsPerRing];
      float span = coords[1] - coords[4];
      for (int i = 1; i < pointsPerRing - 1; i++) {
         angles[i] = (coords[1] - coords[3 * (1 + i) + 1]) * arcAngle / span;
         angles[i] = arcAngle / 2.0F - angles[i];
         centers[i][0] = (float) ((radius * (1.0 - Math.cos(angles[i])) - bend) * fixedScale);
         centers[i][1] = (float) (radius * Math.sin(angles[i]) * fixedScale);
      }
      short minX = 10000;
      short maxX = -10000;
      for (int ring = 0; ring <= ringCount; ring++) {
         float theta = (float) (6.283185307179586 * ring / ringCount);
         int base = 2 + ring * (pointsPerRing - 2);
         for (int j = 1; j < pointsPerRing - 1; j++) {
            int v = base - 1 + j;
            float r = -fixedScale * profile[j][0];
            coords[3 * v] = (short) (centers[j][0] - r * Math.cos(angles[j]) * Math.cos(theta));
            coords[3 * v + 1] = (short) (centers[j][1] + r * Math.sin(angles[j]) * Math.cos(theta));
            coords[3 * v + 2] = (short) (r * Math.cos(angles[j]) * Math.sin(theta));
            if (ring == 0) {
               if (coords[3 * v] < minX) {
                  minX = coords[3 * v];
               } else if (coords[3 * v] > maxX) {
                  maxX = coords[3 * v];
               }
            }
         }
      }
      int shift = (maxX - minX) / 2;
      coords[0] += shift;
      coords[3] += shift;
      for (int ring = 0; ring <= ringCount; ring++) {
         int base = 2 + ring * (pointsPerRing - 2);
         for (int j = 1; j < pointsPerRing - 1; j++) {
            coords[3 * (base - 1 + j)] += shift;
         }
      }
   }

   /**
    * Builds the fruit mesh from a profile in a fixed order: centring, grid and stops, strips,
    * vertices, bending, texture coordinates, the mesh itself, then normals and holes, which
    * placeOnSurface needs. Each ring's strip starts at pole 0, alternates between this ring and
    * the next, and ends at pole 1; with 4 profile points ring 0 is [0, 2, 4, 3, 5, 1] and ring 1
    * is [0, 4, 6, 5, 7, 1].
    */
   public final void buildFruit(short[][] profile, int rings, String texture, float[] holes, float growth, float forced, float bend) {
      ringCount = rings;
      pointsPerRing = profile.length;
      pointsPerRingEdge = 2 * pointsPerRing - 2;
      vertexCount = 2 + (pointsPerRing - 2) * (ringCount + 1);
      forcedFraction = forced;
      centerProfile(profile);
      buildGrid(profile, rings, growth);
      int[] strips = new int[ringCount * pointsPerRingEdge];
      int[] stripLengths = new int[ringCount];
      for (int ring = 0; ring < ringCount; ring++) {
         stripLengths[ring] = pointsPerRingEdge;
         strips[ring * pointsPerRingEdge + 0] = 0;
         for (int j = 1; j < pointsPerRingEdge - 1; j += 2) {
            if (ring == 0) {
               strips[ring * pointsPerRingEdge + j] = 2 + j / 2;
            } else {
               strips[ring * pointsPerRingEdge + j] = strips[(ring - 1) * pointsPerRingEdge + j + 1];
            }
            strips[ring * pointsPerRingEdge + j + 1] = strips[ring * pointsPerRingEdge + j] + pointsPerRingEdge / 2 - 1;
         }
         strips[ring * pointsPerRingEdge + pointsPerRingEdge - 1] = 1;
      }
      vertices = new short[vertexCount * 3];
      transformedVertices = new float[vertexCount * 4];
      //the two poles
      vertices[0] = 0;
      vertices[1] = (short) (fixedScale * profile[0][1]);
      vertices[2] = 0;
      vertices[3] = 0;
      vertices[4] = (short) (fixedScale * profile[pointsPerRing - 1][1]);
      vertices[5] = 0;
      // Ring angles start at pi / ringCount and step back by twice that, so ring ringCount lands
      // on ring 0's position and acts as the texture seam.
      float ringAngle = (float) (3.141592653589793 / ringCount);
      for (int ring = 0; ring <= ringCount; ring++) {
         int base = 2 + ring * (pointsPerRing - 2);
         float angle = ringAngle - 2 * ring * ringAngle;
         for (int j = 0; j < pointsPerRing - 2; j++) {
            vertices[3 * (base + j) + 0] = (short) (fixedScale * profile[j + 1][0] * Math.cos(angle));
            vertices[3 * (base + j) + 1] = (short) (fixedScale * profile[j + 1][1]);
            vertices[3 * (base + j) + 2] = (short) (fixedScale * profile[j + 1][0] * Math.sin(angle));
         }
      }
      bendMesh(vertices, bend, profile);
      short[] uvs = new short[vertexCount * 2];
      float uStep = uvScale / ringCount;
      // Poles sit at u 500 with v 0 and 1000; ring u grows by 1000 / ringCount, and v follows each
      // point's share of the total profile length.
      uvs[0] = (short) (uvScale * 0.5);
      uvs[1] = (short) (uvScale * 0.0);
      uvs[2] = (short) (uvScale * 0.5);
      uvs[3] = (short) (uvScale * 1.0);
      for (int ring = 0; ring <= ringCount; ring++) {
         int base = 2 + ring * (pointsPerRing - 2);
         for (int j = 0; j < pointsPerRing - 2; j++) {
            uvs[2 * (base + j) + 0] = (short) (ring * uStep);
            uvs[2 * (base + j) + 1] = (short) (uvScale * pointStops[j + 1] / pointStops[pointsPerRing - 1]);
         }
      }
      TriangleStripArray stripArray = new TriangleStripArray(strips, stripLengths);
      vertexPositions = new VertexArray(vertexCount, 3, 2);
      vertexPositions.set(0, vertexCount, vertices);
      Appearance appearance = CreateStandardAppearance("/mesh/" + texture, 68, -1, null);
      texCoordArray = new VertexArray(vertexCount, 2, 2);
      texCoordArray.set(0, vertexCount, uvs);
      VertexBuffer buffer = new VertexBuffer();
      buffer.setPositions(vertexPositions, 1.0F / fixedScale, null);
      buffer.setTexCoords(0, texCoordArray, 1.0F / uvScale, null);
      gameCanvas.meshes[0] = new Mesh(buffer, stripArray, null);
      gameCanvas.meshes[0].setAppearance(0, appearance);
      gameCanvas.opaqueLayer.addChild(gameCanvas.meshes[0]);
      computeNormals(strips);
      hasHoles = holes != null;
      if (hasHoles) {
         holeACol = (int) (holes[0] * gridCols);
         holeARow = (int) (holes[1] * gridRows);
         holeBCol = (int) (holes[2] * gridCols);
         holeBRow = (int) (holes[3] * gridRows);
         gameCanvas.meshes[100] = createHole(holeARow, holeACol);
         gameCanvas.meshes[101] = createHole(holeBRow, holeBCol);
      }
   }

   /**
    * Builds a fruit's stalk at the first pole vertex and adds it to the opaque layer; fruit 8 gets
    * none and keeps hasStalk false. Nothing happens without a fruit mesh.
    */
   public final void createStalk(int fruit) {
      if (gameCanvas.meshes[0] == null) {
         return;
      }
      if (fruit == 0) {
         Appearance appearance = CreateStandardAppearance("/mesh/aub_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 4, (short) 8, (short) 5, (short) 8, appearance, 0, 0);
         stalkRow = 2;
      } else if (fruit == 1) {
         Appearance appearance = CreateStandardAppearance("/mesh/dark_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 4, (short) 4, (short) 4, (short) 14, appearance, 3, 0);
         stalkRow = 0;
      } else if (fruit == 2) {
         Appearance appearance = CreateStandardAppearance("/mesh/apple_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 3, (short) 3, (short) 6, (short) 20, appearance, 0, 0);
         stalkRow = 1;
      } else if (fruit == 3) {
         Appearance appearance = CreateStandardAppearance("/mesh/aub_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 3, (short) 14, (short) 8, (short) 26, appearance, 0, 0);
         stalkRow = 2;
      } else if (fruit == 4) {
         Appearance appearance = CreateStandardAppearance("/mesh/apple_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 3, (short) 3, (short) 6, (short) 20, appearance, 0, 0);
         stalkRow = 1;
      } else if (fruit == 5) {
         Appearance appearance = CreateStandardAppearance("/mesh/aub_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 4, (short) 8, (short) 3, (short) 12, appearance, 25, 0);
         stalkRow = 2;
      } else if (fruit == 6) {
         Appearance appearance = CreateStandardAppearance("/mesh/aub_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 4, (short) 4, (short) 2, (short) 12, appearance, 30, 0);
         stalkRow = 1;
      } else if (fruit == 7) {
         Appearance appearance = CreateStandardAppearance("/mesh/aub_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 4, (short) 6, (short) 4, (short) 6, appearance, 0, 0);
         stalkRow = 2;
      } else {
         if (fruit != 9) {
            return;
         }
         Appearance appearance = CreateStandardAppearance("/mesh/aub_penducle.png", 68, -1, null);
         gameCanvas.meshes[1] = createStalkMesh(vertices, 4, (short) 2, (short) 2, (short) 27, appearance, 9, 0);
         stalkRow = 0;
      }
      gameCanvas.opaqueLayer.addChild(gameCanvas.meshes[1]);
      hasStalk = true;
   }

   /**
    * Builds a prism with sides faces from a base ring at the pole (raised by lift) to a top ring
    * height units higher, tilted by tilt degrees about the pole. Caps are separate triangles and
    * the side is one strip closed by repeating its first pair: sides 4 gives lengths [3, 3, 3, 3,
    * 10] over 22 indices. Base vertices use texture (1000, 1000) and top ones (0, 0).
    */
   public final Mesh createStalkMesh(short[] coords, int sides, short baseRadius, short topRadius, short height,
         Appearance appearance, int tilt, int lift) {
      short[] positions = new short[6 * sides];
      float step = (float) (6.283185307179586 / sides);
      for (int i = 0; i < sides; i++) {
         positions[i * 3] = (short) (coords[0] + fixedScale * baseRadius * Math.cos(i * step));
         positions[i * 3 + 1] = (short) (coords[1] + fixedScale * lift);
         positions[i * 3 + 2] = (short) (coords[2] + fixedScale * baseRadius * Math.sin(i * step));
         positions[(i + sides) * 3] = (short) (coords[0] + fixedScale * topRadius * Math.cos(i * step));
         positions[(i + sides) * 3 + 1] = (short) (positions[i * 3 + 1] + fixedScale * height);
         positions[(i + sides) * 3 + 2] = (short) (coords[2] + fixedScale * topRadius * Math.sin(i * step));
      }
      if (tilt != 0) {
         float tiltAngle = (float) (6.283185307179586 * tilt / 360.0);
         for (int i = 0; i < sides; i++) {
            positions[i * 3 + 1] = (short) (coords[1] - (positions[i * 3] - coords[0]) * Math.sin(tiltAngle));
            positions[i * 3] = (short) (coords[0] + (positions[i * 3] - coords[0]) * Math.cos(tiltAngle));
            positions[(i + sides) * 3 + 1] = (short) (positions[(i + sides) * 3 + 1]
                  - (positions[(i + sides) * 3] - coords[0]) * Math.sin(tiltAngle) - fixedScale * height * Math.sin(tiltAngle));
            positions[(i + sides) * 3] = (short) (coords[0] + (positions[(i + sides) * 3] - coords[0]) * Math.cos(tiltAngle)
                  + fixedScale * height * Math.sin(tiltAngle));
         }
      }
      VertexArray positionArray = new VertexArray(2 * sides, 3, 2);
      positionArray.set(0, 2 * sides, positions);
      short[] uvs = new short[2 * sides * 2];
      for (int i = 0; i < sides; i++) {
         short top = (short) uvScale;
         uvs[i * 2 + 1] = top;
         uvs[i * 2] = top;
         uvs[(i + sides) * 2 + 1] = 0;
         uvs[(i + sides) * 2] = 0;
      }
      VertexArray uvArray = new VertexArray(2 * sides, 2, 2);
      uvArray.set(0, 2 * sides, uvs);
      //two caps of triangles and one strip around the side
      int[] indices = new int[6 * (sides - 2) + (sides + 1) * 2];
      int[] lengths = new int[2 * (sides - 2) + 1];
      for (int i = 0; i < sides - 2; i++) {
         lengths[i] = 3;
         indices[3 * i] = 0;
         indices[3 * i + 1] = i + 1;
         indices[3 * i + 2] = i + 2;
         lengths[sides - 2 + i] = 3;
         indices[3 * (sides - 2 + i)] = sides;
         indices[3 * (sides - 2 + i) + 1] = sides + i + 2;
         indices[3 * (sides - 2 + i) + 2] = sides + i + 1;
      }
      lengths[2 * (sides - 2)] = (sides + 1) * 2;
      for (int i = 0; i <= sides; i++) {
         indices[6 * (sides - 2) + 2 * i] = i % sides;
         indices[6 * (sides - 2) + 2 * i + 1] = i % sides + sides;
      }
      TriangleStripArray strips = new TriangleStripArray(indices, lengths);
      VertexBuffer buffer = new VertexBuffer();
      buffer.setPositions(positionArray, 1.0F / fixedScale, null);
      buffer.setTexCoords(0, uvArray, 1.0F / uvScale, null);
      Mesh mesh = new Mesh(buffer, strips, null);
      mesh.setAppearance(0, appearance);
      return mesh;
   }

   /**
    * Loads the fruit, then runs the pick screen for it; returns the pick screen's result.
    */
   public final int selectFruit(int fruit) {
      loadFruit(fruit);
      return chooseFruitLevel(fruit);
   }

   /**
    * Shows the fruit's name and, in free play only, arrows towards the neighbouring choices that
    * are unlocked.
    */
   public final void drawPickOverlay(Graphics g) {
      imageCache.graphics = g;
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      drawShadowText(g, menuTexts[fruitNameIndex + fruitType], gameCanvas.centerX, 1, 17, true);
      if (!campaignMode) {
         if (pickIndex > 0) {
            imageCache.drawImage(imgArrow, 0, gameCanvas.centerY, 6);
         }
         if (pickIndex < unlockedLevel - 1) {
            imageCache.drawImage(imgArrow, gameCanvas.canvasWidth - 1, gameCanvas.centerY, 266);
         }
      }
   }

   /**
    * Shows a lost (-1), level done (0) or campaign won (1) message with its sound, and waits at
    * least 2500 ms and until that sound stops playing.
    */
   public final void showLevelResult(int result) {
      int prevScreen = screen;
      screen = screenMessage;
      drawMenuBackdrop(gameCanvas.bufferGraphics);
      if (result == -1) {
         soundPlayer.play(soundOhNo, soundPlayer.volume, 1);
         drawShadowText(gameCanvas.bufferGraphics, menuTexts[27], gameCanvas.centerX, gameCanvas.centerY, 3, false);
      } else if (result == 0) {
         soundPlayer.play(soundEndTrial, soundPlayer.volume, 1);
         drawShadowText(gameCanvas.bufferGraphics, menuTexts[29], gameCanvas.centerX, gameCanvas.centerY, 3, false);
      } else if (result == 1) {
         soundPlayer.play(soundVictory, soundPlayer.volume, 1);
         drawShadowText(gameCanvas.bufferGraphics, menuTexts[28], gameCanvas.centerX, gameCanvas.centerY, 3, false);
      }
      gameCanvas.flushRepaint();
      boolean done = false;
      long stamp = System.currentTimeMillis();
      while (!done) {
         gameCanvas.continueGame();
         done = System.currentTimeMillis() - stamp > 2500L;
         if (result == -1) {
            done &= !soundPlayer.isPlaying(soundOhNo);
         } else if (result == 0) {
            done &= !soundPlayer.isPlaying(soundEndTrial);
         } else if (result == 1) {
            done &= !soundPlayer.isPlaying(soundVictory);
         }
         gameCanvas.limitFrameRate(100);
      }
      screen = prevScreen;
      gameCanvas.clearKeys();
   }

   /**
    * Draws text with a copy in colour 0 one pixel left and down under it; highlighted text takes
    * the next pulse colour, which stays on the last colour for one extra call before turning back.
    * The caller's colour is restored.
    */
   public final void drawShadowText(Graphics g, String text, int x, int y, int anchor, boolean selected) {
      int color = g.getColor();
      g.setColor(0);
      imageCache.drawText(text, x - 1, y + 1, anchor);
      if (selected) {
         if (pulseUp) {
            if (pulseIndex < pulseColors.length - 1) {
               pulseIndex++;
            } else {
               pulseUp = false;
            }
         } else if (pulseIndex > 0) {
            pulseIndex--;
         } else {
            pulseUp = true;
         }
         g.setColor(pulseColors[pulseIndex]);
      } else {
         g.setColor(16777215);
      }
      imageCache.drawText(text, x, y, anchor);
      g.setColor(color);
   }

   /**
    * Keeps rebuilding the pick screen while left or right changes the choice; it stops when a
    * fruit is confirmed (index unchanged) or the player backs out (-1), disposing the scene in the
    * latter case.
    */
   public final int pickLevel() {
      campaignMode = false;
      gameCanvas.initScene();
      boolean aborted = false;
      pickIndex = 0;
      boolean unchanged = false;
      for (boolean done = false; !done; done = unchanged || aborted) {
         gameCanvas.continueGame();
         int previous = pickIndex;
         pickIndex = selectFruit(pickIndex);
         unchanged = previous == pickIndex;
         aborted = pickIndex == -1;
      }
      stopMusic();
      if (aborted) {
         gameCanvas.disposeScene();
      }
      return pickIndex;
   }

   /**
    * Zooms the background in over ten frames, then shows the fruit spinning 20 degrees about y and
    * 2 about x per frame until a choice is made. Left and right return the neighbouring index,
    * confirming returns the same one, and back returns -1; in the campaign those keys are ignored
    * and the screen ends after 5000 ms. Afterwards it fixes the play crop and restores what it
    * hid.
    */
   public final int chooseFruitLevel(int selected) {
      int prevScreen = screen;
      screen = screenPick;
      gameCanvas.clearKeys();
      gameCanvas.clearBuffer();
      gameCanvas.resetFrameTimer();
      gameCanvas.colorBackground.setColor(15634577);
      boolean picked = false;
      float cameraY = 320.0F;
      float cameraZ = 300.0F;
      // In the campaign the worm and insects are detached during the zoom and reattached
      // afterwards.
      Group[] insectGroups = new Group[insectCount];
      if (campaignMode) {
         worm.removeFromScene();
         for (int i = 0; i < insectCount; i++) {
            insectGroups[i] = insects[i].detach();
         }
      }
      gameCanvas.overlayLayer.setRenderingEnable(false);
      gameCanvas.opaqueLayer.setOrientation(0.0F, 1.0F, 0.0F, 0.0F);
      gameCanvas.opaqueLayer.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
      gameCanvas.opaqueLayer.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      gameCanvas.tileLayer.setOrientation(0.0F, 1.0F, 0.0F, 0.0F);
      gameCanvas.tileLayer.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
      gameCanvas.tileLayer.setOrientation(0.0F, 0.0F, 0.0F, 1.0F);
      //the fruit is hidden while the background zooms in
      gameCanvas.opaqueLayer.removeChild(gameCanvas.meshes[0]);
      if (gameCanvas.meshes[1] != null) {
         gameCanvas.opaqueLayer.removeChild(gameCanvas.meshes[1]);
      }
      if (hasHoles) {
         gameCanvas.tileLayer.removeChild(gameCanvas.meshes[100]);
         gameCanvas.tileLayer.removeChild(gameCanvas.meshes[101]);
      }
      boolean shown = false;
      int bgWidth = gameCanvas.colorBackground.getImage().getWidth();
      int bgHeight = gameCanvas.colorBackground.getImage().getHeight();
      int imageCenterX = bgWidth >> 1;
      int imageCenterY = bgHeight >> 1;
      int zoom = 10;
      float fitW = (float) gameCanvas.canvasWidth / bgWidth;
      float fitH = (float) gameCanvas.canvasHeight / bgHeight;
      if (screenSize == 0) {
         fitW *= 1.5F;
         fitH *= 1.5F;
      } else if (screenSize == 2) {
         fitW *= 0.7F;
         fitH *= 0.7F;
      } else if (screenSize == 3) {
         fitW *= 0.5F;
         fitH *= 0.5F;
      }
      long startTime = System.currentTimeMillis();
      while (!picked) {
         gameCanvas.continueGame();
         if (!soundPlayer.isPlaying(soundMenu)) {
            soundPlayer.play(soundMenu, soundPlayer.volume, -1);
         }
         // Until the fruit is shown, confirming is ignored and only back and the arrows are read.
         if (!isSelectPressed() && !gameCanvas.gameActionDown[Canvas.FIRE] || !shown) {
            if (isBackPressed() && !campaignMode) {
               releaseBackKeys();
               selected = -1;
               picked = true;
            } else if (gameCanvas.gameActionDown[Canvas.LEFT]) {
               gameCanvas.gameActionDown[Canvas.LEFT] = false;
               if (selected > 0 && !campaignMode && shown) {
                  selected--;
                  picked = true;
               }
            } else if (gameCanvas.gameActionDown[Canvas.RIGHT]) {
               gameCanvas.gameActionDown[Canvas.RIGHT] = false;
               if (selected < unlockedLevel - 1 && !campaignMode && shown) {
                  selected++;
                  picked = true;
               }
            }
         } else {
            gameCanvas.clearKeys();
            picked = true;
         }
         picked |= campaignMode && System.currentTimeMillis() - startTime > 5000L;
         // The crop shrinks around the image centre as zoom falls from 10 to 1, ending at fitW and
         // fitH times the image size.
         clipX = (int) (imageCenterX * (1.0F - zoom * fitW));
         clipY = (int) (imageCenterY * (1.0F - zoom * fitH));
         clipW = (int) (zoom * fitW * bgWidth);
         clipH = (int) (zoom * fitH * bgHeight);
         gameCanvas.colorBackground.setCrop(clipX, clipY, clipW, clipH);
         setCamera(-45, 0.0F, cameraY, cameraZ);
         gameCanvas.opaqueLayer.postRotate(20.0F, 0.0F, 1.0F, 0.0F);
         gameCanvas.tileLayer.postRotate(20.0F, 0.0F, 1.0F, 0.0F);
         gameCanvas.opaqueLayer.postRotate(2.0F, 1.0F, 0.0F, 0.0F);
         gameCanvas.tileLayer.postRotate(2.0F, 1.0F, 0.0F, 0.0F);
         gameCanvas.renderScene(gameCanvas.bufferGraphics);
         imageCache.graphics = gameCanvas.bufferGraphics;
         imageCache.drawImage(imgFrame, gameCanvas.centerX, gameCanvas.centerY, 3);
         gameCanvas.flushRepaint();
         gameCanvas.limitFrameRate(100);
         if (zoom > 1) {
            zoom--;
            continue;
         }
         if (!shown) {
            shown = true;
            gameCanvas.opaqueLayer.addChild(gameCanvas.meshes[0]);
            if (gameCanvas.meshes[1] != null) {
               gameCanvas.opaqueLayer.addChild(gameCanvas.meshes[1]);
            }
            if (hasHoles) {
               gameCanvas.tileLayer.addChild(gameCanvas.meshes[100]);
               gameCanvas.tileLayer.addChild(gameCanvas.meshes[101]);
            }
         }
      }
      if (campaignMode) {
         stopMusic();
      }
      //find the largest crop that still leaves room to scroll
      float halfW = fitW / 2.0F;
      float halfH = fitH / 2.0F;
      float factor = 1.0F;
      do {
         float scale = 1.0F * factor;
         clipX = (int) (imageCenterX * (1.0F - scale * halfW));
         clipY = (int) (imageCenterY * (1.0F - scale * halfH));
         clipW = (int) (scale * halfW * bgWidth);
         clipH = (int) (scale * halfH * bgHeight);
         factor -= 0.1F;
      } while (clipX <= 0 || clipY <= 0);
      savedClipX = clipX;
      savedClipY = clipY;
      gameCanvas.colorBackground.setCrop(clipX, clipY, clipW, clipH);
      if (campaignMode) {
         for (int i = 0; i < insectCount; i++) {
            if (insectGroups[i] != null) {
               insects[i].addToGroup(insectGroups[i]);
            }
         }
         worm.addToScene();
      }
      gameCanvas.overlayLayer.setRenderingEnable(true);
      screen = prevScreen;
      return selected;
   }

   /**
    * Makes one appearance and one starting insect of each of three kinds, raising the load bar
    * after each.
    */
   public final void createAppearances() {
      insectAppearance = CreateStandardAppearance("/mesh/insect.png", 68, -1, null);
      addInsect(12, 12, insectAppearance);
      addLoadProgress(10);
      spiderAppearance = CreateStandardAppearance("/mesh/spider.png", 68, -1, null);
      addInsect(7, 6, spiderAppearance);
      addLoadProgress(10);
      larvaAppearance = CreateStandardAppearance("/mesh/larva.png", 68, -1, null);
      addInsect(18, 1, larvaAppearance);
      addLoadProgress(10);
   }

   /**
    * Ends every insect not in state 3 with no points, then calls relocateInsect(true) once per
    * insect to refill the board.
    */
   public final void resetInsects() {
      for (int i = 0; i < insectCount; i++) {
         if (insects[i].state != 3) {
            insects[i].kill(0, 0);
         }
      }
      for (int i = 0; i < insectCount; i++) {
         relocateInsect(true);
      }
   }

   /**
    * Detaches and drops the fruit, stalk and hole meshes and the geometry arrays, so a new fruit
    * can be built in their place.
    */
   public final void unloadBoard() {
      if (gameCanvas.meshes[0] != null) {
         gameCanvas.opaqueLayer.removeChild(gameCanvas.meshes[0]);
         gameCanvas.meshes[0] = null;
      }
      if (gameCanvas.meshes[1] != null) {
         gameCanvas.opaqueLayer.removeChild(gameCanvas.meshes[1]);
         gameCanvas.meshes[1] = null;
      }
      if (gameCanvas.meshes[100] != null) {
         gameCanvas.tileLayer.removeChild(gameCanvas.meshes[100]);
         gameCanvas.meshes[100] = null;
      }
      if (gameCanvas.meshes[101] != null) {
         gameCanvas.tileLayer.removeChild(gameCanvas.meshes[101]);
         gameCanvas.meshes[101] = null;
      }
      transformedVertices = null;
      vertices = null;
      texCoordArray = null;
      vertexPositions = null;
      faceNormals = null;
      releaseGrid();
      System.gc();
   }

   /**
    * Also picks the background file for loadFruit; fruits above 8 use 2.
    */
   public final int frontIndex(int fruit) {
      if (fruit == 0) {
         return 2;
      }
      if (fruit == 1) {
         return 4;
      }
      if (fruit == 2) {
         return 3;
      }
      if (fruit == 3) {
         return 1;
      }
      if (fruit == 4) {
         return 5;
      }
      if (fruit == 5) {
         return 4;
      }
      if (fruit == 6) {
         return 3;
      }
      if (fruit == 7) {
         return 5;
      }
      if (fruit == 8) {
         return 1;
      }
      return 2;
   }

   /**
    * Builds the board for a fruit type along with its stalk, start row, background and foreground.
    * Types 6, 7 and 8 use profiles I, H and G, and only types 2, 4 and 9 have holes. A type
    * outside 0 to 9 builds no mesh but still loads a background and foreground.
    */
   public final void loadFruit(int type) {
      unloadFront();
      unloadBoard();
      hasStalk = false;
      fruitType = type;
      String background = "bkg_0" + frontIndex(fruitType) + ".png";
      if (type == 0) {
         buildFruit(fruitProfileA, 16, "arancio.png", null, fruitAGrowth, fruitAForced, fruitABend);
         createStalk(type);
         startRow = fruitAStartRow;
      } else if (type == 1) {
         buildFruit(fruitProfileB, 16, "cocomero.png", null, fruitBGrowth, fruitBForced, fruitBBend);
         createStalk(type);
         startRow = fruitBStartRow;
      } else if (type == 2) {
         buildFruit(fruitProfileC, 16, "mela.png", fruitCHoles, fruitCGrowth, fruitCForced, fruitCBend);
         createStalk(type);
         startRow = fruitCStartRow;
      } else if (type == 3) {
         buildFruit(fruitProfileD, 16, "peperone.png", null, fruitDGrowth, fruitDForced, fruitDBend);
         createStalk(type);
         startRow = fruitDStartRow;
      } else if (type == 4) {
         buildFruit(fruitProfileE, 16, "pera.png", fruitEHoles, fruitEGrowth, fruitEForced, fruitEBend);
         createStalk(type);
         startRow = fruitEStartRow;
      } else if (type == 5) {
         buildFruit(fruitProfileF, 16, "melanzana.png", null, fruitFGrowth, fruitFForced, fruitFBend);
         createStalk(type);
         startRow = fruitFStartRow;
      } else if (type == 6) {
         buildFruit(fruitProfileI, 16, "banana.png", null, fruitIGrowth, fruitIForced, fruitIBend);
         createStalk(type);
         startRow = fruitIStartRow;
      } else if (type == 7) {
         buildFruit(fruitProfileH, 16, "limone.png", null, fruitHGrowth, fruitHForced, fruitHBend);
         createStalk(type);
         startRow = fruitHStartRow;
      } else if (type == 8) {
         buildFruit(fruitProfileG, 16, "cetriolo.png", null, fruitGGrowth, fruitGForced, fruitGBend);
         createStalk(type);
         startRow = fruitGStartRow;
      } else if (type == 9) {
         buildFruit(fruitProfileJ, 16, "ciliegia.png", fruitJHoles, fruitJGrowth, fruitJForced, fruitJBend);
         createStalk(type);
         startRow = fruitJStartRow;
      }
      try {
         Image image = Image.createImage("/mesh/" + background);
         Image2D image2D = new Image2D(99, image);
         gameCanvas.colorBackground.setImage(image2D);
      } catch (Exception e) {
         System.out.println("Background was not created!");
      }
      loadFront();
   }

   /**
    * Draws one insect icon per full 10 percent of loadProgress, from centerX - 10 * step to
    * centerX + 8 * step, each clipped to a quarter of the image.
    */
   public final void drawLoadBar(Graphics g) {
      int top = gameCanvas.centerY;
      int step = Math.min(imageCache.imageWidth(imgInsect) >> 2, (gameCanvas.canvasWidth - 10) / 20);
      int halfHeight = imageCache.imageHeight(imgInsect) >> 2;
      drawShadowText(g, menuTexts[11], gameCanvas.centerX, gameCanvas.centerY >> 1, 3, false);
      imageCache.graphics = g;
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      for (int i = 0; i < 10 * loadProgress / 100; i++) {
         int x = gameCanvas.centerX - step * (2 * (4 - i) + 2);
         int y = top;
         g.setClip(x, y, 2 * step, 2 * halfHeight);
         imageCache.drawImage(imgInsect, x, y, 3);
      }
   }

   public final void addLoadProgress(int amount) {
      loadProgress = Math.min(100, loadProgress + amount);
      gameCanvas.flushRepaint();
   }

   /**
    * Returns the screen it replaces so endLoadScreen can restore it.
    */
   public final int beginLoadScreen() {
      drawMenuBackdrop(gameCanvas.bufferGraphics);
      int prevScreen = screen;
      screen = screenLoading;
      loadProgress = 0;
      gameCanvas.flushRepaint();
      return prevScreen;
   }

   public final void endLoadScreen(int prevScreen) {
      loadProgress = 100;
      gameCanvas.flushRepaint();
      gameCanvas.waitMillis(500);
      screen = prevScreen;
   }

   /**
    * Runs a menu until back is pressed or an activated item returns true, and returns that value.
    * Menu 7 plays no music and cannot be left with back; menu 6 accepts only the select soft key.
    * menuId is shared, so items that open a nested menu call enterMenu to make this one current
    * again.
    */
   public final boolean runMenu(int menu) {
      boolean result = false;
      screen = screenMenu;
      menuId = menu;
      gameCanvas.clearBuffer();
      boolean done = false;
      menuCursor[menuId] = 0;
      drawMenuBackdrop(gameCanvas.bufferGraphics);
      while (!done) {
         gameCanvas.continueGame();
         if (menuId != 7 && !soundPlayer.isPlaying(soundMenu)) {
            soundPlayer.play(soundMenu, soundPlayer.volume, -1);
         }
         //entries linked to -1 are skipped
         if (gameCanvas.gameActionDown[Canvas.DOWN]) {
            gameCanvas.gameActionDown[Canvas.DOWN] = false;
            // The cursor skips an item linked to -1 by moving two places, which keeps it on items
            // with text.
            if (menuCursor[menuId] < menuItemCounts[menu] - 1) {
               if (menuLinks[menu][menuCursor[menuId] + 1] != -1) {
                  menuCursor[menuId]++;
               } else if (menuCursor[menuId] < menuItemCounts[menu] - 2) {
                  menuCursor[menuId] += 2;
               }
            }
         } else if (gameCanvas.gameActionDown[Canvas.UP]) {
            gameCanvas.gameActionDown[Canvas.UP] = false;
            if (menuCursor[menuId] > 0) {
               if (menuLinks[menu][menuCursor[menuId] - 1] != -1) {
                  menuCursor[menuId]--;
               } else if (menuCursor[menuId] > 1) {
                  menuCursor[menuId] -= 2;
               }
            }
         } else if (gameCanvas.gameActionDown[Canvas.LEFT]) {
            gameCanvas.gameActionDown[Canvas.LEFT] = false;
            menuPrev(menuCursor[menuId]);
         } else if (gameCanvas.gameActionDown[Canvas.RIGHT]) {
            gameCanvas.gameActionDown[Canvas.RIGHT] = false;
            menuNext(menuCursor[menuId]);
         } else if (gameCanvas.gameActionDown[Canvas.FIRE] && menuId != 6 || isSelectPressed()) {
            gameCanvas.clearKeys();
            result = activateMenuItem(menuCursor[menuId]);
            done |= result;
         } else if (isBackPressed()) {
            gameCanvas.clearKeys();
            if (menuId != 7) {
               done = true;
            }
         }
         if (!done) {
            gameCanvas.flushRepaint();
         }
         gameCanvas.limitFrameRate(100);
      }
      return result;
   }

   /**
    * True while either the left soft key or its alternate key is down.
    */
   public final boolean isSelectPressed() {
      if (!gameCanvas.isKeyDown(gameCanvas.leftSoftKey) && !gameCanvas.isKeyDown(gameCanvas.altLeftKey)) {
         return false;
      }
      return true;
   }

   /**
    * True while either the right soft key or its alternate key is down.
    */
   public final boolean isBackPressed() {
      if (!gameCanvas.isKeyDown(gameCanvas.rightSoftKey) && !gameCanvas.isKeyDown(gameCanvas.altRightKey)) {
         return false;
      }
      return true;
   }

   public final void releaseSelectKeys() {
      gameCanvas.releaseKey(gameCanvas.leftSoftKey);
      gameCanvas.releaseKey(gameCanvas.altLeftKey);
   }

   public final void releaseBackKeys() {
      gameCanvas.releaseKey(gameCanvas.rightSoftKey);
      gameCanvas.releaseKey(gameCanvas.altRightKey);
   }

   public final void enterMenu(int menu) {
      menuId = menu;
      screen = screenMenu;
      drawMenuBackdrop(gameCanvas.bufferGraphics);
   }

   /**
    * Left on the cursor item: in the volume menu lowers volume by 10 but not below 10; on the
    * options menu's first item lowers the difficulty shown beneath it, outside a game only; on a
    * sound switch sets volume to 0 and stops the volumeTarget sound.
    */
   public final void menuPrev(int item) {
      if (menuId == 4 && item == 0) {
         if (soundPlayer.volume > 10) {
            soundPlayer.volume -= 10;
         }
         soundPlayer.setVolume(soundPlayer.volumeTarget, soundPlayer.volume);
         return;
      }
      if (menuId == 2 && item == 0) {
         if (!inGame && difficulty > 0) {
            difficulty--;
            applyDifficulty();
            return;
         }
      } else if (menuId == 2 && item == 2 || menuId == 7 && item == 0) {
         if (soundPlayer.volume > 0) {
            soundPlayer.volume = 0;
         }
         soundPlayer.stop(soundPlayer.volumeTarget);
      }
   }

   /**
    * Right on the cursor item: raises volume to at most 100, raises difficulty to at most 2
    * outside a game, or restores the default volume when sound was off.
    */
   public final void menuNext(int item) {
      if (menuId == 4 && item == 0) {
         if (soundPlayer.volume < 100) {
            soundPlayer.volume += 10;
         }
         soundPlayer.setVolume(soundPlayer.volumeTarget, soundPlayer.volume);
         return;
      }
      if (menuId == 2 && item == 0) {
         if (!inGame && difficulty < 2) {
            difficulty++;
            applyDifficulty();
            return;
         }
      } else if ((menuId == 2 && item == 2 || menuId == 7 && item == 0) && soundPlayer.volume == 0) {
         soundPlayer.volume = defaultVolume;
      }
   }

   /**
    * Carries out the menu item and returns true only for the confirm menu (6) and the sound choice
    * menu (7), which ends their runMenu loops.
    */
   public final boolean activateMenuItem(int item) {
      boolean result = false;
      if (menuId == 0) {
         if (item == 0) {
            runMenu(1);
            enterMenu(0);
         } else if (item == 1) {
            runMenu(2);
            enterMenu(0);
         } else if (item == 2) {
            showHighScores();
            enterMenu(0);
         } else if (item == 3) {
            runCredits(1);
            enterMenu(0);
         } else if (item == 4) {
            runCredits(0);
            enterMenu(0);
         }
      } else if (menuId == 1) {
         if (item == 0) {
            stopMusic();
            int level;
            if ((level = pickLevel()) > -1) {
               playLevel(level);
            }
            enterMenu(1);
         } else if (item == 1) {
            stopMusic();
            playCampaign();
            enterMenu(1);
         }
      } else if (menuId == 2) {
         // The volume menu opens only while sound is on.
         if (item == 2 && soundPlayer.soundOn && soundPlayer.volume > 0) {
            runMenu(4);
            enterMenu(2);
         }
      } else if (menuId == 5) {
         if (item == 0) {
            runMenu(2);
            enterMenu(5);
         } else if (item == 1) {
            runCredits(1);
            enterMenu(5);
         } else if (item == 2) {
            result = runMenu(6);
            enterMenu(5);
         }
      } else if (menuId == 6) {
         result = true;
      } else if (menuId == 7) {
         result = true;
      }
      return result;
   }

   /**
    * Plays free play on the fruit loaded by pickLevel: three lives, score reset on each crash, and
    * after each lost life the grid is cleared, the worm shrunk and insects refilled. The result
    * screen is shown once when play stops, then everything built for the level is released.
    */
   public final void playLevel(int level) {
      int prevScreen = beginLoadScreen();
      prepareHud();
      inGame = true;
      boolean stop = false;
      lives = startLives;
      createWorm();
      createAppearances();
      endLoadScreen(prevScreen);
      score = 0;
      int result = -1;
      while (lives > 0 && !stop) {
         int outcome;
         if ((outcome = playAttempt()) == -1) {
            stop = true;
         } else if (outcome == 0) {
            score = 0;
            lives--;
         } else if (outcome == 1) {
            result = 0;
            stop = true;
         }
         if (lives > 0 && !stop) {
            clearGrid();
            worm.shrinkToMin();
            relocateInsect(true);
            continue;
         }
         showLevelResult(result);
      }
      unloadBoard();
      worm.dispose();
      worm = null;
      clearInsects();
      gameCanvas.disposeScene();
      inGame = false;
      releaseHud();
   }

   /**
    * Plays the campaign from fruit 0, carrying lives and score between fruits. Each clear before
    * the last fruit raises unlockedLevel to fruitType + 2 if lower (clearing fruit 3 gives 5),
    * saves it and loads the next fruit; clearing the last fruit wins. A score that ranks in the
    * table leads to name entry.
    */
   public final void playCampaign() {
      int prevScreen = beginLoadScreen();
      prepareHud();
      campaignMode = true;
      inGame = true;
      gameCanvas.initScene();
      lives = startLives;
      extraLives = 0;
      boolean stop = false;
      loadFruit(0);
      addLoadProgress(10);
      createWorm();
      createAppearances();
      endLoadScreen(prevScreen);
      chooseFruitLevel(fruitType + 1);
      score = 0;
      int result = -1;
      while (lives > 0 && !stop && fruitType < maxFruitType) {
         int outcome;
         if ((outcome = playAttempt()) == -1) {
            stop = true;
         } else if (outcome == 0) {
            lives--;
         } else if (outcome == 1) {
            if (fruitType < maxFruitType - 1) {
               if (unlockedLevel < fruitType + 2) {
                  unlockedLevel = fruitType + 2;
                  saveRecords();
               }
               loadFruit(fruitType + 1);
               chooseFruitLevel(fruitType + 2);
            } else {
               result = 1;
               stop = true;
            }
         }
         if (lives > 0 && !stop) {
            clearGrid();
            worm.shrinkToMin();
            relocateInsect(true);
            continue;
         }
         showLevelResult(result);
      }
      unloadBoard();
      worm.dispose();
      worm = null;
      clearInsects();
      gameCanvas.disposeScene();
      inGame = false;
      newScoreSlot = findScoreSlot(score);
      if (newScoreSlot < scoreSlots) {
         enterName();
      }
      releaseHud();
   }

   /**
    * Returns the lowest slot whose score is below value, or scoreSlots when none is: with {900,
    * 500, 100, 0, ...} a score of 600 gets slot 1. Equal scores go after existing ones.
    */
   public final int findScoreSlot(int value) {
      int slot = scoreSlots;
      for (int i = scoreSlots - 1; i >= 0; i--) {
         if (scoreValues[i] < value) {
            slot = i;
         }
      }
      return slot;
   }

   /**
    * Drops all insect references and resets the count.
    */
   public final void clearInsects() {
      for (int i = 0; i < insectCount; i++) {
         insects[i] = null;
      }
      insectCount = 0;
   }

   /**
    * Classifies the screen by its smaller side: below 176, 240 or 352 gives 0, 1 or 2, otherwise
    * 3; a 240 by 320 screen is 2.
    */
   public final void chooseScreenSize() {
      if (Math.min(gameCanvas.canvasWidth, gameCanvas.canvasHeight) < 176) {
         screenSize = 0;
         return;
      }
      if (Math.min(gameCanvas.canvasWidth, gameCanvas.canvasHeight) < 240) {
         screenSize = 1;
         return;
      }
      if (Math.min(gameCanvas.canvasWidth, gameCanvas.canvasHeight) < 352) {
         screenSize = 2;
         return;
      }
      screenSize = 3;
   }

   /**
    * Shows six flags on a wheel and returns the chosen 1-based language index. A key press turns
    * the wheel 6 degrees per frame until it has moved a multiple of 60 from where it began; only a
    * resting wheel accepts a choice of an available language. The chosen entry is (9 - (angle / 60
    * + 1)) % 6 with 0 meaning 6: angle 90 gives 1, angle 150 gives 6.
    */
   public final int chooseLanguage() {
      int shift = 1;
      if (screenSize == 0) {
         shift = 2;
      } else if (screenSize == 3) {
         shift = 0;
      }
      gameCanvas.initTrigTables();
      gameCanvas.clearKeys();
      int chosen = 0;
      int[] flagX = new int[6];
      int[] flagY = new int[6];
      int angle = 90;
      int spin = 0;
      int spinStart = 90;
      //the flags turn on a wheel, one step of 60 degrees per key press
      while (chosen == 0) {
         // Adding 360 keeps the angle non-negative while turning backwards.
         angle = (angle + 360 + spin) % 360;
         if (spin != 0 && (angle + 60 - spinStart) % 60 == 0) {
            spin = 0;
         }
         int current;
         if ((current = (9 - (angle / 60 + 1)) % 6) == 0) {
            current = 6;
         }
         if (!gameCanvas.gameActionDown[Canvas.LEFT] && !gameCanvas.gameActionDown[Canvas.UP]) {
            if (!gameCanvas.gameActionDown[Canvas.RIGHT] && !gameCanvas.gameActionDown[Canvas.DOWN]) {
               if (gameCanvas.gameActionDown[Canvas.FIRE] || isSelectPressed()) {
                  gameCanvas.gameActionDown[Canvas.FIRE] = false;
                  releaseSelectKeys();
                  if (spin == 0 && languageAvailable[current - 1]) {
                     chosen = current;
                  }
               }
            } else {
               if (spin == 0) {
                  spin = languageSpinStep;
                  spinStart = angle;
               }
               gameCanvas.gameActionDown[Canvas.RIGHT] = false;
               gameCanvas.gameActionDown[Canvas.DOWN] = false;
            }
         } else {
            if (spin == 0) {
               spin = -languageSpinStep;
               spinStart = angle;
            }
            gameCanvas.gameActionDown[Canvas.LEFT] = false;
            gameCanvas.gameActionDown[Canvas.UP] = false;
         }
         drawMenuBackdrop(gameCanvas.bufferGraphics);
         for (int i = 0; i < 6; i++) {
            int flagAngle = (angle + i * 60) % 360;
            flagX[i] = gameCanvas.centerX - 10 + (gameCanvas.cosTable[flagAngle] >> shift);
            flagY[i] = gameCanvas.centerY - 5 + (gameCanvas.sinTable[flagAngle] >> shift);
            if (languageAvailable[i]) {
               gameCanvas.drawIcon(i + 1, flagX[i], flagY[i], 1);
            } else {
               gameCanvas.bufferGraphics.setColor(16777215);
               gameCanvas.bufferGraphics.drawRect(flagX[i], flagY[i], 15, 10);
            }
         }
         gameCanvas.bufferGraphics.setColor(pulseColors[pulseIndex]);
         gameCanvas.bufferGraphics.drawRect(gameCanvas.centerX - 10, gameCanvas.centerY - 5 + (128 >> shift), 15, 10);
         if (languageAvailable[current - 1]) {
            drawShadowText(gameCanvas.bufferGraphics, languageNames[current - 1], gameCanvas.centerX, gameCanvas.centerY, 3, true);
         }
         drawShadowText(gameCanvas.bufferGraphics, "OK", 2, gameCanvas.canvasHeight - 3, 68, false);
         gameCanvas.flushRepaint();
         gameCanvas.limitFrameRate(100);
      }
      return chosen;
   }

   /**
    * Loads the menu texts for the language without wrapping and centres each menu vertically: 5
    * items of 21 pixels with 25 pixel gaps total 205, so on a 320 pixel screen the first item sits
    * at (320 - 205) >> 1 = 57.
    */
   public final void loadMenuLayout() {
      menuTexts = splitLines(readText("/menuTexts_" + languageCodes[languageIndex - 1] + ".txt", -1L, -1L, true));
      int itemHeight = 21;
      int gap = 25;
      if (screenSize == 1) {
         itemHeight = 21;
         gap = 12;
      } else if (screenSize == 0) {
         itemHeight = 10;
         gap = 6;
      }
      for (int menu = 0; menu < menuCount; menu++) {
         menuX[menu] = new int[menuItemCounts[menu]];
         menuY[menu] = new int[menuItemCounts[menu]];
         int total = menuItemCounts[menu] * itemHeight + (menuItemCounts[menu] - 1) * gap;
         int top = gameCanvas.canvasHeight - total >> 1;
         for (int item = 0; item < menuItemCounts[menu]; item++) {
            menuX[menu][item] = gameCanvas.centerX;
            menuY[menu][item] = top + item * (itemHeight + gap);
         }
      }
   }

   public final void loadMenuImages() {
      imageCache.loadImage(imgInsect, "/mesh/insect.png");
      imageCache.loadImage(imgMenu, "/menu.png");
   }

   /**
    * Whole program flow on the game thread: a pause of about a second, screen setup, logo, splash,
    * language, menu layout, loading of sounds, images and settings, the sound menu (7), the main
    * menu (0), then releasing everything, saving, the logo again and exit.
    */
   public final void runGame() {
      for (int i = 0; i < 10; i++) {
         Thread.yield();
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {}
      }
      gameCanvas.createBuffer(500, 500);
      chooseScreenSize();
      gameCanvas.clearBuffer();
      imageCache.clear();
      imageCache.setFont(0);
      showLogo();
      showSplash();
      loadMenuImages();
      languageIndex = chooseLanguage();
      loadMenuLayout();
      initSpin(5);
      int prevScreen = beginLoadScreen();
      loadSounds();
      soundPlayer.volume = defaultVolume;
      loadHudImages();
      loadSettings();
      endLoadScreen(prevScreen);
      menuReady = true;
      runMenu(7);
      runMenu(0);
      stopMusic();
      unloadMenuImages();
      releaseSounds();
      saveRecords();
      imageCache.images[imgInsect] = null;
      releaseSpin();
      showLogo();
      destroyApp(false);
   }

   /**
    * Fills the screen and draws the menu image centred; most screens use it as their backdrop.
    */
   public final void drawMenuBackdrop(Graphics g) {
      imageCache.graphics = g;
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      g.setColor(15634577);
      g.fillRect(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      imageCache.drawImage(imgMenu, gameCanvas.centerX, gameCanvas.centerY, 3);
   }

   /**
    * Items with text use drawLabel, highlighted at the cursor; items linked to -1 are drawn by
    * drawMenuItem.
    */
   public final void drawMenuItems(Graphics g) {
      for (int i = 0; i < menuItemCounts[menuId]; i++) {
         if (menuLinks[menuId][i] > -1) {
            drawLabel(g, menuTexts[menuLinks[menuId][i]], menuX[menuId][i], menuY[menuId][i], i == menuCursor[menuId]);
         } else {
            drawMenuItem(g, menuId, i);
         }
      }
      drawSoftKeys(g);
   }

   /**
    * Sets static Grub lengths shared by every worm together with the enemy's length and timing; it
    * must run before createWorm. With maxLength 10 and a worm at 3, playAttempt sets 10 - 3 + 1 =
    * 8 insects to eat.
    */
   public final void applyDifficulty() {
      if (difficulty == 0) {
         Grub.minLength = 3;
         Grub.maxLength = 10;
         badWormLength = 4;
         badWormMoveInterval = 2000L;
         badWormModeInterval = 10000L;
         return;
      }
      if (difficulty == 1) {
         Grub.minLength = 5;
         Grub.maxLength = 15;
         badWormLength = 8;
         badWormMoveInterval = 1500L;
         badWormModeInterval = 7500L;
         return;
      }
      if (difficulty == 2) {
         Grub.minLength = 7;
         Grub.maxLength = 20;
         badWormLength = 12;
         badWormMoveInterval = 1000L;
         badWormModeInterval = 5000L;
      }
   }

   /**
    * Draws the dynamic items: the difficulty label, the sound on or off label, or the volume bar
    * of one head per 10 volume. Each has arrows on the sides where a change is possible; head
    * spacing is the smaller of the icon width and (width - 4 icons) / 10.
    */
   public final void drawMenuItem(Graphics g, int menu, int item) {
      String label = null;
      boolean leftArrow = false;
      boolean rightArrow = false;
      int leftX = gameCanvas.centerX;
      int rightX = gameCanvas.centerX;
      if (menu == 2 && item == 1) {
         label = menuTexts[16 + difficulty];
         leftArrow = difficulty > 0 && !inGame;
         rightArrow = difficulty < 2 && !inGame;
      } else if (menu == 2 && item == 3 || menu == 7 && item == 1) {
         int soundOn = 0;
         if (soundPlayer.volume > 0) {
            soundOn = 1;
         }
         label = menuTexts[22 + soundOn];
         leftArrow = soundOn == 1;
         rightArrow = soundOn == 0;
      } else if (menu == 4 && item == 1) {
         //volume bar made of worm heads
         imageCache.graphics = g;
         g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
         int iconWidth = imageCache.imageWidth(imgHead) >> 1;
         int iconHeight = imageCache.imageHeight(imgHead) >> 2;
         int spacing = Math.min(iconWidth, (gameCanvas.canvasWidth - 4 * iconWidth) / 10);
         int startX = gameCanvas.centerX - 5 * spacing;
         int bars = soundPlayer.volume / 10;
         for (int i = 0; i < bars; i++) {
            int x = startX + i * spacing;
            int y = menuY[menu][item] - iconHeight;
            g.setClip(x, y, iconWidth, 2 * iconHeight);
            imageCache.drawImage(imgHead, x, y, 20);
         }
         leftArrow = bars > 1;
         rightArrow = bars < 10;
         leftX = startX - 4;
         rightX = startX + 10 * spacing + 4;
      }
      if (label != null) {
         drawShadowText(imageCache.graphics, label, gameCanvas.centerX, menuY[menu][item], 3, false);
         int halfWidth = imageCache.textWidth(label) >> 1;
         leftX = gameCanvas.centerX - halfWidth - 4;
         rightX = gameCanvas.centerX + halfWidth + 4;
      }
      imageCache.graphics = g;
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      if (leftArrow) {
         imageCache.drawImage(imgArrow, leftX, menuY[menu][item], 10);
      }
      if (rightArrow) {
         imageCache.drawImage(imgArrow, rightX, menuY[menu][item], 262);
      }
   }

   /**
    * Resets the clip and draws centred text, highlighted when selected.
    */
   public final void drawLabel(Graphics g, String text, int x, int y, boolean selected) {
      imageCache.graphics = g;
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      drawShadowText(g, text, x, y, 3, selected);
   }

   /**
    * The left soft key label is hidden in game, scores, credits and the volume menu; in the
    * options menu it appears only when the cursor is on the sound item and sound is on. The right
    * label is hidden on the campaign pick screen and in menu 7, and its text depends on the
    * screen.
    */
   public final void drawSoftKeys(Graphics g) {
      g.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      boolean showLeft = true;
      String leftLabel = menuTexts[7];
      if (screen != screenGame && screen != screenScores && screen != screenCredits) {
         if (screen == screenMenu) {
            if (menuId == 2) {
               if (menuCursor[menuId] == 2 && soundPlayer.volume != 0) {
                  if (menuCursor[menuId] == 2) {
                     leftLabel = menuTexts[21];
                  }
               } else {
                  showLeft = false;
               }
            } else if (menuId == 4) {
               showLeft = false;
            }
         }
      } else {
         showLeft = false;
      }
      if (showLeft) {
         drawShadowText(g, leftLabel, 2, gameCanvas.canvasHeight - 3, 68, false);
      }
      boolean showRight = true;
      if (screen == screenPick) {
         if (campaignMode) {
            showRight = false;
         }
      } else if (screen == screenMenu && menuId == 7) {
         showRight = false;
      }
      if (showRight) {
         int textIndex = 8;
         if (screen == screenMenu && menuId == 0) {
            textIndex = 4;
         } else if (screen == screenGame) {
            textIndex = 9;
         }
         drawShadowText(g, menuTexts[textIndex], gameCanvas.canvasWidth - 1, gameCanvas.canvasHeight - 3, 72, false);
      }
   }

   /**
    * Points the HUD slots at the head image (loading it if absent) and at the insect image;
    * releaseHud only drops these references.
    */
   public final void prepareHud() {
      if (imageCache.images[imgHead] == null) {
         imageCache.loadImage(imgStatusHead, "/mesh/head.png");
      } else {
         imageCache.images[imgStatusHead] = imageCache.images[imgHead];
      }
      imageCache.images[imgStatusHead + 1] = imageCache.images[imgInsect];
      addLoadProgress(10);
   }

   public final void releaseHud() {
      imageCache.images[imgStatusHead] = null;
      imageCache.images[imgStatusHead + 1] = null;
   }

   /**
    * Loads the arrow, head, five fruit images and frame, raising the load bar as it goes.
    */
   public final void loadHudImages() {
      addLoadProgress(5);
      imageCache.loadImage(imgArrow, "/arrow.png");
      imageCache.loadImage(imgHead, "/mesh/head.png");
      addLoadProgress(10);
      for (int i = 0; i < 5; i++) {
         imageCache.loadImage(imgFruitBase + i, "/fruttino_" + i + ".png");
      }
      imageCache.loadImage(imgFrame, "/cornice.png");
      addLoadProgress(20);
   }

   /**
    * Drops the menu images loaded at startup, then runs the collector.
    */
   public final void unloadMenuImages() {
      imageCache.images[imgMenu] = null;
      imageCache.images[imgArrow] = null;
      imageCache.images[imgHead] = null;
      for (int i = 0; i < 5; i++) {
         imageCache.images[imgFruitBase + i] = null;
      }
      imageCache.images[imgFrame] = null;
      System.gc();
   }

   /**
    * drawSpin reads five positions and five fruit images, matching the count of 5 passed from
    * runGame; the radius starts at half the smaller half-size of the screen.
    */
   public final void initSpin(int count) {
      gameCanvas.initTrigTables();
      flyCount = count;
      flyX = new int[flyCount];
      flyY = new int[flyCount];
      spinStep = 360 / flyCount;
      spinAngle = 0;
      spinRadius = Math.min(gameCanvas.centerX, gameCanvas.centerY) >> 1;
      spinPhase = 0;
   }

   public final void releaseSpin() {
      flyX = null;
      flyY = null;
   }

   /**
    * Advances the five-fruit animation one frame through eight phases: spin until the angle nears
    * 180, shrink to the centre, grow back, repeat, then slide the fruits vertically and
    * horizontally for 5000 ms each, alternating directions by index and wrapping at the edges. The
    * radius changes inside the loop, so it shifts by 3 before each fruit and 15 per frame.
    */
   public final void drawSpin(Graphics g) {
      spinAngle = (spinAngle + 10) % 360;
      for (int i = 0; i < 5; i++) {
         if (spinPhase == 1 || spinPhase == 4) {
            spinRadius -= 3;
         } else if (spinPhase == 2 || spinPhase == 5) {
            spinRadius += 3;
         }
         if (spinPhase < 6) {
            int angle = (spinAngle + i * spinStep) % 360;
            flyX[i] = gameCanvas.centerX + (gameCanvas.cosTable[angle] * spinRadius >> 7);
            flyY[i] = gameCanvas.centerY + (gameCanvas.sinTable[angle] * spinRadius >> 7) + 7;
         } else if (spinPhase == 6) {
            int speed = 10 * (2 * (i % 2) - 1);
            flyY[i] = (flyY[i] + speed + gameCanvas.canvasHeight) % gameCanvas.canvasHeight;
         } else if (spinPhase == 7) {
            int speed = 10 * (2 * (i % 2) - 1);
            flyX[i] = (flyX[i] + speed + gameCanvas.canvasWidth) % gameCanvas.canvasWidth;
         }
         imageCache.drawImage(imgFruitBase + i, flyX[i], flyY[i], 3);
      }
      if (spinPhase == 0 || spinPhase == 3) {
         if (spinAngle > 170 && spinAngle < 190) {
            spinPhase++;
         }
      } else if (spinPhase == 1 || spinPhase == 4) {
         if (spinRadius <= 0) {
            spinPhase++;
         }
      } else if (spinPhase == 2 || spinPhase == 5) {
         if (spinRadius >= Math.min(gameCanvas.centerX, gameCanvas.centerY) >> 1) {
            spinPhase++;
            spinPhaseStamp = System.currentTimeMillis();
         }
      } else if (spinPhase == 6) {
         if (System.currentTimeMillis() - spinPhaseStamp > 5000L) {
            spinPhase = 7;
            spinPhaseStamp = System.currentTimeMillis();
         }
      } else if (spinPhase == 7 && System.currentTimeMillis() - spinPhaseStamp > 5000L) {
         spinPhase = 0;
      }
   }

   public final void stopMusic() {
      soundPlayer.stop(soundMenu);
   }

   /**
    * Loads all twelve sounds once, adding 60 to the load bar in six steps.
    */
   public final void loadSounds() {
      if (resourcesLoaded) {
         return;
      }
      soundPlayer.load(soundMenu, "/midi/menu", 1);
      soundPlayer.load(soundCrash, "/amr/crash", 1);
      addLoadProgress(10);
      soundPlayer.load(soundEat, "/amr/eat", 0);
      soundPlayer.load(soundGetReady, "/amr/getready", 1);
      addLoadProgress(10);
      soundPlayer.load(soundGo, "/amr/go", 1);
      soundPlayer.load(soundWellDone, "/amr/welldone", 1);
      addLoadProgress(10);
      soundPlayer.load(soundOhNo, "/amr/ohno", 1);
      soundPlayer.load(soundEndTrial, "/midi/endtrial", 1);
      addLoadProgress(10);
      soundPlayer.load(soundVictory, "/midi/victory", 1);
      soundPlayer.load(soundExtra, "/midi/extra", 1);
      addLoadProgress(10);
      soundPlayer.load(soundScissors, "/amr/scissors", 0);
      soundPlayer.load(soundShield, "/midi/shield", 1);
      addLoadProgress(10);
      resourcesLoaded = true;
   }

   /**
    * Unloads the twelve sounds if they are loaded.
    */
   public final void releaseSounds() {
      if (!resourcesLoaded) {
         return;
      }
      soundPlayer.unload(soundMenu);
      soundPlayer.unload(soundCrash);
      soundPlayer.unload(soundEat);
      soundPlayer.unload(soundGetReady);
      soundPlayer.unload(soundGo);
      soundPlayer.unload(soundWellDone);
      soundPlayer.unload(soundOhNo);
      soundPlayer.unload(soundEndTrial);
      soundPlayer.unload(soundVictory);
      soundPlayer.unload(soundExtra);
      soundPlayer.unload(soundScissors);
      soundPlayer.unload(soundShield);
      resourcesLoaded = false;
   }

   public final void stopAllSounds() {
      soundPlayer.stop(soundMenu);
      soundPlayer.stop(soundCrash);
      soundPlayer.stop(soundEat);
      soundPlayer.stop(soundGetReady);
      soundPlayer.stop(soundGo);
      soundPlayer.stop(soundWellDone);
      soundPlayer.stop(soundOhNo);
      soundPlayer.stop(soundEndTrial);
      soundPlayer.stop(soundVictory);
      soundPlayer.stop(soundExtra);
      soundPlayer.stop(soundScissors);
      soundPlayer.stop(soundShield);
   }

   /**
    * Uses slot 0 for the logo only while it is shown; at both call sites that slot does not hold
    * the menu image.
    */
   public final void showLogo() {
      screen = blankScreen;
      imageCache.loadImage(0, "/micrologo.png");
      gameCanvas.resetFrameTimer();
      imageCache.graphics = gameCanvas.bufferGraphics;
      imageCache.drawImage(0, gameCanvas.centerX, gameCanvas.centerY, 3);
      gameCanvas.flushRepaint();
      imageCache.images[0] = null;
      System.gc();
      gameCanvas.waitMillis(2000);
      gameCanvas.drawStripes(0, 0, 0, 0, true);
   }

   /**
    * Shows the splash for 3000 ms, calling limitFrameRate while it waits.
    */
   public final void showSplash() {
      screen = blankScreen;
      imageCache.loadImage(0, "/splash.png");
      gameCanvas.bufferGraphics.setClip(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      gameCanvas.bufferGraphics.setColor(172536);
      gameCanvas.bufferGraphics.fillRect(0, 0, gameCanvas.canvasWidth, gameCanvas.canvasHeight);
      imageCache.graphics = gameCanvas.bufferGraphics;
      imageCache.drawImage(0, gameCanvas.centerX, gameCanvas.centerY, 3);
      gameCanvas.flushRepaint();
      long stamp = System.currentTimeMillis();
      imageCache.images[0] = null;
      System.gc();
      while (System.currentTimeMillis() - stamp < 3000L) {
         gameCanvas.limitFrameRate(50);
      }
      gameCanvas.drawStripes(0, 0, 0, 0, true);
   }

   /**
    * Draws only lines between the top limit and a margin above the bottom, and ends the scroll
    * when the last line has passed the top.
    */
   public final void drawCredits(Graphics g) {
      for (int i = 0; i < creditLines.length; i++) {
         int y = creditsY + i * imageCache.lineSpacing[imageCache.fontIndex];
         if (y >= creditsTop && y < gameCanvas.canvasHeight - imageCache.lineSpacing[imageCache.fontIndex] - 8) {
            imageCache.graphics = g;
            g.setColor(16777215);
            imageCache.drawText(creditLines[i], gameCanvas.centerX, y, 17);
         }
         if (i == creditLines.length - 1 && y < creditsTop) {
            creditsRunning = false;
         }
      }
      drawSoftKeys(g);
   }

   /**
    * Scrolls credits (kind 0, with the application version appended to one line) or help (kind 1).
    * Holding up lowers the speed by 1 per frame to -5, which scrolls back; holding down raises it
    * to 5; releasing both returns it to 2. Key 5, fire or back end the scroll.
    */
   public final void runCredits(int kind) {
      beginLoadScreen();
      addLoadProgress(10);
      boolean slower = false;
      boolean faster = false;
      if (kind == 0) {
         creditLines = splitLines(readText("/credits_" + languageCodes[languageIndex - 1] + ".txt", -1L, -1L, false));
         //the version goes on a different line in some languages
         if (languageCodes[languageIndex - 1] != "D" && languageCodes[languageIndex - 1] != "S") {
            creditLines[6] = creditLines[6] + getAppProperty("MIDlet-Version");
         } else {
            creditLines[8] = creditLines[8] + getAppProperty("MIDlet-Version");
         }
      } else if (kind == 1) {
         creditLines = splitLines(readText("/help_" + languageCodes[languageIndex - 1] + ".txt", -1L, -1L, false));
      }
      endLoadScreen(screenCredits);
      creditsY = gameCanvas.canvasHeight - 1 - imageCache.lineSpacing[0];
      creditsTop = -imageCache.lineSpacing[imageCache.fontIndex];
      creditsRunning = true;
      while (creditsRunning) {
         gameCanvas.continueGame();
         if (!soundPlayer.isPlaying(soundMenu)) {
            soundPlayer.play(soundMenu, soundPlayer.volume, -1);
         }
         Thread.yield();
         creditsY -= creditsSpeed;
         if (!gameCanvas.isKeyDown(Canvas.KEY_NUM5) && !gameCanvas.gameActionDown[Canvas.FIRE] && !isBackPressed()) {
            if (gameCanvas.gameActionDown[Canvas.UP]) {
               slower = true;
            } else if (gameCanvas.gameActionDown[Canvas.DOWN]) {
               faster = true;
            } else {
               gameCanvas.clearKeys();
               slower = false;
               faster = false;
               creditsSpeed = creditsSpeedBase;
            }
         } else {
            gameCanvas.clearKeys();
            creditsRunning = false;
         }
         if (faster) {
            if (creditsSpeed < creditsSpeedMax) {
               creditsSpeed++;
            }
         } else if (slower && creditsSpeed > -creditsSpeedMax) {
            creditsSpeed--;
         }
         gameCanvas.flushRepaint();
         gameCanvas.limitFrameRate(100);
      }
      creditLines = null;
      System.gc();
   }

   /**
    * Ignored before the menus are ready; otherwise stops and releases sounds, shows the canvas
    * message and reports the pause.
    */
   public final void pauseApp() {
      if (!menuReady) {
         return;
      }
      stopAllSounds();
      releaseSounds();
      gameCanvas.showMessage();
      notifyPaused();
   }

   /**
    * Errors from the tone and from showing the canvas are ignored.
    */
   public void startApp() {
      try {
         Manager.playTone(1, 1, 1);
      } catch (Exception e) {}
      try {
         display.setCurrent(gameCanvas);
      } catch (Exception e) {}
      if (!started) {
         started = true;
      }
   }

   public void destroyApp(boolean unconditional) {
      notifyDestroyed();
   }

   /**
    * Turns the first count lines of textBuffer into strings, mapping each byte through toLatin; a
    * line ends at byte 13 or 10, and a 10 after the end byte is skipped too. Since readText fills
    * the buffer with 10 beforehand, lines past the data come out empty. A count of zero or less
    * returns null.
    */
   public final String[] splitLines(int count) {
      if (count <= 0) {
         return null;
      }
      String[] lines = new String[count];
      int pos = 0;
      for (int i = 0; i < count; i++) {
         lines[i] = "";
         while (textBuffer[pos] != 13 && textBuffer[pos] != 10) {
            lines[i] = lines[i] + toLatin((char) textBuffer[pos++]);
         }
         if (textBuffer[pos + 1] == 10) {
            pos += 2;
         } else {
            pos++;
         }
      }
      return lines;
   }

   //check the length of strings in pixels vs the screen size
   public final boolean textLineTooLong(int startPos, int endPos, boolean noWrap) {
      if (noWrap) {
         return false;
      }
      if (textBuffer[endPos + 1] != 32 && textBuffer[endPos + 1] != 10 && textBuffer[endPos + 1] != 13) {
         return false;
      }
      String line = new String(textBuffer, startPos, endPos - startPos);
      if (imageCache.textWidth(line) > gameCanvas.canvasWidth - 25) {
         return true;
      }
      return false;
   }

   /**
    * Reads a resource into textBuffer, or the range start to end when both are set (-1 means whole
    * file), and returns wrapLines' line count. Progress grows with 300 * length / size, reaching
    * 100 after 2000 of 6000 bytes. A range larger than the buffer returns 0 at once.
    */
   public final int readText(String fileName, long start, long end, boolean noWrap) {
      int lastReport = 0;
      for (int i = 0; i < textBufferSize; i++) {
         textBuffer[i] = 10;
      }
      if (end - start > textBufferSize) {
         return 0;
      }
      InputStream stream = getClass().getResourceAsStream(fileName);
      int length = 0;
      try {
         if (start != -1L) {
            stream.skip(start);
         }
         byte value;
         boolean done = (value = (byte) stream.read()) == -1;
         if (start != -1L && end != -1L) {
            done |= 0L >= end - start;
         }
         while (!done) {
            textBuffer[length++] = value;
            if (length - lastReport > 10) {
               addLoadProgress(Math.max(300 * length / textBufferSize - loadProgress, 0));
               lastReport = length;
            }
            done = (value = (byte) stream.read()) == -1;
            if (start != -1L && end != -1L) {
               done |= length >= end - start;
            }
         }
         stream.close();
      } catch (IOException e) {}
      return wrapLines(length, noWrap);
   }

   /**
    * Counts lines: each byte 10 starts a new one, and a line that gets too wide is broken by going
    * back to the previous space and turning it into byte 13, which splitLines then treats as a
    * line end.
    */
   public final int wrapLines(int length, boolean noWrap) {
      int lineStart = 0;
      int lastReport = 0;
      int lines = 0;
      for (int i = 1; i < length; i++) {
         if (i - lastReport > 10) {
            addLoadProgress(Math.max(300 * i / textBufferSize - loadProgress + 50, 0));
            lastReport = i;
         }
         if (textBuffer[i] == 10) {
            lineStart = i;
            lines++;
         } else if (textLineTooLong(lineStart, i - 1, noWrap)) {
            //break the line at the previous space
            int breakPos;
            for (breakPos = i; textBuffer[breakPos - 1] != 32 && breakPos - 1 > 0; breakPos--) {}
            lineStart = breakPos;
            textBuffer[breakPos - 1] = 13;
            lines++;
         }
      }
      return lines;
   }

   //maps the bytes of the text files to accented characters
   public final char toLatin(char value) {
      byte code;
      if ((code = (byte) value) > 0) {
         return value;
      }
      if (code == -2) {
         return '\u00de';
      }
      if (code == -3) {
         return '\u00fd';
      }
      if (code == -4) {
         return '\u00fc';
      }
      if (code == -5) {
         return '\u00fb';
      }
      if (code == -6) {
         return '\u00fa';
      }
      if (code == -7) {
         return '\u00f9';
      }
      if (code == -10) {
         return '\u00f6';
      }
      if (code == -11) {
         return '\u00f5';
      }
      if (code == -12) {
         return '\u00f4';
      }
      if (code == -13) {
         return '\u00f3';
      }
      if (code == -14) {
         return '\u00f2';
      }
      if (code == -15) {
         return '\u00f1';
      }
      if (code == -16) {
         return '\u00f2';
      }
      if (code == -17) {
         return '\u00ef';
      }
      if (code == -18) {
         return '\u00ee';
      }
      if (code == -19) {
         return '\u00ed';
      }
      if (code == -20) {
         return '\u00ec';
      }
      if (code == -21) {
         return '\u00eb';
      }
      if (code == -22) {
         return '\u00ea';
      }
      if (code == -23) {
         return '\u00e9';
      }
      if (code == -24) {
         return '\u00e8';
      }
      if (code == -25) {
         return '\u00e7';
      }
      if (code == -26) {
         return '\u00e6';
      }
      if (code == -27) {
         return '\u00e5';
      }
      if (code == -28) {
         return '\u00e4';
      }
      if (code == -29) {
         return '\u00e3';
      }
      if (code == -30) {
         return '\u00e2';
      }
      if (code == -31) {
         return '\u00e1';
      }
      if (code == -32) {
         return '\u00e0';
      }
      if (code == -33) {
         return '\u00df';
      }
      return value;
   }

   /**
    * Shows the typed name padded to six places, with an underscore cursor while a key's multi-tap
    * has expired and room remains.
    */
   public final void drawNameEntry(Graphics g) {
      String name = gameCanvas.typedText;
      if (gameCanvas.multiTapExpired && name.length() < nameLength) {
         name = name + "_";
      }
      String padded = padRight(name, nameLength);
      int y = gameCanvas.centerY - 2 * imageCache.lineSpacing[imageCache.fontIndex];
      drawLabel(g, menuTexts[25], gameCanvas.centerX, y, false);
      int y1 = y + imageCache.lineSpacing[imageCache.fontIndex];
      drawLabel(g, menuTexts[26], gameCanvas.centerX, y1, false);
      int y2 = y1 + imageCache.lineSpacing[imageCache.fontIndex];
      drawLabel(g, padded, gameCanvas.centerX, y2, true);
      drawSoftKeys(g);
   }

   /**
    * Lists the ten scores in rows evenly spaced below a top margin, 12 pixels on the smallest
    * screen and 30 otherwise.
    */
   public final void drawHighScores(Graphics g) {
      drawMenuBackdrop(g);
      drawLabel(g, menuTexts[12], gameCanvas.centerX, 1 + imageCache.lineHeight, true);
      int top = 30;
      if (screenSize == 0) {
         top = 12;
      }
      int rowHeight = (gameCanvas.canvasHeight - imageCache.lineSpacing[0] - top) / scoreSlots;
      imageCache.graphics = g;
      for (int i = 0; i < scoreSlots; i++) {
         String rank = Integer.toString(i + 1);
         int y = top + i * rowHeight;
         drawShadowText(g, rank, 2, y, 20, false);
         drawShadowText(g, scoreNames[i], gameCanvas.centerX, y, 17, false);
         drawShadowText(g, Integer.toString(scoreValues[i]), gameCanvas.canvasWidth - 3, y, 24, false);
      }
      drawSoftKeys(g);
   }

   /**
    * Shows the score table until back is pressed, keeping the menu music playing.
    */
   public final void showHighScores() {
      screen = screenScores;
      boolean done = false;
      while (!done) {
         if (!soundPlayer.isPlaying(soundMenu)) {
            soundPlayer.play(soundMenu, soundPlayer.volume, -1);
         }
         gameCanvas.continueGame();
         if (isBackPressed()) {
            gameCanvas.clearKeys();
            done = true;
         }
         gameCanvas.flushRepaint();
         gameCanvas.limitFrameRate(100);
      }
   }

   /**
    * Collects a name through gameCanvas.handleTextKey until it reports done, uses six A's if
    * nothing was typed, then inserts the score, saves and shows the table. Keys are handled only
    * while nameKeyCount is within nameLength, or when a soft key is down.
    */
   public final void enterName() {
      int prevScreen = screen;
      screen = screenNameEntry;
      gameCanvas.tapCount = 0;
      gameCanvas.typedText = "";
      nameKeyCount = 0;
      drawMenuBackdrop(gameCanvas.bufferGraphics);
      boolean done = false;
      gameCanvas.multiTapExpired = true;
      while (!done) {
         gameCanvas.continueGame();
         if (!soundPlayer.isPlaying(soundMenu)) {
            soundPlayer.play(soundMenu, soundPlayer.volume, -1);
         }
         Thread.yield();
         int key = gameCanvas.pollKey();
         if (nameKeyCount <= nameLength || isSelectPressed() || isBackPressed()) {
            done = gameCanvas.handleTextKey(key);
         }
         gameCanvas.flushRepaint();
         gameCanvas.limitFrameRate(100);
      }
      if ("".equals(gameCanvas.typedText)) {
         gameCanvas.typedText = defaultName();
      }
      insertScore(newScoreSlot, gameCanvas.typedText, score);
      saveRecords();
      showHighScores();
      screen = prevScreen;
   }

   /**
    * Moves the entries from slot down one place, dropping the last, then stores the name padded to
    * six characters; the caller ensures slot is below scoreSlots.
    */
   public final void insertScore(int slot, String name, int value) {
      for (int i = scoreSlots - 2; i >= slot; i--) {
         scoreNames[i + 1] = scoreNames[i];
         scoreValues[i + 1] = scoreValues[i];
      }
      for (; name.length() < nameLength; name = name + " ") {}
      scoreNames[slot] = name;
      scoreValues[slot] = value;
   }

   public final String defaultName() {
      String name = "";
      for (int i = 0; i < nameLength; i++) {
         name = name + "A";
      }
      return name;
   }

   public final void loadBaseScores() {
      for (int i = 0; i < scoreSlots; i++) {
         scoreNames[i] = defaultName();
         scoreValues[i] = 0;
      }
   }

   public final void resetSettings() {
      difficulty = 0;
      soundPlayer.volume = defaultVolume;
   }

   /**
    * Starts from default scores and settings when no record exists; either way applyDifficulty
    * then brings Grub's lengths in line with the difficulty.
    */
   public final void loadSettings() {
      if (!hasRecords()) {
         loadBaseScores();
         resetSettings();
      } else {
         loadRecords();
      }
      applyDifficulty();
   }

   //little-endian integer at the current read position
   public final int readInt(byte[] data) {
      int value;
      if (data[readPos + 3] < 0) {
         value = data[readPos + 3] + 256;
      } else {
         value = data[readPos + 3];
      }
      value = value << 8;
      if (data[readPos + 2] < 0) {
         value = value + (data[readPos + 2] + 256);
      } else {
         value = value + data[readPos + 2];
      }
      value = value << 8;
      if (data[readPos + 1] < 0) {
         value = value + (data[readPos + 1] + 256);
      } else {
         value = value + data[readPos + 1];
      }
      value = value << 8;
      if (data[readPos] < 0) {
         value = value + (data[readPos] + 256);
      } else {
         value = value + data[readPos];
      }
      readPos += 4;
      return value;
   }

   /**
    * Stores the low byte first, the inverse of readInt, and returns the offset after it.
    */
   public final int writeInt(int value, byte[] data, int offset) {
      data[offset] = (byte) value;
      data[offset + 1] = (byte) (value >> 8);
      data[offset + 2] = (byte) (value >> 16);
      data[offset + 3] = (byte) (value >> 24);
      return offset + 4;
   }

   /**
    * Writes the name's default-encoding bytes into exactly six places, cutting longer names and
    * filling short ones with byte 32.
    */
   public final int writeName(String name, byte[] data, int offset) {
      byte[] bytes = name.getBytes();
      for (int i = 0; i < nameLength; i++) {
         if (i < bytes.length) {
            data[offset + i] = bytes[i];
         } else {
            data[offset + i] = 32;
         }
      }
      return offset + nameLength;
   }

   /**
    * Reads six bytes at readPos as a name and advances past them.
    */
   public final String readName(byte[] data) {
      byte[] bytes = new byte[nameLength];
      for (int i = 0; i < nameLength; i++) {
         bytes[i] = data[readPos + i];
      }
      readPos += nameLength;
      return new String(bytes);
   }

   /**
    * True only when the store already exists and holds at least one record; the store is not
    * created here.
    */
   public final boolean hasRecords() {
      RecordStore store = null;
      int count = 0;
      try {
         count = (store = RecordStore.openRecordStore(recordStoreName, false)).getNumRecords();
      } catch (Exception e) {}
      if (count > 0) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {}
      }
      if (count > 0) {
         return true;
      }
      return false;
   }

   /**
    * Writes ten name and score pairs, then difficulty, volume and unlockedLevel, in the same order
    * loadRecords reads them.
    */
   public final void saveRecords() {
      RecordStore store = null;
      byte[] data = new byte[recordSize];
      try {
         store = RecordStore.openRecordStore(recordStoreName, true);
      } catch (Exception e) {
         System.out.println("Record store opening for saving has failed!");
      }
      int offset = 0;
      for (int i = 0; i < scoreSlots; i++) {
         int nameEnd = writeName(scoreNames[i], data, offset);
         offset = writeInt(scoreValues[i], data, nameEnd);
      }
      int difficultyEnd = writeInt(difficulty, data, offset);
      int volumeEnd = writeInt(soundPlayer.volume, data, difficultyEnd);
      writeInt(unlockedLevel, data, volumeEnd);
      try {
         // The first save adds the record; later ones overwrite it, so the store keeps one record
         // and loadRecords, which reads the one with the highest id, loads the latest save.
         if (store.getNumRecords() == 0) {
            recordId = store.addRecord(data, 0, recordSize);
         }
         store.setRecord(recordId, data, 0, recordSize);
      } catch (Exception e) {}
      try {
         store.closeRecordStore();
      } catch (Exception e) {}
   }

   /**
    * Reads the save in the order saveRecords writes it; an exception part way leaves the fields
    * not yet read as they were.
    */
   public final void loadRecords() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(recordStoreName, false);
      } catch (Exception e) {}
      try {
         // The newest record is taken as the one just before the next free id, which is the one
         // that saveRecords adds and then overwrites.
         recordId = store.getNextRecordID() - 1;
         byte[] record = store.getRecord(recordId);
         readPos = 0;
         for (int i = 0; i < scoreSlots; i++) {
            scoreNames[i] = readName(record);
            scoreValues[i] = readInt(record);
         }
         difficulty = readInt(record);
         soundPlayer.volume = readInt(record);
         unlockedLevel = readInt(record);
      } catch (Exception e) {}
      try {
         store.closeRecordStore();
      } catch (Exception e) {}
   }
}
