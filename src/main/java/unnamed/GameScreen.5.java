package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Runnable {

    protected byte[] tileFlags;

    protected byte[] tileTypes;

    protected int[] ticks;

    protected Sprite[] sprites2;

    protected int[] itemIds;

    protected int[] itemCounts2;

    protected byte[] bufferC;

    protected int[] entryDataOffset;

    protected int[] dropRates;

    protected boolean[] blockedX;

    protected boolean[] blockedFlags;

    protected int[] cellWidths;

    protected int[] cellHeights;

    protected int[] curX2;

    protected int[] curY2;

    protected int mirrorBase;

    protected byte[] mirrorTiles;

    protected byte[] mirrorFlags;

    private boolean paused;

    private int[] children;

    private boolean accelerating;

    private boolean hidden;

    private boolean penetrate;

    private boolean firing;

    private int animFrame;

    private int helpScrollTarget;

    private int helpScrollPos;

    private char[][] labels;

    private Sprite font;

    private Sprite numberFont;

    Sprite[] bullets;

    int bossWeakTile;

    char[][] helpLines;

    int[] rowStarts;

    boolean[] drawn;

    int[] delays;

    int[] states;

    int currentIndex;

    int[] laneCountA;

    boolean cursorVisible;

    int currentIndex2;

    int[] activeIndex;

    int[] frameDurations;

    int[] entryMirrored;

    Sprite cursor;

    /**
     * Builds the count, a text entry, the name cut to six characters, another text entry and the
     * total into one label.
     */
    private char[] formatLabel(int count, char[] name, int total) {
        StringBuffer label = new StringBuffer();
        label.append(count);
        label.append(getText(104, helpLines, 1));
        label.append(" ");
        StringBuffer shortName = new StringBuffer();
        // names longer than six characters are cut and get a suffix
        if (name.length > 6) {
            shortName.append(name, 0, 6);
            shortName.append(getText(25, labels, 0));
        } else if (name.length > 0) {
            shortName.append(name, 0, name.length);
        }
        label.append(shortName.toString().toCharArray());
        label.append(" ");
        label.append(getText(103, helpLines, 1));
        label.append(" ");
        label.append(total);
        return label.toString().toCharArray();
    }

    protected final void drawBadge(Graphics graphics, int x, int y, int value) {
        cursor.draw(graphics, x, y);
        int extraY;
        if (cursor.mode != 8) {
            extraY = 0;
        } else {
            extraY = 3;
        }
        // The value is drawn one and a half font heights above y, and 3 pixels lower when the
        // cursor mode is 8.
        numberFont.draw(graphics, new String(new StringBuffer().append("").append(value).toString()).toCharArray(), 0, 1, x + 1,
                y - numberFont.getHeight() - (numberFont.getHeight() >> 1) - 1 + extraY, 17);
    }

    public final void drawTitlePair(Graphics graphics, char[] leftText, char[] rightText) {
        int top = getAvailableHeight();
        graphics.setColor(16777215);
        if (leftText != null) {
            // The left box starts an eighth of the width off screen, so a quarter-width frame
            // shows only its right part; the text is centred at a sixteenth of the width.
            drawFrame(graphics, -baseWidth >> 3, top, baseWidth >> 2, getFontAdvance(), false);
            font.draw(graphics, leftText, 0, leftText.length, baseWidth >> 4, top + 3, 17);
        }

        if (rightText != null) {
            // The right box mirrors the left one, running an eighth of the width past the right
            // edge.
            drawFrame(graphics, baseWidth - (baseWidth >> 2) + (baseWidth >> 3), top, baseWidth >> 2, getFontAdvance(), false);
            font.draw(graphics, rightText, 0, rightText.length, baseWidth - (baseWidth >> 4), top + 3, 17);
        }

    }

    // with a null graphics only the resulting bottom y is computed
    protected final int drawTextBox(Graphics graphics, char[][] lines, int y) {
        // The box begins one font height below y and is one line taller than the text, leaving
        // half a line of margin above and below.
        int boxTop = y + getFontHeight();
        int boxWidth = getMinBoundY();
        int boxHeight = (lines.length + 1) * getFontHeight();
        if (graphics != null) {
            drawFrame(graphics, baseWidth - boxWidth >> 1, boxTop, boxWidth, boxHeight, false);
        }

        int line = 0;
        int lineY = boxTop + (getFontHeight() >> 1);
        while (line < lines.length) {
            if (graphics != null) {
                font.draw(graphics, lines[line], 0, lines[line].length, baseWidth >> 1, lineY, 17);
            }

            line++;
            lineY += getFontHeight();
        }

        // The returned y is the box bottom, so callers can stack boxes.
        return lineY + (getFontHeight() >> 1);
    }

    /**
     * Draws at most maxLines lines starting at firstLine and returns the y below the last drawn
     * line, each line taking the font height plus 3 pixels.
     */
    protected final int drawLines(Graphics graphics, Sprite textFont, char[][] lines, int x, int y, int width, int firstLine, int maxLines, boolean centered) {
        int lineCount = lines.length;
        int drawnLines = 0;

        while (firstLine < lineCount && drawnLines < maxLines) {
            int lineX;
            if (centered) {
                lineX = x + (width - textFont.measureText(lines[firstLine], 0, lines[firstLine].length) >> 1);
            } else {
                lineX = x;
            }

            ++drawnLines;
            textFont.draw(graphics, lines[firstLine], 0, lines[firstLine].length, lineX, y, 20);
            y += textFont.getHeight() + 3;
            ++firstLine;
        }

        return y;
    }

    protected final void drawLayer(Graphics graphics, int group, int offset) {
        int layer = frameDurations[group] + offset;
        int tileset = dropRates[layer];
        int originX = curX2[layer];
        int originY;
        if (entryMirrored[layer] != 3) {
            originY = curY2[layer];
        } else {
            // Transform 3 takes its vertical origin from getXOffset instead of the layer's stored
            // y.
            originY = getXOffset();
        }

        boolean repeatX = blockedX[layer];
        boolean repeatY = blockedFlags[layer];
        int columns = cellWidths[layer];
        int rows = cellHeights[layer];
        int tileWidth = itemIds[tileset];
        int tileHeight = itemCounts2[tileset];
        // Integer division truncates toward zero, so a negative offset is stepped one more tile
        // left to keep the first column at or before the view edge; an exact multiple also steps
        // back, which only adds a spare column.
        int firstColumn = (laneCountA[currentIndex] - originX) / tileWidth;
        if (firstColumn < 0) {
            --firstColumn;
        }

        int firstRow = (getLeft() - originY) / tileHeight;
        if (firstRow < 0) {
            --firstRow;
        }

        // Two extra tiles cover the partial tiles at both edges; with a view 100 wide and tiles 16
        // wide, 100 / 16 + 2 = 8 columns are walked.
        int lastColumn = firstColumn + (getSizeX() / tileWidth + 2) - 1;
        int lastRow = firstRow + (getSizeY() / tileHeight + 2) - 1;
        // layers that do not repeat are clamped to their own size
        if (!repeatX) {
            if (firstColumn < 0) {
                firstColumn = 0;
            }

            if (lastColumn >= columns) {
                lastColumn = columns - 1;
            }
        }

        if (!repeatY) {
            if (firstRow < 0) {
                firstRow = 0;
            }

            if (lastRow >= rows) {
                lastRow = rows - 1;
            }
        }

        // After clamping, a layer wholly outside the view gives zero or fewer rows or columns, and
        // the loops then draw nothing.
        int visibleRows = lastRow - firstRow + 1;
        int visibleColumns = lastColumn - firstColumn + 1;
        // The mirror table is applied only when this layer uses the same tileset as the group's
        // active layer.
        boolean mirrored = dropRates[layer] == dropRates[activeIndex[group]];

        int row = 0;
        int drawY = firstRow * tileHeight + originY - getXOffset();

        while (row < visibleRows) {
            int drawX = firstColumn * tileWidth + originX - getYOffset();
            int column = 0;

            while (column < visibleColumns) {
                // Repeating layers pass cell coordinates outside the layer's size, so cellIndex
                // must accept negative and overflowing columns and rows.
                byte tile = bufferC[entryDataOffset[layer] + cellIndex(group, offset, firstColumn + column, row + firstRow)];
                // A tile value of -1 marks an empty cell and is skipped.
                if (tile != -1) {
                    byte transform = 0;
                    // tiles from mirrorBase on are replaced by a base tile and its transform
                    if (mirrored && tile >= mirrorBase) {
                        int mirrorIndex = tile - mirrorBase;
                        tile = mirrorTiles[mirrorIndex];
                        transform = mirrorFlags[mirrorIndex];
                    }

                    int width = itemIds[tileset];
                    int height = itemCounts2[tileset];
                    // Tiles are laid out row by row in the sheet; with a sheet 64 wide and
                    // 16-pixel tiles, tile 5 is taken from x 16, y 16.
                    int tilesPerRow = sprites2[tileset].image.getWidth() / width;
                    int sourceX = tile % tilesPerRow * width;
                    sprites2[tileset].draw(graphics, sourceX, tile / tilesPerRow * height, width, height, transform, drawX, drawY);
                }

                ++column;
                drawX += tileWidth;
            }

            ++row;
            drawY += tileHeight;
        }

    }

    protected final int findTileAt(int mask, int x, int y, int width, int height, int excluded, int start) {
        int group = currentIndex2;
        int count = totalPad(group);
        int index = Math.max(start, rowStarts[group]);

        // Only entries of the current group are searched, from the later of start and the group's
        // first entry, so start resumes a search after an earlier hit.
        while (index < rowStarts[group] + count) {
            // Entries with flag bit 4 set are never returned by this loop, whatever the mask.
            if (index != excluded && (tileFlags[index] & mask) != 0 && (tileFlags[index] & 4) != 4
                    && BaseCanvas.rectsOverlap(cellLeft(index), cellTop(index), cellLeft(index) + getPadding(index), cellTop(index) + getSpacing(index), x, y, x + width, y + height)) {
                return index;
            }

            ++index;
        }

        // the last entry is checked apart from the current group
        index = tileFlags.length - 1;
        // The last entry also needs flag bit 2 and a slot value other than 6, and is tested even
        // when it lies outside the current group.
        if (index != excluded && (tileFlags[index] & mask) != 0 && (tileFlags[index] & 2) == 2 && getSlotValue(index) != 6
                && BaseCanvas.rectsOverlap(cellLeft(index), cellTop(index), cellLeft(index) + getPadding(index), cellTop(index) + getSpacing(index), x, y, x + width, y + height)) {
            return index;
        } else {
            // -1 means no entry overlapped the rectangle.
            return -1;
        }
    }

    public final int findObjectAt(int cellX, int cellY, int x1, int y1, int x2, int y2) {
        int group = currentIndex2;
        int count = totalPad(group);

        for (int index = rowStarts[group]; index < rowStarts[group] + count; ++index) {
            if (tileTypes[index] != 31 && tileTypes[index] != 92) {
                continue;
            }

            // positions are fixed-point, 40960 per cell
            if (cellLeft(index) / 40960 != cellX || cellTop(index) / 40960 != cellY) {
                continue;
            }

            // The two corners may come in either order; they are sorted into a left, top, right,
            // bottom box before the overlap test.
            int left = x1 < x2 ? x1 : x2;
            int top = y1 < y2 ? y1 : y2;
            int right = x1 > x2 ? x1 : x2;
            int bottom = y1 <= y2 ? y2 : y1;
            // The box is compared in coordinates local to the cell, 0 to 40960 on each axis.
            if (BaseCanvas.rectsOverlap(left, top, right, bottom, 0, 0, 40960, 40960)) {
                // Returns 0 for type 31, 1 for type 92, and -1 when no matching object in that
                // cell overlaps.
                if (tileTypes[index] != 31) {
                    return 1;
                }

                return 0;
            }
        }

        return -1;
    }

}
