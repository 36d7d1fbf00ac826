/*
 * Models placed map entities: NPCs, items, the player, characters with mood overlays, trigger
 * areas and regions, spawn markers and overlay icons. One class covers them all, and the type code
 * picks the behaviour in the constructor, update, draw and handleEvent. The constructor reads a
 * flat layout array and records in shared static tables which sprite sheets and frame groups the
 * entity needs; blocking areas also append polygons to the static obstacle list, and the sheet
 * loaders later read those tables. Each tick, update moves the player through tryMove, steps the
 * character modes held in data[15] and fires trigger zones, while draw places sprites relative to
 * the camera and advances frames through drawAnimated. Player movement state, the current target
 * and the spawn tables are static and shared by all instances, and initTables must run before any
 * actor is built because the constructor writes the arrays it creates.
 */
import javax.microedition.lcdui.Graphics;

final class GameActor {
  // Sprite sheet index of each layout sheet code
  private static byte[] sheetTable = { -1, 0, 14, 17, 21, 23, 24, 20, 13, 25, 7, 5, 6, 15, 16, 9, 8, 4, 3, 28, 27, 18, 19, 1, 2, 22, 29, 10, 11, 12, 26 };
  /**
   * Only the NPC branch of draw reads this flag, and it clears it after one camera-relative
   * placement.
   */
  boolean needsRedraw = false; // Forces camera-relative placement on the next draw
  /**
   * The constructor shifts layout pixels left by four, so a start X of 100 becomes 1600. Screen X
   * is (posX + cameraX) >> 4, so cameraX uses the same scale.
   */
  int posX; // Horizontal position in world pixels (pixel * 16 for sub-pixel precision)
  int posY; // Vertical position in world pixels (pixel * 16 for sub-pixel precision)
  /**
   * Copied from posX at the start of each update that gets past the pause, hidden and frozen
   * checks. Player collision code in update, fireZone and resolveCollision restores it.
   */
  private int lastSafeX; // Last known safe X for collision rollback
  private int lastSafeY; // Last known safe Y for collision rollback
  static Sprite[] sprites = null; // Actor sprite array
  /**
   * Sized 110 by initTables. The constructor and markFlags set entries, loadSpriteIfNeeded loads
   * only flagged indexes, and draw skips actors other than type 5 whose sheet is not flagged.
   */
  static boolean[] spriteLoaded = null; // Sprite needed flags (110 entries)
  private static boolean[] spriteReady = null; // Sprite ready-to-draw flags
  /**
   * Together with flagsMid and flagsHigh this forms one bit set per sheet, handed to
   * GameState.loadSheet. Bit n lives in flagsLow below 32, in flagsMid as bit n-32 below 64, and
   * otherwise in flagsHigh as bit n-64; for example n=40 sets flagsMid bit 8.
   */
  static int[] flagsLow = null; // Sprite flags bits 0-31
  static int[] flagsMid = null; // Sprite flags bits 32-63
  static int[] flagsHigh = null; // Sprite flags bits 64+
  int sheetIndex = -1; // Index into sprites array, -1 = none
  int animIndex; // Current animation index
  int frame; // Current animation frame
  int frameTick; // Per-frame tick counter (resets on advance)
  /**
   * Trigger types start with a layout value shifted left by 12, so a value of 1 yields 0x1000 and
   * 3 yields 0x3000 (active and one-shot). NPC, item, portrait and marker drawing pass this field
   * as the transform.
   */
  int bits; // State bit flags (0x1000 active, 0x2000 one-shot, 0x4000 already triggered)
  int facing; // Vertical facing 0=up, 1=down
  int direction; // Horizontal direction 0=right, 1=left
  boolean looping = true; // Animation loops continuously
  boolean hidden; // Actor is hidden (not updated or rendered)
  private boolean frozen; // Actor is frozen (no updates)
  boolean interactive; // Actor can be engaged by the player
  boolean highlighted = false; // Shows the highlight marker
  int offsetX = 0; // Marker X offset
  int offsetY = 0; // Marker Y offset
  /**
   * Type 8 regions keep their box in the same sixteenth-pixel units as posX. The player's array is
   * also scratch space: tryMove overwrites it with a 128-unit box around each character it checks,
   * and the sliding logic in update reads what tryMove left there.
   */
  int[] bounds; // 4-element bounding box [minX,minY,maxX,maxY]
  private byte pauseTicks; // Countdown ticks where update and draw are skipped
  byte group; // Actor group
  int type; // Type (1=NPC, 2=item, 3=player, 4=enemy, 5=trigger area, 7=portrait, 8=trigger region, 9=spawn marker)
  int radius; // Interaction radius in tiles
  int range; // Value passed on interaction
  /**
   * The layout depends on type. NPCs and items hold two entries, with data[0] taken from the
   * layout, and the player copies ten save bytes. Characters hold 35 entries, where data[15] is
   * the mode, data[12] the character record and data[24]/data[26] the command programs. Trigger
   * types copy their event entries from the layout.
   */
  int[] data; // Per-actor data array
  /**
   * Flat x,y pairs in sixteenth-pixel units: waypoint i sits at [2i] and [2i+1], and the waypoint
   * count is path.length >> 1.
   */
  int[] path; // Waypoint coordinate path
  int pathIndex; // Current waypoint index
  boolean busy = false;
  short actorId;
  /**
   * A type 7 actor built by the character constructor. Draw shows it 35 pixels above the character
   * while data[28] is 2 and the alarm icon is not shown.
   */
  GameActor moodIcon = null; // Overlay actor for the mood icon over a character (type 4)
  public static boolean alarmed;
  public static GameActor player; // Player actor reference
  public static GameActor target; // Current interaction target actor
  static int spawnCount = 0; // Number of spawn markers registered
  /**
   * Fixed 32-entry parallel tables, filled in constructor order. spawnCount is the next free slot,
   * and the same index addresses every table.
   */
  static int[] spawnIds = new int[32]; // Spawn marker IDs
  static int[] spawnX = new int[32]; // Spawn marker left boundary
  static int[] spawnY = new int[32]; // Spawn marker top boundary
  static int[] spawnRight = new int[32]; // Spawn marker right boundary
  static int[] spawnBottom = new int[32]; // Spawn marker bottom boundary
  static int[] spawnCenterX = new int[32]; // Spawn center X
  static int[] spawnCenterY = new int[32]; // Spawn center Y
  static int[] spawnKinds = new int[32]; // Spawn marker kind
  public static boolean paused = false;
  static boolean[] spriteReady2 = null; // Secondary sprite ready flags
  /**
   * Values handled by update and setState: 0 idle, 1 walking, 2 replaying actionAnim, 3 following
   * a path, 4 ending an exchange, 5 and 6 the two exchange animations, 7 and 8 facing a target.
   * Other values, such as -1 from an empty queue, run the key-driven branch.
   */
  static int state; // Player AI/movement state
  static int pendingState; // Queued state applied once the current path ends
  private static int lastState; // Last state set
  /**
   * Set from the keys in update as 96 scaled down: 76 for a straight step, or 64 across and 32
   * vertically for a diagonal. setState zeroes it for every state but walking.
   */
  static int stepX; // Per-frame horizontal velocity in world pixels
  static int stepY; // Per-frame vertical velocity in world pixels
  static int idleTicks = 0;
  static int actionAnim; // Animation replayed while in state 2
  static int retries = 1; // Remaining replays of the state 2 animation
  static int moveTimer;
  static int lastTargetId; // Last NPC or item the player interacted with
  static int shotsLeft;
  static int cooldown;
  static int chaseTimer;
  static int ambushState;
  static int playerFirstAnim; // Animation used by the player in state 5
  static int waitTicks; // Delay before the enemy enters mode 4
  static int characterFirstAnim; // Character animation for mode 4
  static int playerSecondAnim; // Animation used by the player in state 6
  static int restTimer; // Delay before the enemy enters mode 5
  static int characterSecondAnim; // Character animation for mode 5
  static int hitDelay;
  static boolean stopRequested = false;
  static boolean reactionDone = false; // The character's reaction in an exchange has ended
  static int prevTargetId = -1; // Target id before the last scan
  /**
   * Rebuilt by every tryMove scan with bMoving false; it is -1 when nothing is in reach.
   */
  static int targetId = -1; // Currently targeted actor ID
  private static int hintCount = 0; // Frames counted while the hint flag is set
  private static int lastAtX = 0; // Last X while following a path, used to detect a stall
  private static int lastAtY = 0; // Last Y while following a path, used to detect a stall
  private static int[] stepDirX = { 1, -1 }; // X step direction lookup (0=right/+1, 1=left/-1)
  private static int[] stepDirY = { -1, 1 }; // Y step direction lookup (0=up/-1, 1=down/+1)
  public static int targetSlot = -1; // Slot of the last trigger area found with a script
  public static int obstacleCount; // Number of static collision obstacles
  /**
   * Each entry holds the left, top, right and bottom corners of a diamond as x,y pairs. So [0] is
   * the minimum x, [3] the minimum y, [4] the maximum x and [7] the maximum y. The array must
   * exist before any blocking type 5 actor is constructed.
   */
  public static int[][] obstacles; // Static collision obstacle polygons (4 points each)

  public GameActor() {}

  // Build an actor from extracted map data
  // Input layout: [type, actorId, startX, startY, ...type-specific values]
  public GameActor(int[] layout, int scriptIndex) {
    type = layout[0]; // Actor type code
    posX = layout[2] << 4; // Start X converted to sub-pixels
    posY = layout[3] << 4; // Start Y converted to sub-pixels
    sheetIndex = -1;
    actorId = (short) layout[1];
    switch (type) {
      // Type 1: NPC
      case 1:
        group = (byte) layout[5];
        // Interactive when the group is nonzero or the sheet lookup gives 1. Draw does not paint
        // sheet 1 NPCs, so such an NPC can be engaged without a sprite of its own.
        if (group != 0 || sheetTable[layout[6]] == 1) interactive = true;
        sheetIndex = sheetTable[layout[6]]; // Look up sprite sheet in the table
        // frameTick and animIndex start at -1, so getBounds uses the hit box of the starting
        // frame. For sheet 1 NPCs the setAnim call below moves animIndex off -1, which zeroes
        // frame and frameTick and makes getBounds use the default box instead.
        frameTick = -1;
        animIndex = -1;
        frame = layout[7]; // Starting animation frame
        radius = layout[9]; // Interaction radius in tiles
        range = layout[10];
        // The layout frame only chooses the animation here, because setAnim resets frame to 0. For
        // example, a starting frame of 14 leaves animIndex 2 and frame 0.
        if (sheetTable[layout[6]] == 1) {
          // Pick initial animation from the starting frame
          if (frame == 14) setAnim(2);
          else if (frame == 15) setAnim(3);
          else if (frame >= 0 && frame <= 6) setAnim(0);
          else setAnim(1);
        }
        // Places the interaction marker 25 pixels above the actor; the highlight code in update
        // and the marker drawing add offsetX and offsetY to the screen position.
        resetAnim();
        data = new int[2];
        // Keeps the last three decimal digits, so a layout value of 2045 stores 45.
        data[0] = layout[12] % 1000;
        if (layout[8] == 0) hidden = true; // Inactive NPCs start hidden
        break;
      // Type 2: item on the ground
      case 2:
        interactive = true; // Items are always interactive
        group = (byte) layout[5];
        sheetIndex = sheetTable[layout[6]]; // Item sprite sheet
        radius = layout[9];
        range = layout[10];
        resetAnim();
        setAnim(layout[7]); // Set item display animation
        data = new int[2];
        data[0] = layout[12] % 1000;
        if (layout[8] == 0) hidden = true;
        break;
      // Type 3: player character
      case 3: {
        bounds = new int[4];
        group = (byte) layout[5];
        interactive = true;
        setAnim(layout[6]);
        if (layout[7] == 0) hidden = true;
        player = this; // Register as the global player reference
        // Reads the player's appearance from the start of the save data. markFlags also sets
        // sheetIndex to 30, so the registration after the switch marks sheets 30 and 31.
        markFlags(GameState.saveData, 0);
        data = new int[10];
        // drawAnimated and animDone take the player's sheet offset from saveData[0] directly, not
        // from this copy.
        for (int j = 0; j < 10; j++) data[j] = GameState.saveData[j]; // Copy the first save data entries
        // Clearing the queued and last state first lets setState(0) start the player idle with
        // nothing queued; setState(0) picks the idle animation from save thresholds and zeroes the
        // steps.
        pendingState = lastState = -1;
        this.setState(0);
        stepX = stepY = 0;
        break;
      }
      // Type 4: character, with an overlay actor for its mood icon
      case 4: {
        group = (byte) layout[5];
        interactive = true;
        setAnim(layout[7]);
        if (layout[8] == 0) hidden = true;
        radius = layout[9];
        range = layout[10];
        // The template's type 7 matches no constructor case, so the overlay keeps sheetIndex -1
        // and registers no sheet.
        moodIcon = new GameActor(new int[] { 7, 0, 0, 0, 0 }, 0); // Overlay actor template
        int entry;
        // Each code packs two numbers; for example, 1012 gives level index 1 and record 12.
        int levelIndex = (entry = GameState.characterCodes[layout[6]]) / 1000;
        int infoIndex = entry % 1000; // Record index into the character data
        // Loads characterData before the record is read below.
        GameState.loadCharacters();
        // Records are 201 bytes long, and appearance starts one byte in. A nonzero level index
        // hides the character and requests sheet 30 without any frame bits from markFlags.
        if (levelIndex == 0) markFlags(GameState.characterData, infoIndex * 201 + 1);
        else {
          hidden = true;
          sheetIndex = 30;
        }
        data = new int[35]; // Enemy state data array
        // Bytes 1 to 11 of the record become data[0..10]. So data[0] is the byte markFlags reads
        // as the movement class, and drawAnimated and animDone add it to sheetIndex 30 to choose
        // the sheet.
        for (int j = 0; j < 11; j++) data[j] = GameState.characterData[infoIndex * 201 + 1 + j]; // Copy enemy stats
        data[11] = -1;
        data[12] = infoIndex; // Level data entry index
        data[14] = layout[6]; // Raw enemy code from the layout
        // Both programs start at record 2. A data[31] of 10 exceeds the 7 that tryMove needs for
        // close-range behaviour, and a data[32] of 127 means no linked character, which tryMove
        // checks before calling findActor.
        data[24] = data[26] = 2;
        data[31] = 10;
        data[32] = 127;
        // When the list exists, the script index is stored at slot menuState[32], which then
        // advances. data[22] keeps it for the speech code in update.
        if (GameState.characterIndex != null) {
          // Record this actor's script index in the object list
          data[22] = scriptIndex;
          GameState.characterIndex[GameState.menuState[32]] = scriptIndex;
          GameState.menuState[32]++;
        }
        break;
      }
      // Type 5: trigger area or map object, type 8: rectangular trigger region
      case 5:
      case 8: {
        // Event entries start at layout[5]. Type 5 reads up to data[12] and type 8 up to data[11]
        // below, so such layouts need at least that many entries.
        int scriptLen = layout[4]; // Number of event data entries
        if (scriptLen > 0) {
          data = new int[scriptLen];
          for (int j = 0; j < scriptLen; j++) data[j] = layout[j + 5]; // Copy event data from layout
        }
        group = 6;
        if (type == 8) {
          // Type 8: rectangular region with world-pixel bounding box
          bounds = new int[4];
          // Type 8 takes its trigger bits from data[3] and type 5 from data[4]; each later field
          // of type 8 sits one slot earlier than in type 5.
          bits |= data[3] << 12;
          bounds[0] = posX;
          bounds[1] = posY;
          // Bounds use the same sixteenth-pixel scale as positions, so insideRect compares them
          // with posX and posY directly; a width of 10 pixels spans 160 units.
          bounds[2] = posX + (data[1] << 4); // Width (data[1] * 16)
          bounds[3] = posY + (data[2] << 4); // Height (data[2] * 16)
          data[9] = data[9] % 1000;
          // Offsets are stored unsigned in the layout and turned negative here where needed; for
          // example, 65511 becomes -25.
          offsetX = toSigned(data[10]); // X offset from data[10]
          offsetY = toSigned(data[11]); // Y offset from data[11]
        } else {
          // Type 5: isometric area
          bits |= data[4] << 12;
          data[10] = data[10] % 1000;
          offsetX = toSigned(data[11]); // X offset from data[11]
          offsetY = toSigned(data[12]); // Y offset from data[12]
          // Areas with event kind 0 and a zero tenth entry become static obstacles, which
          // inObstacle tests during full movement checks.
          if (data[0] == 0 && data[10] == 0) {
            obstacles[obstacleCount] = new int[8]; // 4 points x 2 coords = 8 ints per obstacle entry
            int[] obstacle = obstacles[obstacleCount];
            // Shape 64 takes the two diamond sides from data[3] and data[2]; any other value packs
            // them as a = data[1] % 8 + 1 and b = data[1] / 8 + 1. Each side unit adds 12 pixels
            // across and 6 up or down. So data[1] = 9 gives a = b = 2, with corners left (0,0),
            // top (24,-12), right (48,0) and bottom (24,12) in pixels from the start, each scaled
            // by 16.
            if (data[1] == 64) {
              obstacle[4] = posX + (data[3] * 24 / 2 << 4) + (data[2] * 24 / 2 << 4);
              obstacle[3] = posY - (data[3] * 24 / 4 << 4);
              obstacle[7] = posY + (data[2] * 24 / 4 << 4);
              obstacle[0] = posX;
              obstacle[1] = posY;
              obstacle[2] = posX + (data[3] * 24 / 2 << 4);
              obstacle[5] = posY - (data[3] * 24 / 4 << 4) + (data[2] * 24 / 4 << 4);
              obstacle[6] = posX + (data[2] * 24 / 2 << 4);
            } else {
              obstacle[4] = posX + ((data[1] % 8 + 1) * 24 / 2 << 4) + ((data[1] / 8 + 1) * 24 / 2 << 4);
              obstacle[3] = posY - ((data[1] % 8 + 1) * 24 / 4 << 4);
              obstacle[7] = posY + ((data[1] / 8 + 1) * 24 / 4 << 4);
              obstacle[0] = posX;
              obstacle[1] = posY;
              obstacle[2] = posX + ((data[1] % 8 + 1) * 24 / 2 << 4);
              obstacle[5] = posY - ((data[1] % 8 + 1) * 24 / 4 << 4) + ((data[1] / 8 + 1) * 24 / 4 << 4);
              obstacle[6] = posX + ((data[1] / 8 + 1) * 24 / 2 << 4);
            }
            obstacleCount++;
          }
        }
        break;
      }
      // Type 9: spawn marker: only stores position and ID
      case 9: {
        // Spawn markers keep no sprite, and their data lives only in the static tables; update and
        // draw have no case for type 9.
        spawnIds[spawnCount] = actorId;
        spawnX[spawnCount] = posX;
        spawnY[spawnCount] = posY;
        spawnRight[spawnCount] = posX + (layout[5] << 4); // Right edge
        spawnBottom[spawnCount] = posY + (layout[6] << 4); // Bottom edge
        spawnKinds[spawnCount] = layout[7]; // Spawn kind
        // Adds half the size; a width of 20 pixels puts the right edge 320 units and the center
        // 160 units right of posX.
        int cx = posX + (layout[5] << 4) / 2; // Center X
        int cy = posY + (layout[6] << 4) / 2; // Center Y
        spawnCenterX[spawnCount] = cx;
        spawnCenterY[spawnCount] = cy;
        spawnCount++;
        break;
      }
    }
    // Register sprite sheet for this actor so it gets loaded
    if (sheetIndex > -1) {
      spriteLoaded[sheetIndex] = true; // Mark sheet as needed for loading
      if (spriteLoaded[30]) spriteLoaded[31] = true; // Sheet 30 also needs sheet 31
      // Bit 0 requests the base frame group of the sheet.
      flagsLow[sheetIndex] |= 1; // Set base flag
      flagsMid[sheetIndex] = flagsMid[sheetIndex];
      flagsHigh[sheetIndex] = flagsHigh[sheetIndex];
      // Characters reach this point too, since markFlags or their hidden branch sets sheetIndex
      // 30, so they appear in both script index lists when both lists exist.
      if (GameState.actorIndex != null) {
        // Record this actor's script index
        GameState.actorIndex[GameState.menuState[2]] = scriptIndex;
        GameState.menuState[2]++;
      }
    }
  }

  // Set default offset for interaction markers
  private void resetAnim() {
    offsetX = 0;
    offsetY = 0 - 18 - 7;
  }

  // Initialize sprite management arrays
  static void initTables() {
    // Must run before any actor is constructed or any sheet is loaded. The 110 slots hold sheet
    // indexes 0 to 109, and releaseSprites undoes this.
    spriteLoaded = new boolean[110];
    spriteReady = new boolean[110];
    flagsLow = new int[110];
    flagsMid = new int[110];
    flagsHigh = new int[110];
    sprites = new Sprite[110];
  }

  // Determine which sprite sheets and frame bits this actor needs
  final void markFlags(byte[] classes, int classIndex) {
    // classes is a record of at least eight bytes from classIndex. Byte 0 chooses between the two
    // sheet sets, and byte 1 times 16 gives a frame bank. Bytes 2, 4 and 6 choose sheets within
    // the body-part groups, and bytes 3, 5 and 7 choose frames within the bank.
    byte movementClass = classes[classIndex]; // 0 selects the first sheet set
    // Offsets 1 and 202 are the first two character records when called with infoIndex * 201 + 1.
    // For them, byte 1 is overwritten in the caller's array with saveData[1] before use.
    if (classIndex == 202 || classIndex == 1) classes[classIndex + 1] = GameState.saveData[1];
    // The constructor then marks sheets 30 and 31 through this value.
    sheetIndex = 30;
    spriteLoaded[32] = spriteLoaded[34] = true;
    int weaponIndex = 0;
    // The bank decides which word gets the bit. A byte 1 of 2 gives 32 and sets flagsMid bit 0,
    // while a byte 1 of 5 gives 80 and sets flagsHigh bit 16.
    if ((weaponIndex = classes[classIndex + 1] << 4) < 32) {
      flagsLow[32] |= 1 << weaponIndex;
      flagsLow[34] |= 1 << weaponIndex;
    } else if (weaponIndex < 64) {
      flagsMid[32] |= 1 << weaponIndex - 32;
      flagsMid[34] |= 1 << weaponIndex - 32;
    } else {
      flagsHigh[32] |= 1 << weaponIndex - 64;
      flagsHigh[34] |= 1 << weaponIndex - 64;
    }
    // Sheets 33 and 35 only request their base group.
    spriteLoaded[33] = spriteLoaded[35] = true;
    flagsLow[33] |= 1;
    flagsLow[35] |= 1;
    // Set 0 uses groups based at 36, 42, 48 and 54, and the other set uses 60, 65, 70 and 75; for
    // set 0, a byte 2 of 3 marks sheet 39.
    spriteLoaded[(movementClass == 0 ? 36 : 60) + classes[classIndex + 2]] = true;
    int classLevel;
    // The frame bit is the record's frame byte plus the bank; for example, frame 4 in bank 16 sets
    // flagsLow bit 20.
    if ((classLevel = classes[classIndex + 3] + (classes[classIndex + 1] << 4)) < 32) flagsLow[(movementClass == 0 ? 36 : 60) + classes[classIndex + 2]] |= 1 << classLevel;
    else if (classLevel < 64) flagsMid[(movementClass == 0 ? 36 : 60) + classes[classIndex + 2]] |= 1 << classLevel - 32;
    else flagsHigh[(movementClass == 0 ? 36 : 60) + classes[classIndex + 2]] |= 1 << classLevel - 64;
    int headGearOffset = 0;
    int clothingOffset = 0;
    if (movementClass == 0) {
      // The bodyOffsets tables hold pairs: entry 2k gives the head sheet offset and entry 2k+1 the
      // clothing offset for body choice k.
      headGearOffset = GameState.bodyOffsetsA[classes[classIndex + 4] << 1];
      clothingOffset = GameState.bodyOffsetsA[(classes[classIndex + 4] << 1) + 1];
    } else {
      headGearOffset = GameState.bodyOffsetsB[classes[classIndex + 4] << 1];
      clothingOffset = GameState.bodyOffsetsB[(classes[classIndex + 4] << 1) + 1];
    }
    spriteLoaded[(movementClass == 0 ? 42 : 65) + headGearOffset] = true;
    int equipLevel;
    if ((equipLevel = classes[classIndex + 5] + (classes[classIndex + 1] << 4)) < 32) flagsLow[(movementClass == 0 ? 42 : 65) + headGearOffset] |= 1 << equipLevel;
    else if (equipLevel < 64) flagsMid[(movementClass == 0 ? 42 : 65) + headGearOffset] |= 1 << equipLevel - 32;
    else flagsHigh[(movementClass == 0 ? 42 : 65) + headGearOffset] |= 1 << equipLevel - 64;
    spriteLoaded[(movementClass == 0 ? 48 : 70) + clothingOffset] = true;
    // Clothing reuses the head sheet's frame byte, so both request the same bit.
    if ((equipLevel = classes[classIndex + 5] + (classes[classIndex + 1] << 4)) < 32) flagsLow[(movementClass == 0 ? 48 : 70) + clothingOffset] |= 1 << equipLevel;
    else if (equipLevel < 64) flagsMid[(movementClass == 0 ? 48 : 70) + clothingOffset] |= 1 << equipLevel - 32;
    else flagsHigh[(movementClass == 0 ? 48 : 70) + clothingOffset] |= 1 << equipLevel - 64;
    spriteLoaded[(movementClass == 0 ? 54 : 75) + classes[classIndex + 6]] = true;
    if ((equipLevel = classes[classIndex + 7] + (classes[classIndex + 1] << 4)) < 32) flagsLow[(movementClass == 0 ? 54 : 75) + classes[classIndex + 6]] |= 1 << equipLevel;
    else if (equipLevel < 64) flagsMid[(movementClass == 0 ? 54 : 75) + classes[classIndex + 6]] |= 1 << equipLevel - 32;
    else flagsHigh[(movementClass == 0 ? 54 : 75) + classes[classIndex + 6]] |= 1 << equipLevel - 64;
  }

  // Load a layered sprite sheet (index 30 and above)
  static void loadSprite(int index) {
    // Maps sheet indexes to resource numbers: 30 to 35 load 141 to 146, 36 to 59 load 148 to 171,
    // and 60 and up load 172 onward (index 61 loads 173). Indexes below 30 are ignored. Unlike
    // loadSpriteIfNeeded, this does not check spriteLoaded, and it marks spriteReady2.
    if (index >= 30) {
      int layer = 0;
      if ((layer = index - 30) >= 30) sprites[index] = GameState.loadSheet(layer - 30 + 172, flagsLow[index], flagsMid[index], flagsHigh[index], index, false);
      else if (layer >= 6) sprites[index] = GameState.loadSheet(layer - 6 + 148, flagsLow[index], flagsMid[index], flagsHigh[index], index, false);
      else sprites[index] = GameState.loadSheet(layer + 141, flagsLow[index], flagsMid[index], flagsHigh[index], index, false);
      spriteReady2[index] = true;
    }
  }

  // Load a sprite sheet if it was flagged as needed
  static void loadSpriteIfNeeded(int index) {
    // Sheets below 30 go through loadBasicSheet as resource index + 108 with only flagsLow, so
    // sheet 5 loads 113; higher sheets use the same mapping as loadSprite.
    if (spriteLoaded[index]) {
      if (index >= 30) {
        int layer = 0;
        if ((layer = index - 30) >= 30) sprites[index] = GameState.loadSheet(layer - 30 + 172, flagsLow[index], flagsMid[index], flagsHigh[index], index, false);
        else if (layer >= 6) sprites[index] = GameState.loadSheet(layer - 6 + 148, flagsLow[index], flagsMid[index], flagsHigh[index], index, false);
        else sprites[index] = GameState.loadSheet(layer + 141, flagsLow[index], flagsMid[index], flagsHigh[index], index, false);
      } else sprites[index] = GameState.loadBasicSheet(index + 108, flagsLow[index], false); // standard sheets with low flags only
      spriteReady[index] = true;
    }
  }

  // Clean up all sprite arrays and free resources
  static void releaseSprites() {
    // Disposes every loaded sheet and empties the slots but keeps the sprites array. The flag
    // arrays become null, so initTables must run again before actors are built or sheets are
    // loaded.
    if (sprites != null) {
      for (int actorId = 0; actorId < 110; actorId++) {
        if (sprites[actorId] != null) {
          sprites[actorId].dispose();
        }
        sprites[actorId] = null;
      }
    }
    spriteLoaded = null;
    spriteReady = null;
    flagsLow = null;
    flagsMid = null;
    flagsHigh = null;
  }

  // Core per-tick update logic
  final void update() {
    if (pauseTicks > 0) {
      // Pause skips all updates
      pauseTicks--;
      return;
    }
    if (hidden) return; // Hidden actors do not update
    if (frozen) return; // Frozen actors do not update
    // Taken before any movement, so a blocked move in this tick can return to where the tick
    // started.
    lastSafeX = posX;
    lastSafeY = posY;
    // Place the highlight marker when highlighted and the marker option is on
    if (highlighted && GameState.saveData[2159] == 1) {
      // The marker goes into menuState[37] and [38] as screen pixels. Characters get a fixed lift
      // of 35 pixels, and other actors use their marker offsets.
      if (type == 4) {
        // The shift binds after the sum, so this is (posX + cameraX) >> 4; posX 1600 with cameraX
        // -800 gives pixel 50.
        GameState.menuState[37] = posX + GameState.cameraX >> 4;
        GameState.menuState[38] = posY + GameState.cameraY >> 4;
        GameState.menuState[38] -= 32 + 2 + 1;
      } else {
        GameState.menuState[37] = posX + GameState.cameraX >> 4;
        GameState.menuState[38] = posY + GameState.cameraY >> 4;
        GameState.menuState[37] += offsetX;
        GameState.menuState[38] += offsetY;
      }
      GameState.flags[4] = true;
    }
    switch (type) {
      // Type 0 is what handleEvent 24 leaves behind, and such actors do nothing here.
      case 0:
        return;
      // Player movement and input handling
      case 3: {
        GameActor actor = this;
        // Taken before the move and the state handling, so the state switch reacts to the
        // animation as it stood after the previous draw.
        boolean animComplete = actor.animDone(); // Check if the current animation completed
        int dx = stepX;
        int dy = stepY;
        // With bMoving false, tryMove also rescans targets and character behaviour, and it only
        // rejects character boxes and map edges. Obstacles and closed regions are not tested on
        // this path.
        if (tryMove(actor.posX + dx, actor.posY + dy, false)) {
          actor.posX += dx;
          actor.posY += dy;
        } else {
          // A blocked diagonal move tries each axis alone with full checks. A blocked straight
          // move sidesteps 4 pixels across, or 2 pixels up or down, toward whichever edge of
          // player.bounds is nearer; tryMove has just filled that box with the blocking
          // character's area.
          if (dx != 0 && dy != 0) {
            if (tryMove(player.posX + dx, player.posY, true)) player.posX += dx;
            else if (tryMove(player.posX, player.posY + dy, true)) player.posY += dy;
          } else if (dy != 0) {
            if (Math.abs(player.bounds[0] - player.posX) < Math.abs(player.bounds[2] - player.posX)) player.posX -= 64;
            else player.posX += 64;
          } else if (dx != 0) {
            if (Math.abs(player.bounds[1] - player.posY) < Math.abs(player.bounds[3] - player.posY)) player.posY -= 32;
            else player.posY += 32;
          }
          // Whatever the sidestep did, a spot that fails the full check is given up for the
          // position saved at the start of update.
          if (!tryMove(player.posX, player.posY, true)) {
            player.posX = player.lastSafeX;
            player.posY = player.lastSafeY;
          }
        }
        switch (state) {
          case 2:
            // When the non-looping action animation ends, it replays until retries reaches 1, then
            // the player returns to idle.
            if (animComplete) {
              if (retries > 1) {
                --retries;
                // Switching to animation 1 first makes setAnim restart actionAnim from frame 0,
                // since setAnim does nothing when the index is unchanged.
                player.setAnim(1);
                player.setAnim(actionAnim);
              } else {
                GameState.resyncFrameTimer();
                shotsLeft = 0;
                actor.setState(0);
              }
            }
            break;
          case 3:
            // Walks one waypoint at a time, up to 6 pixels per axis per tick.
            if (actor.pathIndex < actor.path.length >> 1) {
              // A position unchanged since the previous tick means the step made no progress, so
              // the player jumps onto the waypoint. Zeroing the saved position stops the next
              // waypoint from looking stalled at once.
              if (lastAtX == actor.posX && lastAtY == actor.posY) {
                // Stalled: jump straight to the waypoint
                actor.posX = actor.path[actor.pathIndex << 1];
                actor.posY = actor.path[(actor.pathIndex << 1) + 1];
                lastAtY = lastAtX = 0;
                ++actor.pathIndex;
              } else {
                lastAtX = actor.posX;
                lastAtY = actor.posY;
                actor.stepToward(actor.path[actor.pathIndex << 1], actor.path[(actor.pathIndex << 1) + 1]);
                // The arrival tolerance is 64 units, 4 pixels, on each axis.
                if (actor.withinRange(actor.path[actor.pathIndex << 1], actor.path[(actor.pathIndex << 1) + 1], 4)) {
                  ++actor.pathIndex;
                  lastAtY = lastAtX = 0;
                }
              }
            } else {
              // Applies the queued state when the path ends; an empty queue of -1 leaves the
              // player in the key-driven default branch.
              actor.setState(pendingState);
              actor.pathIndex = 0;
            }
            break;
          case 4:
            // Ends the exchange on each tick spent in state 4, which state 6 enters after its
            // animation.
            GameState.endExchange();
            GameState.gameRunning = true;
            break;
          case 5:
            // State 5 plays playerFirstAnim and then state 6 plays playerSecondAnim. Both set
            // stopRequested when their animation ends, and state 6 queues idle.
            GameState.gameRunning = false;
            if (animComplete) {
              GameActor.stopRequested = true;
              actor.setState(6);
            }
            break;
          case 6:
            if (animComplete) {
              GameActor.stopRequested = true;
              actor.setState(4);
              pendingState = 0;
            }
            break;
          default:
            // With none of the masked keys held, the player drops back to idle unless a menu is
            // open.
            if ((GameState.keysHeld & 0x3c3de) <= 0) {
              if (GameState.menuState[0] == 0) actor.setState(0);
            } else if (GameState.menuState[0] == 0 && !GameState.autoPlay) {
              // From here, dx and dy mean -1 for no input on that axis; otherwise they are an
              // index into stepDirX or stepDirY.
              dx = -1;
              dy = -1;
              stepX = 0;
              stepY = 0;
              if ((GameState.keysHeld & 0x10040) > 0) {
                actor.facing = 1;
                actor.direction = 0;
                dx = 0;
              } else if ((GameState.keysHeld & 0x8010) > 0) {
                actor.direction = 1;
                dx = 1;
                actor.facing = 1;
              }
              if ((GameState.keysHeld & 0x20100) > 0) {
                actor.facing = 1;
                dy = 1;
              } else if ((GameState.keysHeld & 0x4004) > 0) {
                actor.facing = 0;
                dy = 0;
              }
              // The single keys checked last override both axes at once, giving the four diagonal
              // moves.
              if ((GameState.keysHeld & 2) > 0) {
                actor.facing = 0;
                dy = 0;
                actor.direction = 1;
                dx = 1;
              } else if ((GameState.keysHeld & 8) > 0) {
                actor.facing = 0;
                dy = 0;
                actor.direction = 0;
                dx = 0;
              } else if ((GameState.keysHeld & 0x80) > 0) {
                actor.facing = 1;
                dy = 1;
                actor.direction = 1;
                dx = 1;
              } else if ((GameState.keysHeld & 0x200) > 0) {
                actor.facing = 1;
                dy = 1;
                actor.direction = 0;
                dx = 0;
              }
              // Both steps start at 96 units, 6 pixels. A diagonal becomes 64 across and 32
              // vertically (96 / 3), and a straight step becomes 4 * 96 / 5 = 76.
              if (dx > -1) stepX = 96 * stepDirX[actor.direction];
              if (dy > -1) stepY = 96 * stepDirY[actor.facing];
              if (stepX != 0 && stepY != 0) {
                stepX = 2 * stepX / 3;
                stepY = stepY / 3;
              } else {
                stepX = 4 * stepX / 5;
                stepY = 4 * stepY / 5;
              }
              // setState(1) keeps the new steps, because setState zeroes them only for other
              // states.
              if (stepX != 0 || stepY != 0) {
                GameState.animSpeed = 1;
                actor.setState(1);
              }
              // The hint clears on the sixth movement tick counted while it shows.
              if (GameState.showHint) {
                ++hintCount;
                if (hintCount > 5) GameState.showHint = false;
              }
            }
            // A press of the action keys while no menu is open acts on the current target.
            if ((GameState.keysPressed & 0x40020) > 0) {
              if (GameState.menuState[0] == 0) {
                if (targetId >= 0) {
                  GameActor target = null;
                  int targetIndex = 0;
                  if ((targetIndex = GameState.findEntityIndexById(targetId)) > -1) {
                    target = GameState.actors[targetIndex];
                  }
                  // Trigger areas of type 5 are not faced; every other target turns the player
                  // toward it first.
                  if (target.type != 5) {
                    player.faceX(target.posX);
                    player.faceY(target.posY);
                  }
                  switch (target.type) {
                    case 1:
                    case 2: {
                      // NPCs and items put the player in the idle pose for its facing and open the
                      // page numbered by the target's range.
                      player.looping = true;
                      player.setAnim(0 + player.facing);
                      GameState.openPage(target.range, false);
                      lastTargetId = targetId;
                      break;
                    }
                    case 4: {
                      player.looping = true;
                      player.setAnim(0 + player.facing);
                      // The local variable shadows the static field, so the class name is needed
                      // to store the engaged character.
                      GameActor.target = target;
                      // A locked character only plays a track. Otherwise the player walks beside
                      // it with mode 8 when its range is positive, and with mode 7 otherwise.
                      if (GameState.isLocked(target)) {
                        GameState.playTrack(1);
                        break;
                      }
                      if (target.range > 0) GameState.walkBeside(target, 8);
                      else GameState.walkBeside(target, 7);
                      break;
                    }
                    case 5:
                    case 8: {
                      // Only active action zones (event kind 2) respond. A positive id entry
                      // dispatches by id with the next three values; otherwise the four values
                      // after it go to executeCommand. Type 8 reads each field one slot earlier
                      // than type 5.
                      if (target.data[0] == 2) {
                        if ((target.bits & 0x1000) != 0) {
                          if (target.type == 8) {
                            if (target.data[4] <= 0) GameState.executeCommand(target.data[5], target.data[6], target.data[7], target.data[8], -1);
                            else GameState.dispatchById(target.data[4], target.data[5], target.data[6], target.data[7]);
                          } else if (target.data[5] <= 0) GameState.executeCommand(target.data[6], target.data[7], target.data[8], target.data[9], -1);
                          else GameState.dispatchById(target.data[5], target.data[6], target.data[7], target.data[8]);
                        }
                      }
                      break;
                    }
                  }
                  GameState.checkSwitchFlag = false;
                }
              }
            }
            break;
        }
        return;
      }
      // Enemy behaviour driven by data[15]
      case 4: {
        // Mode 8 tests scriptVars[7] before each program step, so the character's raw code is
        // loaded here on every tick.
        GameState.scriptVars[7] = data[14];
        GameActor actor = this;
        boolean animComplete = actor.animDone();
        int n;
        // Character modes: 0 idle, 1 waiting to react, 3 following a path, 4 and 5 reaction
        // animations, 6 waiting for an animation, 7 and 8 running command programs.
        switch (actor.data[15]) {
          case 0:
            actor.looping = true;
            // data[30] remembers the base mode (0, 3 or 6) that a failed program step in mode 8
            // returns to.
            actor.data[30] = 0;
            return;
          case 1:
            // The player's setState sets sub-mode data[17]: 4 in state 5 and 5 in state 6.
            switch (actor.data[17]) {
              case 4:
                // waitTicks counts down first; the reaction starts on the first tick it is zero.
                if (waitTicks > 0) {
                  --waitTicks;
                  break;
                }
                actor.data[15] = 4;
                actor.looping = false;
                actor.setAnim(characterFirstAnim);
                if (GameState.pendingSpeech != "") {
                  GameState.formatDialogText(GameState.pendingSpeech);
                  // The name index is the first byte of the engaged character's record, read as
                  // unsigned, so a stored -10 means 246.
                  if ((n = GameState.characterData[target.data[12] * 201]) < 0) {
                    n += 256;
                  }
                  GameState.labels[0] = GameState.getString(GameState.names, n);
                  GameState.menuState[6] = target.data[22];
                  GameState.menuState[7] = 2;
                  GameState.executeCommand(180, 30, -1, -1, -1);
                  // Sets menuState[7] to 1 when the player stands more than 2880 units, 180
                  // pixels, below the top of the player's spawn marker, and to 2 otherwise.
                  if (player.posY > spawnY[GameState.playerSpawn] + 48 * 60) GameState.menuState[7] = 1;
                  else GameState.menuState[7] = 2;
                  GameState.playTrack(1);
                  GameState.pendingSpeech = "";
                }
                break;
              case 5:
                if (restTimer > 0) {
                  --restTimer;
                  break;
                }
                // Turns on the alarm icon that draw shows over the engaged character.
                GameActor.alarmed = true;
                actor.data[15] = 5;
                actor.looping = false;
                actor.setAnim(characterSecondAnim);
                break;
            }
            return;
          case 3:
            actor.data[30] = 3;
            // On reaching the last waypoint, the character idles facing its last direction and
            // runs the action stored in data[20].
            if (actor.pathIndex < actor.path.length >> 1) {
              actor.looping = true;
              actor.stepToward(actor.path[actor.pathIndex << 1], actor.path[(actor.pathIndex << 1) + 1]);
              if (actor.withinRange(actor.path[actor.pathIndex << 1], actor.path[(actor.pathIndex << 1) + 1], 4)) {
                ++actor.pathIndex;
              }
            } else {
              actor.data[15] = 0;
              actor.setAnim(0 + actor.facing);
              actor.pathIndex = 0;
              actor.runScript();
            }
            break;
          case 4:
            if (animComplete) {
              // Signals the player side that the reaction finished; mode 5 also clears data[28].
              GameActor.reactionDone = true;
              actor.setAnim(1);
              actor.data[15] = 0;
            }
            break;
          case 5:
            if (animComplete) {
              GameActor.reactionDone = true;
              actor.setAnim(1);
              actor.data[15] = 0;
              actor.data[28] = 0;
            }
            break;
          case 6:
            actor.data[30] = 6;
            // Mode 6 waits for a non-looping animation, rewinds to frame 0 and runs the stored
            // action.
            if (animComplete) {
              actor.data[15] = 0;
              actor.frame = 0;
              actor.frameTick = 0;
              actor.runScript();
            }
            break;
          case 7:
            if (actor.data[28] != 3) {
              // Program records are 6 bytes in commandBytes2: two big-endian 16-bit values, a
              // start and a step count. The step counter data[27] wraps to 0 at the count, so a
              // count of 5 runs steps 0 to 4 again and again. A data[28] of 3 suspends both
              // programs.
              n = (GameState.commandBytes2[actor.data[26] * 6 + 2] & 0xFF) << 8 | GameState.commandBytes2[actor.data[26] * 6 + 2 + 1] & 0xFF;
              if (actor.data[27] >= n) actor.data[27] = 0;
              GameState.runCommandStep((GameState.commandBytes2[actor.data[26] * 6] & 0xFF) << 8 | GameState.commandBytes2[actor.data[26] * 6 + 1] & 0xFF, GameState.commandBytes2, GameState.commandBase2,
                  actor.data[27]);
              // If the step moved the character into mode 3 or 6, the counter is not advanced
              // here. Instead, runScript case 6, selected by data[20] = 6, restores data[16] and
              // advances the matching counter when that mode finishes.
              if (actor.data[15] != 3 && actor.data[15] != 6) actor.data[27]++;
              actor.data[20] = 6;
            }
            break;
          case 8:
            if (actor.data[28] != 3) {
              n = (GameState.commandBytes2[actor.data[24] * 6 + 2] & 0xFF) << 8 | GameState.commandBytes2[actor.data[24] * 6 + 2 + 1] & 0xFF;
              if (actor.data[25] >= n) actor.data[25] = 0;
              // A failed step, or scriptVars[7] equal to 3, drops this program. Mode 7 is queued
              // in data[16], the base mode from data[30] resumes, and data[28] becomes 4, which
              // stops tryMove from restarting mode 8 but still lets it start mode 7.
              if (GameState.scriptVars[7] != 3) {
                if (GameState.runCommandStep((GameState.commandBytes2[actor.data[24] * 6] & 0xFF) << 8 | GameState.commandBytes2[actor.data[24] * 6 + 1] & 0xFF, GameState.commandBytes2, GameState.commandBase2,
                    actor.data[25])) {
                  if (actor.data[15] != 3 && actor.data[15] != 6) actor.data[25]++;
                  actor.data[20] = 6;
                } else {
                  actor.data[16] = 7;
                  actor.data[15] = actor.data[30];
                  actor.data[28] = 4;
                }
              } else {
                actor.data[16] = 7;
                actor.data[15] = actor.data[30];
                actor.data[28] = 4;
              }
            }
            break;
        }
        return;
      }
      // Trigger zones (type 5=isometric area, type 8=rectangle)
      case 5:
      case 8: {
        // Inactive zones are skipped. Leaving the zone clears the fired latch 0x4000, so fireZone
        // acts again only after the player leaves and comes back.
        if ((bits & 0x1000) != 0) {
          int playerX = player.posX;
          int playerY = player.posY;
          if (type == 8) {
            if (playerX < bounds[0] || playerX > bounds[2] || playerY < bounds[1] || playerY > bounds[3]) {
              bits &= ~0x4000;
              break;
            }
          } else {
            // Type 5 first tests the diamond's bounding box, using the same corners as the
            // constructor, and builds the remaining corners only when the player is inside that
            // box.
            int[] obstacle = new int[8];
            if (data[1] == 64) {
              obstacle[4] = posX + (data[3] * 24 / 2 << 4) + (data[2] * 24 / 2 << 4);
              obstacle[3] = posY - (data[3] * 24 / 4 << 4);
              obstacle[7] = posY + (data[2] * 24 / 4 << 4);
            } else {
              obstacle[4] = posX + ((data[1] % 8 + 1) * 24 / 2 << 4) + ((data[1] / 8 + 1) * 24 / 2 << 4);
              obstacle[3] = posY - ((data[1] % 8 + 1) * 24 / 4 << 4);
              obstacle[7] = posY + ((data[1] / 8 + 1) * 24 / 4 << 4);
            }
            if (playerX < posX || playerX > obstacle[4] || playerY < obstacle[3] || playerY > obstacle[7]) {
              bits &= ~0x4000;
              break;
            }
            if (data[1] == 64) {
              obstacle[0] = posX;
              obstacle[1] = posY;
              obstacle[2] = posX + (data[3] * 24 / 2 << 4);
              obstacle[5] = posY - (data[3] * 24 / 4 << 4) + (data[2] * 24 / 4 << 4);
              obstacle[6] = posX + (data[2] * 24 / 2 << 4);
            } else {
              obstacle[0] = posX;
              obstacle[1] = posY;
              obstacle[2] = posX + ((data[1] % 8 + 1) * 24 / 2 << 4);
              obstacle[5] = posY - ((data[1] % 8 + 1) * 24 / 4 << 4) + ((data[1] / 8 + 1) * 24 / 4 << 4);
              obstacle[6] = posX + ((data[1] / 8 + 1) * 24 / 2 << 4);
            }
            if (!insideQuad(playerX, playerY, obstacle)) {
              bits &= ~0x4000;
              break;
            }
          }
          // Zones do not fire while menuState[0] is 2.
          if (GameState.menuState[0] != 2) fireZone();
        }
        return;
      }
    }
  }

  // Check if actor is in viewport
  final boolean isOnScreen() {
    // Uses the camera-relative screen pixel and the inclusive limits minX to maxX and minY to
    // maxY.
    int screenX = posX + GameState.cameraX >> 4;
    int screenY = posY + GameState.cameraY >> 4;
    if (screenX >= GameState.minX && screenX <= GameState.maxX && screenY >= GameState.minY && screenY <= GameState.maxY) return true;
    return false;
  }

  // Draw actor sprite and its overlays
  final void draw(Graphics graphics) {
    int screenX = 0;
    int screenY = 0;
    if (pauseTicks > 0) return;
    if (hidden) return; // Hidden actors not rendered
    if (sheetIndex > -1 && !spriteLoaded[sheetIndex] && type != 5) return; // Actors without a sheet skip the check
    switch (type) {
      case 0:
        return;
      // NPC
      case 1:
        // && binds first, so the camera is used when menuState[0] is 2 and the group is nonzero,
        // or when a redraw was requested. Otherwise viewOffset, in whole pixels, is scaled by 16
        // before the shift; for posX 1600 and viewOffsetX 10, the NPC lands at pixel 110.
        if (GameState.menuState[0] == 2 && group != 0 || needsRedraw) {
          screenX = posX + GameState.cameraX >> 4;
          screenY = posY + GameState.cameraY >> 4;
          needsRedraw = false;
        } else {
          screenX = posX + (GameState.viewOffsetX << 4) >> 4;
          screenY = posY + (GameState.viewOffsetY << 4) >> 4;
        }
        // Sheet 1 NPCs are not painted. Other sheets draw the fixed frame stored in frame, with
        // bits as the transform.
        if (sheetIndex != 1) {
          sprites[sheetIndex].setPalette(data[1]);
          sprites[sheetIndex].drawGlyphRun(graphics, frame, screenX, screenY, bits, 0, 0);
        }
        break;
      // Item with target / highlight marker
      case 2: {
        // In these menu states frameTick is lowered before drawAnimated raises it again, so the
        // item's animation holds still.
        if (GameState.menuState[0] == 10 || GameState.menuState[0] == 4 || GameState.menuState[0] == 5 || GameState.menuState[0] == 6 || GameState.menuState[0] == 7) --frameTick;
        screenX = posX + GameState.cameraX >> 4;
        screenY = posY + GameState.cameraY >> 4;
        sprites[sheetIndex].setPalette(data[1]);
        drawAnimated(graphics, screenX, screenY, bits, 0, 0);
        if (interactive) {
          // The targeted item shows marker frames 34 to 38 when the player is idle or walking with
          // no menu open, or in menu 1 with menuState[6] at -2. Otherwise a highlighted item shows
          // frames 9 to 13 when the marker option is on.
          if (targetId == actorId) {
            if (GameState.menuState[0] != 3 && GameState.menuState[0] != 2 && GameState.menuState[0] == 0 && (state == 0 || state == 1)
                || GameState.menuState[0] == 1 && GameState.menuState[6] == -2) GameState.markers.drawGlyphRun(graphics, 34 + GameState.tick % 5, screenX + offsetX, screenY + offsetY, 0, 0, 0);
          } else if (highlighted && GameState.saveData[2159] == 1) GameState.markers.drawGlyphRun(graphics, 9 + GameState.tick % 5, screenX + offsetX, screenY + offsetY, 0, 0, 0);
        }
        break;
      }
      // Player/enemy with status overlays
      case 3:
      case 4: {
        // The same menu freeze as for items.
        if (GameState.menuState[0] == 10 || GameState.menuState[0] == 4 || GameState.menuState[0] == 5 || GameState.menuState[0] == 6 || GameState.menuState[0] == 7) --frameTick;
        Graphics g = graphics;
        GameActor actor = this;
        screenX = posX + GameState.cameraX >> 4;
        screenY = actor.posY + GameState.cameraY >> 4;
        GameState.drawingCharacter = true;
        // drawAnimated reads the sheet offset of non-player actors from drawStats[0], which is
        // this actor's data[0].
        GameState.drawStats = actor.data;
        // With one shot left, the player is drawn at the screen origin.
        if (actor.type == 3 && shotsLeft == 1) {
          screenX = 0;
          screenY = 0;
        }
        // direction serves as the transform: 1 sets bit 0, which mirrors the frame's horizontal
        // offset in drawAnimated.
        actor.drawAnimated(g, screenX, screenY, actor.direction, 0, 0);
        GameState.drawingCharacter = false;
        if (actor.type == 4) {
          // While alarmed, the engaged character counts data[34] down once per draw, and track 4
          // plays when the count reaches exactly 0 on one of the listed icon animations. Starting
          // from 3, it plays on the third frame and not again until data[34] is reset.
          if (GameActor.alarmed && GameActor.target.actorId == actor.actorId) {
            actor.data[34]--;
            GameState.alarmIcon.drawAnimated(g, screenX, screenY - 32 - 2 - 1, player.direction, 0, 0);
            if (actor.data[34] == 0) {
              switch (GameState.alarmIcon.animIndex) {
                case 25:
                case 26:
                case 30:
                case 31:
                case 32:
                case 35:
                case 36:
                case 46:
                  GameState.playTrack2(4);
                  break;
              }
            }
          } else if (actor.data[28] != 2 || GameState.menuState[0] == 5) actor.data[34] = 3;
          else {
            // Reached when data[28] is 2 outside menu 5: the mood icon is drawn mirrored against
            // the character, and data[34] runs down to 0. In all other non-alarm cases the counter
            // is rearmed to 3.
            actor.moodIcon.drawAnimated(g, screenX, screenY - 32 - 2 - 1, 1 - actor.direction, 0, 0);
            if (actor.data[34] > 0) actor.data[34]--;
          }
          // The target marker uses frames 39 to 43 when the character faces left (direction 1) and
          // 34 to 38 otherwise.
          if (targetId == actor.actorId) {
            if (GameState.menuState[0] != 3 && GameState.menuState[0] != 2 && GameState.menuState[0] == 0 && (state == 0 || state == 1)
                || GameState.menuState[0] == 1 && GameState.menuState[6] == -2) {
              if (actor.direction == 1) GameState.markers.drawGlyphRun(g, 39 + GameState.tick % 5, screenX, screenY - 32 - 2 - 1, 0, 0, 0);
              else GameState.markers.drawGlyphRun(g, 34 + GameState.tick % 5, screenX, screenY - 32 - 2 - 1, 0, 0, 0);
            }
          } else if (actor.highlighted && GameState.saveData[2159] == 1) GameState.markers.drawGlyphRun(g, 9 + GameState.tick % 5, screenX, screenY - 40, 0, 0, 0);
        }
        if (actor.type == 3) {
          // Status icons depend on save thresholds; animation 56 moves the first icon 18 pixels
          // right and 10 pixels lower.
          if (GameState.saveData[36] >= 70 && GameState.displayType != 6) {
            if (actor.animIndex != 56) GameState.icons.drawGlyphRun(g, 306 + GameState.tick % 5, screenX, screenY - 40, 0, 0, 0);
            else GameState.icons.drawGlyphRun(g, 306 + GameState.tick % 5, screenX + 18, screenY - 30, 0, 0, 0);
          }
          // Only the first of these three idle icons whose threshold is met is drawn, checked in
          // this order.
          if (state == 0 && actor.animIndex != 56 && GameState.displayType != 6) {
            if (GameState.saveData[37] >= 70) GameState.icons.drawGlyphRun(g, 353, screenX, screenY - 40, 0, 0, 0);
            else if (GameState.saveData[35] >= 70) GameState.icons.drawGlyphRun(g, 352, screenX, screenY - 40, 0, 0, 0);
            else if (GameState.saveData[34] >= 75) GameState.icons.drawGlyphRun(g, 354, screenX, screenY - 40, 0, 0, 0);
          }
          // A targeted NPC or item raises GameState.idleTicks each frame and ends the draw. A
          // targeted character sets it to 200, which keeps tryMove's stop check (below 2) from
          // running, and in state 6 draws the player icon mirrored by the character's direction.
          if (targetId >= 0) {
            int targetIndex = 0;
            if ((targetIndex = GameState.findEntityIndexById(targetId)) > -1) {
              GameActor target = GameState.actors[targetIndex];
              switch (target.type) {
                case 1:
                case 2: {
                  ++GameState.idleTicks;
                  return;
                }
                case 4: {
                  GameState.idleTicks = 200;
                  if (state == 6) GameState.playerIcon.drawAnimated(g, screenX, screenY - 32 - 2 - 1, GameActor.target.direction, 0, 0);
                  break;
                }
              }
            }
          }
        }
        break;
      }
      // Portrait actor
      case 7:
        // Portraits and markers use the icon and marker sheets inside drawAnimated, with bits as
        // the transform.
        drawAnimated(graphics, posX + GameState.cameraX >> 4, posY + GameState.cameraY >> 4, bits, 0, 0);
        break;
      // Marker actor drawn from the alternate sheet
      case 11:
        drawAnimated(graphics, posX + GameState.cameraX >> 4, posY + GameState.cameraY >> 4, bits, 0, 0);
        break;
    }
  }

  // Set animation, with a player override from save data
  public final void setAnim(int animation) {
    // For the player with save entry 2210 positive, animations 0 to 3 map to 107 to 110 (300 - 193
    // = 107).
    if (type == 3) {
      if (GameState.saveData[2210] > 0) {
        if (animation == 0 || animation == 1 || animation == 2 || animation == 3) animation += 300 - 193; // Use the alternate player animation set
      }
    }
    // Calls with the current index keep the running frame, so callers that need a restart switch
    // to another index first.
    if (animIndex != animation) {
      // Only reset if animation actually changed
      animIndex = animation;
      frame = 0;
      frameTick = 0;
    }
  }

  // Advance and render animated sprite frame with flip flags
  public final int drawAnimated(Graphics graphics, int drawX, int drawY, int transform, int orientation, int paletteIndex) {
    // countB is read on every call, so drawStats must be set before any non-player actor is drawn.
    // Only the last branch uses it, as the offset from sheetIndex to the drawn sheet.
    int countB = type == 3 ? GameState.saveData[0] : GameState.drawStats[0];
    int dataOffset;
    int offsetX;
    int offsetY;
    int chunkFlags;
    if (type == 7) {
      dataOffset = (GameState.icons.frameIds[animIndex] + frame) * 5; // 5 bytes per frame record
      // A frame record holds: byte 0, the low cell bits; byte 1, the duration in ticks; bytes 2
      // and 3, the signed x and y offsets; byte 4, whose top two bits become cell bits 8 and 9 and
      // whose low four bits are XORed into the transform. For byte 0 = 0x10 and byte 4 = 0x40, the
      // cell is 0x110.
      chunkFlags = GameState.icons.spriteData[dataOffset + 4] & 0xC0;
      chunkFlags = GameState.icons.spriteData[dataOffset] & 0xFF | chunkFlags << 2; // Cell index with two high bits
      // An axis that is not flipped negates the stored offset, and the draw position subtracts it,
      // so flipping mirrors the anchor.
      if ((transform & 1) != 0) offsetX = 0 + GameState.icons.spriteData[dataOffset + 2];
      else offsetX = 0 - GameState.icons.spriteData[dataOffset + 2];
      if ((transform & 2) != 0) offsetY = 0 + GameState.icons.spriteData[dataOffset + 3];
      else offsetY = 0 - GameState.icons.spriteData[dataOffset + 3];
      GameState.icons.drawGlyphRun(graphics, chunkFlags, drawX - offsetX, drawY - offsetY, transform ^ GameState.icons.spriteData[dataOffset + 4] & 0xF, offsetX, offsetY);
      // Once a frame's duration has passed, the frame advances unless isTampered10 reports the
      // current menu state. At the end, a looping animation restarts at 0, while a non-looping one
      // stays on its last frame without resetting frameTick, which animDone relies on.
      if (++frameTick >= (GameState.icons.spriteData[dataOffset + 1] & 0xFF)) { // Compare with frame duration
        if (!GameState.isTampered10(GameState.menuState[0])) {
          if (++frame >= GameState.icons.getRecordCount(animIndex)) {
            if (looping) {
              frame = frameTick = 0;
            } else {
              --frame;
            }
          } else {
            frameTick = 0;
          }
        }
      }
    } else if (type == 11) {
      // The same steps as above, using the marker sheet.
      dataOffset = (GameState.markers.frameIds[animIndex] + frame) * 5;
      chunkFlags = GameState.markers.spriteData[dataOffset + 4] & 0xC0;
      chunkFlags = GameState.markers.spriteData[dataOffset] & 0xFF | chunkFlags << 2;
      if ((transform & 1) != 0) offsetX = 0 + GameState.markers.spriteData[dataOffset + 2];
      else offsetX = 0 - GameState.markers.spriteData[dataOffset + 2];
      if ((transform & 2) != 0) offsetY = 0 + GameState.markers.spriteData[dataOffset + 3];
      else offsetY = 0 - GameState.markers.spriteData[dataOffset + 3];
      GameState.markers.drawGlyphRun(graphics, chunkFlags, drawX - offsetX, drawY - offsetY, transform ^ GameState.markers.spriteData[dataOffset + 4] & 0xF, offsetX, offsetY);
      if (++frameTick >= (GameState.markers.spriteData[dataOffset + 1] & 0xFF)) {
        if (!GameState.isTampered10(GameState.menuState[0])) {
          if (++frame >= GameState.markers.getRecordCount(animIndex)) {
            if (looping) {
              frame = frameTick = 0;
            } else {
              --frame; // Clamp to last frame
            }
          } else {
            frameTick = 0;
          }
        }
      }
    } else if (type == 2) {
      // Items draw from their own sheet with no offset.
      dataOffset = (sprites[sheetIndex].frameIds[animIndex] + frame) * 5;
      chunkFlags = sprites[sheetIndex].spriteData[dataOffset + 4] & 0xC0;
      int cell = sprites[sheetIndex].spriteData[dataOffset] & 0xFF | chunkFlags << 2;
      if ((transform & 1) != 0) offsetX = 0 + sprites[sheetIndex].spriteData[dataOffset + 2];
      else offsetX = 0 - sprites[sheetIndex].spriteData[dataOffset + 2];
      if ((transform & 2) != 0) offsetY = 0 + sprites[sheetIndex].spriteData[dataOffset + 3];
      else offsetY = 0 - sprites[sheetIndex].spriteData[dataOffset + 3];
      sprites[sheetIndex].drawGlyphRun(graphics, cell, drawX - offsetX, drawY - offsetY, transform ^ sprites[sheetIndex].spriteData[dataOffset + 4] & 0xF, offsetX, offsetY);
      if (++frameTick >= (sprites[sheetIndex].spriteData[dataOffset + 1] & 0xFF)) {
        if (!GameState.isTampered10(GameState.menuState[0])) {
          if (++frame >= sprites[sheetIndex].getRecordCount(animIndex)) {
            if (looping) {
              frame = frameTick = 0;
            } else {
              --frame;
            }
          } else {
            frameTick = 0;
          }
        }
      }
    } else {
      // The player and characters draw from sheetIndex plus their movement-class offset.
      dataOffset = (sprites[sheetIndex + countB].frameIds[animIndex] + frame) * 5;
      chunkFlags = sprites[sheetIndex + countB].spriteData[dataOffset + 4] & 0xC0;
      int cell = sprites[sheetIndex + countB].spriteData[dataOffset] & 0xFF | chunkFlags << 2;
      if ((transform & 1) != 0) offsetX = 0 + sprites[sheetIndex + countB].spriteData[dataOffset + 2];
      else offsetX = 0 - sprites[sheetIndex + countB].spriteData[dataOffset + 2];
      if ((transform & 2) != 0) offsetY = 0 + sprites[sheetIndex + countB].spriteData[dataOffset + 3];
      else offsetY = 0 - sprites[sheetIndex + countB].spriteData[dataOffset + 3];
      sprites[sheetIndex + countB].drawGlyphRun(graphics, cell, drawX - offsetX, drawY - offsetY, transform ^ sprites[sheetIndex + countB].spriteData[dataOffset + 4] & 0xF, offsetX, offsetY);
      if (++frameTick >= (sprites[sheetIndex + countB].spriteData[dataOffset + 1] & 0xFF)) {
        if (!GameState.isTampered10(GameState.menuState[0])) {
          if (++frame >= sprites[sheetIndex + countB].getRecordCount(animIndex)) {
            if (looping) {
              frame = frameTick = 0;
            } else {
              --frame;
            }
          } else {
            frameTick = 0;
          }
        }
      }
    }
    return frame;
  }

  // Check if animation has completed
  private boolean animDone() {
    // Characters take the sheet offset from data[0] and the player from saveData[0], matching
    // drawAnimated.
    int sheetOffset = type == 3 ? GameState.saveData[0] : data[0];
    int dataOffset = (sprites[sheetIndex + sheetOffset].frameIds[animIndex] + frame) * 5;
    int frameCount = sprites[sheetIndex + sheetOffset].getRecordCount(animIndex);
    // An animation with no frames counts as done.
    if (frameCount == 0) return true;
    if (looping) return false; // Looping animations never complete
    // Done only on the last frame once its tick count has reached the duration; for a 4-frame
    // animation whose last frame lasts 6 ticks, that is frame 3 with frameTick of at least 6.
    if (frame + 1 < frameCount) return false;
    if (frameTick < (sprites[sheetIndex + sheetOffset].spriteData[dataOffset + 1] & 0xFF)) return false;
    return true;
  }

  // Get player AI state
  static int getState() {
    return state;
  }

  // Set player AI state with its side effects
  final void setState(int newState) {
    int nextAnim = -1;
    if (newState != lastState) {
      lastState = newState;
    }
    state = newState;
    switch (newState) {
      case 0:
      case 4:
        // The idle pose depends on save thresholds: 8, else 53, else 1. State 4 shares it.
        if (GameState.saveData[45] >= 70) nextAnim = 8;
        else if (GameState.saveData[35] >= 70) nextAnim = 56 - 3;
        else nextAnim = 1;
        stepX = stepY = 0;
        looping = true;
        break;
      case 1:
        // Walking down (facing 1) uses 10 or 3, and walking up uses 12 or 2.
        if (GameState.saveData[45] >= 70) nextAnim = 13 - 1 - (facing << 1);
        else nextAnim = 2 + facing;
        looping = true;
        break;
      case 2:
        looping = false;
        // Uses the static player rather than the actor that setState was called on.
        player.setAnim(actionAnim);
        break;
      case 5:
        // Starts an exchange. Both sides face each other, and the static target enters mode 1 with
        // sub-mode 4, which waits waitTicks before its first reaction. GameActor.target must be
        // set.
        stopRequested = false;
        reactionDone = false;
        faceX(target.posX);
        target.faceX(posX);
        facing = 1;
        target.data[15] = 1;
        target.data[17] = 4;
        looping = false;
        setAnim(playerFirstAnim);
        break;
      case 6:
        // The second half: the target waits restTimer in sub-mode 5 before its second reaction.
        stopRequested = false;
        reactionDone = false;
        target.data[15] = 1;
        target.data[17] = 5;
        looping = false;
        setAnim(playerSecondAnim);
        break;
      case 7:
        facing = 1;
        target.facing = 1;
        // A pending confirmation is consumed instead of aligning the player's Y with the target's.
        if (GameState.pendingConfirm) GameState.pendingConfirm = false;
        else posY = target.posY;
        faceX(target.posX);
        target.faceX(posX);
        setAnim(1);
        target.setAnim(1);
        GameState.playTrack(5);
        GameState.resetSavedText();
        GameState.playTrack(1);
        break;
      case 8:
        facing = 1;
        target.facing = 1;
        posY = target.posY;
        faceX(target.posX);
        target.faceX(posX);
        setAnim(1);
        target.setAnim(1);
        GameState.runEvent(target.range);
        break;
    }
    // Runs after the switch, so every state but walking leaves the player still.
    if (newState != 1) stepX = stepY = 0; // Clear movement deltas for non-walk states
    // Applied last through setAnim, so the player's alternate animation set still takes effect.
    if (nextAnim != -1) setAnim(nextAnim);
  }

  // Apply a state now when idle, otherwise queue it
  final void requestState(int newState) {
    // update applies queued states when a path in state 3 ends.
    if (state == 0) {
      setState(newState);
      pendingState = -1;
    } else {
      pendingState = newState;
    }
  }

  // Draw the first cell of a layered sheet at a screen position
  final void drawFirstFrame(Graphics graphics, int ignored, int sheetOffset, int x, int y) {
    // Draws cell 0 with no transform, with drawStats pointing at this actor's data; nothing is
    // drawn while GameState.isDrawBlocked is true.
    if (GameState.isDrawBlocked()) return;
    GameState.drawingCharacter = true;
    GameState.drawStats = data; // Set drawing stats to actor data for rendering
    sprites[sheetIndex + sheetOffset].drawGlyphRun(graphics, 0, x, y, 0, 0, 0);
    GameState.drawingCharacter = false;
  }

  // Check if a position lies in the area in front of the player
  static boolean inPlayerViewArea(int x, int y) {
    // The area spans 160 units (10 pixels) each side of the player and from 576 units (36 pixels)
    // above up to the player's Y, edges included.
    if (player == null) return false;
    int[] bounds = new int[4];
    bounds[0] = player.posX - 160;
    bounds[1] = player.posY - 576;
    bounds[2] = player.posX + 160;
    bounds[3] = player.posY;
    if (insideRect(x, y, bounds)) return true;
    return false;
  }

  // Check whether a position can be entered; without bMoving also rescan targets and enemy behaviour
  static boolean tryMove(int x, int y, boolean bMoving) {
    // Saved so a target change can be detected after the scan.
    int startTargetId = targetId;
    int bestDist = Integer.MAX_VALUE;
    boolean blocked = false;
    if (!bMoving) {
      // Scan all active actors to find the nearest target and tiles blocked by enemies
      prevTargetId = targetId;
      targetId = -1;
      // menuState[3] is the number of actor slots; empty slots are skipped.
      for (int j = 0; j < GameState.menuState[3]; j++) {
        GameActor other = GameState.actors[j];
        if (other == null) continue;
        switch (other.type) {
          case 1:
          case 2:
          case 4: { // NPC, item, or enemy
            if (other.radius > 0) {
              int[] bounds = new int[4];
              // Characters use a fixed box, 20 pixels each side horizontally and 10 vertically,
              // whatever their radius. Other actors use radius pixels each way.
              if (other.radius != 0 && other.type == 4) {
                bounds[0] = other.posX - 320;
                bounds[1] = other.posY - 160;
                bounds[2] = other.posX + 320;
                bounds[3] = other.posY + 160;
              } else {
                bounds[0] = other.posX - (other.radius << 4); // Box from radius * 16
                bounds[1] = other.posY - (other.radius << 4);
                bounds[2] = other.posX + (other.radius << 4);
                bounds[3] = other.posY + (other.radius << 4);
              }
              // The player's current position, not the candidate, decides reach; the closest
              // reachable actor by squared distance wins.
              if (insideRect(player.posX, player.posY, bounds) && GameState.squaredPixelDistance(player.posX, player.posY, other.posX, other.posY) < bestDist) {
                bestDist = GameState.squaredPixelDistance(player.posX, player.posY, other.posX, other.posY); // Track closest actor
                targetId = other.actorId; // Mark as current target
              }
              if (other.type == 4) {
                // Check if the candidate tile intersects with this enemy
                if (!blocked && !other.hidden) {
                  // player.bounds stops updating once a block is found, so the box left behind
                  // belongs to the first blocking character. Hidden characters neither block nor
                  // change it.
                  player.bounds[0] = other.posX - 64;
                  player.bounds[1] = other.posY - 64;
                  player.bounds[2] = other.posX + 64;
                  player.bounds[3] = other.posY + 64;
                  if (insideRect(x, y, player.bounds)) blocked = true; // Enemy blocks this tile
                }
                // Pick enemy behaviour from distance and stored values
                GameActor unit = other;
                // Program choice applies within squared distance 51200 (50 << 10) and with
                // data[31] above 7. There, personality (record byte 19) and fear level (byte 14 of
                // the character's 19-byte save block) pick a program, and fear 40 to 54 or outside
                // 0 to 100 falls back to 2. For personality 2 and fear 60 the program is 33.
                int distance = GameState.squaredPixelDistance(player.posX, player.posY, unit.posX, unit.posY);
                byte personality = GameState.characterData[unit.data[12] * 201 + 19];
                byte fearLevel = GameState.saveData[150 + unit.data[12] * 19 + 14];
                byte relation = GameState.saveData[150 + unit.data[12] * 19];
                if (distance < 50 << 10 && unit.data[31] > 7) {
                  if (personality == 1) {
                    if (fearLevel >= 0 && fearLevel <= 24) {
                      unit.data[24] = 27;
                    } else if (fearLevel >= 25 && fearLevel <= 39) {
                      unit.data[24] = 28;
                    } else if (fearLevel >= 55 && fearLevel <= 75) {
                      unit.data[24] = 29;
                    } else if (fearLevel >= 76 && fearLevel <= 100) {
                      unit.data[24] = 30;
                    } else {
                      unit.data[24] = 2;
                    }
                  } else if (personality == 2) {
                    if (fearLevel >= 0 && fearLevel <= 24) {
                      unit.data[24] = 31;
                    } else if (fearLevel >= 25 && fearLevel <= 39) {
                      unit.data[24] = 32;
                    } else if (fearLevel >= 55 && fearLevel <= 75) {
                      unit.data[24] = 33;
                    } else if (fearLevel >= 76 && fearLevel <= 100) {
                      unit.data[24] = 34;
                    } else {
                      unit.data[24] = 2;
                    }
                  } else if (personality == 3) {
                    if (fearLevel >= 0 && fearLevel <= 24) {
                      unit.data[24] = 27;
                    } else if (fearLevel >= 25 && fearLevel <= 39) {
                      unit.data[24] = 36;
                    } else if (fearLevel >= 55 && fearLevel <= 75) {
                      unit.data[24] = 37;
                    } else if (fearLevel >= 76 && fearLevel <= 100) {
                      unit.data[24] = 38;
                    } else {
                      unit.data[24] = 2;
                    }
                  } else {
                    unit.data[24] = 2;
                  }
                } else {
                  unit.data[24] = 2; // Too far: neutral behavior
                }
                // Very close characters with data[31] above 1 and a negative relation byte (byte 0
                // of the save block) take program 46 instead.
                if (distance < 7200 && unit.data[31] > 1 && relation < 0) {
                  unit.data[24] = 46;
                }
                // The current target swaps neutral program 2 for program 1, and does so for any
                // program while alarmed; a character flagged through data[33] by a linked partner
                // also swaps 2 for 1.
                if (targetId == unit.actorId && (unit.data[24] == 2 || GameActor.alarmed)) {
                  unit.data[24] = 1;
                }
                if (unit.data[33] == 1 && unit.data[24] == 2) {
                  unit.data[24] = 1;
                }
                // Any program other than 2 starts mode 8 from step 0, unless data[28] already
                // marks a running or suspended program. It also flags the linked character named
                // in data[32] through its data[33].
                if (unit.data[24] != 2) {
                  // Switch to mode 8 unless already busy
                  if (unit.data[15] != 8 && unit.data[28] != 3 && unit.data[28] != 4 && unit.data[28] != 2) {
                    unit.data[25] = 0;
                    unit.data[15] = 8;
                    unit.data[28] = 2;
                    if (unit.data[32] != 127 && unit.data[33] == 0) {
                      GameActor linked = GameState.findActor(unit.data[32]);
                      linked.data[33] = 1;
                    }
                  }
                } else {
                  // Switch to mode 7 unless already busy
                  if (unit.data[15] != 7 && unit.data[28] != 3 && unit.data[28] != 1 && unit.data[28] != 2 && unit.data[24] != 1) {
                    // Program 2 starts mode 7 and clears the linked character's flag; the counter
                    // data[27] keeps its place.
                    unit.data[15] = 7;
                    unit.data[28] = 1;
                    if (unit.data[32] != 127) {
                      GameActor linked = GameState.findActor(unit.data[32]);
                      linked.data[33] = 0;
                    }
                  }
                }
              }
            }
            break;
          }
          case 5:
          case 8: { // Trigger zones: check if position is within zone
            // Only active action zones can become targets, tested at the candidate position. A
            // zone sets targetId without a distance check, so list order decides between zones and
            // actors.
            if (other.data[0] == 2 && (other.bits & 0x1000) != 0) {
              if (other.type == 5) {
                int[] polygonBounds = new int[8];
                if (other.data[1] == 64) {
                  polygonBounds[0] = other.posX;
                  polygonBounds[4] = other.posX + (other.data[3] * 24 / 2 << 4) + (other.data[2] * 24 / 2 << 4);
                  polygonBounds[3] = other.posY - (other.data[3] * 24 / 4 << 4);
                  polygonBounds[7] = other.posY + (other.data[2] * 24 / 4 << 4);
                  if (x < polygonBounds[0] || x > polygonBounds[4] || y < polygonBounds[3] || y > polygonBounds[7]) break; // Outside bounding box
                  polygonBounds[1] = other.posY;
                  polygonBounds[2] = other.posX + (other.data[3] * 24 / 2 << 4);
                  polygonBounds[5] = other.posY - (other.data[3] * 24 / 4 << 4) + (other.data[2] * 24 / 4 << 4);
                  polygonBounds[6] = other.posX + (other.data[2] * 24 / 2 << 4);
                } else {
                  polygonBounds[0] = other.posX;
                  polygonBounds[4] = other.posX + ((other.data[1] % 8 + 1) * 24 / 2 << 4) + ((other.data[1] / 8 + 1) * 24 / 2 << 4);
                  polygonBounds[3] = other.posY - ((other.data[1] % 8 + 1) * 24 / 4 << 4);
                  polygonBounds[7] = other.posY + ((other.data[1] / 8 + 1) * 24 / 4 << 4);
                  if (x < polygonBounds[0] || x > polygonBounds[4] || y < polygonBounds[3] || y > polygonBounds[7]) break;
                  polygonBounds[1] = other.posY;
                  polygonBounds[2] = other.posX + ((other.data[1] % 8 + 1) * 24 / 2 << 4);
                  polygonBounds[5] = other.posY - ((other.data[1] % 8 + 1) * 24 / 4 << 4) + ((other.data[1] / 8 + 1) * 24 / 4 << 4);
                  polygonBounds[6] = other.posX + ((other.data[1] / 8 + 1) * 24 / 2 << 4);
                }
                if (insideQuad(x, y, polygonBounds)) { // Check if position is inside the polygon
                  targetId = other.actorId;
                  // targetSlot records the list slot of a zone with a nonzero data[13]; otherwise
                  // it keeps its value.
                  if (other.data[13] != 0) targetSlot = j;
                }
              } else if (other.type == 8) {
                if (insideRect(x, y, other.bounds)) targetId = other.actorId;
              }
            }
            break;
          }
        }
      }
      // Stop the player when a target is found
      if (GameState.idleTicks < 2 && targetId >= 0 && GameState.menuState[0] == 0) {
        // Reached for a target found with no menu open and idleTicks below 2. The player switches
        // to the looping idle pose, and a character target also stops the steps and sets bit 1 of
        // idleTicks, so this does not repeat until idleTicks is lowered again.
        GameActor target = null;
        int targetIndex = 0;
        if ((targetIndex = GameState.findEntityIndexById(targetId)) > -1) target = GameState.actors[targetIndex];
        player.looping = true;
        player.setAnim(0 + player.facing);
        if (target.type == 4) {
          stepX = stepY = 0;
          GameState.idleTicks |= 2;
        }
      }
      // A change to a new character target copies its relation byte into menuState[30]; id 0 is
      // excluded by the > 0 test.
      if (startTargetId != targetId && targetId > 0) {
        GameActor found;
        if ((found = GameState.actors[GameState.findEntityIndexById(targetId)]).type == 4) {
          GameState.menuState[30] = GameState.saveData[150 + found.data[12] * 19];
        }
      }
    }
    if (blocked) return false;
    // The full checks, used for sliding and collision recovery. Visible characters block a 4-pixel
    // box around themselves, and an active closed region (event kind 0) blocks while the player's
    // current position is inside it. Static obstacles block the candidate point.
    if (bMoving) {
      // Blocked by visible enemies, closed regions and static obstacles
      for (int j = 0; j < GameState.menuState[3]; j++) {
        GameActor other;
        if ((other = GameState.actors[j]) == null) continue;
        switch (other.type) {
          case 4:
            if (other.hidden) break;
            player.bounds[0] = other.posX - 64;
            player.bounds[1] = other.posY - 64;
            player.bounds[2] = other.posX + 64;
            player.bounds[3] = other.posY + 64;
            if (insideRect(x, y, player.bounds)) {
              return false;
            }
            break;
          case 8:
            if (other.data[0] == 0 && (other.bits & 0x1000) != 0 && bMoving && insideRect(player.posX, player.posY, other.bounds)) {
              return false;
            }
            break;
        }
      }
      if (inObstacle(x, y)) return false;
    }
    // Map edges, converted to sixteenth-pixel units.
    if (x < 0) return false;
    if (y < 0) return false;
    if (x >= GameState.mapPixelWidth << 4) return false;
    if (y >= GameState.mapPixelHeight << 4) return false;
    return true;
  }

  // Run the action stored in data[20]/data[21]
  private void runScript() {
    // data[20] selects the action and data[21] gives its argument. A handled action resets
    // data[20] to 0, while 0 or an unknown value returns and leaves it as is.
    switch (data[20]) {
      case 1:
        GameState.runEvent(data[21]);
        break;
      case 2:
        GameState.openPage(data[21], false);
        break;
      case 3:
        GameState.openPage(data[21], true);
        break;
      case 4:
        // Records are 6 bytes, a big-endian start and count, as in the character programs.
        GameState.processRecords(
            (GameState.commandBytes[data[21] * 6] & 0xFF) << 8 | GameState.commandBytes[data[21] * 6 + 1] & 0xFF,
            (GameState.commandBytes[data[21] * 6 + 2] & 0xFF) << 8 | GameState.commandBytes[data[21] * 6 + 2 + 1] & 0xFF,
            GameState.commandBytes, GameState.commandBase
        );
        break;
      case 5:
        GameState.processRecords(
            (GameState.commandBytes2[data[21] * 6] & 0xFF) << 8 | GameState.commandBytes2[data[21] * 6 + 1] & 0xFF,
            (GameState.commandBytes2[data[21] * 6 + 2] & 0xFF) << 8 | GameState.commandBytes2[data[21] * 6 + 2 + 1] & 0xFF,
            GameState.commandBytes2, GameState.commandBase2
        );
        break;
      case 6:
        // Restores the mode saved in data[16] and advances the counter of the program it names,
        // completing the step that handed control to mode 3 or 6.
        data[15] = data[16];
        if (data[16] == 8) {
          data[25]++;
        } else if (data[16] == 7) {
          data[27]++;
        }
        break;
      default:
        return;
    }
    data[20] = 0;
  }

  // Check if position is inside any static collision obstacle
  private static boolean inObstacle(int x, int y) {
    for (int j = 0; j < obstacleCount; j++) {
      int[] quad = obstacles[j];
      // The bounding-box test is strict, so a diamond's outermost corners count as outside;
      // insideQuad runs only after that test passes.
      if (x > quad[0] && x < quad[4] && y > quad[3] && y < quad[7] && insideQuad(x, y, quad)) return true;
    }
    return false;
  }

  // Resolve collision by nudging player to nearest safe position based on movement direction
  public static void resolveCollision() {
    // After the rollback, the player is nudged away from the move and checked with the full
    // tryMove.
    if (inObstacle(player.posX, player.posY)) {
      player.posX = player.lastSafeX;
      player.posY = player.lastSafeY;
      // Diagonal moves try a single spot 4 pixels against the horizontal step and 2 pixels along
      // the vertical one; a step right and down tries 4 pixels left and 2 pixels down.
      if (stepX != 0 && stepY != 0) {
        if (stepX > 0 && stepY > 0) {
          player.posX -= 64;
          player.posY += 32;
        } else if (stepX < 0 && stepY > 0) {
          player.posX += 64;
          player.posY += 32;
        } else if (stepX > 0 && stepY < 0) {
          player.posX -= 64;
          player.posY -= 32;
        } else if (stepX < 0 && stepY < 0) {
          player.posX += 64;
          player.posY -= 32;
        }
        if (tryMove(player.posX, player.posY, true)) return;
      } else if (stepY > 0) {
        // This branch and the following ones try two candidates each: a shift along the move (2
        // pixels vertically or 4 horizontally) combined with a sideways shift to either side. With
        // no step at all, the last branch runs, as if moving left.
        player.posY = player.lastSafeY + 32;
        player.posX = player.lastSafeX + 64;
        if (tryMove(player.posX, player.posY, true)) return;
        player.posX = player.lastSafeX - 64;
        if (tryMove(player.posX, player.posY, true)) return;
      } else if (stepY < 0) {
        player.posY = player.lastSafeY - 32;
        player.posX = player.lastSafeX + 64;
        if (tryMove(player.posX, player.posY, true)) return;
        player.posX = player.lastSafeX - 64;
        if (tryMove(player.posX, player.posY, true)) return;
      } else if (stepX > 0) {
        player.posX = player.lastSafeX + 64;
        player.posY = player.lastSafeY + 32;
        if (tryMove(player.posX, player.posY, true)) return;
        player.posY = player.lastSafeY - 32;
        if (tryMove(player.posX, player.posY, true)) return;
      } else {
        player.posX = player.lastSafeX - 64;
        player.posY = player.lastSafeY + 32;
        if (tryMove(player.posX, player.posY, true)) return;
        player.posY = player.lastSafeY - 32;
        if (tryMove(player.posX, player.posY, true)) return;
      }
      // No candidate fits, so the player stays at the saved position.
      player.posX = player.lastSafeX;
      player.posY = player.lastSafeY;
    }
  }

  // React to the player entering this trigger
  private void fireZone() {
    if ((bits & 0x4000) != 0) return; // Already triggered
    // The latch 0x4000 makes a zone act once per entry; update clears it when the player leaves.
    bits |= 0x4000;
    if ((bits & 0x2000) != 0) bits &= ~0x1000; // One-shot triggers deactivate
    switch (data[0]) {
      case 0: {
        // Blocking zone: push the player back out
        bits &= ~0x4000;
        player.posX = player.lastSafeX;
        player.posY = player.lastSafeY;
        if (type == 8) {
          if (stepX != 0 && stepY != 0) {
            if (tryMove(player.posX + stepX, player.posY, true)) player.posX += stepX;
            else if (tryMove(player.posX, player.posY + stepY, true)) player.posY += stepY;
          } else if (stepY != 0) {
            if (Math.abs(bounds[0] - player.posX) < Math.abs(bounds[2] - player.posX)) player.posX -= 64;
            else player.posX += 64;
          } else if (stepX != 0) {
            if (Math.abs(bounds[1] - player.posY) < Math.abs(bounds[3] - player.posY)) player.posY -= 32;
            else player.posY += 32;
          }
          if (!tryMove(player.posX, player.posY, true)) {
            player.posX = player.lastSafeX;
            player.posY = player.lastSafeY;
            return;
          }
        }
        break;
      }
      case 1:
      case 2: {
        // Kind 1 runs its command on entry. Kind 2 only re-arms and counts idle ticks, leaving its
        // command to the action key in update.
        boolean softFlag = true;
        if (data[0] == 2) {
          softFlag = false;
          bits &= ~0x4000;
          ++GameState.idleTicks;
        }
        if (softFlag) {
          if (type == 8) {
            // A positive id entry dispatches by id with the next three values; otherwise the four
            // values after it go to executeCommand. Type 8 reads each field one slot earlier.
            if (data[4] <= 0) GameState.executeCommand(data[5], data[6], data[7], data[8], -1);
            else GameState.dispatchById(data[4], data[5], data[6], data[7]);
          } else {
            if (data[5] <= 0) GameState.executeCommand(data[6], data[7], data[8], data[9], -1);
            else GameState.dispatchById(data[5], data[6], data[7], data[8]);
          }
        }
        break;
      }
    }
  }

  // Compute the bounding box of this actor
  final int[] getBounds() {
    // Positions are scaled by another 16 for the Sprite calls, and the four results are shifted
    // back. A frameTick of 0 or more selects the default box; otherwise an animation box is used,
    // and failing that the hit box of the fixed frame. Without a sheet, the box stays zero.
    int[] bounds = new int[4];
    if (sheetIndex != -1) {
      if (frameTick >= 0) Sprite.setDefaultBounds(bounds, posX << 4, posY << 4);
      else if (animIndex >= 0) sprites[sheetIndex].computeBounds(bounds, animIndex, posX << 4, posY << 4);
      else if (frame >= 0) sprites[sheetIndex].computeHitBox(bounds, frame, posX << 4, posY << 4, bits, 0, 0);
      bounds[0] >>= 4;
      bounds[1] >>= 4;
      bounds[2] >>= 4;
      bounds[3] >>= 4;
    }
    return bounds;
  }

  // Check if a point is inside a convex polygon given as x,y pairs
  private static boolean insideQuad(int x, int y, int[] xy) {
    // Walks the edges in order using a cross product; a point is inside when no edge puts it on
    // the negative side, so points on an edge count as inside. The corner order left, top, right,
    // bottom used here gives non-negative values inside: for the diamond (0,0), (24,-12), (48,0),
    // (24,12), the center (24,0) gives 288 on the first edge.
    for (int l = 0; l < xy.length; l += 2) {
      int x1 = xy[l];
      int y1 = xy[l + 1];
      int x2 = xy[(l + 2) % xy.length];
      int y2 = xy[(l + 3) % xy.length];
      int cross = (y - y1) * (x2 - x1) - (y2 - y1) * (x - x1);
      if (cross < 0) return false;
    }
    return true;
  }

  // Convert unsigned 16-bit value to signed
  private static int toSigned(int sprite) {
    // Values above 32768 wrap negative, so 65511 becomes -25; 32768 itself stays positive.
    if (sprite > 32768) sprite -= 65536;
    return sprite;
  }

  // Set facing direction via horizontal axis
  final void faceX(int x) {
    // An equal x keeps the current direction.
    if (x < posX) direction = 1;
    else if (x > posX) direction = 0;
  }

  // Set facing direction via vertical axis
  final void faceY(int y) {
    // Compares with a point 720 units, 45 pixels, above the actor, so a target slightly above
    // still counts as below. Characters also switch to the idle pose for the new facing.
    int screenY = posY - 48 * 15;
    if (y > screenY) facing = 1;
    else if (y < screenY) facing = 0;
    if (type == 4) setAnim(0 + facing);
  }

  // Step toward a target position, at most 6 units per axis
  private void stepToward(int targetX, int targetY) {
    int tileX = posX >> 4;
    int tileY = posY >> 4;
    // The shift binds after the subtraction, so the delta is in whole pixels, rounding toward
    // negative infinity for negative values.
    int dx = targetX - posX >> 4;
    int dy = targetY - posY >> 4;
    // Moving from posX 1600 toward 1800 gives a delta of 12 pixels, cut to 6, and the new posX is
    // (100 + 6) << 4 = 1696. The result drops any fraction of a pixel.
    if (Math.abs(dx) > 6) dx = dx / Math.abs(dx) * 6;
    if (Math.abs(dy) > 6) dy = dy / Math.abs(dy) * 6;
    if (dx > 0) direction = 0;
    else if (dx < 0) direction = 1;
    if (dy > 0) facing = 1;
    else if (dy < 0) facing = 0;
    tileX = (posX >> 4) + dx;
    tileY = (posY >> 4) + dy;
    tileX = tileX << 4;
    tileY = tileY << 4;
    posX = tileX;
    posY = tileY;
    // Sets walking animation 2 or 3 for the new facing.
    setAnim(2 + facing);
  }

  // Check whether two rectangles can overlap
  static boolean rectsOverlap(int dx, int dy, int dw, int dh, int sx, int sy, int sw, int sh) {
    // dw and dh act as the right and bottom edges of the first box, and sw and sh as those of the
    // second. The first box's left and top edges are exclusive against the second's right and
    // bottom; the other comparisons are inclusive.
    if (dx >= sw) return false;
    if (dw < sx) return false;
    if (dy >= sh) return false;
    if (dh < sy) return false;
    return true;
  }

  // Check if a point falls within a bounding box
  static boolean insideRect(int x, int y, int[] box) {
    // Edges are inclusive; box holds minX, minY, maxX, maxY in the same units as x and y.
    if (x < box[0]) return false;
    if (x > box[2]) return false;
    if (y < box[1]) return false;
    if (y > box[3]) return false;
    return true;
  }

  // Check if a point is within 64 units of the actor position
  private boolean withinRange(int x, int y, int ignored) {
    // Both axes allow up to 64 units, 4 pixels, inclusive.
    if (Math.abs(posX - x) > 64) return false;
    if (Math.abs(posY - y) > 64) return false;
    return true;
  }

  // Handle an event command sent to this actor
  final void handleEvent(int eventId, int arg1, int arg2) {
    // Trigger-specific sub-commands
    switch (type) {
      // Trigger commands: 10 clears the latch and fires at once, 11 enables and re-arms, and 12
      // disables. Other codes fall through to the shared commands.
      case 5:
      case 8:
        switch (eventId) {
          case 10: // Fire trigger now
            bits &= ~0x4000;
            fireZone();
            return;
          case 11: // Enable trigger
            bits |= 0x1000;
            bits &= ~0x4000;
            return;
          case 12: // Disable trigger
            bits &= ~0x1000;
            return;
        }
        break;
    }
    // Common commands handled by all actor types
    switch (eventId) {
      case 20: // Unhide
        hidden = false;
        return;
      case 21: // Hide
        hidden = true;
        return;
      case 22: // Freeze
        frozen = true;
        return;
      case 23: // Unfreeze
        frozen = false;
        return;
      case 24: // Disable this actor
        // Type 0 has no case in update or draw beyond an early return, so the actor stays in the
        // list but does nothing.
        type = 0;
        return;
      case 25: // Set group to arg1
        group = (byte) arg1;
        return;
      case 131: // Set horizontal and vertical facing
        // The animation is not changed here.
        direction = arg1;
        facing = arg2;
        return;
    }
  }

}
