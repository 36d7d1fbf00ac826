import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;

/* Jobs 1, 2, 11: start, walk, pause and resume. */
public class GameTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void startShowsTheMapWithItsActorsDrawnAroundThePlayer() throws Exception {
    assertEquals(384, GameState.mapPixelWidth);
    assertNotNull(GameActor.player);
    assertNotNull(GameActor.sprites[30]);
    int[] types = new int[12];
    for (int i = 0; i < GameState.menuState[3]; i++) types[GameState.actors[i].type]++;
    assertEquals(1, types[3]);
    assertTrue(types[1] >= 1 && types[2] >= 1 && types[4] >= 3);
    Phone.place(64, 120);
    int[] rgb = Phone.screenshot();
    int x = (GameActor.player.posX >> 4) + GameState.viewOffsetX;
    int y = (GameActor.player.posY >> 4) + GameState.viewOffsetY;
    assertEquals(64, x); // The view is on the player
    assertEquals(0xFF4A8A3A, rgb[5 * 128 + 5]); // Ground
    assertEquals(0xFF3050C0, rgb[(y - 20) * 128 + x]); // The player's body from its part sheets
    assertEquals(0xFF9040C0, rgb[(90 + GameState.viewOffsetY - 10) * 128 + 110 + GameState.viewOffsetX]); // The NPC
  }

  @Test
  public void keysWalkThePlayerAndTheViewFollows() throws Exception {
    Phone.place(150, 240);
    int camera = GameState.cameraX;
    Phone.hold(Phone.key(Canvas.RIGHT), 5);
    assertEquals(150 + 5 * 76 / 16, GameActor.player.posX >> 4, 1);
    assertTrue(GameState.cameraX < camera);
    int x = GameActor.player.posX;
    int y = GameActor.player.posY;
    Phone.hold(Canvas.KEY_NUM7, 5); // Down and left
    assertTrue(GameActor.player.posX < x && GameActor.player.posY > y);
  }

  @Test
  public void obstaclesRegionsCharactersAndTheEdgeStopThePlayer() throws Exception {
    GameActor p = GameActor.player;
    int[] q = GameActor.obstacles[0]; // The obstacle at 160,130: he slides along its edge
    Phone.place(140, 136);
    walkNeverInside(Phone.key(Canvas.RIGHT), () -> {
      boolean inside = true;
      for (int l = 0; l < 8; l += 2) inside &= (p.posY - q[l + 1]) * (q[(l + 2) % 8] - q[l]) - (q[(l + 3) % 8] - q[l + 1]) * (p.posX - q[l]) >= 0;
      return inside;
    });
    assertTrue(p.posX >> 4 > 160);
    Phone.place(40, 70); // Below the closed region 20,40 60x16
    walkNeverInside(Phone.key(Canvas.UP), () -> GameActor.insideRect(p.posX, p.posY, GameState.findActor(11).bounds));
    assertTrue(p.posY >> 4 < 70);
    GameActor character = GameState.findActor(6);
    character.handleEvent(22, 0, 0); // Frozen, so that only the player moves
    Phone.place(character.posX >> 4, (character.posY >> 4) - 8); // Close enough to be its target first
    walkNeverInside(Phone.key(Canvas.DOWN), () -> Math.abs(p.posX - character.posX) < 64 && Math.abs(p.posY - character.posY) < 64);
    Phone.place(4, 300); // The map's edges
    walkNeverInside(Canvas.KEY_NUM7, () -> p.posX < 0 || p.posY >> 4 >= 320);
    assertEquals(0, p.posX >> 4, 4);
  }

  // Hold a key for 15 frames and check at every frame that the player does not stand inside
  private static void walkNeverInside(int keyCode, Phone.Condition inside) throws Exception {
    GloftNYLF.screen.keyPressed(keyCode);
    for (int i = 0; i < 15; i++, Phone.frames(1)) assertFalse(inside.holds());
    GloftNYLF.screen.keyReleased(keyCode);
  }

  @Test
  public void pauseStopsTheGameAndResumeGoesOnWhereItWas() throws Exception {
    Phone.place(100, 250);
    GloftNYLF.instance.pauseApp();
    Thread.sleep(150);
    int tick = GameState.tick;
    GloftNYLF.screen.keyPressed(Phone.key(Canvas.RIGHT));
    Thread.sleep(500);
    assertEquals(tick, GameState.tick);
    assertEquals(100, GameActor.player.posX >> 4);
    GloftNYLF.screen.keyReleased(Phone.key(Canvas.RIGHT));
    GloftNYLF.instance.startApp();
    Phone.frames(3);
    assertEquals(100, GameActor.player.posX >> 4);
  }
}
