/*
 * Loads a packed little-endian sprite resource and draws from it: frames of palette-indexed
 * pixels, part lists that place frames at offsets to build glyphs, and records that group glyphs
 * into sprites. load fills every table once. decodeFrame turns a frame into ARGB pixels in a
 * shared static buffer, and drawImageRegion either blits those pixels directly or wraps them in an
 * Image cached by palette row and frame. drawGlyphRun walks a glyph's parts, recursing into nested
 * glyphs and combining flip bits, and drawSprite and drawAllFrames feed it. The same glyph tables
 * also serve as a bitmap font: measureWidth, wrapLines, drawText and the line helpers share the
 * static clipStart, clipEnd, lineBreaks and maxLineWidth, so wrapLines must run before
 * drawWrappedLine reads its breaks.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
    /**
     * First character index a text call starts from; -1 means the start of the string.
     * drawWrappedLine and drawPipeLines set it to pick one line out of a longer string, and
     * measureWidth and drawText read it.
     */
    static int clipStart = -1;
    /**
     * Exclusive end index of that range; -1 means the string length. drawText resets both fields
     * to -1 when it finishes, so a range applies to a single draw.
     */
    static int clipEnd = -1;
    /**
     * Exclusive end index of each wrapped line, written by wrapLines and read by drawWrappedLine;
     * entry k ends line k and starts line k + 1. Holds at most 50 lines and is shared by all
     * instances.
     */
    static int[] lineBreaks = new int[50];
    /**
     * Widest line in pixels from the last measureWidth call; drawText and wrapToWidth read it
     * right after measuring rather than using the return value.
     */
    static int maxLineWidth;
    /**
     * Height of the last measured text block: the height of frame 0, plus lineGap and another
     * frame-0 height for each line break that is not the final character.
     */
    private static int textHeight;
    /**
     * Toggled by each \b escape in measureWidth and drawText; it is static, so an unmatched \b
     * leaves it set for the next string on any instance.
     */
    private static boolean boldActive = false;
    /**
     * Maps character codes below its length to glyph indexes for the text methods; codes at or
     * above its length fall back to glyph 10.
     */
    public static byte[] charMap;
    /**
     * Extra vertical pixels between text lines, added to the height of frame 0 to give the line
     * pitch.
     */
    private int lineGap = 5;
    /**
     * Extra horizontal pixels added to every character advance, spaces included.
     */
    private int charGap = 1;
    /**
     * Shared decode target of 5120 ints. A frame's width times height must fit, for example 64 by
     * 80, and each decode overwrites the previous result.
     */
    private static int[] pixelBuffer = new int[5120];
    /**
     * Section bits from the header: 0x1 frame sizes, 0x2 two extra bytes per frame, 0x100 parts
     * and glyphs, 0x400 six-byte part records, 0x800 one-byte part counts, 0x1000 no hit boxes,
     * 0x2000 extra glyph bytes, 0x10000 sprite records, 0x80000 one-byte record counts.
     */
    private int flags;
    /**
     * Number of frames. It sizes the width, height and pixel offset tables, and it stays zero when
     * loading stopped early or found no frames.
     */
    private int frameCount;
    private byte[] redChannel;
    private byte[] greenChannel;
    /**
     * Pixel width of each frame as an unsigned byte; the width of frame 0 also sets the width of a
     * space in text.
     */
    private byte[] charWidths;
    /**
     * Pixel height of each frame as an unsigned byte; the height of frame 0 sets the text line
     * height.
     */
    byte[] charHeights;
    /**
     * One-byte part count per glyph, used instead of glyphPartCounts when flag 0x800 is set.
     */
    private byte[] glyphPartCountBytes;
    /**
     * Two-byte part count per glyph, used when flag 0x800 is clear.
     */
    private short[] glyphPartCounts;
    /**
     * Index of each glyph's first part record in glyphMetrics; the text methods index it by the
     * mapped character code.
     */
    private short[] glyphMap;
    /**
     * Four bytes per glyph (signed box x, signed box y, box width, box height), read by
     * computeHitBox. Present only when flag 0x1000 is clear.
     */
    private byte[] glyphOffsets;
    private byte[] glyphExtra;
    /**
     * Count of part records read from the parts section; load multiplies it by 4 or 6 to size
     * glyphMetrics.
     */
    private int partCount;
    /**
     * Part records take four bytes each (frame low byte, signed dx, signed dy, flags), or six with
     * flag 0x400 (frame low byte, 16-bit dx, 16-bit dy, flags). Flag bits 0xC0 supply frame bits 8
     * and 9, bit 0x10 marks a nested glyph, and the low four bits are XORed into the transform.
     */
    private byte[] glyphMetrics;
    /**
     * One-byte record count per sprite when flag 0x80000 is set; getRecordCount reads it.
     */
    private byte[] spriteRecordCountBytes;
    /**
     * Two-byte record count per sprite when flag 0x80000 is clear.
     */
    private short[] spriteRecordCounts;
    /**
     * Index of each sprite's first five-byte record in spriteData.
     */
    public short[] frameIds;
    private int recordCount;
    /**
     * Five bytes per record: glyph low byte, byte 1 (not read in this file), signed x and y
     * offsets, and a flags byte. The 0xC0 bits of the flags give glyph bits 8 and 9, and its low
     * four bits give the transform.
     */
    public byte[] spriteData;
    /**
     * Number of palettes loaded; buildImages also uses it to size the rows of imageCache.
     */
    public int paletteCount;
    /**
     * Palettes from the file, one ARGB int array per palette with colorCount entries. The entries
     * stay zero unless the palette format is -30584.
     */
    private int[][] palettes;
    /**
     * Per-slot palettes built by applyTransform, with 80 slots. Once this array exists,
     * decodeFrame uses it as the palette source in place of palettes.
     */
    private int[][] paletteCache;
    /**
     * Palette row used by decodeFrame and by the image cache lookup. It is set through setPalette,
     * a \p text escape, buildImages and the NPC part substitution.
     */
    private int currentPalette;
    /**
     * True when any loaded color is not fully opaque; passed to createRGBImage and drawRGB so that
     * transparency is processed.
     */
    private boolean hasAlpha;
    /**
     * Pixel encoding tag shared by all frames, as handled in decodeFrame: 10225 run-length, 5632
     * four bits per pixel, 1024 two bits, 512 one bit, 22018 one byte per pixel.
     */
    private short compression;
    /**
     * Encoded pixels of all frames, stored back to back.
     */
    private byte[] pixelData;
    /**
     * Start of each frame in pixelData, read as unsigned so offsets up to 65535 work.
     */
    private short[] rowOffsets;
    /**
     * Images indexed by palette row, then frame. A null entry is built on demand by
     * drawImageRegion or ahead of time by buildImages.
     */
    public Image[][] imageCache;
    /**
     * Set only during drawAllFrames, so that drawImageRegion takes the caching path even for the
     * player's data.
     */
    private static boolean drawingInternal = false;
    /**
     * When true, drawImageRegion draws uncached frames straight from decoded pixels and never
     * creates an Image for them.
     */
    public boolean suppressCache = false;

    /**
     * Returns the width in pixels of the widest line, honouring clipStart and clipEnd, and sets
     * maxLineWidth and textHeight as side effects. Escapes: \n starts a new line, \p skips its
     * digit, \b toggles boldActive; any other backslash pair counts the second character's raw
     * code as a glyph. A glyph's advance is charGap plus its first part's x offset plus that
     * part's frame width. For example, a part at offset 1 on a 5-pixel frame with charGap 1 adds
     * 7.
     */
    final int measureWidth(String text) {
        // Returns 0 without measuring when GameState.isTampered15() is true, leaving maxLineWidth
        // at its previous value.
        if (GameState.isTampered15()) {
            return 0;
        }
        // Both outputs are reset here, so a result never carries over from the previous string.
        Sprite.maxLineWidth = 0;
        textHeight = charHeights[0] & 0xFF;
        int width = 0;
        final int startChar = (Sprite.clipStart >= 0) ? Sprite.clipStart : 0;
        final int endChar = (Sprite.clipEnd >= 0) ? Sprite.clipEnd : text.length();
        for (int i = startChar; i < endChar; ++i) {
            int c;
            // Capitals from 'А' to 'Я' are shifted down by 0x330 into 0xE0 to 0xFF before lookup,
            // so 'А' becomes 0xE0.
            if ((c = text.charAt(i)) >= 'А' && c <= 'Я') {
                c -= '\u0330';
            }
            // 'Ё' is treated as code 0xDF.
            if (c == 'Ё') {
                c = 'ß';
            }
            // A space advances by the width of frame 0 plus charGap and the first part record's x
            // offset, with no glyph lookup.
            if (c == ' ') {
                width += charGap + (charWidths[0] & 0xFF) + glyphMetrics[1];
            }
            else {
                // The i + 1 check keeps a trailing backslash from reading past the range; a lone
                // final backslash is measured as a glyph instead.
                if (c == '\\' && i + 1 < endChar) {
                    c = text.charAt(++i);
                    if (c == 'n' || c == 'N') {
                        if (width > Sprite.maxLineWidth) {
                            Sprite.maxLineWidth = width;
                        }
                        width = 0;
                        // A break that is the last character adds no height. So "A\n" measures one
                        // line, while "A\nB" with 8-pixel frames and lineGap 5 gives 8 + 13 = 21.
                        if (i + 1 < endChar) {
                            textHeight += lineGap + (charHeights[0] & 0xFF);
                        }
                        continue;
                    }
                    if (c == 'p' || c == 'P') {
                        ++i;
                        continue;
                    }
                    if (c == 'b' || c == 'B') {
                        if (Sprite.boldActive) {
                            Sprite.boldActive = false;
                            continue;
                        }
                        Sprite.boldActive = true;
                        continue;
                    }
                }
                else if (c > ' ') {
                    if (c == '…') {
                        c = ';';
                    }
                    else if (c >= Sprite.charMap.length) {
                        c = '\n';
                    }
                    else {
                        c = (Sprite.charMap[c] & 0xFF);
                    }
                }
                final int glyph;
                // Shifting glyphMap[c] left by 2 assumes four-byte part records. Byte 0 of that
                // record is the frame whose width is added, and byte 1 is its signed x offset.
                width += charGap + glyphMetrics[(glyph = (glyphMap[c] << 2)) + 1] + charWidths[glyphMetrics[glyph]];
            }
        }
        // The final line has no trailing break, so it is compared here.
        if (width > Sprite.maxLineWidth) {
            Sprite.maxLineWidth = width;
        }
        // The first part's x offset, which was added for every character, is subtracted once from
        // a nonzero width; an empty result stays 0.
        if (Sprite.maxLineWidth > 0) {
            Sprite.maxLineWidth -= glyphMetrics[1];
        }
        return Sprite.maxLineWidth;
    }
    
    /**
     * Draws text at x, y with flags selecting alignment, honouring clipStart and clipEnd and
     * clearing them afterwards. Characters map to glyphs exactly as in measureWidth. drawGlyphRun
     * draws each glyph at the pen position, and then the pen advances by the same amount
     * measureWidth counts. A \n escape returns the pen to the aligned x, one line pitch lower.
     */
    final void drawText(final Graphics graphics, final String text, int x, int y, final int flags) {
        // Returns without drawing when GameState.isTampered10() is true; the clip range is not
        // reset on this path.
        if (GameState.isTampered10()) {
            return;
        }
        // Mask 0x2B covers bits 0x1, 0x2, 0x8 and 0x20. Text is measured only when one of them is
        // set; top-anchored (0x10) text stays where it is. Bit 0x8
        // shifts x left by the full width and 0x1 by half, so a width of 41 moves x left by 20.
        if ((flags & 0x2B) != 0x0) {
            this.measureWidth(text);
            if ((flags & 0x8) != 0x0) {
                x -= Sprite.maxLineWidth;
            }
            else if ((flags & 0x1) != 0x0) {
                x -= Sprite.maxLineWidth >> 1;
            }
            // The vertical bits use textHeight from the same measurement: 0x20 (bottom) lifts the
            // text by the whole block height and 0x2 by half of it.
            if ((flags & 0x20) != 0x0) {
                y -= Sprite.textHeight;
            }
            else if ((flags & 0x2) != 0x0) {
                y -= Sprite.textHeight >> 1;
            }
        }
        int xPos = x;
        int yPos = y;
        final int startChar = (Sprite.clipStart >= 0) ? Sprite.clipStart : 0;
        final int endChar = (Sprite.clipEnd >= 0) ? Sprite.clipEnd : text.length();
        for (int i = startChar; i < endChar; ++i) {
            int c;
            if ((c = text.charAt(i)) >= 'А' && c <= 'Я') {
                c -= '\u0330';
            }
            if (c == 'Ё') {
                c = 'ß';
            }
            if (c == ' ') {
                xPos += charGap + (charWidths[0] & 0xFF) + glyphMetrics[1];
            }
            else {
                // An escape expects a following character in the string, and \p expects a digit
                // after that. Any other pair draws the second character's raw code as a glyph.
                if (c == '\\') {
                    c = text.charAt(++i);
                    if (c == 'n' || c == 'N') {
                        xPos = x;
                        yPos += lineGap + (charHeights[0] & 0xFF);
                        continue;
                    }
                    if (c == 'p' || c == 'P') {
                        // The digit is converted by subtracting '0', so "\p3" selects palette 3;
                        // that palette stays in effect for later draws of this sprite.
                        this.currentPalette = text.charAt(++i) - '0';
                        continue;
                    }
                    if (c == 'b' || c == 'B') {
                        if (Sprite.boldActive) {
                            Sprite.boldActive = false;
                            continue;
                        }
                        Sprite.boldActive = true;
                        continue;
                    }
                }
                else if (c > ' ') {
                    if (c == '…') {
                        c = ';';
                    }
                    else if (c >= Sprite.charMap.length) {
                        c = '\n';
                    }
                    else {
                        c = (Sprite.charMap[c] & 0xFF);
                    }
                }
                // The pen position is the glyph origin; the glyph's own part offsets place its
                // frames relative to that point.
                this.drawGlyphRun(graphics, c, xPos, yPos, 0, 0, 0);
                final int glyph;
                xPos += charGap + glyphMetrics[(glyph = (glyphMap[c] << 2)) + 1] + charWidths[glyphMetrics[glyph]];
            }
        }
        // Resetting here makes a clip range set by a caller cover exactly one drawText call.
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
    }
    
    final int wrapLines(final String text, final int maxWidth) {
        int lineWidth = 0;
        int lineIndex = 0;
        int widthAtBreak = 0;
        final int length;
        // An empty string skips the scan and returns one line that ends at 0.
        if ((length = text.length()) != 0) {
            lineBreaks[0] = -1;
            int c;
            for (int i = 0; i < length; ++i) {
                // This shift has no upper bound, so every code from 'А' upward is moved down by
                // 0x330.
                if ((c = text.charAt(i)) >= 'А') {
                    c -= '\u0330';
                }
                if (c == 'Ё') {
                    c = 'ß';
                }
                if (c == ' ') {
                    // -999 means "no candidate". A space is a break point only when another
                    // character follows it and that character is not . , ! ? ; or :.
                    int nextChar = -999;
                    if (i + 1 < length) {
                        nextChar = text.charAt(i + 1);
                        if (nextChar >= 1040) {
                            nextChar -= 816;
                        }
                        if (nextChar == 1025) {
                            nextChar = 223;
                        }
                    }
                    // no break before punctuation
                    if (nextChar == 46 || nextChar == 44 || nextChar == 33 || nextChar == 63 || nextChar == 59 || nextChar == 58) {
                        nextChar = -999;
                    }
                    if (nextChar != -999) {
                        // Records the width before this space, so that an overflow can carry the
                        // rest of the line over to the next one.
                        widthAtBreak = lineWidth;
                        lineBreaks[lineIndex] = i;
                    }
                    lineWidth += charGap + (charWidths[0] & 0xFF) + glyphMetrics[1];
                }
                else {
                    if (c == '\\') {
                        c = text.charAt(++i);
                        // A \n escape ends the line just after the 'n' and clears any break
                        // candidate for the new line.
                        if (c == 'n' || c == 'N') {
                            lineWidth = 0;
                            widthAtBreak = 0;
                            lineBreaks[lineIndex++] = i + 1;
                            lineBreaks[lineIndex] = -1;
                            continue;
                        }
                        // The \p and \b escapes each consume one more character and add no width.
                        if (c == 'p' || c == 'P') {
                            ++i;
                            continue;
                        }
                        if (c == 'b' || c == 'B') {
                            ++i;
                            continue;
                        }
                    }
                    else if (c > ' ') {
                        if (c == '…') {
                            c = ';';
                        }
                        else if (c >= Sprite.charMap.length) {
                            c = '\n';
                        }
                        else {
                            c = (Sprite.charMap[c] & 0xFF);
                        }
                    }
                    int glyph;
                    lineWidth += charGap + glyphMetrics[(glyph = (glyphMap[c] << 2)) + 1] + charWidths[glyphMetrics[glyph]];
                    // A line that grows too wide with no candidate space keeps growing, so a
                    // single long word is never split.
                    if (lineWidth > maxWidth && lineBreaks[lineIndex] >= 0) {
                        lineWidth = lineWidth - widthAtBreak - charGap;
                        widthAtBreak = 0;
                        ++lineIndex;
                        lineBreaks[lineIndex] = -1;
                    }
                }
            }
        }
        // The last line always ends at the string length; the total number of lines must fit the
        // 50 slots of lineBreaks.
        lineBreaks[lineIndex++] = length;
        return lineIndex;
    }
    
    /**
     * Draws one line of text that wrapLines has already split, using lineBreaks to set the clip
     * range, and reports whether the line lies above the screen. Anchor 0x20 lifts the whole block
     * by lineCount - 1 line pitches and 0x2 by half that. Only when neither is set does 0x1 move x
     * to the middle of width, after which drawText centres each line on that point.
     */
    final boolean drawWrappedLine(final Graphics graphics, final String s, int x, int y, final int width, final int anchor, final int line, final int lineCount) {
        boolean allAbove = true;
        // Line pitch is the height of frame 0 plus lineGap, for example 8 + 5 = 13.
        final int lineHeight = lineGap + (charHeights[0] & 0xFF);
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * (lineCount - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        else if ((anchor & 0x1) != 0x0) {
            x += width >> 1;
        }
        Sprite.clipStart = ((line > 0) ? Sprite.lineBreaks[line - 1] : 0);
        Sprite.clipEnd = Sprite.lineBreaks[line];
        this.drawText(graphics, s, x, y, anchor);
        // The result stays true only when y + line * lineHeight is -10 or less.
        if (y + line * lineHeight > -10) {
            allAbove = false;
        }
        // drawText normally clears the range itself; clearing it here also covers drawText's early
        // return, which skips that reset.
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
        return allAbove;
    }
    
    /**
     * Wraps s to width with wrapLines, then draws every line one pitch apart starting at y. Each
     * line's index is passed so drawWrappedLine reads the matching slice of lineBreaks.
     */
    final void drawMultiLine(final Graphics graphics, final String s, final int x, final int y, final int width, final int anchor) {
        // Returns without drawing when GameState.isTampered15() is true.
        if (GameState.isTampered15()) {
            return;
        }
        final int lineCount = this.wrapLines(s, width);
        final int lineHeight = lineGap + (charHeights[0] & 0xFF);
        for (int i = 0; i < lineCount; ++i) {
            this.drawWrappedLine(graphics, s, x, y + i * lineHeight, width, anchor, i, lineCount);
        }
    }
    
    /**
     * Draws s as lines separated by '|', one pitch apart, and returns true only when every line's
     * y is -10 or less. The '|' characters are left out of the slices: "AB|C" gives breaks 2 and
     * 4, so the slices are 0..2 and 3..4. Up to 100 lines fit in breaks.
     */
    final boolean drawPipeLines(final Graphics graphics, final String s, final int x, int y, int anchor) {
        boolean allAbove = true;
        int lineCount = 0;
        final int length = s.length();
        final int[] breaks = new int[100];
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '|') {
                breaks[lineCount++] = i;
            }
        }
        breaks[lineCount++] = length;
        final int lineHeight = lineGap + (charHeights[0] & 0xFF);
        // Vertical anchoring matches drawWrappedLine. Horizontal alignment is left to drawText for
        // each line, since the anchor is passed through unchanged.
        if ((anchor & 0x20) != 0x0) {
            y -= lineHeight * (lineCount - 1);
        }
        else if ((anchor & 0x2) != 0x0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        for (int j = 0; j < lineCount; ++j) {
            Sprite.clipStart = ((j > 0) ? (breaks[j - 1] + 1) : 0);
            Sprite.clipEnd = breaks[j];
            this.drawText(graphics, s, x, y + j * lineHeight, anchor);
            if (y + j * lineHeight > -10) {
                allAbove = false;
            }
        }
        Sprite.clipStart = -1;
        Sprite.clipEnd = -1;
        return allAbove;
    }
    
    /**
     * Expands inline escapes in s and returns the result, or null if anything throws, for example
     * when inserted text overruns the 256 spare characters of the output buffer. Names come from
     * GameState.characterData records of 201 bytes: byte 0 is an unsigned index into GameState.names and
     * byte 1 a gender code. saveData[86] selects the right-hand record and saveData[87] the
     * left-hand one, falling back to saveData[88]; 127 marks an unset slot.
     */
    static String expandMarkup(final String s) {
        String text = "";
        String leftText = "";
        if (GameState.saveData[86] != Byte.MAX_VALUE && GameState.saveData[86] > 0) {
            int nameIndex;
            // Bytes are signed, so adding 256 turns a stored -56 into index 200.
            if ((nameIndex = GameState.characterData[GameState.saveData[86] * 201]) < 0) {
                nameIndex += 256;
            }
            text = GameState.getRawString(GameState.names, nameIndex);
        }
        // Values 0, 5 and 6 in saveData[87] make the left-hand name come from saveData[88]
        // instead.
        if (GameState.saveData[87] != Byte.MAX_VALUE && GameState.saveData[87] != 0 && GameState.saveData[87] != 5 && GameState.saveData[87] != 6) {
            int nameIndex;
            if ((nameIndex = GameState.characterData[GameState.saveData[87] * 201]) < 0) {
                nameIndex += 256;
            }
            leftText = GameState.getRawString(GameState.names, nameIndex);
        }
        else if (GameState.saveData[88] != Byte.MAX_VALUE && GameState.saveData[88] != 0) {
            int nameIndex;
            if ((nameIndex = GameState.characterData[GameState.saveData[88] * 201]) < 0) {
                nameIndex += 256;
            }
            leftText = GameState.getRawString(GameState.names, nameIndex);
        }
        try {
            final int length;
            if ((length = s.length()) == 0) {
                return "";
            }
            // The output is sized at the input length plus 256; only inserted text can make it
            // longer than the input.
            final char[] dst = new char[length + 256];
            int count = 0;
            // Each filter is -1 when off, or 0 or 1 while a \M or \F block (or \RM, \RF, \LM, \LF)
            // is open. The same escape toggles it off again.
            int genderFilter = -1;
            int rightGenderFilter = -1;
            int leftGenderFilter = -1;
            byte rightGender = -1;
            byte leftGender = -1;
            // A missing record leaves that gender at -1. That matches neither 0 nor 1, so text
            // inside such a filtered block is dropped.
            try {
                if (GameState.saveData[86] != Byte.MAX_VALUE && GameState.saveData[86] != 0) {
                    rightGender = GameState.characterData[GameState.saveData[86] * 201 + 1];
                }
                if (GameState.saveData[87] != Byte.MAX_VALUE && GameState.saveData[87] != 0) {
                    leftGender = GameState.characterData[GameState.saveData[87] * 201 + 1];
                }
                else if (GameState.saveData[88] != Byte.MAX_VALUE && GameState.saveData[88] != 0) {
                    leftGender = GameState.characterData[GameState.saveData[88] * 201 + 1];
                }
            }
            catch (Exception ex) {}
            final byte playerGender = GameState.saveData[0];
            for (int i = 0; i < length; ++i) {
                char[] insert = null;
                int pos = i + 0;
                // Inside an escape, pos and i both move to the code letter. \M and \F are compared
                // against saveData[0] when literal text is copied.
                if (s.charAt(pos) == '\\') {
                    ++pos;
                    ++i;
                    if (s.charAt(pos) == 'M') {
                        genderFilter = ((genderFilter >= 0) ? -1 : 0);
                        continue;
                    }
                    if (s.charAt(pos) == 'F') {
                        genderFilter = ((genderFilter >= 0) ? -1 : 1);
                        continue;
                    }
                    if (s.charAt(pos) == 'X') {
                        final String tag;
                        insert = new char[(tag = GameState.platformName()).length()];
                        tag.getChars(0, insert.length, insert, 0);
                    }
                    else if (s.charAt(pos) == 'R') {
                        ++i;
                        ++pos;
                        if (s.charAt(pos) == 'M') {
                            rightGenderFilter = ((rightGenderFilter >= 0) ? -1 : 0);
                            continue;
                        }
                        if (s.charAt(pos) == 'F') {
                            rightGenderFilter = ((rightGenderFilter >= 0) ? -1 : 1);
                            continue;
                        }
                        if (s.charAt(pos) == 'N') {
                            if (text != "") {
                                insert = text.toCharArray();
                            }
                            else {
                                // When no right-hand name was fetched above, a single '\0'
                                // character is inserted in its place.
                                insert = new char[1];
                                insert[0] = '\0';
                            }
                        }
                    }
                    else if (s.charAt(pos) == 'L') {
                        ++i;
                        ++pos;
                        if (s.charAt(pos) == 'M') {
                            leftGenderFilter = ((leftGenderFilter >= 0) ? -1 : 0);
                            continue;
                        }
                        if (s.charAt(pos) == 'F') {
                            leftGenderFilter = ((leftGenderFilter >= 0) ? -1 : 1);
                            continue;
                        }
                        if (s.charAt(pos) == 'N') {
                            if (leftText != "") {
                                insert = leftText.toCharArray();
                            }
                            else {
                                insert = new char[1];
                                insert[0] = '\0';
                            }
                        }
                    }
                    else if (s.charAt(pos) == 'T') {
                        final String time;
                        insert = new char[(time = GameState.formatTime()).length()];
                        for (int k = 0; k < time.length(); ++k) {
                            insert[k] = time.charAt(k);
                        }
                    }
                    else if (s.charAt(pos) == 'V') {
                        final String appProperty;
                        // \V inserts the MIDlet-Version application property, or nothing when that
                        // property is absent.
                        if ((appProperty = GloftNYLF.instance.getAppProperty("MIDlet-Version")) != null) {
                            insert = new char[appProperty.length()];
                            for (int k = 0; k < appProperty.length(); ++k) {
                                insert[k] = appProperty.charAt(k);
                            }
                        }
                    }
                    else if (s.charAt(pos) == 'E') {
                        // \E reads saveData[2208] as a string index. Values 1 and 2 are replaced
                        // by indexes chosen by saveData[0]: for example, 1 becomes 166 when
                        // saveData[0] is 0 and 59 when it is 1.
                        int stringIndex = GameState.saveData[2208];
                        if (GameState.saveData[0] == 0) {
                            switch (stringIndex) {
                                case 1: {
                                    stringIndex = 166;
                                    break;
                                }
                                case 2: {
                                    stringIndex = 168;
                                    break;
                                }
                            }
                        }
                        else if (GameState.saveData[0] == 1) {
                            switch (stringIndex) {
                                case 1: {
                                    stringIndex = 59;
                                    break;
                                }
                                case 2: {
                                    stringIndex = 61;
                                    break;
                                }
                            }
                        }
                        final String str;
                        insert = new char[(str = GameState.getString(GameState.names, stringIndex)).length()];
                        for (int k = 0; k < str.length(); ++k) {
                            insert[k] = str.charAt(k);
                        }
                    }
                    else if (s.charAt(pos) == 'I') {
                        int nameIndex;
                        if ((nameIndex = GameState.characterData[GameActor.target.data[12] * 201]) < 0) {
                            nameIndex += 256;
                        }
                        final String str;
                        insert = new char[(str = GameState.getString(GameState.names, nameIndex)).length()];
                        for (int k = 0; k < str.length(); ++k) {
                            insert[k] = str.charAt(k);
                        }
                    }
                    else if (s.charAt(pos) == 'D') {
                        int nameIndex;
                        if ((nameIndex = GameState.characterData[GameState.saveData[66] * 201]) < 0) {
                            nameIndex += 256;
                        }
                        final String str;
                        insert = new char[(str = GameState.getString(GameState.names, nameIndex)).length()];
                        for (int k = 0; k < str.length(); ++k) {
                            insert[k] = str.charAt(k);
                        }
                    }
                    else if (s.charAt(pos) == 'O') {
                        // \O inserts string 7 from GameState.texts.
                        final String str;
                        insert = new char[(str = GameState.getString(GameState.texts, 7)).length()];
                        for (int k = 0; k < str.length(); ++k) {
                            insert[k] = str.charAt(k);
                        }
                    }
                    else {
                        // For an unrecognised letter, i and pos step back so the backslash itself
                        // is copied and the letter is handled as ordinary text on the next pass;
                        // "\q" therefore stays "\q".
                        --i;
                        --pos;
                        insert = new char[1];
                        insert[0] = s.charAt(pos);
                    }
                }
                else {
                    // Filters apply only to literal characters; inserted text is added even inside
                    // a block whose filter does not match.
                    if ((genderFilter >= 0 && genderFilter != playerGender) || (rightGenderFilter >= 0 && rightGenderFilter != rightGender) || (leftGenderFilter >= 0 && leftGenderFilter != leftGender)) {
                        continue;
                    }
                    dst[count++] = s.charAt(pos);
                }
                if (insert != null) {
                    System.arraycopy(insert, 0, dst, count, insert.length);
                    count += insert.length;
                }
            }
            return new String(dst, 0, count);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Breaks s into '|'-separated lines no wider than maxWidth, in the form drawPipeLines expects,
     * by calling measureWidth on growing prefixes. A newline or "\N" forces a break. On overflow
     * it backs up to the previous space, newline or ';', ends the line there and resumes after it.
     * Returns "" for null. measureWidth honours clipStart and clipEnd, so both must be -1 when
     * this runs.
     */
    final String wrapToWidth(final String s, final int maxWidth) {
        if (s == null) {
            return "";
        }
        // A text of fewer than two characters has nothing to wrap.
        if (s.length() < 2) {
            return s;
        }
        int start = 0;
        int i = 1;
        String result = "";
        while (true) {
            // A forced break at the end of the text leaves i there, with the remainder empty.
            if (i >= s.length()) {
                return result + s.substring(start);
            }
            if (s.charAt(i) == '\n') {
                result = result + s.substring(start, i) + "|";
                start = i + 1;
                i = start;
                continue;
            }
            if (s.charAt(i) == '\\' && s.charAt(i + 1) == 'N') {
                result = result + s.substring(start, i) + "|";
                start = i + 2;
                i = start;
                continue;
            }
            // The prefix runs from start up to but not including i, and maxLineWidth holds its
            // width after the call.
            this.measureWidth(s.substring(start, i));
            if (Sprite.maxLineWidth >= maxWidth) {
                // A space exactly at the overflow point is stepped over, so the line ends at the
                // space before the last word rather than at this one.
                if (s.charAt(i) == ' ') {
                    --i;
                }
                while (i >= 0 && s.charAt(i) != ' ' && s.charAt(i) != '\n' && s.charAt(i) != ';') {
                    --i;
                }
                result = result + s.substring(start, i) + "|";
                start = i + 1;
                i = start + 1;
            }
            else {
                ++i;
            }
            // Once i passes the end, the remainder after the last break is appended unchanged.
            if (i >= s.length()) {
                return result + s.substring(start, s.length());
            }
        }
    }
    
    /**
     * Parses the resource from the start of data with load; a bad header leaves every table null
     * and frameCount at 0.
     */
    public Sprite(final byte[] data, final int offset) {
        this.load(data, 0);
    }
    
    /**
     * Reads the sections in a fixed order, each gated by a flags bit, with 16-bit and 32-bit
     * values in little-endian order. Any exception, such as running off the end of data, is
     * swallowed and keeps whatever was read up to that point.
     */
    private void load(final byte[] data, int pos) {
        try {
            final short magic;
            // The first two bytes must equal 991, or nothing is loaded.
            if ((magic = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) != 991) {
                return;
            }
            this.flags = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24));
            if ((this.flags & 0x1) != 0x0) {
                this.frameCount = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (this.frameCount > 0) {
                    if ((this.flags & 0x2) != 0x0) {
                        this.redChannel = new byte[this.frameCount];
                        this.greenChannel = new byte[this.frameCount];
                    }
                    this.charWidths = new byte[this.frameCount];
                    this.charHeights = new byte[this.frameCount];
                    for (int i = 0; i < this.frameCount; ++i) {
                        // A frame entry whose first byte is 0xFF is skipped by 7 bytes and keeps
                        // width and height 0, so decoding and drawing leave that frame out.
                        if ((data[pos] & 0xFF) == 0xFF) {
                            pos += 7;
                        }
                        else {
                            if ((this.flags & 0x2) != 0x0) {
                                this.redChannel[i] = data[pos++];
                                this.greenChannel[i] = data[pos++];
                            }
                            this.charWidths[i] = data[pos++];
                            this.charHeights[i] = data[pos++];
                        }
                    }
                }
            }
            if ((this.flags & 0x100) != 0x0) {
                this.partCount = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (this.partCount > 0) {
                    // Flag 0x400 selects six-byte part records; otherwise each record is four
                    // bytes.
                    if ((this.flags & 0x400) != 0x0) {
                        this.glyphMetrics = new byte[this.partCount * 6];
                    }
                    else {
                        this.glyphMetrics = new byte[this.partCount << 2];
                    }
                    System.arraycopy(data, pos, this.glyphMetrics, 0, this.glyphMetrics.length);
                    pos += this.glyphMetrics.length;
                }
                int glyphCount;
                if ((glyphCount = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0) {
                    // Each glyph has a one-byte count and a two-byte first part with flag 0x800,
                    // or a two-byte count and a two-byte first part without it.
                    if ((this.flags & 0x800) != 0x0) {
                        this.glyphPartCountBytes = new byte[glyphCount];
                        this.glyphMap = new short[glyphCount];
                        for (int j = 0; j < glyphCount; ++j) {
                            this.glyphPartCountBytes[j] = data[pos++];
                            this.glyphMap[j] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                    else {
                        this.glyphPartCounts = new short[glyphCount];
                        this.glyphMap = new short[glyphCount];
                        for (int k = 0; k < glyphCount; ++k) {
                            this.glyphPartCounts[k] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.glyphMap[k] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                    // Hit boxes are present unless 0x1000 is set; computeHitBox depends on them.
                    if ((this.flags & 0x1000) == 0x0) {
                        this.glyphOffsets = new byte[glyphCount << 2];
                        System.arraycopy(data, pos, this.glyphOffsets, 0, this.glyphOffsets.length);
                        pos += this.glyphOffsets.length;
                    }
                    if ((this.flags & 0x2000) != 0x0) {
                        this.glyphExtra = new byte[glyphCount << 2];
                        System.arraycopy(data, pos, this.glyphExtra, 0, this.glyphExtra.length);
                        pos += this.glyphExtra.length;
                    }
                }
            }
            if ((this.flags & 0x10000) != 0x0) {
                this.recordCount = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                if (this.recordCount > 0) {
                    this.spriteData = new byte[this.recordCount * 5];
                    System.arraycopy(data, pos, this.spriteData, 0, this.spriteData.length);
                    pos += this.spriteData.length;
                }
                int frameIdCount;
                if ((frameIdCount = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0) {
                    // Sprite record counts follow the same layout as glyph counts, keyed on flag
                    // 0x80000.
                    if ((this.flags & 0x80000) != 0x0) {
                        this.spriteRecordCountBytes = new byte[frameIdCount];
                        this.frameIds = new short[frameIdCount];
                        for (int l = 0; l < frameIdCount; ++l) {
                            this.spriteRecordCountBytes[l] = data[pos++];
                            this.frameIds[l] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                    else {
                        this.spriteRecordCounts = new short[frameIdCount];
                        this.frameIds = new short[frameIdCount];
                        for (int m = 0; m < frameIdCount; ++m) {
                            this.spriteRecordCounts[m] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                            this.frameIds[m] = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                        }
                    }
                }
            }
            // Palettes and pixel data exist only when frames were declared.
            if (this.frameCount <= 0) {
                return;
            }
            final short paletteFormat = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            this.paletteCount = (data[pos++] & 0xFF);
            int colorCount;
            // A stored color count of 0 means 256.
            if ((colorCount = (data[pos++] & 0xFF)) == 0) {
                colorCount = 256;
            }
            this.palettes = new int[this.paletteCount][];
            for (int p = 0; p < this.paletteCount; ++p) {
                this.palettes[p] = new int[colorCount];
                // Only the -30584 format reads colors, at four bytes each; any other format
                // consumes no bytes here and leaves the palettes zero.
                if (paletteFormat == -30584) {
                    for (int c = 0; c < colorCount; ++c) {
                        final int color = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8) + ((data[pos++] & 0xFF) << 16) + ((data[pos++] & 0xFF) << 24);
                        // any color that is not fully opaque needs an alpha image
                        if ((color & 0xFF000000) != 0xFF000000) {
                            this.hasAlpha = true;
                        }
                        this.palettes[p][c] = color;
                    }
                }
            }
            this.compression = (short)((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            // Two passes over the size-prefixed frame blocks: the first sums sizes into offsets so
            // pixelData can be allocated once, and the second copies the bytes. For example, sizes
            // 10 and 6 give offsets 0 and 10 and a total of 16.
            if (this.frameCount > 0) {
                this.rowOffsets = new short[this.frameCount];
                int total = 0;
                int scan = pos;
                for (int f = 0; f < this.frameCount; ++f) {
                    final int size = ((data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8));
                    this.rowOffsets[f] = (short)total;
                    scan += size;
                    total += size;
                }
                this.pixelData = new byte[total];
                for (int f = 0; f < this.frameCount; ++f) {
                    final int size = ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    System.arraycopy(data, pos, this.pixelData, this.rowOffsets[f] & 0xFFFF, size);
                    pos += size;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops palettes and encoded pixels. Cached Images can still be drawn, but frames not yet
     * cached can no longer be decoded, because decodeFrame then returns null.
     */
    public final void releaseBuffers() {
        this.palettes = null;
        this.pixelData = null;
        this.rowOffsets = null;
    }
    
    /**
     * Releases every table and cached Image reference and then requests garbage collection. The
     * outer imageCache arrays stay in place with null entries.
     */
    public final void dispose() {
        this.releaseBuffers();
        if (this.imageCache != null) {
            for (int i = 0; i < this.imageCache.length; ++i) {
                if (this.imageCache[i] != null) {
                    for (int j = 0; j < this.imageCache[i].length; ++j) {
                        this.imageCache[i][j] = null;
                    }
                }
            }
        }
        this.redChannel = null;
        this.greenChannel = null;
        this.charWidths = null;
        this.charHeights = null;
        this.glyphPartCountBytes = null;
        this.glyphPartCounts = null;
        this.glyphMap = null;
        this.glyphOffsets = null;
        this.glyphExtra = null;
        this.glyphMetrics = null;
        this.spriteRecordCountBytes = null;
        this.spriteRecordCounts = null;
        this.frameIds = null;
        this.spriteData = null;
        System.gc();
    }
    
    /**
     * Builds palette slot from a copy of palette 0: entries 5, 6 and 7 become colors[2], colors[0]
     * and colors[1], and entries 2, 3 and 4 become shades[1], shades[2] and shades[0]. It then
     * publishes the slot as GameState.transformPalette, which decodeFrame uses for transform bit 0x200.
     * Entries past the palette's end are skipped, and slot must be below 80. Does nothing after
     * releaseBuffers.
     */
    public final void applyTransform(final int slot, final int[] colors, final int[] shades) {
        if (this.palettes != null) {
            if (this.paletteCache == null) {
                // Creating this cache also switches decodeFrame to paletteCache for normal
                // decodes, so a slot that was never filled decodes as null.
                this.paletteCache = new int[80][];
            }
            this.paletteCache[slot] = new int[this.palettes[0].length];
            System.arraycopy(this.palettes[0], 0, this.paletteCache[slot], 0, this.palettes[0].length);
            for (int i = 0; i < 3 && this.paletteCache[slot].length > i + 5; ++i) {
                if (i == 0) {
                    this.paletteCache[slot][5] = colors[2];
                }
                if (i == 1) {
                    this.paletteCache[slot][6] = colors[0];
                }
                if (i == 2) {
                    this.paletteCache[slot][7] = colors[1];
                }
            }
            for (int j = 0; j < 3 && this.paletteCache[slot].length > j + 2; ++j) {
                if (j == 0) {
                    this.paletteCache[slot][j + 2] = shades[j + 1];
                }
                if (j == 1) {
                    this.paletteCache[slot][j + 2] = shades[j + 1];
                }
                if (j == 2) {
                    this.paletteCache[slot][j + 2] = shades[j - 2];
                }
            }
            GameState.transformPalette = this.paletteCache[slot];
        }
    }
    
    /**
     * Decodes one frame into pixelBuffer as ARGB values and returns that shared buffer. Returns
     * null when pixel data was released or the chosen palette is missing. The palette is
     * GameState.transformPalette when transform has bit 0x200, otherwise row currentPalette of
     * paletteCache or palettes. Only the four-bit format honours transform bits 0x1 (mirror
     * columns) and 0x2 (flip rows).
     */
    private int[] decodeFrame(final int frame, final int transform) {
        if (this.pixelData != null && this.rowOffsets != null) {
            final int width = (this.charWidths[frame] & 0xFF);
            final int height = (this.charHeights[frame] & 0xFF);
            final int[] buffer = Sprite.pixelBuffer;
            final int[] palette;
            if ((transform & 0x200) != 0x0) {
                palette = GameState.transformPalette;
            }
            else if (this.paletteCache != null) {
                palette = this.paletteCache[this.currentPalette];
            }
            else {
                palette = this.palettes[this.currentPalette];
            }
            if (palette == null) {
                return null;
            }
            final byte[] pixelData = this.pixelData;
            int src = this.rowOffsets[frame] & 0xFFFF;
            int dst = 0;
            final int total = width * height;
            if (this.compression == 10225) {
                // run-length coded: a value above 127 repeats the next palette index
                while (dst < total) {
                    int value;
                    if ((value = (pixelData[src++] & 0xFF)) > 127) {
                        // Example: bytes 0x83 0x05 write three pixels of palette[5], while a lone
                        // 0x05 writes one.
                        for (int color = palette[pixelData[src++] & 0xFF], run = value - 128; run-- > 0; buffer[dst++] = color) {}
                    }
                    else {
                        buffer[dst++] = palette[value];
                    }
                }
            }
            else if (this.compression == 5632) {
                // Mirroring writes pixel n to column width - 1 - n % width, so with width 4 the
                // second pixel lands in column 2.
                if ((transform & 0x1) != 0x0) {
                    if ((transform & 0x2) != 0x0) {
                        // The vertical flip sends row n / width to row height - 1 - n / width. The
                        // check between nibbles stops an odd pixel count from writing beyond
                        // total.
                        while (dst < total) {
                            buffer[(height - 1 - dst / width) * width + (width - 1 - dst % width)] = palette[pixelData[src] >> 4 & 0xF];
                            if (++dst >= total) {
                                break;
                            }
                            buffer[(height - 1 - dst / width) * width + (width - 1 - dst % width)] = palette[pixelData[src] & 0xF];
                            ++src;
                            ++dst;
                        }
                    }
                    else {
                        while (dst < total) {
                            buffer[dst / width * width + (width - 1 - dst % width)] = palette[pixelData[src] >> 4 & 0xF];
                            ++dst;
                            buffer[dst / width * width + (width - 1 - dst % width)] = palette[pixelData[src] & 0xF];
                            ++dst;
                            ++src;
                        }
                    }
                }
                else {
                    if ((transform & 0x2) != 0x0) {
                        while (dst < total) {
                            buffer[(height - 1 - dst / width) * width + dst % width] = palette[pixelData[src] >> 4 & 0xF];
                            if (++dst >= total) {
                                break;
                            }
                            buffer[(height - 1 - dst / width) * width + dst % width] = palette[pixelData[src] & 0xF];
                            ++src;
                            ++dst;
                        }
                        // This branch returns early with the same buffer that the final return
                        // gives.
                        return buffer;
                    }
                    // Two pixels per byte, high nibble first.
                    while (dst < total) {
                        buffer[dst++] = palette[pixelData[src] >> 4 & 0xF];
                        buffer[dst++] = palette[pixelData[src] & 0xF];
                        ++src;
                    }
                }
            }
            else if (this.compression == 1024) {
                // Four pixels per byte, highest two bits first.
                while (dst < total) {
                    buffer[dst++] = palette[pixelData[src] >> 6 & 0x3];
                    buffer[dst++] = palette[pixelData[src] >> 4 & 0x3];
                    buffer[dst++] = palette[pixelData[src] >> 2 & 0x3];
                    buffer[dst++] = palette[pixelData[src] & 0x3];
                    ++src;
                }
            }
            else if (this.compression == 512) {
                // Eight pixels per byte, most significant bit first.
                while (dst < total) {
                    buffer[dst++] = palette[pixelData[src] >> 7 & 0x1];
                    buffer[dst++] = palette[pixelData[src] >> 6 & 0x1];
                    buffer[dst++] = palette[pixelData[src] >> 5 & 0x1];
                    buffer[dst++] = palette[pixelData[src] >> 4 & 0x1];
                    buffer[dst++] = palette[pixelData[src] >> 3 & 0x1];
                    buffer[dst++] = palette[pixelData[src] >> 2 & 0x1];
                    buffer[dst++] = palette[pixelData[src] >> 1 & 0x1];
                    buffer[dst++] = palette[pixelData[src] & 0x1];
                    ++src;
                }
            }
            else if (this.compression == 22018) {
                // One byte per pixel, used directly as a palette index.
                while (dst < total) {
                    buffer[dst++] = palette[pixelData[src++] & 0xFF];
                }
            }
            return buffer;
        }
        return null;
    }
    
    /**
     * Rebuilds every frame of the palette row from decoded pixels through buildImages.
     */
    public final void resetFrame(final int palette, final int first, final int last, final int source) {
        this.buildImages(palette, 0, -1, -1, 0);
    }
    
    /**
     * Drops the cached row at index 2 of imageCache; those frames are rebuilt on their next draw.
     */
    public final void clearCachedImage(final int palette) {
        if (this.imageCache != null && this.imageCache[2] != null) {
            this.imageCache[2] = null;
        }
    }
    
    /**
     * Fills imageCache[palette] for frames first to last, where last -1 means the final frame.
     * With source 0 or above, the row shares the Image objects of row source for that range.
     * Otherwise each frame of nonzero size is decoded with currentPalette temporarily set to
     * palette and restored afterwards. When this call creates the cache, palette and source must
     * be below paletteCount.
     */
    public final void buildImages(final int palette, final int first, final int last, final int source, final int transform) {
        if (this.frameCount == 0) {
            return;
        }
        final int end = (last == -1) ? (this.frameCount - 1) : last;
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
        }
        if (this.imageCache[palette] == null) {
            this.imageCache[palette] = new Image[this.frameCount];
        }
        if (Sprite.pixelBuffer == null) {
            Sprite.pixelBuffer = new int[5120];
        }
        if (source >= 0) {
            for (int i = first; i <= end; ++i) {
                this.imageCache[palette][i] = this.imageCache[source][i];
            }
        }
        else {
            final int savedPalette = this.currentPalette;
            this.currentPalette = palette;
            for (int j = first; j <= end; ++j) {
                final int width = (this.charWidths[j] & 0xFF);
                final int height = (this.charHeights[j] & 0xFF);
                final int[] decodeFrame;
                // Empty frames and failed decodes leave their cache slot null.
                if (width > 0 && height > 0 && (decodeFrame = this.decodeFrame(j, 0)) != null) {
                    this.imageCache[palette][j] = Image.createRGBImage(decodeFrame, width, height, this.hasAlpha);
                }
            }
            this.currentPalette = savedPalette;
        }
    }
    
    /**
     * Returns how many five-byte records sprite has, read from spriteRecordCountBytes or
     * spriteRecordCounts depending on flag 0x80000.
     */
    public final int getRecordCount(final int sprite) {
        if ((this.flags & 0x80000) != 0x0) {
            return this.spriteRecordCountBytes[sprite] & 0xFF;
        }
        return this.spriteRecordCounts[sprite] & 0xFFFF;
    }
    
    /**
     * Draws record part of sprite. The record gives a glyph (low byte, plus the 0xC0 bits of byte
     * 4 as bits 8 and 9), an offset added to x and y, and a transform in the low four bits of byte
     * 4, all passed to drawGlyphRun. For example, a record offset of -3, 5 drawn at 100, 50 places
     * the glyph at 97, 55.
     */
    public final void drawSprite(final Graphics graphics, final int sprite, final int part, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        final int index = (this.frameIds[sprite] + part) * 5;
        final int glyph = (this.spriteData[index] & 0xFF) | (this.spriteData[index + 4] & 0xC0) << 2;
        final int dx = 0 - this.spriteData[index + 2];
        final int dy = 0 - this.spriteData[index + 3];
        this.drawGlyphRun(graphics, glyph, x - dx, y - dy, 0 ^ this.spriteData[index + 4] & 0xF, dx, dy);
    }
    
    /**
     * Draws every part of glyph frame; each part record gives a frame, an offset from x, y and
     * flags. Transform bits 0x1 and 0x2 negate the x and y offsets. A part with flag 0x10 is
     * itself a glyph, drawn recursively with the transform XORed by the part's low four bits. For
     * example, with four-byte records and glyphMap[frame] equal to 10, part 1 reads bytes 44 to
     * 47.
     */
    public final void drawGlyphRun(final Graphics graphics, final int frame, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        final int count = ((this.flags & 0x800) != 0x0) ? (this.glyphPartCountBytes[frame] & 0xFF) : (this.glyphPartCounts[frame] & 0xFFFF);
        for (int part = 0; part < count; ++part) {
            int index;
            int partFlags;
            if ((this.flags & 0x400) != 0x0) {
                index = (this.glyphMap[frame] + part) * 6;
                partFlags = (this.glyphMetrics[index + 5] & 0xFF);
            }
            else {
                // Operator precedence makes this (glyphMap[frame] + part) << 2.
                index = this.glyphMap[frame] + part << 2;
                partFlags = (this.glyphMetrics[index + 3] & 0xFF);
            }
            // Frame numbers run up to 1023: byte 0 gives the low eight bits, and flag bits 0xC0
            // shifted left by 2 give 0x100 and 0x200.
            final int glyph = (this.glyphMetrics[index] & 0xFF) | (partFlags & 0xC0) << 2;
            int partX;
            int partY;
            if ((this.flags & 0x400) != 0x0) {
                if ((transform & 0x1) != 0x0) {
                    partX = x - (short)((this.glyphMetrics[index + 1] & 0xFF) + ((this.glyphMetrics[index + 2] & 0xFF) << 8));
                }
                else {
                    partX = x + (short)((this.glyphMetrics[index + 1] & 0xFF) + ((this.glyphMetrics[index + 2] & 0xFF) << 8));
                }
                if ((transform & 0x2) != 0x0) {
                    partY = y - (short)((this.glyphMetrics[index + 3] & 0xFF) + ((this.glyphMetrics[index + 4] & 0xFF) << 8));
                }
                else {
                    partY = y + (short)((this.glyphMetrics[index + 3] & 0xFF) + ((this.glyphMetrics[index + 4] & 0xFF) << 8));
                }
            }
            else {
                if ((transform & 0x1) != 0x0) {
                    partX = x - this.glyphMetrics[index + 1];
                }
                else {
                    partX = x + this.glyphMetrics[index + 1];
                }
                if ((transform & 0x2) != 0x0) {
                    partY = y - this.glyphMetrics[index + 2];
                }
                else {
                    partY = y + this.glyphMetrics[index + 2];
                }
            }
            if ((partFlags & 0x10) != 0x0) {
                this.drawGlyphRun(graphics, glyph, partX, partY, transform ^ partFlags & 0xF, offsetX, offsetY);
            }
            else {
                // A mirrored frame moves left by its width, and a flipped one up by its height, so
                // it covers the mirror image of its unflipped area around the origin.
                if ((transform & 0x1) != 0x0) {
                    partX -= (this.charWidths[glyph] & 0xFF);
                }
                if ((transform & 0x2) != 0x0) {
                    partY -= (this.charHeights[glyph] & 0xFF);
                }
                // While GameState.drawingCharacter is set, parts are replaced by frames of other
                // sprites in GameActor.sprites, chosen by glyph range. drawStats picks the sprite
                // variants and palettes, and drawStats[1] times 16 is added as a palette base.
                // drawStats[0] equal to 0 selects the first table of ranges and indexes; any other
                // value selects the second. For example, with drawStats[0] at 0, glyph 4 draws
                // frame 1 of sprite 42 + bodyOffsetsA[drawStats[4] * 2].
                if (GameState.drawingCharacter) {
                    // parts are taken from the character body sprites
                    final int paletteBase = GameState.drawStats[1] << 4;
                    if (GameState.drawStats[0] == 0) {
                        if (glyph >= 0 && glyph < 3) {
                            // The borrowed sprite's currentPalette stays changed after the draw.
                            GameActor.sprites[36 + GameState.drawStats[2]].currentPalette = GameState.drawStats[3] + paletteBase;
                            GameActor.sprites[36 + GameState.drawStats[2]].drawImageRegion(graphics, glyph, partX, partY, transform ^ partFlags & 0xF);
                        }
                        else if (glyph >= 3 && glyph < 6) {
                            GameActor.sprites[42 + GameState.bodyOffsetsA[GameState.drawStats[4] << 1]].currentPalette = GameState.drawStats[5] + paletteBase;
                            GameActor.sprites[42 + GameState.bodyOffsetsA[GameState.drawStats[4] << 1]].drawImageRegion(graphics, glyph - 3, partX, partY, transform ^ partFlags & 0xF);
                        }
                        else if (glyph >= 6 && glyph < 19) {
                            GameActor.sprites[48 + GameState.bodyOffsetsA[(GameState.drawStats[4] << 1) + 1]].currentPalette = GameState.drawStats[5] + paletteBase;
                            GameActor.sprites[48 + GameState.bodyOffsetsA[(GameState.drawStats[4] << 1) + 1]].drawImageRegion(graphics, glyph - 6, partX, partY, transform ^ partFlags & 0xF);
                        }
                        else if (glyph >= 19 && glyph < 27) {
                            GameActor.sprites[54 + GameState.drawStats[6]].currentPalette = GameState.drawStats[7] + paletteBase;
                            GameActor.sprites[54 + GameState.drawStats[6]].drawImageRegion(graphics, glyph - 19, partX, partY, transform ^ partFlags & 0xF);
                        }
                        else if (glyph >= 27 && glyph < 31) {
                            GameActor.sprites[32].currentPalette = paletteBase;
                            GameActor.sprites[32].drawImageRegion(graphics, glyph - 27, partX, partY, transform ^ partFlags & 0xF);
                        }
                        else if (glyph >= 31) {
                            // Glyph 63 here, and 69 in the other table, draws frame 0 of sprite 9
                            // instead.
                            if (glyph == 63) {
                                GameActor.sprites[9].drawImageRegion(graphics, 0, partX, partY, transform ^ partFlags & 0xF);
                            }
                            else {
                                GameActor.sprites[33].drawImageRegion(graphics, glyph - 31, partX, partY, transform ^ partFlags & 0xF);
                            }
                        }
                    }
                    else if (glyph >= 0 && glyph < 3) {
                        GameActor.sprites[60 + GameState.drawStats[2]].currentPalette = GameState.drawStats[3] + paletteBase;
                        GameActor.sprites[60 + GameState.drawStats[2]].drawImageRegion(graphics, glyph, partX, partY, transform ^ partFlags & 0xF);
                    }
                    else if (glyph >= 3 && glyph < 7) {
                        GameActor.sprites[65 + GameState.bodyOffsetsB[GameState.drawStats[4] << 1]].currentPalette = GameState.drawStats[5] + paletteBase;
                        GameActor.sprites[65 + GameState.bodyOffsetsB[GameState.drawStats[4] << 1]].drawImageRegion(graphics, glyph - 3, partX, partY, transform ^ partFlags & 0xF);
                    }
                    else if (glyph >= 7 && glyph < 20) {
                        GameActor.sprites[70 + GameState.bodyOffsetsB[(GameState.drawStats[4] << 1) + 1]].currentPalette = GameState.drawStats[5] + paletteBase;
                        GameActor.sprites[70 + GameState.bodyOffsetsB[(GameState.drawStats[4] << 1) + 1]].drawImageRegion(graphics, glyph - 7, partX, partY, transform ^ partFlags & 0xF);
                    }
                    else if (glyph >= 20 && glyph < 29) {
                        GameActor.sprites[75 + GameState.drawStats[6]].currentPalette = GameState.drawStats[7] + paletteBase;
                        GameActor.sprites[75 + GameState.drawStats[6]].drawImageRegion(graphics, glyph - 20, partX, partY, transform ^ partFlags & 0xF);
                    }
                    else if (glyph >= 29 && glyph < 33) {
                        GameActor.sprites[34].currentPalette = paletteBase;
                        GameActor.sprites[34].drawImageRegion(graphics, glyph - 29, partX, partY, transform ^ partFlags & 0xF);
                    }
                    else if (glyph >= 33) {
                        if (glyph == 69) {
                            GameActor.sprites[9].drawImageRegion(graphics, 0, partX, partY, transform ^ partFlags & 0xF);
                        }
                        else {
                            GameActor.sprites[35].drawImageRegion(graphics, glyph - 33, partX, partY, transform ^ partFlags & 0xF);
                        }
                    }
                }
                else {
                    this.drawImageRegion(graphics, glyph, partX, partY, transform ^ partFlags & 0xF);
                }
            }
        }
    }
    
    /**
     * Draws every record of sprite at 384, 0 with suppressCache off and drawingInternal on, so
     * each frame goes through the caching path of drawImageRegion and gets an Image. Whether
     * anything appears on screen depends on the graphics clip. Both settings are restored
     * afterwards.
     */
    public final void drawAllFrames(final Graphics graphics, final int sprite, final int x, final int y) {
        final boolean suppressCache = this.suppressCache;
        this.suppressCache = false;
        Sprite.drawingInternal = true;
        for (int i = 0; i < this.getRecordCount(sprite); ++i) {
            this.drawSprite(graphics, sprite, i, 384, 0, 0, 0, 0);
        }
        Sprite.drawingInternal = false;
        this.suppressCache = suppressCache;
    }
    
    /**
     * Draws one frame at x, y with a flip and rotate transform, using the cached Image for
     * currentPalette when there is one. Without a cached image it either blits decoded pixels
     * directly, or decodes untransformed pixels and caches an Image before drawing. The direct
     * blit happens when suppressCache is set, or outside drawAllFrames when GameState.drawStats
     * is the player's data array. Frames of zero width or height draw nothing.
     */
    private void drawImageRegion(final Graphics graphics, final int frame, int x, int y, final int transform) {
        int width = (this.charWidths[frame] & 0xFF);
        int height = (this.charHeights[frame] & 0xFF);
        if (width > 0 && height > 0) {
            Image targetImage = null;
            if (this.imageCache != null && this.imageCache[this.currentPalette] != null) {
                targetImage = this.imageCache[this.currentPalette][frame];
            }
            if (targetImage == null) {
                // This path passes transform into decodeFrame, so only the four-bit flips are
                // applied, and the result is never cached.
                if (this.suppressCache || (!Sprite.drawingInternal && GameState.drawStats == GameActor.player.data)) {
                    // draw the decoded pixels directly, clipped to the 128x160 screen
                    final int[] pixels;
                    if ((pixels = this.decodeFrame(frame, transform)) == null) {
                        return;
                    }
                    final boolean hasAlpha = this.hasAlpha;
                    int drawHeight = height;
                    int drawWidth = width;
                    int drawY = y;
                    int drawX = x;
                    final int scanLength = width;
                    if (drawX < 128 && drawX + drawWidth > 0 && drawY < 160 && drawY + drawHeight > 0) {
                        int offset = 0;
                        // A left overflow skips columns in the source: x of -5 on a 20-pixel frame
                        // gives offset 5 and width 15, drawn at column 0.
                        if (drawX <= 0) {
                            offset -= drawX;
                            drawWidth += drawX;
                            drawX = 0;
                        }
                        if (drawX + drawWidth >= 128) {
                            drawWidth = 128 - drawX;
                        }
                        if (drawY + drawHeight >= 160) {
                            drawHeight = 160 - drawY;
                        }
                        // A top overflow skips whole rows: y of -3 adds 3 * scanLength to offset.
                        if (drawY <= 0) {
                            offset -= drawY * scanLength;
                            drawHeight += drawY;
                            drawY = 0;
                        }
                        try {
                            // drawRGB failures are swallowed, and the frame is simply not drawn.
                            graphics.drawRGB(pixels, offset, scanLength, drawX, drawY, drawWidth, drawHeight, hasAlpha);
                            return;
                        }
                        catch (Exception ex) {
                            return;
                        }
                    }
                    return;
                }
                final int[] decodeFrame2;
                if ((decodeFrame2 = this.decodeFrame(frame, 0)) == null) {
                    return;
                }
                if (this.imageCache == null) {
                    // The cache is sized by paletteCache (80 rows) when it exists, otherwise by
                    // the number of file palettes, so currentPalette must be below that count.
                    this.imageCache = new Image[(this.paletteCache != null) ? this.paletteCache.length : this.palettes.length][];
                }
                if (this.imageCache[this.currentPalette] == null) {
                    this.imageCache[this.currentPalette] = new Image[this.frameCount];
                }
                // The Image is built from untransformed pixels, so one cached image serves every
                // transform through drawRegion.
                targetImage = (this.imageCache[this.currentPalette][frame] = Image.createRGBImage(decodeFrame2, width, height, this.hasAlpha));
            }
            int srcX = 0;
            int srcY = 0;
            int maxWidth;
            int maxHeight;
            // Manual clipping limit: 128 by 160 normally, or the canvas width and the canvas plus
            // banner height while GameState.renderingActors is set.
            if (!GameState.renderingActors) {
                maxWidth = 128;
                maxHeight = 160;
            }
            else {
                maxWidth = GameState.canvasWidth;
                maxHeight = GameState.canvasHeight + GameState.bannerHeight;
            }
            // Frames wholly outside the graphics clip rectangle are skipped before any region
            // work.
            if (x + width > graphics.getClipX() && y + height > graphics.getClipY() && x < graphics.getClipX() + graphics.getClipWidth() && y < graphics.getClipY() + graphics.getClipHeight()) {
                // An untransformed frame is drawn whole and left to the Graphics clip.
                if (transform == 0) {
                    graphics.drawImage(targetImage, x, y, 0);
                    return;
                }
                // For a mirrored frame, the part cut off at the left of the screen is the right
                // part of the source, so srcX stays 0 and only the width shrinks. Unmirrored, srcX
                // skips the hidden columns.
                if (x < 0) {
                    if ((transform & 0x1) != 0x0) {
                        width -= 0 - x;
                        x = 0;
                    }
                    else {
                        width -= 0 - x;
                        srcX = 0 - x;
                        x = 0;
                    }
                }
                // A mirrored overflow on the right trims the start of the source: maxWidth 128, x
                // 120 and width 20 give srcX 12 and width 8.
                if (x + width > maxWidth) {
                    if ((transform & 0x1) != 0x0) {
                        srcX = width - (maxWidth - x);
                        width -= srcX;
                    }
                    else {
                        width = maxWidth - x;
                    }
                }
                if (y < 0) {
                    height -= 0 - y;
                    srcY = 0 - y;
                    y = 0;
                }
                if (y + height > maxHeight) {
                    height = maxHeight - y;
                }
                // The bits map to MIDP Sprite transforms: 0x1 alone gives TRANS_MIRROR (2), 0x2
                // alone TRANS_MIRROR_ROT180 (1), and both TRANS_ROT180 (3). Adding 0x4 gives
                // TRANS_MIRROR_ROT90 (7), TRANS_MIRROR_ROT270 (4) and TRANS_ROT270 (6), and 0x4
                // alone gives TRANS_ROT90 (5). Anchor 0 draws from the top-left.
                if ((transform & 0x1) != 0x0) {
                    if ((transform & 0x2) != 0x0) {
                        if ((transform & 0x4) != 0x0) {
                            graphics.drawRegion(targetImage, srcX, srcY, width, height, 6, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(targetImage, srcX, srcY, width, height, 3, x, y, 0);
                    }
                    else {
                        if ((transform & 0x4) != 0x0) {
                            graphics.drawRegion(targetImage, srcX, srcY, width, height, 7, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(targetImage, srcX, srcY, width, height, 2, x, y, 0);
                    }
                }
                else {
                    if ((transform & 0x2) != 0x0) {
                        if ((transform & 0x4) != 0x0) {
                            graphics.drawRegion(targetImage, srcX, srcY, width, height, 4, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(targetImage, srcX, srcY, width, height, 1, x, y, 0);
                    }
                    else {
                        if ((transform & 0x4) != 0x0) {
                            graphics.drawRegion(targetImage, srcX, srcY, width, height, 5, x, y, 0);
                            return;
                        }
                        graphics.drawRegion(targetImage, srcX, srcY, width, height, 0, x, y, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Selects the palette row for later decodes and cache lookups; the value is not checked
     * against the number of rows.
     */
    public final void setPalette(final int currentPalette) {
        this.currentPalette = currentPalette;
    }
    
    /**
     * Returns the height of frame 1 as an unsigned value.
     */
    public final int getCharHeight(final int frame) {
        return this.charHeights[1] & 0xFF;
    }
    
    /**
     * Fills array with left, top, right and bottom in units with 8 fractional bits, since frame
     * sizes are shifted left by 8. A 10-pixel-wide frame gives right = x + 2560, so x and y are
     * expected in the same units.
     */
    public final void computeBounds(final int[] array, final int frame, final int x, final int y) {
        array[0] = x;
        array[1] = y;
        array[2] = x + ((this.charWidths[frame] & 0xFF) << 8);
        array[3] = y + ((this.charHeights[frame] & 0xFF) << 8);
    }
    
    /**
     * Fills array with the hit box of glyph frame from glyphOffsets, in the same 8-fractional-bit
     * units, mirrored around the origin when transform bit 0x1 or 0x2 is set. Example box x of -2
     * and width 6: unflipped, the left edge is x - 512, 2 pixels left. Mirrored, dx becomes 4, so
     * the box spans from 4 pixels left to 2 pixels right.
     */
    public final void computeHitBox(final int[] array, final int frame, final int x, final int y, final int transform, final int offsetX, final int offsetY) {
        int index = frame << 2;
        final byte boxX = this.glyphOffsets[index++];
        final byte boxY = this.glyphOffsets[index++];
        final int boxWidth = this.glyphOffsets[index++] & 0xFF;
        final int boxHeight = this.glyphOffsets[index] & 0xFF;
        int dx;
        if ((transform & 0x1) != 0x0) {
            dx = 0 + (boxX + boxWidth);
        }
        else {
            dx = 0 - boxX;
        }
        int dy;
        if ((transform & 0x2) != 0x0) {
            dy = 0 + (boxY + boxHeight);
        }
        else {
            dy = 0 - boxY;
        }
        array[0] = x - (dx << 8);
        array[1] = y - (dy << 8);
        array[2] = array[0] + (boxWidth << 8);
        array[3] = array[1] + (boxHeight << 8);
    }
    
    /**
     * A fixed box in 8-fractional-bit units that needs no glyph data: 20 pixels wide starting 10
     * left of x, and 55 pixels tall starting 50 above y.
     */
    public static void setDefaultBounds(final int[] array, final int x, final int y) {
        array[0] = x - 2560;
        array[1] = y - 12800;
        array[2] = array[0] + 5120;
        array[3] = array[1] + 14080;
    }
    
    /**
     * Drops all cached Images; drawImageRegion rebuilds them on demand while pixel data and
     * palettes remain.
     */
    public final void clearImages() {
        this.imageCache = null;
    }
}
