import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/* Jobs 7, 8 and 10: the player's action, trigger zones and their events, the highlight marker. */
public class ScriptTest {
  static GameActor sign;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    sign = GameState.findActor(7);
  }

  @Test
  public void fireInTheActionZoneReplaysThePlayerAnimationThenHandsBack() throws Exception {
    Phone.place(84, 150); // Inside the isometric action zone
    assertEquals(14, GameActor.targetId);
    Phone.frames(3);
    assertEquals(0, GameActor.state); // Standing in it does nothing
    Phone.fire();
    assertEquals(2, GameActor.state);
    assertEquals(20, GameActor.player.animIndex);
    Phone.waitFor(() -> GameActor.retries == 2);
    Phone.waitFor(() -> GameActor.retries == 1);
    assertEquals(2, GameActor.state);
    Phone.waitFor(() -> GameActor.state == 0);
    assertEquals(1, GameActor.player.animIndex);
  }

  @Test
  public void zonesSendEventsRunCommandsOnceAndFollowTheirSwitches() throws Exception {
    GameActor zone = GameState.findActor(12);
    zone.draw(Image.createImage(8, 8).getGraphics()); // A zone has no sheet and draws nothing
    Phone.place(150, 240);
    GameState.dispatchById(12, 12, 0, 0); // Disabled: stepping in does nothing
    Phone.place(130, 210);
    assertFalse(sign.hidden);
    Phone.place(150, 240);
    zone.handleEvent(11, 0, 0); // Enabled again: stepping in hides the sign
    Phone.place(130, 210);
    assertTrue(sign.hidden);
    sign.handleEvent(20, 0, 0);
    zone.handleEvent(10, 0, 0); // Fired by an event
    assertTrue(sign.hidden);
    sign.handleEvent(20, 0, 0);
    // The one-shot zone: page 2, then Mia walks to marker 30 and her follow-up opens page 3
    GameActor mia = GameState.findActor(4);
    Phone.place(35, 275);
    assertEquals(1, GameState.menuState[0]);
    assertEquals("An old stone clicks|under your feet.", GameState.savedText);
    Phone.waitFor(() -> GameState.savedText.equals("Mia: here I am!"));
    assertEquals(60, mia.posX >> 4, 4);
    assertEquals(240, mia.posY >> 4, 4);
    Phone.fire();
    Phone.place(35, 240);
    Phone.place(35, 275); // Once only
    Phone.frames(3);
    assertEquals(0, GameState.menuState[0]);
  }

  @Test
  public void actorsHandleTheirEvents() throws Exception {
    GameActor item = GameState.findActor(3);
    GameState.dispatchById(3, 21, 0, 0);
    assertTrue(item.hidden);
    GameState.dispatchById(3, 20, 0, 0);
    assertFalse(item.hidden);
    GameState.dispatchById(3, 25, 4, 0);
    assertEquals(4, item.group);
    GameState.dispatchById(3, 131, 1, 0);
    assertEquals(1, item.direction);
    assertEquals(0, item.facing);
    GameActor rex = GameState.findActor(6);
    rex.handleEvent(22, 0, 0); // Frozen: its routine no longer moves it
    int x = rex.posX, y = rex.posY, mode = rex.data[15];
    Phone.frames(20);
    assertTrue(x == rex.posX && y == rex.posY && mode == rex.data[15]);
    rex.handleEvent(23, 0, 0);
    GameState.dispatchById(7, 24, 0, 0); // Disabled
    assertEquals(0, sign.type);
    sign.type = 1;
  }

  @Test
  public void aHighlightedActorShowsItsMarkerWhileTheOptionIsOn() throws Exception {
    assertTrue(sign.highlighted); // Event 0 highlights the sign
    Phone.place(150, 210);
    int x = (sign.posX >> 4) + GameState.viewOffsetX;
    int y = (sign.posY >> 4) + GameState.viewOffsetY - 25 - 4;
    assertEquals(0xFFFFFF00, Phone.screenshot()[y * 128 + x]);
    GameState.saveData[2159] = 0;
    Phone.frames(2);
    assertNotEquals(0xFFFFFF00, Phone.screenshot()[y * 128 + x]);
    GameState.saveData[2159] = 1;
  }

  // Run a command between two frames
  static void run(Runnable command) {
    synchronized (GameState.class) {
      command.run();
    }
  }

  @Test
  public void aCharacterAnimationOrWalkRunsItsFollowUp() throws Exception {
    GameActor mia = GameState.findActor(4); // Calm: no reaction of hers gets in the way
    Phone.place((mia.posX >> 4) - 50, mia.posY >> 4); // Animations run while drawn
    sign.highlighted = false;
    run(() -> GameState.executeCommand(10, 4, 20, 1, 0)); // Then event 0: the sign is highlighted again
    Phone.waitFor(() -> sign.highlighted);
    run(() -> GameState.executeCommand(10, 4, 21, 3, 1)); // Then page 1
    Phone.waitFor(() -> GameState.menuState[0] == 1);
    assertEquals("A coin lies here. It|belongs to Rex.", GameState.savedText);
    Phone.fire();
    sign.highlighted = false;
    run(() -> GameState.executeCommand(9, 4, 21, 4, 0)); // Walk to marker 21, then event 0's records
    Phone.waitFor(() -> sign.highlighted);
    assertEquals(220, mia.posX >> 4, 4);
  }
}
