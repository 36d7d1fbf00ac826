import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/* Jobs 4, 5 and 6: approaching characters, their reaction routines, and the exchange. */
public class CharacterTest {
  static GameActor mia;
  static GameActor tom;
  static GameActor rex;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    mia = GameState.findActor(4);
    tom = GameState.findActor(5);
    rex = GameState.findActor(6);
  }

  // Stand still beside a character, close enough to be its target
  static void placeAt(GameActor character) throws Exception {
    character.handleEvent(22, 0, 0);
    Phone.place((character.posX >> 4) - 16, character.posY >> 4);
    assertEquals(character.actorId, GameActor.targetId);
  }

  @Test
  public void fireAtACharacterGreetsItUnlessItIsLocked() throws Exception {
    placeAt(rex);
    int x = GameActor.player.posX;
    Phone.fire(); // Hostile: refused where he stands
    Phone.frames(3);
    assertEquals(0, GameActor.state);
    assertEquals(x, GameActor.player.posX);
    rex.handleEvent(23, 0, 0);
    placeAt(mia);
    Phone.fire();
    assertEquals(3, GameActor.state); // He walks beside her, then greets her
    Phone.waitFor(() -> GameActor.state != 3);
    assertEquals(mia.posY, GameActor.player.posY);
    assertEquals(mia.posX - 320, GameActor.player.posX, 64);
    assertEquals(0, GameActor.player.direction); // They face each other
    assertEquals(1, mia.direction);
    Phone.waitFor(() -> GameActor.state == 0);
    mia.handleEvent(23, 0, 0);
  }

  @Test
  public void charactersReactToThePlayerByPersonalityAndFear() throws Exception {
    Phone.place((tom.posX >> 4) - 60, tom.posY >> 4);
    Phone.waitFor(() -> tom.data[15] == 8 || tom.data[15] == 6); // Routine 33 (personality 2, fear 60)
    assertEquals(33, tom.data[24]);
    Phone.waitFor(() -> tom.moodIcon.animIndex == 4); // Its mood icon, drawn over it
    int x = (tom.posX >> 4) + GameState.viewOffsetX;
    int y = (tom.posY >> 4) + GameState.viewOffsetY - 35 - 4;
    int color = Phone.screenshot()[y * 128 + x];
    assertTrue(Integer.toHexString(color), color == 0xFFFF40FF || color == 0xFF40FFFF);
    Phone.waitFor(() -> tom.data[28] == 4); // The routine ends; far away it goes back to idle
    Phone.place(20, 300);
    Phone.waitFor(() -> tom.data[15] == 7 || tom.data[15] == 3 || tom.data[15] == 6);
    assertEquals(2, tom.data[24]);
  }

  @Test
  public void theReactionFollowsThePersonalityAndTheFearBand() throws Exception {
    int[][] expected = { { 27, 28, 2, 29, 30 }, { 31, 32, 2, 33, 34 }, { 27, 36, 2, 37, 38 } };
    int[] fears = { 10, 30, 45, 60, 90 };
    tom.handleEvent(22, 0, 0);
    Phone.place((tom.posX >> 4) - 60, tom.posY >> 4);
    for (int personality = 1; personality <= 3; personality++) {
      for (int band = 0; band < 5; band++) {
        GameState.characterData[201 + 19] = (byte) personality;
        GameState.saveData[150 + 19 + 14] = (byte) fears[band];
        Phone.frames(2);
        assertEquals(expected[personality - 1][band], tom.data[24]);
      }
    }
    GameState.saveData[150 + 19] = -1; // Hostile and near
    Phone.frames(2);
    assertEquals(46, tom.data[24]);
    assertTrue(GameState.isLocked(tom));
    GameState.saveData[150 + 19] = 5;
    GameState.characterData[201 + 19] = 2;
    GameState.saveData[150 + 19 + 14] = 60;
    tom.handleEvent(23, 0, 0);
  }

  @Test
  public void routinesRunStepByStepAndWrapToTheirFirstStep() throws Exception {
    GameState.saveData[188] = 5; // Rex calm for a while: it keeps to its idle routine 2
    GameState.saveData[188 + 14] = 45;
    synchronized (GameState.class) {
      rex.data[15] = 7;
      rex.data[28] = 1;
      rex.data[27] = 5; // Past the last of its five steps: back to the first, a walk to a marker of kind 1
    }
    Phone.waitFor(() -> rex.data[15] == 3);
    assertEquals(1, markerKind(rex.path));
    Phone.place((rex.path[0] >> 4) - 60, rex.path[1] >> 4); // In view: animations run while drawn
    Phone.waitFor(() -> rex.data[15] == 6); // At the marker its animation plays
    assertEquals(22, rex.animIndex);
    assertEquals(1, rex.data[27]);
    Phone.waitFor(() -> rex.data[15] == 3 && rex.data[27] == 2);
    assertEquals(2, markerKind(rex.path));
    GameState.saveData[188] = -5;
    GameState.saveData[188 + 14] = 90;
  }

  // The kind of the spawn marker at the end of a path
  static int markerKind(int[] path) {
    for (int j = 0; j < GameActor.spawnCount; j++) {
      if (GameActor.spawnCenterX[j] == path[0] && GameActor.spawnCenterY[j] == path[1]) return GameActor.spawnKinds[j];
    }
    return -1;
  }

  @Test
  public void anExchangeRunsTheAnimationsTheSpeechAndTheAlarmThenHandsBack() throws Exception {
    placeAt(tom);
    tom.handleEvent(23, 0, 0);
    Phone.fire();
    Phone.waitFor(() -> GameActor.state == 5 || GameActor.state == 6);
    assertEquals(25, GameState.alarmIcon.animIndex);
    Phone.waitFor(() -> GameState.menuState[0] == 1); // Its speech with its name
    assertEquals("Tom", GameState.labels[0]);
    assertEquals("Mind your own business!", GameState.savedText.replace('|', ' '));
    assertEquals(GameState.findEntityIndexById(5), GameState.menuState[6]);
    Phone.waitFor(() -> GameActor.state == 6); // His second animation, then the alarm over Tom
    Phone.waitFor(() -> GameActor.alarmed);
    Phone.waitFor(() -> GameActor.state == 0 || GameActor.state == 1);
    assertFalse(GameActor.alarmed);
    Phone.waitFor(() -> GameState.menuState[0] == 0);
  }
}
