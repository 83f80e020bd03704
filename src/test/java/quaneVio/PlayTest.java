/*
 * Plays levels end to end while the game's own thread moves the worm. Tests step in only while the
 * game is frozen in the paused message, to place an insect or set a counter. They then thaw it and
 * wait on the game's fields. insectAhead and clearOnNextMeal are the shared setup: they put a
 * living insect in the worm's path so that a meal, or clearing the fruit, comes within a few
 * steps. Each test ends back at a menu, through the score table, quitLevel or back.
 */
package quaneVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quaneVio.GameDriver.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Walker;

/** Jobs in play: a single fruit, the campaign, the pause menu and the phone pausing the app. */
public class PlayTest {

   /** Sets a living insect two cells ahead of the worm's head, which is moving down. */
   static Walker insectAhead(MainPRG game) {
      for (int i = 0; i < game.insectCount; i++) {
         Walker insect = game.insects[i];
         // Hidden insects are passed over, and so are insects in state 3, the state an eaten
         // insect is left in.
         if (insect.isVisible && insect.state != 3) {
            insect.state = 0;
            // The insect goes in the head's column, two rows along direction. For example, a head
            // at row 10 moving down (direction 1) puts it at row 12, where the head arrives on its
            // second step.
            insect.setPosition(game.worm.cellX[0] + 2 * game.direction, game.worm.cellY[0], 4.0F, game.worm.cellY[0]);
            return insect;
         }
      }
      // This fails the test instead of returning null.
      throw new AssertionError("no living insect");
   }

   /** Clears the fruit on the next meal: one insect left, and it is set ahead of the worm. */
   static void clearOnNextMeal(MainPRG game) {
      // Play must have begun, so the worm and insects exist before they are moved.
      waitForPlay();
      freeze();
      // With one insect left, the meal that follows thaw is the one that clears the fruit.
      game.insectsLeft = 1;
      insectAhead(game);
      thaw();
   }

   @Test
   public void singleFruitMovesEatsCrashesAndClears() {
      playSingleFruit(0);
      final MainPRG game = GameDriver.game;
      assertEquals(0, game.fruitType);
      final int row = game.worm.cellX[0];
      // A change in the head's row shows the worm is moving on its own.
      waitFor(() -> game.worm.cellX[0] != row);

      // Setup happens while the game is frozen, so the game thread cannot move the worm between
      // these reads and the insect's placement.
      freeze();
      final int score = game.score;
      int length = game.worm.length;
      int left = game.insectsLeft;
      Walker insect = insectAhead(game);
      thaw();
      waitFor(() -> game.score > score);
      assertEquals(length + 1, game.worm.length);
      assertEquals(left - 1, game.insectsLeft);
      assertEquals(3, insect.state);
      // The eaten insect's mesh stays rendered while its hideTimer rises.
      assertTrue(insect.mesh.isRenderingEnabled());
      // the eaten insect's points float up from the centre
      final float rise = insect.hideTimer;
      waitFor(() -> insect.hideTimer > rise);

      // unsteered, the worm runs over a pole and into the stalk
      waitFor(() -> game.lives == 2);
      // In single-fruit play, losing a life sets the score back to 0.
      assertEquals(0, game.score);

      clearOnNextMeal(game);
      waitFor(() -> game.screen == game.screenMessage);
      assertTrue(game.levelCleared);
      // After the cleared message, the game returns to menu 1 with inGame false.
      waitForMenu(1);
      assertFalse(game.inGame);
      back(0);
   }

   @Test
   public void campaignLoadsTheNextFruitAndEndsWithANameForTheTable() {
      final MainPRG game = mainMenu();
      // The campaign starts from the first fruit, and the table is reset to its base scores so the
      // run's score can be expected at rank 0.
      game.unlockedLevel = 1;
      game.loadBaseScores();
      enterMainMenuItem(0);
      waitForMenu(1);
      // In menu 1, fire alone opens the single-fruit picker; down then fire starts the campaign.
      press(Canvas.DOWN);
      press(Canvas.FIRE);
      clearOnNextMeal(game);
      waitFor(() -> game.fruitType == 1);
      // Clearing fruit 0 loads fruit 1 and unlocks level 2.
      assertEquals(2, game.unlockedLevel);

      waitForPlay();
      // With one life left, the unsteered worm's next crash ends the campaign and opens name
      // entry.
      game.lives = 1;
      waitFor(() -> game.screen == game.screenNameEntry);
      final int score = game.score;
      assertTrue(score > 0);
      // KEY_NUM2 and KEY_NUM3 type a and d by multi-tap, and the left soft key confirms. The name
      // is stored padded to six characters.
      key(Canvas.KEY_NUM2);
      key(Canvas.KEY_NUM3);
      key(game.gameCanvas.leftSoftKey);
      waitFor(() -> game.screen == game.screenScores);
      assertEquals("ad    ", game.scoreNames[0]);
      assertEquals(score, game.scoreValues[0]);
      back(1);
      back(0);
   }

   @Test
   public void backInPlayOpensThePauseMenuWhoseQuitEndsTheLevel() {
      playSingleFruit(0);
      MainPRG game = GameDriver.game;
      // The right soft key in play opens menu 5, the pause menu, and the level is still on.
      back(5);
      assertTrue(game.inGame);
      quitLevel();
   }

   @Test
   public void pauseAppHoldsThePlayUntilStar() {
      playSingleFruit(0);
      final MainPRG game = GameDriver.game;
      // pauseApp is called directly, as the phone would call it.
      game.pauseApp();
      assertTrue(game.gameCanvas.messageMode);
      final int row = game.worm.cellX[0];
      final int col = game.worm.cellY[0];
      // The head must not move in half a second while the message holds play.
      sleep(500);
      assertEquals(row, game.worm.cellX[0]);
      assertEquals(col, game.worm.cellY[0]);
      thaw();
      waitFor(() -> game.worm.cellX[0] != row || game.worm.cellY[0] != col);
      quitLevel();
   }
}
