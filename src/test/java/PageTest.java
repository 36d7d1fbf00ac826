/*
 * Drives the running game through Phone to check three things: fire near an NPC or item opens its
 * page and the next press closes it; the shown text is the page run through Sprite.expandMarkup
 * and then wrapped to the box; and the font draws relative to its anchor. Each read of the shared
 * font is done under the GameState class lock, because the game's paints use the same measures.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/* Jobs 3 and 9: pages in the dialog box, and the text markup every shown text goes through. */
public class PageTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void fireNearAnNpcOrAnItemOpensItsPageAndFireClosesIt() throws Exception {
    Phone.place(110, 95); // At the NPC
    // Phone.place waits two frames, so targetId already names the actor in reach, 2 for this NPC.
    assertEquals(2, GameActor.targetId);
    Phone.fire();
    assertEquals(1, GameState.menuState[0]);
    synchronized (GameState.class) {
      // A wrap width of 104 is the 128-pixel screen minus 24, the same bound the next test checks
      // line by line.
      assertEquals(GameState.font.wrapToWidth(Sprite.expandMarkup(GameState.texts[0]), 104), GameState.savedText);
    }
    Phone.frames(3);
    assertEquals(1, GameState.menuState[0]); // It stays open until the next press
    Phone.fire();
    assertEquals(0, GameState.menuState[0]);
    Phone.place(44, 204); // At the item: its page, with its target marker drawn over it
    Phone.fire();
    assertEquals(1, GameState.menuState[0]);
    assertEquals("A coin lies here. It|belongs to Rex.", GameState.savedText);
    // The pixel index is a world position shifted by the view offset into screen space, with rows
    // 128 pixels wide, the device width set at start.
    assertEquals(0xFFFFFFFF, Phone.screenshot()[(200 - 25 - 4 + GameState.viewOffsetY) * 128 + 40 + GameState.viewOffsetX]);
    Phone.fire();
    Phone.place(300, 40); // Far from anyone nothing opens
    Phone.fire();
    assertEquals(0, GameState.menuState[0]);
  }

  @Test
  public void theShownTextIsTheExpandedPageWrappedToTheBox() throws Exception {
    Phone.place(110, 95);
    Phone.fire();
    String text = GameState.savedText;
    // A '|' marks each break in savedText, so turning them into spaces gives back the expanded
    // text. The clock is matched by pattern because it changes.
    assertTrue(text, text.replace('|', ' ').matches("Hello mister! It is \\d\\d:\\d\\d, version 1\\.0\\.0\\. Ask Tom about the old square\\."));
    String[] lines = text.split("\\|");
    assertTrue(lines.length > 2);
    synchronized (GameState.class) {
      for (String line : lines) assertTrue(line, GameState.font.measureWidth(line) < GameState.canvasWidth - 24);
    }
    int[] rgb = Phone.screenshot(); // The box with its text in the font's blocks
    // With menuState[7] set to 1 the box sits at the top; otherwise it fills the bottom 56 rows,
    // so on a 160-pixel screen it starts at row 104.
    int top = GameState.menuState[7] == 1 ? 0 : GameState.canvasHeight - 56;
    assertEquals(0xFF102050, rgb[(top + 2) * 128 + 2]);
    assertEquals(0xFFFFFFFF, rgb[(top + 5) * 128 + 5]);
    Phone.fire();
  }

  @Test
  public void markupFiltersByGenderKeepsUnknownEscapesAndWrapsEmptyText() throws Exception {
    GameActor.paused = true; // The font's measures are shared with the game's paints
    // The sleep gives the game loop time to see the pause before shared state is touched, as
    // Phone.place does.
    Thread.sleep(150);
    assertEquals("Hi mister", Sprite.expandMarkup("Hi \\Mmister\\M\\Fmiss\\F"));
    // saveData[0] picks the gender: 0 keeps the \M parts and 1 keeps the \F parts. It is reset to
    // 0 so later expansions are male again.
    GameState.saveData[0] = 1;
    assertEquals("Hi miss", Sprite.expandMarkup("Hi \\Mmister\\M\\Fmiss\\F"));
    GameState.saveData[0] = 0;
    assertEquals("Tom, Rex: he", Sprite.expandMarkup("\\RN, \\LN: \\RMhe\\RM\\RFshe\\RF"));
    assertEquals("MicroEmulator the old square", Sprite.expandMarkup("\\X \\O"));
    assertEquals("a \\q b", Sprite.expandMarkup("a \\q b"));
    GameState.formatDialogText("");
    assertEquals("", GameState.savedText);
    GameState.formatDialogText("A");
    assertEquals("A", GameState.savedText);
    GameState.formatDialogText("Hi\\N\\Nyou\\N!"); // Forced breaks keep every character and line
    assertEquals("Hi||you|!", GameState.savedText);
    GameActor.paused = false;
  }

  @Test
  public void textAnchoredAtTheTopHangsBelowItsPointAndAtTheBottomStandsAboveIt() throws Exception {
    Image image = Image.createImage(128, 40);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 128, 40);
    synchronized (GameState.class) {
      GameState.font.drawText(g, "A", 30, 20, Graphics.TOP | Graphics.HCENTER);
      GameState.font.drawText(g, "A", 90, 20, Graphics.BOTTOM | Graphics.HCENTER);
    }
    int[] rgb = new int[128 * 40];
    image.getRGB(rgb, 0, 128, 0, 0, 128, 40);
    // With the TOP anchor the glyph is lit below y 20 and dark above it; with BOTTOM it is the
    // reverse.
    assertEquals(0xFFFFFFFF, rgb[22 * 128 + 30]);
    assertEquals(0xFF000000, rgb[18 * 128 + 30]);
    assertEquals(0xFFFFFFFF, rgb[18 * 128 + 90]);
    assertEquals(0xFF000000, rgb[22 * 128 + 90]);
  }
}
