package quaneVio;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.GameCanvas;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, in this JVM, and drives it through its
 * own GameCanvas as the host's key events would.
 */
public final class GameDriver {

   public static MainPRG game;

   public interface Condition {
      boolean holds();
   }

   /** Starts the MIDlet as the host does; the record store is kept on disk under user.home. */
   public static MainPRG launch() {
      Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad",
            System.getProperty("game.jad"), "quaneVio.MainPRG"});
      game = (MainPRG) MIDletBridge.getCurrentMIDlet();
      return game;
   }

   /** The shared running game, brought to the main menu in English. */
   public static MainPRG mainMenu() {
      if (game == null || game.gameThread == null || !game.gameThread.isAlive()) {
         launch();
         waitFor(60000, new Condition() {
            public boolean holds() {
               return game.gameCanvas.sinTable[0] == 128;
            }
         });
         press(Canvas.FIRE);
         waitForMenu(7);
         press(Canvas.FIRE);
      }
      waitForMenu(0);
      return game;
   }

   public static void waitFor(long millis, Condition condition) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         sleep(10);
      }
   }

   public static void waitForMenu(final int menu) {
      waitFor(20000, new Condition() {
         public boolean holds() {
            return game.screen == game.screenMenu && game.menuId == menu;
         }
      });
   }

   public static void waitForScreen(final int screen) {
      waitFor(20000, new Condition() {
         public boolean holds() {
            return game.screen == screen;
         }
      });
   }

   /** Presses and releases a game action (Canvas.UP, FIRE, ...) by its key. */
   public static void press(int gameAction) {
      key(game.gameCanvas.getKeyCode(gameAction));
   }

   /** Holds a key for 250 ms, long enough for the game's 100 ms polling to see it. */
   public static void key(int keyCode) {
      GameCanvas canvas = game.gameCanvas;
      canvas.keyPressed(keyCode);
      sleep(250);
      canvas.keyReleased(keyCode);
      sleep(50);
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}
