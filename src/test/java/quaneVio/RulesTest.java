/*
 * Calls the game's rule methods directly on the live MainPRG waiting in its main menu, setting the
 * fields each rule reads and checking what it writes. The rules covered are extra lives, the
 * shield's blink timing, text splitting and wrapping, record encoding, score ranking, multi-tap
 * name entry, key-code bounds, palette recolouring, mirrored drawing, text centring and a sound
 * that cannot be made. Tests that change campaignMode, difficulty or shieldActive set them back
 * before they end. The drawing and sound tests build their own ImageCache or SoundPlayer and draw
 * into images they make themselves.
 */
package quaneVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quaneVio.GameDriver.mainMenu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameCanvas;
import unnamed.ImageCache;
import unnamed.SoundPlayer;

/** Rules that the jobs rest on, tried on the running game while it waits in its main menu. */
public class RulesTest {

   @Test
   public void campaignScoresEarnExtraLivesAtRisingSteps() {
      MainPRG game = mainMenu();
      // At difficulty 1 in campaign mode, the extra lives come at 7000 and then 14000. The values
      // 6999 and 13999 check each edge from below.
      game.campaignMode = true;
      game.difficulty = 1;
      game.extraLives = 0;
      game.lives = 3;
      game.score = 6999;
      game.checkExtraLife();
      assertEquals(3, game.lives);
      game.score = 7000;
      game.checkExtraLife();
      assertEquals(4, game.lives);
      game.score = 13999;
      game.checkExtraLife();
      assertEquals(4, game.lives);
      game.score = 14000;
      game.checkExtraLife();
      assertEquals(5, game.lives);
      // extraLives counts the lives already given, so each one is given once.
      assertEquals(2, game.extraLives);
      // Outside campaign mode no life is given, even at 100000.
      game.campaignMode = false;
      game.score = 100000;
      game.checkExtraLife();
      assertEquals(5, game.lives);
      // Difficulty goes back to 0 for the tests that follow on the same running game.
      game.difficulty = 0;
   }

   @Test
   public void theShieldBlinksFasterAsItsTenSecondsRunOut() {
      MainPRG game = mainMenu();
      // With no shield, the worm is shown at any time.
      game.shieldActive = false;
      game.wormVisible = false;
      game.updateBonusTimer(0L);
      assertTrue(game.wormVisible);

      long t = 1000000L;
      game.shieldActive = true;
      game.shieldSeconds = 10;
      // With 200 ms on and 100 ms off from stamp t, the worm still shows at t+200 and hides at
      // t+201. At t+302, 101 ms later, it shows again, so each phase switches only once its length
      // is passed.
      game.blinkOnTime = 200L;
      game.blinkOffTime = 100L;
      game.blinkStamp = t;
      game.shieldSecondStamp = t;
      game.updateBonusTimer(t + 200);
      assertTrue(game.wormVisible);
      game.updateBonusTimer(t + 201);
      assertFalse(game.wormVisible);
      game.updateBonusTimer(t + 302);
      assertTrue(game.wormVisible);
      // Each 1001 ms step counts one shield second. After five, the on and off times have each
      // fallen by 50, to 150 and 50.
      for (int second = 1; second <= 5; second++) {
         t += 1001;
         game.updateBonusTimer(t);
      }
      assertEquals(5, game.shieldSeconds);
      assertEquals(150L, game.blinkOnTime);
      assertEquals(50L, game.blinkOffTime);
      // Six more seconds take shieldSeconds past 0 to -1, and from then on the worm stays shown.
      for (int second = 1; second <= 6; second++) {
         t += 1001;
         game.updateBonusTimer(t);
      }
      assertEquals(-1, game.shieldSeconds);
      game.wormVisible = false;
      game.updateBonusTimer(t + 1);
      assertTrue(game.wormVisible);
      game.shieldActive = false;
   }

   @Test
   public void textFilesSplitIntoLinesOnCrLfAndWrapAtTheScreenWidth() {
      MainPRG game = mainMenu();
      // With the last argument true, the file's three CRLF-ended lines come back whole, non-ASCII
      // letters included.
      int count = game.readText("/lines.txt", -1L, -1L, true);
      assertEquals(3, count);
      String[] lines = game.splitLines(count);
      assertEquals("one", lines[0]);
      assertEquals("caf\u00e9 \u00fcber \u00df", lines[1]);
      String longLine = "a line of many short words that is far wider than the screen of the phone";
      assertEquals(longLine, lines[2]);

      // With false, lines wider than canvasWidth are broken at spaces. Each piece is narrower than
      // the screen, and joining the pieces with single spaces gives the long line back.
      count = game.readText("/lines.txt", -1L, -1L, false);
      assertTrue(count > 3);
      lines = game.splitLines(count);
      assertEquals("one", lines[0]);
      String joined = lines[2];
      for (int i = 3; i < count; i++) {
         assertTrue(lines[i], game.imageCache.textWidth(lines[i]) < game.gameCanvas.canvasWidth);
         joined = joined + " " + lines[i];
      }
      assertEquals(longLine, joined);
   }

   @Test
   public void recordFieldsReadBackAsWritten() {
      MainPRG game = mainMenu();
      byte[] data = new byte[24];
      // Names take six bytes and ints four, lowest byte first. For example, 258 is 0x0102, so
      // bytes 6 to 9 are 2, 1, 0, 0.
      int offset = game.writeName("bob", data, 0);
      offset = game.writeInt(258, data, offset);
      assertArrayEquals(new byte[] {2, 1, 0, 0}, new byte[] {data[6], data[7], data[8], data[9]});
      offset = game.writeInt(-123456, data, offset);
      // 6 + 4 + 4 is 14, and six more bytes for the name make 20. "abcdefgh" is cut to six
      // letters, and "bob" reads back padded with spaces.
      assertEquals(20, game.writeName("abcdefgh", data, offset));
      // readPos is the cursor each read call advances, so it is set to 0 and the fields are read
      // back in the order they were written.
      game.readPos = 0;
      assertEquals("bob   ", game.readName(data));
      assertEquals(258, game.readInt(data));
      assertEquals(-123456, game.readInt(data));
      assertEquals("abcdef", game.readName(data));
      assertEquals(20, game.readPos);
   }

   @Test
   public void anEqualScoreRanksBelowAndTheLowestDropsOut() {
      MainPRG game = mainMenu();
      for (int i = 0; i < game.scoreSlots; i++) {
         game.scoreNames[i] = "p" + i + "    ";
         game.scoreValues[i] = 1000 - 100 * i;
      }
      // An equal score ranks below the score it ties. So 600 gets slot 5, under the 600 at slot 4,
      // and 100 ties the last entry and gets scoreSlots, meaning no place. 1001 beats all and gets
      // slot 0.
      assertEquals(5, game.findScoreSlot(600));
      assertEquals(game.scoreSlots, game.findScoreSlot(100));
      assertEquals(0, game.findScoreSlot(1001));
      // Inserting at 5 shifts entries 5 to 8 down one, so p8 with 200 lands in slot 9 and p9 drops
      // out.
      game.insertScore(5, "tie", 600);
      assertEquals("p4    ", game.scoreNames[4]);
      assertEquals("tie   ", game.scoreNames[5]);
      assertEquals(600, game.scoreValues[5]);
      assertEquals("p5    ", game.scoreNames[6]);
      assertEquals("p8    ", game.scoreNames[9]);
      assertEquals(200, game.scoreValues[9]);
   }

   @Test
   public void multiTapCyclesLettersWithinHalfASecondDeletesAndStopsAtTheNameLength() {
      MainPRG game = mainMenu();
      GameCanvas canvas = game.gameCanvas;
      // These resets keep an earlier key from counting as the previous press.
      canvas.typedText = "";
      canvas.lastKeyTime = -1L;
      canvas.lastKeyIndex = -1;
      game.nameKeyCount = 0;
      // 50 is KEY_NUM2. Presses within half a second cycle its letters, and five presses come back
      // round to a. 57, KEY_NUM9, is a different key, so it starts a new letter at once.
      canvas.handleTextKey(50);
      assertEquals("a", canvas.typedText);
      canvas.handleTextKey(50);
      canvas.handleTextKey(50);
      assertEquals("c", canvas.typedText);
      canvas.handleTextKey(50);
      canvas.handleTextKey(50);
      assertEquals("a", canvas.typedText);
      canvas.handleTextKey(57);
      assertEquals("aw", canvas.typedText);
      // after the pause the same key starts a new letter
      canvas.lastKeyTime = System.currentTimeMillis() - 600;
      canvas.handleTextKey(57);
      assertEquals("aww", canvas.typedText);
      // The right soft key deletes the last letter and returns false. nameKeyCount follows the
      // letter count.
      assertFalse(canvas.handleTextKey(canvas.rightSoftKey));
      assertEquals("aw", canvas.typedText);
      assertEquals(2, game.nameKeyCount);
      // Keys 51 to 56 (KEY_NUM3 to KEY_NUM8) add only d, g, j and m. The name then has nameLength
      // letters, so the last two keys add nothing.
      for (int key = 51; key <= 56; key++) {
         canvas.handleTextKey(key);
      }
      assertEquals("awdgjm", canvas.typedText);
      assertEquals(game.nameLength, game.nameKeyCount);
      // With the name full, KEY_NUM0 adds nothing and returns false. Only the left soft key
      // returns true here.
      assertFalse(canvas.handleTextKey(48));
      assertEquals("awdgjm", canvas.typedText);
      assertTrue(canvas.handleTextKey(canvas.leftSoftKey));
   }

   @Test
   public void keyCodesPastTheKeyTablesAreDropped() {
      GameCanvas canvas = mainMenu().gameCanvas;
      // -100 lies below the key tables and is dropped without an error. Presses and releases of
      // 149 are still tracked by isKeyDown.
      canvas.keyPressed(-100);
      canvas.keyReleased(-100);
      canvas.keyPressed(149);
      assertTrue(canvas.isKeyDown(149));
      canvas.keyReleased(149);
      assertFalse(canvas.isKeyDown(149));
   }

   @Test
   public void theBadWormTakesItsColoursFromTheFruitsPalette() {
      MainPRG game = mainMenu();
      int[] colours = new int[2];
      String[] palettes = {"/mesh/palette_0.act", "/mesh/palette_3.act"};
      for (int p = 0; p < 2; p++) {
         game.imageCache.loadPalette(palettes[p], game.palette);
         // Each fruit's palette is loaded into game.palette and used to recolour bad_head.png into
         // the imgTemp slot. The test expects the centre pixel to show palette entry 0, built from
         // its first three bytes as red, green and blue.
         game.imageCache.loadPalettedImage(game.imgTemp, "/mesh/bad_head.png", game.palette, 1);
         Image image = game.imageCache.images[game.imgTemp];
         int[] rgb = new int[1];
         image.getRGB(rgb, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
         colours[p] = rgb[0] & 0xffffff;
         assertEquals((game.palette[0] & 0xff) << 16 | (game.palette[1] & 0xff) << 8 | game.palette[2] & 0xff, colours[p]);
      }
      // Different colours for the two palettes show that the image took the loaded palette's
      // colours.
      assertTrue(colours[0] != colours[1]);
   }

   /**
    * Reads one pixel and drops its alpha byte.
    */
   static int pixel(Image image, int x, int y) {
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }

   /**
    * Returns the first row holding a black pixel, or -1 if there is none. A MIDP mutable image
    * starts out white.
    */
   static int topInk(Image image) {
      for (int y = 0; y < image.getHeight(); y++) {
         for (int x = 0; x < image.getWidth(); x++) {
            if (pixel(image, x, y) == 0) {
               return y;
            }
         }
      }
      return -1;
   }

   @Test
   public void imagesDrawMirroredByTheFlagAndTextCentresOnY() {
      ImageCache cache = new ImageCache(mainMenu().gameCanvas);
      // A 2 by 1 image, red then blue. Drawn plainly, pixel 0 is red; with 256 added to the anchor
      // it is mirrored, so pixel 0 is blue.
      cache.images[0] = Image.createRGBImage(new int[] {0xffff0000, 0xff0000ff}, 2, 1, false);
      Image target = Image.createImage(2, 1);
      cache.graphics = target.getGraphics();
      cache.drawImage(0, 0, 0, Graphics.TOP | Graphics.LEFT);
      assertEquals(0xff0000, pixel(target, 0, 0));
      cache.drawImage(0, 0, 0, 256 + (Graphics.TOP | Graphics.LEFT));
      assertEquals(0x0000ff, pixel(target, 0, 0));

      int[] tops = new int[2];
      // "H" is drawn at y 30, once anchored by its top and once centred. Font 0's height is
      // lineHeight, so the centred ink starts lineHeight / 2 higher.
      int[] anchors = {Graphics.HCENTER | Graphics.TOP, Graphics.HCENTER | Graphics.VCENTER};
      for (int i = 0; i < 2; i++) {
         Image page = Image.createImage(60, 60);
         cache.graphics = page.getGraphics();
         cache.graphics.setColor(0);
         cache.drawText("H", 30, 30, anchors[i]);
         tops[i] = topInk(page);
      }
      assertEquals(cache.lineHeight / 2, tops[0] - tops[1]);
   }

   @Test
   public void aSoundThatCannotBeMadeIsLeftOutAndPlaysNothing() {
      // The test expects /amr/eat not to become a player here, so slot 0 stays null and soundOn
      // stays false. play then returns at once on the null slot, and isPlaying reports false.
      SoundPlayer sounds = new SoundPlayer(mainMenu().imageCache);
      sounds.load(0, "/amr/eat", 0);
      assertNull(sounds.players[0]);
      assertFalse(sounds.soundOn);
      sounds.play(0, 80, 1);
      assertFalse(sounds.isPlaying(0));
   }
}
