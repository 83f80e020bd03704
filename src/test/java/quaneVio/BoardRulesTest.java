package quaneVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static quaneVio.GameDriver.*;

import org.junit.After;
import org.junit.Test;

import unnamed.Grub;
import unnamed.Walker;

/**
 * Rules of the board, tried on a fruit in play while the game thread is held in the paused
 * message; each test then lets the game go on and quits the level.
 */
public class BoardRulesTest {

   /**
    * The bad worm taken off the board, kept so quit can put it back.
    */
   Grub badWorm;

   /** Holds the game in play on a fruit, with the bad worm and any shield out of the way. */
   MainPRG hold(int fruit) {
      final MainPRG game = mainMenu();
      // Raised so the picker lets this fruit be chosen.
      game.unlockedLevel = Math.max(game.unlockedLevel, fruit + 1);
      playSingleFruit(fruit);
      // Held first, so the game thread is not moving while the fields below are changed.
      freeze();
      badWorm = game.badWorm;
      game.badWorm = null;
      game.shieldActive = false;
      game.warping = false;
      game.warpPending = false;
      // The grid is emptied, so the only occupied marks are those a test makes.
      game.clearGrid();
      return game;
   }

   @After
   public void quit() {
      // Restored before thaw, so the game never runs on without its bad worm.
      game.badWorm = badWorm;
      thaw();
      quitLevel();
   }

   /** Lays the worm in a straight line from its head, each cell one step of (rowStep, colStep) back. */
   static void lay(Grub worm, MainPRG game, int row, int col, int rowStep, int colStep) {
      // Sets cells 0 to length + 1, so the cell behind the tail is in line as well.
      for (int i = 0; i <= worm.length + 1; i++) {
         worm.cellX[i] = row - i * rowStep;
         // Adding 4 * gridCols keeps the value positive before %; for col 0 and colStep 1, cell 1
         // lands on gridCols - 1.
         worm.cellY[i] = (col - i * colStep + game.gridCols * 4) % game.gridCols;
      }
   }

   @Test
   public void movesWrapAroundTheFruitCrossThePolesAndCrashIntoTheBody() {
      MainPRG game = hold(0);
      Grub worm = game.worm;
      long now = System.currentTimeMillis();
      int last = game.gridCols - 1;

      lay(worm, game, 10, last, 0, 1);
      game.direction = 1;
      // moveWorm returns false when the step causes no crash.
      assertFalse(game.moveWorm(new int[] {0, 1}, now));
      assertEquals(10, worm.cellX[0]);
      assertEquals(0, worm.cellY[0]);
      assertEquals(last, worm.cellY[1]);
      // the head's block is marked across the seam
      assertTrue(game.occupied[9][last]);
      assertTrue(game.occupied[11][1]);

      int bottom = game.gridRows - 1;
      // Going down off the last row crosses the pole: the row stays, the column moves half the
      // columns round, and both direction and the step array are turned up.
      lay(worm, game, bottom, 5, 1, 0);
      int[] down = {1, 0};
      assertFalse(game.moveWorm(down, now));
      assertEquals(bottom, worm.cellX[0]);
      assertEquals(5 + game.halfCols, worm.cellY[0]);
      assertEquals(-1, game.direction);
      assertEquals(-1, down[0]);

      // Going up off row 0 is the same pole crossing, turned downwards.
      lay(worm, game, 0, 7, -1, 0);
      game.direction = -1;
      int[] up = {-1, 0};
      assertFalse(game.moveWorm(up, now));
      assertEquals(0, worm.cellX[0]);
      assertEquals(7 + game.halfCols, worm.cellY[0]);
      assertEquals(1, game.direction);
      assertEquals(1, up[0]);
      // the block around a cell on the pole reaches over it, one row deep, to the opposite meridian
      assertTrue(game.occupied[0][7]);
      assertFalse(game.occupied[1][7]);

      // a worm bent back on itself: the next step down lands on its tail
      worm.cellX[0] = 10;
      worm.cellY[0] = 10;
      worm.cellX[1] = 10;
      worm.cellY[1] = 11;
      worm.cellX[2] = 11;
      worm.cellY[2] = 11;
      worm.cellX[3] = 11;
      worm.cellY[3] = 10;
      worm.cellX[4] = 11;
      worm.cellY[4] = 9;
      game.direction = 1;
      // A crash returns true and sets the worm's frame to 3.
      assertTrue(game.moveWorm(new int[] {1, 0}, now));
      assertEquals(3, worm.frame);
   }

   @Test
   public void placingTheWormTurnsAsideFromATakenCellAndFromTheEdge() {
      MainPRG game = hold(0);
      Grub worm = game.worm;
      int row = game.gridRows / 2;
      game.occupied[row + 2][10] = true;
      // The path from the head at (row, 10) runs down, but row + 2 is marked taken.
      worm.place(row, 10, 0, worm.cellY[0]);
      assertEquals(row + 1, worm.cellX[1]);
      assertEquals(10, worm.cellY[1]);
      // the third cell is taken, so the path turns a quarter aside there
      assertEquals(row + 1, worm.cellX[2]);
      assertEquals(9, worm.cellY[2]);

      int last = game.gridRows - 1;
      worm.cellX[0] = last;
      worm.dir[0] = 0;
      // On the last row the path cannot go on down, so it goes sideways to column 11.
      assertTrue(worm.buildPath(1, worm.cellY[0]));
      assertEquals(last, worm.cellX[1]);
      assertEquals(11, worm.cellY[1]);
   }

   @Test
   public void anInsectsStepMovesItsMarkAndTheEdgeLeavesItInPlace() {
      MainPRG game = hold(0);
      Walker insect = game.insects[0];
      insect.setPosition(3, 10, 4.0F, 0);
      game.markArea(3, 10, 0);
      insect.direction = 0;
      // Direction 0 is refused here: stepForward returns false and the mark stays.
      assertFalse(insect.stepForward(0));
      assertTrue(game.occupied[3][10]);
      insect.direction = 2;
      assertTrue(insect.stepForward(0));
      assertEquals(4, insect.position_x);
      assertFalse(game.occupied[2][10]);
      // The mark covers three rows around the insect: rows 2 to 4 at row 3, rows 3 to 5 after the
      // step to row 4.
      assertTrue(game.occupied[5][10]);
   }

   @Test
   public void aHoleTakesTheWholeWormInAndLetsItOutOfTheOther() {
      // Fruit 2 is the first here that has holes; hold raises unlockedLevel to 3 for it.
      MainPRG game = hold(2);
      assertTrue(game.hasHoles);
      Grub worm = game.worm;
      long now = System.currentTimeMillis();
      int[] down = {1, 0};
      game.direction = 1;

      // a step beside the hole snaps the head to its centre
      lay(worm, game, game.holeARow - 1, game.holeACol, 1, 0);
      assertFalse(game.moveWorm(down, now));
      assertEquals(game.holeARow, worm.cellX[0]);
      assertEquals(game.holeACol, worm.cellY[0]);
      assertFalse(game.warpPending);

      // the body follows in; once the tail is in, the warp is due
      for (int i = 0; i < worm.length + 1; i++) {
         game.moveWorm(down, now);
      }
      assertTrue(game.warpPending);
      // The warp itself happens in updateView, which moves the head to hole B.
      game.updateView(worm.cellX[0], worm.cellY[0], down, 0, 0, null);
      assertEquals(game.holeBRow, worm.cellX[0]);
      assertEquals(game.holeBCol, worm.cellY[0]);
      assertTrue(game.warping);

      // The first step after the warp clears warpPending and leaves hole B one cell down.
      assertFalse(game.moveWorm(down, now));
      assertFalse(game.warpPending);
      assertEquals(game.holeBRow + 1, worm.cellX[0]);
      assertEquals(game.holeBCol, worm.cellY[0]);
      assertEquals(game.holeBRow, worm.cellX[1]);
   }

   @Test
   public void mealsCloseTogetherMultiplyThePoints() {
      MainPRG game = hold(0);
      Grub worm = game.worm;
      // Eaten insects (state 3) are revived and all are spread along row 5, away from the head at
      // (20, 10).
      for (int i = 0; i < game.insectCount; i++) {
         if (game.insects[i].state == 3) {
            game.insects[i].revive();
         }
         game.insects[i].state = 0;
         game.insects[i].setPosition(5, 10 * i, 4.0F, 0);
      }
      Walker first = game.insects[0];
      Walker second = game.insects[1];
      worm.cellX[0] = 20;
      worm.cellY[0] = 10;
      game.insectsLeft = 5;
      game.score = 0;
      int length = worm.length;
      // Points for a single meal; difficulty 1 gives 200.
      int meal = 100 * (game.difficulty + 1);
      long now = System.currentTimeMillis();
      // The last meal was 3 s ago, outside the 2 s window, so the first meal counts single.
      game.lastEatTime = now - 3000;

      first.setPosition(20, 10, 4.0F, 0);
      // checkInsectHit returns 0 for a meal, 1 when the meal clears the fruit and -1 when nothing
      // is eaten.
      assertEquals(0, game.checkInsectHit(now));
      assertEquals(meal, game.score);
      assertEquals(3, first.state);
      assertEquals(1, first.combo);
      assertEquals(length + 1, worm.length);
      assertEquals(2, worm.frame);

      // an insect standing still next to the head is eaten as well, within 2 s at double points
      second.setPosition(21, 11, 4.0F, 0);
      assertEquals(0, game.checkInsectHit(now + 1000));
      // meal + 2 * meal: the second insect counts double.
      assertEquals(3 * meal, game.score);
      assertEquals(2, second.combo);

      assertEquals(-1, game.checkInsectHit(now + 1600));
      assertEquals(0, worm.frame);

      // past 2 s the combo starts again; the last insect needed clears the fruit
      game.insectsLeft = 1;
      first.revive();
      first.setPosition(20, 10, 4.0F, 0);
      assertEquals(1, game.checkInsectHit(now + 5000));
      // The combo is back to 1, so the score grows by one meal to 4 * meal.
      assertEquals(4 * meal, game.score);
      assertEquals(0, game.insectsLeft);
   }
}
