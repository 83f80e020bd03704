/*
 * Drives the running game through its menus with real key presses and checks the fields each menu
 * job leaves behind: the difficulty and the worm lengths tied to it, the volume and the sound
 * switch, the options cursor, the score table, the scrolling help and the credits. Each test
 * starts from mainMenu, which first backs out of wherever an earlier test stopped. Each ends with
 * back to menu 0, so the next test finds the main menu.
 */
package quaneVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quaneVio.GameDriver.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Grub;

/** Jobs in the menus: options, high scores, help and credits; and the menus' cursor. */
public class MenuTest {

   @Test
   public void optionsStepDifficultyAndSetTheVolume() {
      MainPRG game = mainMenu();
      enterMainMenuItem(1);
      waitForMenu(2);
      // Two lefts reach difficulty 0 from any start. The steps stop at 0 and at 2 instead of
      // wrapping, as the extra right below shows.
      press(Canvas.LEFT);
      press(Canvas.LEFT);
      assertEquals(0, game.difficulty);
      // Each difficulty sets Grub's static length bounds: 3 to 10 at 0, 5 to 15 at 1, and a
      // maximum of 20 at 2.
      assertEquals(3, Grub.minLength);
      assertEquals(10, Grub.maxLength);
      press(Canvas.RIGHT);
      assertEquals(1, game.difficulty);
      assertEquals(5, Grub.minLength);
      assertEquals(15, Grub.maxLength);
      press(Canvas.RIGHT);
      press(Canvas.RIGHT);
      assertEquals(2, game.difficulty);
      assertEquals(20, Grub.maxLength);
      press(Canvas.LEFT);
      press(Canvas.LEFT);
      assertEquals(0, game.difficulty);

      // Down goes from item 0 straight to item 2, skipping item 1.
      press(Canvas.DOWN);
      assertEquals(2, game.menuCursor[2]);
      int volume = game.soundPlayer.volume;
      press(Canvas.FIRE);
      // Fire on item 2 opens menu 4, where each right or left moves the volume by 10.
      waitForMenu(4);
      press(Canvas.RIGHT);
      assertEquals(volume + 10, game.soundPlayer.volume);
      press(Canvas.LEFT);
      // Two lefts from volume + 10 land on volume - 10. This holds only while the start volume
      // leaves room for a 10 step each way.
      press(Canvas.LEFT);
      assertEquals(volume - 10, game.soundPlayer.volume);
      // Back goes one menu at a time, from 4 to 2 and then to 0.
      back(2);
      back(0);
   }

   @Test
   public void soundOffStopsTheMenuMusicAndSoundOnPlaysItAgainAtTheDefaultVolume() {
      MainPRG game = mainMenu();
      // The music must be playing first, or the check that left stops it would prove nothing.
      waitFor(() -> game.soundPlayer.isPlaying(game.soundMenu));
      enterMainMenuItem(1);
      waitForMenu(2);
      press(Canvas.DOWN);
      // Left on item 2 sets the volume straight to 0 and stops the menu music.
      press(Canvas.LEFT);
      assertEquals(0, game.soundPlayer.volume);
      assertFalse(game.soundPlayer.isPlaying(game.soundMenu));
      // With sound off, fire leaves the game in menu 2.
      press(Canvas.FIRE);
      assertEquals(2, game.menuId);
      press(Canvas.RIGHT);
      assertEquals(game.defaultVolume, game.soundPlayer.volume);
      waitFor(() -> game.soundPlayer.isPlaying(game.soundMenu));
      back(0);
   }

   @Test
   public void cursorSkipsEntriesWithoutALink() {
      MainPRG game = mainMenu();
      enterMainMenuItem(1);
      waitForMenu(2);
      press(Canvas.DOWN);
      assertEquals(2, game.menuCursor[2]);
      // A second down stays on item 2, so the cursor stops rather than wrapping; up skips item 1
      // back to 0.
      press(Canvas.DOWN);
      assertEquals(2, game.menuCursor[2]);
      press(Canvas.UP);
      assertEquals(0, game.menuCursor[2]);
      back(0);
   }

   @Test
   public void highScoreTableShowsANewScoreAtItsRank() {
      MainPRG game = mainMenu();
      // Scores 1000, 900, and so on down to 100 make 750 rank just below 800, at slot 3.
      for (int i = 0; i < game.scoreSlots; i++) {
         game.scoreValues[i] = 1000 - 100 * i;
      }
      // Entries below the new rank shift down one: 700 moves to slot 4, 200 moves from 8 to 9, and
      // 100 drops out. Names are padded with spaces to six characters.
      game.insertScore(game.findScoreSlot(750), "new", 750);
      enterMainMenuItem(2);
      waitFor(() -> game.screen == game.screenScores);
      assertEquals(800, game.scoreValues[2]);
      assertEquals("new   ", game.scoreNames[3]);
      assertEquals(750, game.scoreValues[3]);
      assertEquals(700, game.scoreValues[4]);
      assertEquals(200, game.scoreValues[9]);
      back(0);
   }

   @Test
   public void helpScrollsUntilBackAndCreditsCarryTheVersion() {
      MainPRG game = mainMenu();
      enterMainMenuItem(3);
      // The check waits for creditsRunning as well, since creditsY only falls once the scroll is
      // running.
      waitFor(() -> game.screen == game.screenCredits && game.creditsRunning);
      String[] help = game.creditLines;
      assertTrue(help.length >= 12);
      final int y = game.creditsY;
      // A fall of more than 10 in creditsY shows that the help scrolls. Going back clears
      // creditLines.
      waitFor(() -> game.creditsY < y - 10);
      back(0);
      assertNull(game.creditLines);

      // The cursor is still on item 3, so down and fire open item 4, the credits.
      press(Canvas.DOWN);
      press(Canvas.FIRE);
      waitFor(() -> game.screen == game.screenCredits && game.creditsRunning);
      String version = game.creditLines[game.languageIndex == 4 || game.languageIndex == 5 ? 8 : 6];
      assertTrue(version, version.endsWith(" 1.0.0"));
      back(0);
   }
}
