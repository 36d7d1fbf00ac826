import static org.junit.Assert.*;

import org.junit.Test;

/* Job 12: destroying the MIDlet ends the loop and releases the sprites. */
public class ExitTest {
  @Test
  public void destroyEndsTheLoopAndReleasesTheSprites() throws Exception {
    Phone.start();
    GloftNYLF.instance.destroyApp(true);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameActor.spriteLoaded == null && GameState.isDrawBlocked();
      }
    });
    int tick = GameState.tick;
    Thread.sleep(200);
    assertEquals(tick, GameState.tick);
    assertNull(GloftNYLF.screen);
  }
}
