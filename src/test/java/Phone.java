import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/* Starts the real MIDlet in MicroEmulator's headless phone, presses its keys and waits for the game. */
final class Phone {
  interface Condition {
    boolean holds();
  }

  static void start() throws Exception {
    org.microemu.app.Headless.main(new String[] { "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "--appclassloader", "system", "--resizableDevice", "128", "160", "GloftNYLF" });
    waitFor(new Condition() {
      public boolean holds() {
        return GloftNYLF.screen != null && !GameState.isDrawBlocked() && GameState.tick > 2;
      }
    });
  }

  // Wait up to five seconds for the condition; fails when it does not come
  static void waitFor(Condition c) throws Exception {
    for (long end = System.currentTimeMillis() + 5000; !c.holds(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
  }

  // Let the game run for a number of frames
  static void frames(int n) throws Exception {
    final int until = GameState.tick + n;
    waitFor(new Condition() {
      public boolean holds() {
        return GameState.tick >= until;
      }
    });
  }

  static int key(int gameAction) {
    return GloftNYLF.screen.getKeyCode(gameAction);
  }

  // Hold a key for a number of frames
  static void hold(int keyCode, int n) throws Exception {
    GloftNYLF.screen.keyPressed(keyCode);
    frames(n);
    GloftNYLF.screen.keyReleased(keyCode);
    frames(1);
  }

  static void press(int keyCode) throws Exception {
    hold(keyCode, 1);
  }

  static void fire() throws Exception {
    press(key(Canvas.FIRE));
  }

  // Place the player while the game stands still
  static void place(int x, int y) throws Exception {
    GameActor.paused = true;
    Thread.sleep(150);
    GameActor.player.posX = x << 4;
    GameActor.player.posY = y << 4;
    GameActor.stepX = GameActor.stepY = 0;
    GameActor.paused = false;
    frames(2);
  }

  // The screen as the game draws it now
  static int[] screenshot() {
    Image image = Image.createImage(GameState.canvasWidth, GameState.canvasHeight);
    GloftNYLF.screen.paint(image.getGraphics());
    int[] rgb = new int[GameState.canvasWidth * GameState.canvasHeight];
    image.getRGB(rgb, 0, GameState.canvasWidth, 0, 0, GameState.canvasWidth, GameState.canvasHeight);
    return rgb;
  }
}
