package quaneVio;

import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it through its
 * own GameCanvas as the host's key events would. The game thread is the game's own; tests only
 * press keys, wait for its fields, and set it up while it is held in the paused message.
 */
public final class GameDriver {

   /**
    * One game is shared by every test in this JVM; each test starts from and returns to its main
    * menu.
    */
   public static MainPRG game;
   /**
    * Saved records are deleted only before the first launch, so later launches in the same run
    * keep them.
    */
   private static boolean recordsCleared;

   public interface Condition {
      boolean holds();
   }

   /** Starts the MIDlet as the host does; the record store is kept under user.home. */
   public static MainPRG launch() {
      if (!recordsCleared) {
         delete(new File(System.getProperty("user.home"), ".microemulator"));
         recordsCleared = true;
      }
      // Records go to files, and the MIDlet is loaded by the system class loader so the tests
      // share its classes; the jad path comes from the game.jad property.
      Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
            System.getProperty("game.jad"), "quaneVio.MainPRG"});
      game = (MainPRG) MIDletBridge.getCurrentMIDlet();
      return game;
   }

   private static void delete(File file) {
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; i++) {
         delete(children[i]);
      }
      file.delete();
   }

   /**
    * The running game at its main menu; a game that has ended is started again, in English. A game
    * that an earlier test left elsewhere is backed out to the main menu with its own keys.
    */
   public static MainPRG mainMenu() {
      if (game == null || !game.gameThread.isAlive()) {
         launch();
         // The first FIRE waits until the canvas has filled cosTable, so the press reaches a
         // running game.
         waitFor(() -> game.gameCanvas.cosTable[0] == 128);
         press(Canvas.FIRE);
      }
      // One 60 s limit covers the whole way back.
      long end = System.currentTimeMillis() + 60000;
      // Each turn takes one step towards the main menu with the keys of the screen in view, then
      // looks again.
      while (game.screen != game.screenMenu || game.menuId != 0) {
         assertTrue("not back at the main menu", System.currentTimeMillis() < end);
         int screen = game.screen;
         if (game.gameCanvas.messageMode) {
            thaw();
         } else if (screen == game.screenMenu && game.menuId == 7) {
            press(Canvas.FIRE);
         } else if (screen == game.screenMenu && game.menuId == 5) {
            // In the pause menu, quit is two items down.
            press(Canvas.DOWN);
            press(Canvas.DOWN);
            press(Canvas.FIRE);
         } else if (screen == game.screenMenu && game.menuId == 6 || screen == game.screenNameEntry) {
            // The left soft key confirms in menu 6 and accepts the name in name entry.
            key(game.gameCanvas.leftSoftKey);
         } else if (screen == game.screenMenu || screen == game.screenGame || screen == game.screenScores
               || screen == game.screenCredits || screen == game.screenPick) {
            key(game.gameCanvas.rightSoftKey);
         } else {
            // Other screens are passing ones and are waited out.
            sleep(200);
         }
      }
      return game;
   }

   /** Moves the main menu's cursor to an item and enters it. */
   public static void enterMainMenuItem(int item) {
      while (game.menuCursor[0] > item) {
         press(Canvas.UP);
      }
      while (game.menuCursor[0] < item) {
         press(Canvas.DOWN);
      }
      press(Canvas.FIRE);
   }

   /** Back from the main menu: the game saves and ends. */
   public static void exitGame() {
      mainMenu();
      key(game.gameCanvas.rightSoftKey);
      waitFor(() -> !game.gameThread.isAlive());
   }

   /** From the main menu to play on a single fruit, picked with right steps from the first. */
   public static void playSingleFruit(int rightSteps) {
      mainMenu();
      enterMainMenuItem(0);
      waitForMenu(1);
      press(Canvas.FIRE);
      // Runs rightSteps + 1 times: RIGHT on each turn but the last, which confirms; 2 gives RIGHT,
      // RIGHT, FIRE.
      for (int i = 0; i <= rightSteps; i++) {
         final int fruit = i;
         // Each fruit is awaited by index, so a press is never made before the picker has moved
         // on.
         waitFor(() -> game.screen == game.screenPick && game.fruitType == fruit);
         waitForFruitShown();
         press(i < rightSteps ? Canvas.RIGHT : Canvas.FIRE);
      }
      waitForPlay();
   }

   /** The picker hides the fruit while the background zooms in; confirm counts once it shows. */
   public static void waitForFruitShown() {
      // Waiting for it to be hidden first keeps a fruit still shown from before from counting as
      // the new one.
      waitFor(() -> game.gameCanvas.meshes[0] == null || game.gameCanvas.meshes[0].getParent() == null);
      waitFor(() -> game.gameCanvas.meshes[0] != null && game.gameCanvas.meshes[0].getParent() != null);
   }

   /** Past "get ready" and "go", with the worm moving. */
   public static void waitForPlay() {
      waitFor(() -> game.screen == game.screenGame && game.phase == 2);
   }

   /** Back opens the pause menu; its quit item, confirmed, ends the level; back to the main menu. */
   public static void quitLevel() {
      // Back may be pressed before play takes it, so it is pressed again until the pause menu
      // opens.
      while (!(game.screen == game.screenMenu && game.menuId == 5)) {
         waitFor(() -> game.screen == game.screenGame && game.phase == 2
               || game.screen == game.screenMenu && game.menuId == 5);
         if (game.screen == game.screenGame) {
            key(game.gameCanvas.rightSoftKey);
         }
      }
      press(Canvas.DOWN);
      press(Canvas.DOWN);
      press(Canvas.FIRE);
      waitForMenu(6);
      // The left soft key confirms the quit.
      key(game.gameCanvas.leftSoftKey);
      waitFor(() -> !game.inGame);
      waitForMenu(1);
      back(0);
   }

   /** Holds the game thread in the message that pauseApp shows, until * is pressed. */
   public static void freeze() {
      game.gameCanvas.showMessage();
      waitFor(() -> {
         // The hold counts only once the game thread is inside resumeGame, so fields changed after
         // freeze are changed while it waits there.
         StackTraceElement[] stack = game.gameThread.getStackTrace();
         for (int i = 0; i < stack.length; i++) {
            if (stack[i].getMethodName().equals("resumeGame")) {
               return true;
            }
         }
         return false;
      });
   }

   public static void thaw() {
      key(Canvas.KEY_STAR);
      waitFor(() -> !game.gameCanvas.messageMode);
   }

   public static void waitFor(Condition condition) {
      waitFor(60000, condition);
   }

   public static void waitFor(long millis, Condition condition) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         // Fails the test when the time runs out; otherwise polls every 10 ms.
         assertTrue("timed out", System.currentTimeMillis() < end);
         sleep(10);
      }
   }

   public static void waitForMenu(final int menu) {
      waitFor(() -> game.screen == game.screenMenu && game.menuId == menu);
   }

   /** The back soft key, to the given menu. */
   public static void back(int menu) {
      key(game.gameCanvas.rightSoftKey);
      waitForMenu(menu);
   }

   /** Presses and releases a game action (Canvas.UP, FIRE, ...) by its key. */
   public static void press(int gameAction) {
      key(game.gameCanvas.getKeyCode(gameAction));
   }

   /** Holds a key for 250 ms, and on while the game has not yet read it (a second at most). */
   public static void key(int keyCode) {
      GameCanvas canvas = game.gameCanvas;
      // 0 means the key has no game action; its own key state is then watched instead.
      int action = canvas.getGameAction(keyCode);
      canvas.keyPressed(keyCode);
      // 250 ms at least, so a game frame sees the key; then up to 1 s more until the game has
      // taken it.
      sleep(250);
      long end = System.currentTimeMillis() + 1000;
      while ((action != 0 ? canvas.gameActionDown[action] : canvas.isKeyDown(keyCode)) && System.currentTimeMillis() < end) {
         sleep(10);
      }
      canvas.keyReleased(keyCode);
      // A short gap before the next key.
      sleep(50);
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         // Rethrown unchecked, so Condition and callers need no throws clause.
         throw new RuntimeException(e);
      }
   }
}
