/*
 * Keeps an off-screen Image sized by createBuffer and draws it, centred, on every paint, then lets
 * MainPRG draw the overlay that matches the current screen. It stores key state in arrays filled
 * by the key callbacks and read through isKeyDown and pollKey. limitFrameRate paces loops and
 * skips drawing when running late. initScene builds an M3G World with three layer groups that
 * renderScene draws in three passes. Helpers cover multi-tap name entry, bisection acos and atan,
 * 128-scaled sine and cosine tables, and small icons built from primitives. createBuffer must run
 * before any drawing into bufferGraphics, and before initScene, which reads canvasWidth and
 * canvasHeight.
 */
package unnamed;

import quaneVio.MainPRG;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

public final class GameCanvas extends Canvas
{
    public MainPRG game;
    /**
     * Set to true by the constructor and cleared by sizeChanged.
     */
    public boolean sizePending;
    /**
     * The key codes in these four fields are the ones handleTextKey treats as confirm (left) or
     * delete (right), and that pollKey reports.
     */
    public int leftSoftKey;
    public int rightSoftKey;
    public int altLeftKey;
    public int altRightKey;
    /**
     * While false, drawPrimitive and drawRoundPrimitive draw nothing; limitFrameRate clears it to
     * skip frames when running behind.
     */
    public boolean drawEnabled;
    public int canvasWidth;
    public int canvasHeight;
    public int centerX;
    public int centerY;
    /**
     * Offsets that centre the buffer in the full canvas; paint translates by them and flushRepaint
     * repaints that region.
     */
    public int offsetX;
    public int offsetY;
    public Image buffer;
    public Graphics bufferGraphics;
    public boolean messageMode;
    /**
     * keyDown is indexed by non-negative key codes, keyDownSpecial by the negated negative codes,
     * and gameActionDown by getGameAction.
     */
    public boolean keyDown[];
    public boolean keyDownSpecial[];
    public boolean gameActionDown[];
    public boolean anyKeyPressed;
    /**
     * Running time budget in ms: positive means ahead of the target frame time, negative means
     * behind.
     */
    public long frameSlack;
    public long frameStart;
    public long frameElapsed;
    public int framesThisSecond;
    public int secondTimer;
    public Graphics3D graphics3D;
    public Mesh meshes[];
    /**
     * Four (u, v) pairs where 1000 is the full texture extent. It is static, so every BoardTile
     * shares it: each one passes it to game.SetTexel and then loads it into its own mesh's texture
     * coordinates.
     */
    public static short fullTexCoords[] = {
        0, 0, 0, 1000, 1000, 0, 1000, 1000
    };
    public Camera perspectiveCamera;
    public Camera parallelCamera;
    public World world;
    /**
     * Drawn in this order by renderScene, one layer per pass.
     */
    public Group opaqueLayer;
    public Group tileLayer;
    public Group overlayLayer;
    /**
     * Clears the colour buffer to black; used for the first render pass.
     */
    public Background colorBackground;
    /**
     * Clears neither colour nor depth, so later passes draw over the first pass and are
     * depth-tested against what it left.
     */
    public Background depthOnlyBackground;
    /**
     * 0 selects multi-tap letters in handleTextKey; any other value appends digits from numTable.
     */
    public int inputMode;
    public long lastKeyTime;
    public long multiTapTimeout;
    public int currentKeyIndex;
    public int lastKeyIndex;
    public int tapCount;
    /**
     * Rows line up with the first ten entries of inputKeys, so the index of the matched key picks
     * the row.
     */
    public String multiTapTable[][];
    public String numTable[];
    public int inputKeys[];
    public String typedText;
    public boolean multiTapExpired;
    /**
     * 361 entries so both angle 0 and angle 360 have a slot; filled only by initTrigTables.
     */
    public int cosTable[];
    public int sinTable[];

    /**
     * Sets up only key tables and defaults; createBuffer, initScene and initTrigTables must be
     * called before drawing, rendering or reading the trig tables.
     */
    public GameCanvas(MainPRG game)
    {
        messageMode = false;
        // These lengths fix the accepted code range: keyPressed and keyReleased drop anything
        // above 149 or below -99.
        keyDown = new boolean[150];
        keyDownSpecial = new boolean[100];
        gameActionDown = new boolean[100];
        anyKeyPressed = false;
        framesThisSecond = 0;
        secondTimer = 0;
        meshes = new Mesh[400];
        colorBackground = null;
        depthOnlyBackground = null;
        inputMode = 0;
        lastKeyTime = -1L;
        multiTapTimeout = 500L;
        currentKeyIndex = 0;
        lastKeyIndex = -1;
        tapCount = 0;
        multiTapTable = (new String[][] {
            new String[] {
                "1"
            }, new String[] {
                "a", "b", "c", "2"
            }, new String[] {
                "d", "e", "f", "3"
            }, new String[] {
                "g", "h", "i", "4"
            }, new String[] {
                "j", "k", "l", "5"
            }, new String[] {
                "m", "n", "o", "6"
            }, new String[] {
                "p", "q", "r", "s", "7"
            }, new String[] {
                "t", "u", "v", "8"
            }, new String[] {
                "w", "x", "y", "z", "9"
            }, new String[] {
                "0"
            }
        });
        numTable = (new String[] {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "0"
        });
        inputKeys = (new int[] {
            KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, KEY_NUM0, -6, 21
        });
        typedText = "";
        cosTable = new int[361];
        sinTable = new int[361];
        sizePending = true;
        leftSoftKey = -6;
        rightSoftKey = -7;
        altLeftKey = 21;
        altRightKey = 22;
        this.game = game;
    }

    /**
     * Only records that a size report arrived; it does not rebuild the buffer.
     */
    public final void sizeChanged(int w, int h)
    {
        sizePending = false;
        System.out.println("w=" + w + " h=" + h);
    }

    /**
     * Screen transition. Style 0 draws rectangle outlines 2 px high every 4 px in two passes;
     * style 1 draws 1 px horizontal and vertical lines every 4 px in four passes, offsets 0 to 3.
     * Each pass is flushed and paced to 125 ms. Any other style only resets the frame timer.
     */
    public final void drawStripes(int style, int red, int green, int blue, boolean fillAfter)
    {
        // Drawing here goes straight to bufferGraphics, so drawEnabled is set only to leave the
        // frame-skip state ready for the callers' drawing.
        drawEnabled = true;
        resetFrameTimer();
        if (style == 0)
        {
            bufferGraphics.setColor(red, green, blue);
            // frame takes only the values 0 and 2.
            for (int frame = 0; frame <= 3; frame += 2)
            {
                drawEnabled = true;
                for (int k = frame; k <= canvasHeight; k += 4)
                    bufferGraphics.drawRect(0, k, canvasWidth, 2);

                flushRepaint();
                limitFrameRate(125);
            }

            drawEnabled = true;
            // With fillAfter, the whole buffer ends up in the stripe colour; otherwise the stripes
            // stay as the last frame.
            if (fillAfter)
                bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
            flushRepaint();
            limitFrameRate(125);
        }
        if (style == 1)
        {
            bufferGraphics.setColor(red, green, blue);
            for (int frame = 0; frame <= 3; frame++)
            {
                drawEnabled = true;
                for (int k = frame; k <= canvasHeight; k += 4)
                    bufferGraphics.drawRect(0, k, canvasWidth, 1);

                for (int k = frame; k <= canvasWidth; k += 4)
                    bufferGraphics.drawRect(k, 0, 1, canvasHeight);

                flushRepaint();
                limitFrameRate(125);
            }

            drawEnabled = true;
            if (fillAfter)
                bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
            flushRepaint();
            limitFrameRate(125);
        }
        resetFrameTimer();
    }

    /**
     * Pause screen: a white fill with two menu texts, anchored horizontally centred at the top (17
     * = HCENTER | TOP). The second is one font line lower, using the line spacing of the current
     * font index.
     */
    public final void drawMessage(Graphics g)
    {
        g.setColor(0xffffff);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(0);
        g.drawString(game.menuTexts[40], centerX, centerY, 17);
        g.drawString(game.menuTexts[41], centerX, centerY + game.imageCache.lineSpacing[game.imageCache.fontIndex], 17);
    }

    /**
     * Resumes only while the pause message set by hideNotify is showing; otherwise nothing
     * happens.
     */
    public final void continueGame()
    {
        if (messageMode)
            game.resumeGame();
    }

    /**
     * The buffer is always drawn first (anchor 20 = TOP | LEFT), then one overlay is chosen.
     * messageMode outranks every screen, and screens that match none of the checks show only the
     * buffer.
     */
    public final void paint(Graphics g)
    {
        // Hands the current Graphics to the image cache before any of the MainPRG draw calls below
        // use it.
        game.imageCache.graphics = g;
        // After this translation, every overlay uses buffer coordinates.
        g.translate(offsetX, offsetY);
        g.drawImage(buffer, 0, 0, 20);
        if (messageMode)
        {
            drawMessage(g);
            return;
        }
        if (game.screen == game.screenLoading)
        {
            game.drawLoadBar(g);
            return;
        }
        if (game.screen == game.screenMenu)
        {
            game.drawMenuItems(g);
            return;
        }
        if (game.screen == game.screenGame)
        {
            game.drawFront(g);
            game.drawHud(g);
            return;
        }
        if (game.screen == game.screenCredits)
        {
            game.drawCredits(g);
            return;
        }
        if (game.screen == game.screenScores)
        {
            game.drawHighScores(g);
            return;
        }
        if (game.screen == game.screenPick)
        {
            game.drawFront(g);
            game.drawPickOverlay(g);
            game.drawSoftKeys(g);
            return;
        }
        if (game.screen == game.screenNameEntry)
        {
            game.drawSpin(g);
            game.drawNameEntry(g);
            game.drawSoftKeys(g);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Clamps the requested size to the canvas. For example, on a 240x320 canvas a 176x208 request
     * gives center 88,104 and offsets 32,56; a 300x400 request is clamped to 240x320 with offsets
     * 0,0.
     */
    public final void createBuffer(int x, int y)
    {
        setFullScreenMode(true);
        if (x > getWidth())
            canvasWidth = getWidth();
        else
            canvasWidth = x;
        if (y > getHeight())
            canvasHeight = getHeight();
        else
            canvasHeight = y;
        buffer = null;
        buffer = Image.createImage(canvasWidth, canvasHeight);
        bufferGraphics = buffer.getGraphics();
        centerX = canvasWidth >> 1;
        centerY = canvasHeight >> 1;
        offsetX = ((getWidth() - canvasWidth) >> 1);
        offsetY = ((getHeight() - canvasHeight) >> 1);
    }

    public final void showMessage()
    {
        messageMode = true;
    }

    public final void showNotify()
    {
    }

    /**
     * Only during a game: stops and releases sounds, and switches paint to the pause message. Play
     * resumes only through continueGame.
     */
    public final void hideNotify()
    {
        if (!game.inGame)
        {
            return;
        } else
        {
            game.stopAllSounds();
            game.releaseSounds();
            showMessage();
            game.notifyPaused();
            return;
        }
    }

    public final void keyPressed(int k)
    {
        // Set before the range check, so even dropped codes end a waitMillisOrKey wait.
        anyKeyPressed = true;
        // Codes above 149 or below -99 are dropped; keyDown holds every code up to 149 and
        // keyDownSpecial every code down to -99.
        if (k > 149 || k < -99)
            return;
        if (k >= 0)
            keyDown[k] = true;
        else
            keyDownSpecial[-k] = true;
        // Unmapped keys give game action 0, so slot 0 collects them.
        gameActionDown[getGameAction(k)] = true;
    }

    /**
     * Leaves anyKeyPressed untouched; only the press sets it.
     */
    public final void keyReleased(int k)
    {
        if (k > 149 || k < -99)
            return;
        if (k >= 0)
            keyDown[k] = false;
        else
            keyDownSpecial[-k] = false;
        gameActionDown[getGameAction(k)] = false;
    }

    /**
     * Also returns early on a key press, because waitMillisOrKey stops as soon as anyKeyPressed is
     * true whatever flag it gets.
     */
    public final void waitMillis(int millis)
    {
        waitMillisOrKey(millis, false);
    }

    // Busy-waits until the time has passed or a key has been pressed.
    public final void waitMillisOrKey(int millis, boolean ignoreKeys)
    {
        boolean interrupted = false;
        // Cleared first, so only presses made after the call end the wait.
        anyKeyPressed = false;
        long start = System.currentTimeMillis();
        // Spins without sleeping; keyPressed, on the event side, is what ends the wait early.
        while (System.currentTimeMillis() - start <= millis && !interrupted)
            interrupted = anyKeyPressed;
    }

    public final void clearBuffer()
    {
        bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * No range check: callers must pass codes from -99 to 149, or the array access throws.
     */
    public final boolean isKeyDown(int k)
    {
        if (k >= 0)
            return keyDown[k];
        else
            return keyDownSpecial[-k];
    }

    /**
     * Clears only the raw key entry; gameActionDown keeps its value until keyReleased or
     * clearKeys.
     */
    public final void releaseKey(int k)
    {
        if (k >= 0)
            keyDown[k] = false;
        else
            keyDownSpecial[-k] = false;
    }

    public final void clearKeys()
    {
        for (int k = 0; k < keyDown.length; k++)
            keyDown[k] = false;

        for (int k = 0; k < keyDownSpecial.length; k++)
            keyDownSpecial[k] = false;

        for (int k = 0; k < gameActionDown.length; k++)
            gameActionDown[k] = false;

    }

    public final int sign(int n)
    {
        if (n > 0)
            return 1;
        return n >= 0 ? 0 : -1;
    }

    /**
     * Seeds a new Random from the clock plus seed on each call, so two calls in the same
     * millisecond with the same seed return the same value. For example, nextInt -17 with
     * maxExclusive 5 gives 17 % 5 = 2. A maxExclusive of 0 throws ArithmeticException.
     */
    public final int randomBelow(long seed, int maxExclusive)
    {
        Random rnd = new Random(System.currentTimeMillis() + seed);
        return Math.abs(rnd.nextInt()) % maxExclusive;
    }

    /**
     * Starts a fresh frame measurement with no carried slack and drawing on.
     */
    public final void resetFrameTimer()
    {
        frameStart = System.currentTimeMillis();
        frameSlack = 0L;
        drawEnabled = true;
    }

    // Waits out the rest of the frame; disables drawing (frame skipping) while running behind.
    public final void limitFrameRate(int targetMillis)
    {
        frameElapsed = System.currentTimeMillis() - frameStart;
        // Example with target 125: 90 ms elapsed adds +35, so the code yields until 125 ms have
        // passed and zeroes the slack; 160 ms elapsed adds -35, so the next frame is skipped.
        frameSlack += targetMillis - frameElapsed;
        if (drawEnabled)
        {
            // framesThisSecond counts the frames drawn in the current second. It is reset to 0
            // whenever secondTimer passes 1000 ms.
            framesThisSecond++;
            if (frameSlack > 0L)
            {
                while (System.currentTimeMillis() - frameStart < targetMillis)
                    Thread.yield();
                frameSlack = 0L;
            } else
            if (frameSlack < 0L)
                drawEnabled = false;
        } else
        if (frameSlack > 0L)
        {
            // While skipping, drawing resumes once the budget is positive again.
            drawEnabled = true;
            frameSlack = 0L;
        } else
        if (frameSlack < -targetMillis)
        {
            // It also resumes once the deficit passes one whole frame (for example -130 against a
            // target of 125), dropping the debt instead of skipping on.
            drawEnabled = true;
            frameSlack = 0L;
        }
        // Includes any time spent waiting above, so secondTimer follows real time.
        secondTimer += System.currentTimeMillis() - frameStart;
        if (secondTimer > 1000)
        {
            secondTimer -= 1000;
            framesThisSecond = 0;
        }
        // Restarted after the wait, so the next frame is measured from here.
        frameStart = System.currentTimeMillis();
    }

    /**
     * serviceRepaints blocks until paint has run, so the buffer is on screen before the caller
     * draws again.
     */
    public final void flushRepaint()
    {
        repaint(offsetX, offsetY, canvasWidth, canvasHeight);
        serviceRepaints();
    }

    /**
     * Reads canvasWidth and canvasHeight for the aspect ratio, so createBuffer must already have
     * run. The perspective camera starts active, and the three layers are added after the cameras.
     */
    public final void initScene()
    {
        graphics3D = null;
        graphics3D = Graphics3D.getInstance();
        world = new World();
        perspectiveCamera = new Camera();
        parallelCamera = new Camera();
        world.addChild(perspectiveCamera);
        world.addChild(parallelCamera);
        float fov = 60F;
        perspectiveCamera.setPerspective(fov, (float)canvasWidth / canvasHeight, 40F, 500F);
        // For a parallel camera, M3G reads the first argument as the view-volume height, so this
        // view spans 60 units vertically.
        parallelCamera.setParallel(fov, (float)canvasWidth / canvasHeight, 40F, 500F);
        colorBackground = new Background();
        colorBackground.setColorClearEnable(true);
        colorBackground.setColor(0);
        depthOnlyBackground = new Background();
        depthOnlyBackground.setColorClearEnable(false);
        depthOnlyBackground.setDepthClearEnable(false);
        world.setBackground(colorBackground);
        world.setActiveCamera(perspectiveCamera);
        world.setAlphaFactor(1.0F);
        world.setPickingEnable(false);
        world.setRenderingEnable(true);
        opaqueLayer = new Group();
        tileLayer = new Group();
        overlayLayer = new Group();
        world.addChild(opaqueLayer);
        world.addChild(tileLayer);
        world.addChild(overlayLayer);
        opaqueLayer.setRenderingEnable(true);
        tileLayer.setRenderingEnable(true);
        overlayLayer.setRenderingEnable(true);
    }

    /**
     * Detaches every node, cameras and layers included, and drops the Graphics3D. initScene must
     * run again before renderScene.
     */
    public final void disposeScene()
    {
        clearGroup(world);
        graphics3D = null;
        System.gc();
    }

    /**
     * Depth-first: a child group is emptied before it is removed, and index 0 is always taken, so
     * the loop ends when the count reaches zero.
     */
    public final void clearGroup(Group g)
    {
        if (g == null)
            return;
        while (g.getChildCount() != 0) 
        {
            Node obj;
            if ((obj = g.getChild(0)) instanceof Group)
                clearGroup((Group)obj);
            g.removeChild(obj);
        }
    }

    // Renders the three layers in separate passes; only the first pass clears the colour buffer.
    public final void renderScene(Graphics g)
    {
        // Every render must sit between bindTarget and releaseTarget on the same Graphics.
        graphics3D.bindTarget(g);
        world.setBackground(colorBackground);
        opaqueLayer.setRenderingEnable(true);
        tileLayer.setRenderingEnable(false);
        overlayLayer.setRenderingEnable(false);
        graphics3D.render(world);
        // The tile pass keeps the opaque pass's depth, so tiles hidden by opaque geometry stay
        // hidden.
        world.setBackground(depthOnlyBackground);
        opaqueLayer.setRenderingEnable(false);
        tileLayer.setRenderingEnable(true);
        overlayLayer.setRenderingEnable(false);
        graphics3D.render(world);
        // When the call returns, only the overlay layer is still enabled; the next renderScene
        // resets all three flags.
        world.setBackground(depthOnlyBackground);
        opaqueLayer.setRenderingEnable(false);
        tileLayer.setRenderingEnable(false);
        overlayLayer.setRenderingEnable(true);
        graphics3D.render(world);
        graphics3D.releaseTarget();
    }

    // Approximates acos by bisection.
    public final float acos(float x)
    {
        // 0 and values within 0.0001 of ±1 return exact answers without iterating.
        float mid = 1.5707964F;
        float high;
        float low;
        if (x == 0)
            return mid;
        if (x > 0.9999F)
            return 0;
        if (x < -0.9999F)
            return 3.1415927F;
        if (x < 0)
        {
            high = 3.1415927F;
            low = 1.5707964F;
        } else
        {
            high = 1.5707964F;
            low = 0;
        }
        // cos falls on [0, π], so x > cos(mid) means the angle lies below mid. Eight halvings of a
        // π/2 range leave about 0.006 rad. For x = 0.5: mid 0.785 (cos 0.707) moves low up, and
        // the search narrows toward about 1.047.
        for (int i = 0; i < 8; i++)
        {
            mid = (high + low) / 2F;
            if (x > Math.cos(mid))
                high = mid;
            else
                low = mid;
        }

        return mid;
    }

    // Approximates atan by bisection.
    public final float atan(float y)
    {
        float mid = 0;
        float high;
        float low;
        // Very large or tiny arguments return the limit or 0 directly; sixteen halvings of π/2
        // narrow to about 0.00002 rad, relying on tan rising over (-π/2, π/2).
        if (y > 100000F)
            return 1.5707964F;
        if (y < -100000F)
            return -1.5707964F;
        if (Math.abs(y) < 0.001F)
            return 0;
        if (y > 0)
        {
            high = 1.5707964F;
            low = 0;
        } else
        {
            high = 0;
            low = -1.5707964F;
        }
        for (int i = 0; i < 16; i++)
        {
            mid = (high + low) / 2F;
            if (y < Math.tan(mid))
                high = mid;
            else
                low = mid;
        }

        return mid;
    }

    // Multi-tap text entry; returns true when a confirm key was pressed.
    public final boolean handleTextKey(int keyCode)
    {
        int textLength = 0;
        boolean found = false;
        boolean newTap = false;
        // Stored in a field for others to read; the logic below checks the timeout again itself.
        multiTapExpired = System.currentTimeMillis() - lastKeyTime > multiTapTimeout;
        // Delete: removes the last character and frees one slot of nameKeyCount. Setting
        // lastKeyTime to -1 makes the next tap start a new character.
        if (keyCode == rightSoftKey || keyCode == altRightKey)
        {
            if ((textLength = typedText.length()) > 0)
            {
                typedText = typedText.substring(0, textLength - 1);
                game.nameKeyCount--;
            }
            lastKeyTime = -1L;
        } else
        {
            if (keyCode == leftSoftKey || keyCode == altLeftKey)
                return true;
            int i = 0;
            // The for-increment runs once more after a match, so i ends one past it and is
            // decremented below. For example, KEY_NUM3 matches at 2, i leaves the loop as 3, and
            // currentKeyIndex becomes 2.
            for (; i < inputKeys.length && !found; i++)
                if (inputKeys[i] == keyCode)
                    found = true;

            if (!found)
                return false;
            currentKeyIndex = --i;
            if (inputMode == 0)
            {
                if (System.currentTimeMillis() - lastKeyTime > multiTapTimeout)
                    lastKeyTime = -1L;
                // The same key again within 500 ms cycles the last letter. Pressing 2 five times
                // quickly gives a, b, c, 2, then a again.
                if (lastKeyTime != -1L && currentKeyIndex == lastKeyIndex)
                {
                    tapCount = (tapCount + 1) % multiTapTable[currentKeyIndex].length;
                } else
                {
                    tapCount = 0;
                    newTap = true;
                }
                if (newTap)
                {
                    // New characters stop at nameLength, but cycling an existing character is
                    // still allowed.
                    if (game.nameKeyCount == game.nameLength)
                        return false;
                    typedText = typedText + multiTapTable[currentKeyIndex][tapCount];
                    game.nameKeyCount++;
                } else
                {
                    textLength = typedText.length();
                    // Replaces only the final character, so the text length and nameKeyCount stay
                    // the same.
                    typedText = typedText.substring(0, textLength - 1) + multiTapTable[currentKeyIndex][tapCount];
                }
                lastKeyTime = System.currentTimeMillis();
            } else
            {
                // Numeric mode appends the digit directly, without the length limit and without
                // updating nameKeyCount.
                typedText = typedText + numTable[currentKeyIndex];
            }
        }
        // Also updated after a delete, but the cleared lastKeyTime still forces the next press to
        // be a new character.
        lastKeyIndex = currentKeyIndex;
        return false;
    }

    public final int pollKey()
    {
        // -4500 means no listed key was down. Later checks overwrite earlier ones, so with several
        // keys held the last one in this list wins, for example pound over 5.
        int pressedKey = -4500;
        if (isKeyDown(KEY_NUM0))
            pressedKey = KEY_NUM0;
        if (isKeyDown(KEY_NUM1))
            pressedKey = KEY_NUM1;
        if (isKeyDown(KEY_NUM2))
            pressedKey = KEY_NUM2;
        if (isKeyDown(KEY_NUM3))
            pressedKey = KEY_NUM3;
        if (isKeyDown(KEY_NUM4))
            pressedKey = KEY_NUM4;
        if (isKeyDown(KEY_NUM5))
            pressedKey = KEY_NUM5;
        if (isKeyDown(KEY_NUM6))
            pressedKey = KEY_NUM6;
        if (isKeyDown(KEY_NUM7))
            pressedKey = KEY_NUM7;
        if (isKeyDown(KEY_NUM8))
            pressedKey = KEY_NUM8;
        if (isKeyDown(KEY_NUM9))
            pressedKey = KEY_NUM9;
        if (isKeyDown(leftSoftKey))
            pressedKey = leftSoftKey;
        if (isKeyDown(rightSoftKey))
            pressedKey = rightSoftKey;
        if (isKeyDown(altLeftKey))
            pressedKey = altLeftKey;
        if (isKeyDown(altRightKey))
            pressedKey = altRightKey;
        if (isKeyDown(KEY_STAR))
            pressedKey = KEY_STAR;
        if (isKeyDown(KEY_POUND))
            pressedKey = KEY_POUND;
        // Clears every key and game-action flag, so a held key is reported once per press unless
        // keyPressed sets it again.
        clearKeys();
        return pressedKey;
    }

    // Fills the tables from key angles (scaled by 128) and interpolates linearly in between.
    public final void initTrigTables()
    {
        // Both tables are scaled by 128 and indexed by degrees 0..360.
        cosTable[0] = 128;
        cosTable[22] = 117;
        cosTable[45] = 89;
        cosTable[68] = 47;
        cosTable[90] = 0;
        cosTable[112] = -47;
        cosTable[135] = -89;
        cosTable[158] = -117;
        cosTable[180] = -128;
        cosTable[202] = -117;
        cosTable[225] = -89;
        cosTable[248] = -47;
        cosTable[270] = 0;
        cosTable[292] = 47;
        cosTable[315] = 89;
        cosTable[338] = 117;
        cosTable[360] = 128;
        sinTable[0] = 0;
        sinTable[22] = 47;
        sinTable[45] = 89;
        sinTable[68] = 117;
        sinTable[90] = 128;
        sinTable[112] = 117;
        sinTable[135] = 89;
        sinTable[158] = 47;
        sinTable[180] = 0;
        sinTable[202] = -47;
        sinTable[225] = -89;
        sinTable[248] = -117;
        sinTable[270] = -128;
        sinTable[292] = -117;
        sinTable[315] = -89;
        sinTable[338] = -47;
        sinTable[360] = 0;
        // Each call fills the angles strictly between two anchors, and anchors never change.
        interpolateTable(0, 22);
        interpolateTable(22, 45);
        interpolateTable(45, 68);
        interpolateTable(68, 90);
        interpolateTable(90, 112);
        interpolateTable(112, 135);
        interpolateTable(135, 158);
        interpolateTable(158, 180);
        interpolateTable(180, 202);
        interpolateTable(202, 225);
        interpolateTable(225, 248);
        interpolateTable(248, 270);
        interpolateTable(270, 292);
        interpolateTable(292, 315);
        interpolateTable(315, 338);
        interpolateTable(338, 360);
    }

    /**
     * Uses integer division that truncates toward zero. For cos from 0 to 22 at i = 11: 128 + (-11
     * * 11) / 22 = 128 + (-121 / 22) = 128 - 5 = 123.
     */
    public final void interpolateTable(int fromAngle, int toAngle)
    {
        int step = 0;
        int startCos = cosTable[fromAngle];
        int endCos = cosTable[toAngle];
        int startSin = sinTable[fromAngle];
        int endSin = sinTable[toAngle];
        step = toAngle - fromAngle;
        for (int i = fromAngle + 1; i < toAngle; i++)
        {
            cosTable[i] = startCos + ((endCos - startCos) * (i - fromAngle)) / step;
            sinTable[i] = startSin + ((endSin - startSin) * (i - fromAngle)) / step;
        }

    }

    /**
     * Draws a 15x10 icon from filled rectangles at baseX, baseY. A non-zero shadow first draws a
     * grey copy offset by that many pixels. Types 1 to 6 add coloured bands; other types draw only
     * the shadow. Colour is restored at the end, and everything goes through the drawEnabled
     * check.
     */
    public final void drawIcon(int iconType, int baseX, int baseY, int shadow)
    {
        int savedColor = bufferGraphics.getColor();
        if (shadow != 0)
        {
            bufferGraphics.setColor(100, 100, 100);
            drawPrimitive(2, baseX + shadow, baseY + shadow, 15, 10);
        }
        if (iconType == 1)
        {
            bufferGraphics.setColor(0, 0, 190);
            drawPrimitive(2, baseX, baseY, 15, 10);
            bufferGraphics.setColor(230, 230, 230);
            // drawPrimitive type 0 takes an end point, not a size, so both diagonals are given in
            // absolute coordinates.
            drawPrimitive(0, baseX + 1, baseY, baseX + 15, baseY + 9);
            drawPrimitive(0, baseX + 14, baseY, baseX, baseY + 9);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, baseX + 7, baseY, 2, 10);
            drawPrimitive(2, baseX, baseY + 4, 15, 2);
        } else
        if (iconType == 2)
        {
            bufferGraphics.setColor(0, 190, 0);
            drawPrimitive(2, baseX, baseY, 5, 10);
            bufferGraphics.setColor(230, 230, 230);
            drawPrimitive(2, baseX + 5, baseY, 5, 10);
            bufferGraphics.setColor(255, 0, 0);
            drawPrimitive(2, baseX + 10, baseY, 5, 10);
        } else
        if (iconType == 3)
        {
            bufferGraphics.setColor(0, 0, 230);
            drawPrimitive(2, baseX, baseY, 5, 10);
            bufferGraphics.setColor(230, 230, 230);
            drawPrimitive(2, baseX + 5, baseY, 5, 10);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, baseX + 10, baseY, 5, 10);
        } else
        if (iconType == 4)
        {
            bufferGraphics.setColor(0, 0, 0);
            drawPrimitive(2, baseX, baseY, 15, 3);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, baseX, baseY + 3, 15, 4);
            bufferGraphics.setColor(190, 190, 0);
            drawPrimitive(2, baseX, baseY + 7, 15, 3);
        } else
        if (iconType == 5)
        {
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, baseX, baseY, 15, 3);
            bufferGraphics.setColor(230, 230, 0);
            drawPrimitive(2, baseX, baseY + 3, 15, 4);
            bufferGraphics.setColor(190, 0, 0);
            drawPrimitive(2, baseX, baseY + 7, 15, 3);
        } else
        if (iconType == 6)
        {
            bufferGraphics.setColor(0, 220, 0);
            drawPrimitive(2, baseX, baseY, 5, 10);
            bufferGraphics.setColor(230, 0, 0);
            drawPrimitive(2, baseX + 5, baseY, 10, 10);
            bufferGraphics.setColor(250, 250, 0);
            drawRoundPrimitive(3, baseX + 3, baseY + 3, 4, 4, 4, 4);
            bufferGraphics.setColor(230, 0, 0);
            drawRoundPrimitive(3, baseX + 4, baseY + 4, 2, 2, 2, 2);
            bufferGraphics.setColor(255, 255, 255);
            drawRoundPrimitive(3, baseX + 4, baseY + 4, 1, 1, 1, 1);
        }
        bufferGraphics.setColor(savedColor);
    }

    /**
     * Type 3 outlines and type 4 fills; any other type draws nothing.
     */
    public final void drawRoundPrimitive(int type, int x, int y, int w, int h, int arcW, int arcH)
    {
        if (!drawEnabled)
            return;
        if (type == 3)
            bufferGraphics.drawRoundRect(x, y, w, h, arcW, arcH);
        if (type == 4)
            bufferGraphics.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    /**
     * Types 0 and 5 both draw lines. Type 0 reads w,h as the end point and type 5 as offsets: with
     * arguments 10,5,25,14, type 0 ends at (25,14) and type 5 at (35,19).
     */
    public final void drawPrimitive(int type, int x, int y, int w, int h)
    {
        if (!drawEnabled)
            return;
        if (type == 0)
            bufferGraphics.drawLine(x, y, w, h);
        if (type == 1)
            bufferGraphics.drawRect(x, y, w, h);
        if (type == 2)
            bufferGraphics.fillRect(x, y, w, h);
        if (type == 5)
            bufferGraphics.drawLine(x, y, x + w, y + h);
    }

}
