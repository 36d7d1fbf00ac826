/*
 * The game's screen and state: loads the data files and the level, runs the loop that updates
 * every actor, draws the map, the actors and the dialog box, and runs the scripts' commands.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class GameState extends Canvas implements Runnable {
  private static final String VENDOR = "Phone Game Team"; // MIDlet-Vendor of the genuine jar
  static byte[] saveData; // Save values: player look, stats, names, relations, options
  static byte[] characterData = null; // Character records of 201 bytes
  static int[] characterCodes; // Character code -> level * 1000 + record
  static int[] bodyOffsetsA = { 0, 0, 1, 1 }; // Head and body sheet offsets per body style, first set
  static int[] bodyOffsetsB = { 0, 0, 1, 1 }; // Head and body sheet offsets per body style, second set
  static String[] names; // Names
  static String[] texts; // Pages and speeches
  static String[] labels = new String[1]; // [0] speaker name
  static String pendingSpeech = ""; // Pending speech, "" none
  static String savedText = ""; // Expanded and wrapped text of the dialog box
  static GameActor[] actors; // Every actor, by script index
  static int[] actorIndex; // Script indexes of the actors with a sheet
  static int[] characterIndex; // Script indexes of the characters
  static GameActor alarmIcon; // Alarm icon over the target
  static GameActor playerIcon; // Player's icon in state 6
  static int playerSpawn; // Spawn marker of the player's place
  static int[] scriptVars = new int[8]; // [7] code of the character being updated
  static byte[] commandBytes; // Event entries: start, count, two unused bytes
  static int[] commandBase; // Event records: command and four arguments
  static byte[] commandBytes2; // Routine entries
  static int[] commandBase2; // Routine records
  static int[] menuState = new int[40]; // [0] mode: 0 walking, 1 dialog box; [2] drawn, [3] actors, [32] characters
  static boolean[] flags = new boolean[8]; // [4] highlight marker at menuState[37], menuState[38]
  static int cameraX; // View offset in sub-pixels
  static int cameraY;
  static int viewOffsetX; // View offset in pixels
  static int viewOffsetY;
  static int minX; // Visible area in screen pixels
  static int minY;
  static int maxX;
  static int maxY;
  static int mapPixelWidth;
  static int mapPixelHeight;
  static int tick;
  static int keysHeld; // Keys held: 1 << n for 0-9, then UP, LEFT, RIGHT, DOWN, FIRE from bit 14
  static int keysPressed; // Keys pressed this frame
  static int[] drawStats = new int[10]; // Look of the actor being drawn
  static boolean drawingCharacter;
  static boolean renderingActors;
  static int canvasWidth;
  static int canvasHeight;
  static int bannerHeight;
  static int[] transformPalette; // Palette for transform bit 0x200, set by Sprite.applyTransform
  static Sprite markers; // Marker sheet
  static Sprite icons; // Icon sheet
  static Sprite font;
  static int displayType;
  static int animSpeed;
  static int idleTicks; // Frames at the current target; bit 2: the player was stopped at it
  static boolean autoPlay;
  static boolean showHint;
  static boolean gameRunning;
  static boolean pendingConfirm;
  static boolean checkSwitchFlag;
  private static boolean tampered = true; // Cleared at start for the genuine jar
  private static boolean loaded; // The level is loaded
  private static int dialogTimer; // Frames left of a timed dialog box
  private static long frameStart; // Start of the loop's frame
  private static Player[] tracks = new Player[2];
  private static boolean strayHide; // The next hideNotify comes from setting the same screen again

  GameState() {
    setFullScreenMode(true); // MicroEmulator draws drawRGB wrongly otherwise
  }

  // Load the data and the level, then start the loop
  static void startGame() {
    tampered = !VENDOR.equals(GloftNYLF.instance.getAppProperty("MIDlet-Vendor"));
    canvasWidth = GloftNYLF.screen.getWidth();
    canvasHeight = GloftNYLF.screen.getHeight();
    saveData = new byte[2220];
    int[][] rows = readRows("/save.txt");
    for (int i = 0; i < rows.length; i++) fill(saveData, rows[i], rows[i][0]);
    names = readLines("/names.txt");
    texts = readLines("/texts.txt");
    loadCharacters();
    loadScripts("/events.txt", false);
    loadScripts("/routines.txt", true);
    markers = loadBasicSheet(138, 1, false);
    icons = loadBasicSheet(139, 1, false);
    font = loadBasicSheet(140, 1, false);
    Sprite.charMap = new byte[256];
    for (int i = 0; i < 256; i++) Sprite.charMap[i] = (byte) i; // One glyph a character code
    // The level: map size, then one actor layout a row
    rows = readRows("/level.txt");
    mapPixelWidth = rows[0][0];
    mapPixelHeight = rows[0][1];
    int count = rows.length - 1;
    GameActor.initTables();
    GameActor.obstacles = new int[count][];
    GameActor.obstacleCount = GameActor.spawnCount = 0;
    actors = new GameActor[count];
    actorIndex = new int[count];
    characterIndex = new int[count];
    menuState[2] = menuState[32] = 0;
    menuState[3] = count;
    for (int i = 0; i < count; i++) actors[i] = new GameActor(rows[i + 1], i);
    for (int i = 0; i < 110; i++) GameActor.loadSpriteIfNeeded(i);
    alarmIcon = new GameActor(new int[] { 7, 0, 0, 0, 0 }, 0);
    playerIcon = new GameActor(new int[] { 7, 0, 0, 0, 0 }, 0);
    for (int j = GameActor.spawnCount - 1; j >= 0; j--) {
      if (GameActor.player.posX >= GameActor.spawnX[j] && GameActor.player.posX <= GameActor.spawnRight[j] && GameActor.player.posY >= GameActor.spawnY[j] && GameActor.player.posY <= GameActor.spawnBottom[j]) playerSpawn = j;
    }
    followPlayer();
    loaded = true;
    if (commandBytes.length > 0 && scriptEntry(commandBytes, 0, 2) > 0) runEvent(0);
    new Thread(GloftNYLF.screen).start();
  }

  // Load characterData (character records) and characterCodes when not loaded yet
  static void loadCharacters() {
    if (characterData != null) return;
    int[][] rows = readRows("/chars.txt");
    characterCodes = rows[0];
    int records = 0;
    for (int i = 1; i < rows.length; i++) records = Math.max(records, rows[i][0] + 1);
    characterData = new byte[records * 201];
    for (int i = 1; i < rows.length; i++) fill(characterData, rows[i], rows[i][0] * 201);
  }

  // Store the values of a data row after its first at offset
  private static void fill(byte[] bytes, int[] row, int offset) {
    for (int j = 1; j < row.length; j++) bytes[offset + j - 1] = (byte) row[j];
  }

  // Build the 6-byte entries and the 5-int records of an event or routine table
  private static void loadScripts(String res, boolean routines) {
    int[][] rows = readRows(res);
    int entries = 0;
    int records = 0;
    for (int i = 0; i < rows.length; i++) {
      entries = Math.max(entries, rows[i][0] + 1);
      records += (rows[i].length - 1) / 5;
    }
    byte[] bytes = new byte[entries * 6];
    int[] base = new int[records * 5];
    int at = 0;
    for (int i = 0; i < rows.length; i++) {
      int n = (rows[i].length - 1) / 5;
      int e = rows[i][0] * 6;
      bytes[e] = (byte) (at >> 8);
      bytes[e + 1] = (byte) at;
      bytes[e + 2] = (byte) (n >> 8);
      bytes[e + 3] = (byte) n;
      System.arraycopy(rows[i], 1, base, at * 5, n * 5);
      at += n;
    }
    if (routines) {
      commandBytes2 = bytes;
      commandBase2 = base;
    } else {
      commandBytes = bytes;
      commandBase = base;
    }
  }

  // Big-endian u16 at offset at of entry id
  private static int scriptEntry(byte[] bytes, int id, int at) {
    return (bytes[id * 6 + at] & 0xFF) << 8 | bytes[id * 6 + at + 1] & 0xFF;
  }

  // Read a resource whole
  static byte[] readBytes(String res) {
    try {
      InputStream in = GameState.class.getResourceAsStream(res);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
      in.close();
      return out.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }

  // The lines of a text resource, one string a line
  static String[] readLines(String res) {
    String text;
    try {
      text = new String(readBytes(res), "UTF-8");
    } catch (Exception e) {
      return new String[0];
    }
    Vector lines = new Vector();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == '\n') {
        int end = i > start && text.charAt(i - 1) == '\r' ? i - 1 : i;
        lines.addElement(text.substring(start, end));
        start = i + 1;
      }
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  // The rows of integers of a data resource; blank lines and lines starting with # are skipped
  static int[][] readRows(String res) {
    String[] lines = readLines(res);
    Vector rows = new Vector();
    for (int i = 0; i < lines.length; i++) {
      String line = lines[i].trim();
      if (line.length() == 0 || line.charAt(0) == '#') continue;
      Vector values = new Vector();
      int start = -1;
      for (int j = 0; j <= line.length(); j++) {
        boolean blank = j == line.length() || line.charAt(j) <= ' ';
        if (!blank && start < 0) start = j;
        else if (blank && start >= 0) {
          values.addElement(new Integer(Integer.parseInt(line.substring(start, j))));
          start = -1;
        }
      }
      int[] row = new int[values.size()];
      for (int j = 0; j < row.length; j++) row[j] = ((Integer) values.elementAt(j)).intValue();
      rows.addElement(row);
    }
    int[][] result = new int[rows.size()][];
    rows.copyInto(result);
    return result;
  }

  // Load resource res as a Sprite and build the images of the palettes whose bits are set
  static Sprite loadSheet(int res, int low, int mid, int high, int index, boolean b) {
    Sprite sheet = new Sprite(readBytes("/res/" + res), 0);
    for (int p = 0; p < sheet.paletteCount && p < 96; p++) {
      int bits = p < 32 ? low : p < 64 ? mid : high;
      if ((bits >>> (p & 31) & 1) != 0) sheet.buildImages(p, 0, -1, -1, 0);
    }
    return sheet;
  }

  // Load a sheet with palettes 0-31 only
  static Sprite loadBasicSheet(int res, int low, boolean b) {
    return loadSheet(res, low, 0, 0, -1, b);
  }

  // The loop: update and draw every frame until the MIDlet is destroyed
  public void run() {
    while (GloftNYLF.screen != null) {
      frameStart = System.currentTimeMillis();
      if (!GameActor.paused) {
        update();
        repaint();
        serviceRepaints();
      }
      long wait = frameStart + 66 - System.currentTimeMillis(); // About 15 frames a second
      try {
        Thread.sleep(wait > 0 ? wait : 1);
      } catch (InterruptedException e) {}
    }
    loaded = false;
    GameActor.releaseSprites();
  }

  // One frame of the game; frames and paints take turns
  static synchronized void update() {
    int seen = keysPressed; // Presses that come during the frame count for the next one
    // A dialog box closes on FIRE or 5, a timed one also when its time is up
    if (menuState[0] == 1 && ((keysPressed & 0x40020) != 0 || dialogTimer > 0 && --dialogTimer == 0)) {
      menuState[0] = 0;
      dialogTimer = 0;
      keysPressed = 0;
    }
    flags[4] = false; // Set again by a highlighted actor
    for (int i = 0; i < menuState[3]; i++) {
      if (actors[i] != null) actors[i].update();
    }
    GameActor.resolveCollision();
    if (GameActor.targetId < 0) idleTicks = 0; // The target is lost
    followPlayer();
    tick++;
    keysPressed &= ~seen;
  }

  // The view follows the player within the map
  static void followPlayer() {
    int left = Math.max(0, Math.min((GameActor.player.posX >> 4) - canvasWidth / 2, mapPixelWidth - canvasWidth));
    int top = Math.max(0, Math.min((GameActor.player.posY >> 4) - canvasHeight / 2, mapPixelHeight - canvasHeight));
    viewOffsetX = -left;
    viewOffsetY = -top;
    cameraX = viewOffsetX << 4;
    cameraY = viewOffsetY << 4;
    minX = -32;
    minY = -16;
    maxX = canvasWidth + 32;
    maxY = canvasHeight + 48;
  }

  // Draw the ground, the actors on screen by their y, the highlight marker and the dialog box
  protected void paint(Graphics g) {
    if (isDrawBlocked()) return;
    synchronized (GameState.class) {
      g.setColor(0x4A8A3A);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
      g.setColor(0x3F7A31);
      for (int x = viewOffsetX % 24; x < canvasWidth; x += 24) g.drawLine(x, 0, x, canvasHeight);
      for (int y = viewOffsetY % 24; y < canvasHeight; y += 24) g.drawLine(0, y, canvasWidth, y);
      g.setColor(0x7A6A50); // Obstacles
      for (int j = 0; j < GameActor.obstacleCount; j++) {
        int[] q = GameActor.obstacles[j];
        g.fillTriangle(q[0] + cameraX >> 4, q[1] + cameraY >> 4, q[2] + cameraX >> 4, q[3] + cameraY >> 4, q[4] + cameraX >> 4, q[5] + cameraY >> 4);
        g.fillTriangle(q[0] + cameraX >> 4, q[1] + cameraY >> 4, q[4] + cameraX >> 4, q[5] + cameraY >> 4, q[6] + cameraX >> 4, q[7] + cameraY >> 4);
      }
      GameActor[] order = new GameActor[menuState[2]];
      int n = 0;
      for (int i = 0; i < menuState[2]; i++) {
        GameActor actor = actors[actorIndex[i]];
        if (!actor.isOnScreen()) continue;
        int k = n++;
        for (; k > 0 && order[k - 1].posY > actor.posY; k--) order[k] = order[k - 1];
        order[k] = actor;
      }
      for (int i = 0; i < n; i++) order[i].draw(g);
      if (flags[4]) markers.drawGlyphRun(g, 9 + tick % 5, menuState[37], menuState[38], 0, 0, 0);
      if (menuState[0] == 1) {
        int top = menuState[7] == 1 ? 0 : canvasHeight - 56;
        g.setColor(0x102050);
        g.fillRect(0, top, canvasWidth, 56);
        g.setColor(0xFFFFFF);
        g.drawRect(0, top, canvasWidth - 1, 55);
        int textY = top + 4;
        if (menuState[6] >= 0) {
          // A speaker: name on the first line, portrait on the right
          GameActor speaker = actors[menuState[6]];
          speaker.drawFirstFrame(g, 0, speaker.data[0], canvasWidth - 12, top + 40);
          font.drawText(g, labels[0], 4, textY, 0);
          textY += 12;
        }
        font.drawPipeLines(g, savedText, 4, textY, 0);
      }
    }
  }

  // Keys held and keys pressed this frame
  protected void keyPressed(int keyCode) {
    int bit = keyBit(keyCode);
    keysHeld |= bit;
    keysPressed |= bit;
  }

  protected void keyReleased(int keyCode) {
    keysHeld &= ~keyBit(keyCode);
  }

  // Bit 1 << n for keys 0-9, then UP, LEFT, RIGHT, DOWN and FIRE from bit 14
  private int keyBit(int keyCode) {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return 1 << keyCode - KEY_NUM0;
    switch (getGameAction(keyCode)) {
      case UP:
        return 1 << 14;
      case LEFT:
        return 1 << 15;
      case RIGHT:
        return 1 << 16;
      case DOWN:
        return 1 << 17;
      case FIRE:
        return 1 << 18;
    }
    return 0;
  }

  public void hideNotify() {
    if (!strayHide) GameActor.paused = true;
    strayHide = false;
  }

  public void showNotify() {
    // MicroEmulator follows the showNotify of a screen that is set again with a stray hideNotify
    strayHide = Display.getDisplay(GloftNYLF.instance).getCurrent() == this;
    GameActor.paused = false;
  }

  static boolean isDrawBlocked() {
    return !loaded;
  }

  static boolean isTampered10(int mode) {
    return tampered;
  }

  static boolean isTampered10() {
    return tampered;
  }

  static boolean isTampered15() {
    return tampered;
  }

  // Text tables
  static String getRawString(String[] table, int i) {
    return table[i];
  }

  static String getString(String[] table, int i) {
    return Sprite.expandMarkup(table[i]);
  }

  // Expand and wrap s for the dialog box
  static void formatDialogText(String s) {
    savedText = font.wrapToWidth(Sprite.expandMarkup(s), canvasWidth - 24);
  }

  static void resetSavedText() {
    savedText = "";
  }

  // The clock as HH:MM
  static String formatTime() {
    Calendar now = Calendar.getInstance();
    int h = now.get(Calendar.HOUR_OF_DAY);
    int m = now.get(Calendar.MINUTE);
    return (h < 10 ? "0" : "") + h + (m < 10 ? ":0" : ":") + m;
  }

  static String platformName() {
    return System.getProperty("microedition.platform");
  }

  // Open page id (texts) in the dialog box, on the side away from the player
  static void openPage(int id, boolean b) {
    formatDialogText(getRawString(texts, id));
    menuState[0] = 1;
    menuState[6] = -2;
    menuState[7] = (GameActor.player.posY >> 4) + viewOffsetY > canvasHeight / 2 ? 1 : 2;
    dialogTimer = 0;
  }

  // Actors
  static int findEntityIndexById(int id) {
    for (int i = 0; i < menuState[3]; i++) {
      if (actors[i] != null && actors[i].actorId == id) return i;
    }
    return -1;
  }

  static GameActor findActor(int id) {
    int i = findEntityIndexById(id);
    return i < 0 ? null : actors[i];
  }

  // Squared distance in pixels of two sub-pixel points
  static int squaredPixelDistance(int x1, int y1, int x2, int y2) {
    int dx = x1 - x2 >> 4;
    int dy = y1 - y2 >> 4;
    return dx * dx + dy * dy;
  }

  static void dispatchById(int id, int eventId, int arg1, int arg2) {
    GameActor actor = findActor(id);
    if (actor != null) actor.handleEvent(eventId, arg1, arg2);
  }

  // Scripts
  static void runEvent(int id) {
    processRecords(scriptEntry(commandBytes, id, 0), scriptEntry(commandBytes, id, 2), commandBytes, commandBase);
  }

  // Run count records from start in order
  static void processRecords(int start, int count, byte[] bytes, int[] base) {
    for (int i = start * 5; i < (start + count) * 5; i += 5) executeCommand(base[i], base[i + 1], base[i + 2], base[i + 3], base[i + 4]);
  }

  // Run one routine step for the character whose code is scriptVars[7]; false ends the routine
  static boolean runCommandStep(int start, byte[] bytes, int[] base, int step) {
    GameActor actor = null;
    for (int i = 0; i < menuState[32]; i++) {
      if (actors[characterIndex[i]].data[14] == scriptVars[7]) actor = actors[characterIndex[i]];
    }
    int r = (start + step) * 5;
    switch (base[r]) {
      case 40: { // Walk to the nearest spawn marker of kind a
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int j = 0; j < GameActor.spawnCount; j++) {
          int distance = squaredPixelDistance(actor.posX, actor.posY, GameActor.spawnCenterX[j], GameActor.spawnCenterY[j]);
          if (GameActor.spawnKinds[j] == base[r + 1] && distance < bestDistance) {
            best = j;
            bestDistance = distance;
          }
        }
        actor.path = new int[] { GameActor.spawnCenterX[best], GameActor.spawnCenterY[best] };
        actor.pathIndex = 0;
        actor.data[16] = actor.data[15]; // Back to this routine afterwards
        actor.data[15] = 3;
        break;
      }
      case 41: // Play animation a
        actor.data[16] = actor.data[15];
        actor.data[15] = 6;
        actor.looping = false;
        actor.setAnim(base[r + 1]);
        break;
      case 42: // Show mood icon a over it
        actor.moodIcon.setAnim(base[r + 1]);
        break;
      case 43: // End of the routine
        return false;
      default:
        executeCommand(base[r], base[r + 1], base[r + 2], base[r + 3], base[r + 4]);
    }
    return true;
  }

  // Run one command
  static void executeCommand(int cmd, int a, int b, int c, int d) {
    GameActor actor;
    switch (cmd) {
      case 1: // Open page a
        openPage(a, false);
        break;
      case 2: // Run event a
        runEvent(a);
        break;
      case 3: // Speech a (texts) for the next exchange
        pendingSpeech = getRawString(texts, a);
        break;
      case 4: // Play sound a
        playTrack(a);
        break;
      case 5: // Player action: animation a, b times
        GameActor.actionAnim = a;
        GameActor.retries = b;
        GameActor.player.requestState(2);
        break;
      case 6: // Exchange animations: the player's a then b, the character's c then d
        GameActor.playerFirstAnim = a;
        GameActor.playerSecondAnim = b;
        GameActor.characterFirstAnim = c;
        GameActor.characterSecondAnim = d;
        break;
      case 7: // Exchange: the character's delays a and b, alarm icon c, player icon d; starts state 5
        GameActor.waitTicks = a;
        GameActor.restTimer = b;
        alarmIcon.setAnim(c);
        playerIcon.setAnim(d);
        GameActor.player.setState(5);
        break;
      case 8: // Highlight actor a (b 1) or stop (b 0)
        findActor(a).highlighted = b != 0;
        break;
      case 9: // Character a walks to spawn marker b, then follow-up c with d
        actor = findActor(a);
        for (int j = 0; j < GameActor.spawnCount; j++) {
          if (GameActor.spawnIds[j] == b) actor.path = new int[] { GameActor.spawnCenterX[j], GameActor.spawnCenterY[j] };
        }
        actor.pathIndex = 0;
        actor.data[15] = 3;
        actor.data[20] = c;
        actor.data[21] = d;
        break;
      case 10: // Character a plays animation b, then follow-up c with d
        actor = findActor(a);
        actor.looping = false;
        actor.setAnim(b);
        actor.data[15] = 6;
        actor.data[20] = c;
        actor.data[21] = d;
        break;
      case 180: // Show the formatted speech for a frames
        menuState[0] = 1;
        dialogTimer = a;
        break;
    }
  }

  // Player and characters
  // Walk the player beside the target, then enter state
  static void walkBeside(GameActor target, int state) {
    GameActor player = GameActor.player;
    player.path = new int[] { target.posX + (player.posX < target.posX ? -320 : 320), target.posY };
    player.pathIndex = 0;
    GameActor.pendingState = state;
    player.setState(3);
  }

  static boolean isLocked(GameActor actor) {
    return saveData[150 + actor.data[12] * 19] < 0;
  }

  // End the exchange once the character's reaction is done
  static void endExchange() {
    if (GameActor.reactionDone) {
      GameActor.reactionDone = false;
      GameActor.alarmed = false;
      GameActor.player.setState(GameActor.pendingState);
    }
  }

  // Resync the loop's frame timer after a long animation
  static void resyncFrameTimer() {
    frameStart = System.currentTimeMillis();
  }

  static void playTrack(int n) {
    play(0, n);
  }

  static void playTrack2(int n) {
    play(1, n);
  }

  // Play sound resource n on a channel; a failure to play is ignored
  private static void play(int channel, int n) {
    try {
      if (tracks[channel] != null) tracks[channel].close();
      tracks[channel] = Manager.createPlayer(GameState.class.getResourceAsStream("/res/snd" + n + ".wav"), "audio/x-wav");
      tracks[channel].start();
    } catch (Exception e) {}
  }
}
