/*
 * Drives the game through GameDriver's helpers, which press keys and poll game state until a
 * condition holds, to check the start-up screens, moving around the main menu, and what the record
 * store keeps across an exit and a relaunch. All three tests share the game held by GameDriver, so
 * the first one ends any live game before launching its own.
 */
package quaneVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static quaneVio.GameDriver.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;
import unnamed.Grub;

/** Jobs that start or end the MIDlet: start-up, the main menu and the record store. */
public class StartUpTest {

   @Test
   public void startUpShowsLogoSplashAndTheWheelThenTheSoundPromptInTheChosenLanguage() {
      // Only a fresh launch shows the logo and splash, so a game still running from an earlier
      // test is ended first.
      if (game != null && game.gameThread.isAlive()) {
         exitGame();
      }
      final MainPRG game = launch();
      // the logo on black, then the splash on its blue
      final GameCanvas canvas = game.gameCanvas;
      waitFor(() -> RulesTest.pixel(canvas.buffer, 0, 0) == 0
            && RulesTest.pixel(canvas.buffer, canvas.centerX, canvas.centerY) == 0xffffff);
      waitFor(() -> RulesTest.pixel(canvas.buffer, 0, 0) == 0x02a1f8);
      // Waits until the wheel's tables are filled; entry 90 holds cos 0 and sin 128, so the values
      // are scaled by 128.
      waitFor(() -> game.gameCanvas.cosTable[90] == 0 && game.gameCanvas.sinTable[90] == 128);
      // No menu texts exist until a language is chosen.
      assertEquals(null, game.menuTexts);
      press(Canvas.RIGHT);
      // select counts once the wheel has stopped turning
      waitFor(() -> {
         press(Canvas.FIRE);
         return game.languageIndex != 0;
      });
      waitForMenu(7);
      assertEquals(6, game.languageIndex);
      assertEquals("Som", game.menuTexts[15]);
      assertEquals("Op\u00e7\u00f5es", game.menuTexts[1]);
      press(Canvas.FIRE);
      waitForMenu(0);
   }

   @Test
   public void mainMenuMovesEntersAndBackSavesAndEnds() {
      final MainPRG game = mainMenu();
      while (game.menuCursor[0] > 0) {
         press(Canvas.UP);
      }
      press(Canvas.DOWN);
      assertEquals(1, game.menuCursor[0]);
      press(Canvas.FIRE);
      waitForMenu(2);
      back(0);
      // This level is set only in memory, so exitGame must save it: loadRecords brings back 7
      // after it is cleared to 2.
      game.unlockedLevel = 7;
      exitGame();
      assertNotSame(game, MIDletBridge.getCurrentMIDlet());
      game.unlockedLevel = 2;
      game.loadRecords();
      assertEquals(7, game.unlockedLevel);
   }

   @Test
   public void recordStoreKeepsScoresAndSettingsForTheNextStart() throws Exception {
      MainPRG game = mainMenu();
      game.difficulty = 2;
      game.soundPlayer.volume = 30;
      game.unlockedLevel = 5;
      game.insertScore(0, "zed", 4321);
      exitGame();
      game = mainMenu();
      assertEquals(2, game.difficulty);
      assertEquals(7, Grub.minLength);
      assertEquals(30, game.soundPlayer.volume);
      assertEquals(5, game.unlockedLevel);
      // The name comes back padded with spaces to six characters.
      assertEquals("zed   ", game.scoreNames[0]);
      assertEquals(4321, game.scoreValues[0]);
      // each save overwrites the one record
      game.saveRecords();
      RecordStore store = RecordStore.openRecordStore(game.recordStoreName, false);
      assertEquals(1, store.getNumRecords());
      store.closeRecordStore();
      // Difficulty 0 and the default volume are restored in memory only, and the record saved
      // above still holds 2 and 30.
      game.difficulty = 0;
      game.applyDifficulty();
      game.soundPlayer.volume = game.defaultVolume;
   }
}
