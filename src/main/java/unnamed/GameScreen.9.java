package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: loading screens, dialogs, the results panel and the
 * play field are all drawn from here depending on the current state.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    static int frameCounter;
    protected byte[] tileFlags;
    protected int[] nodeValues;
    protected int[] nodeStates;
    protected int currentMode;
    private boolean active;
    private int position;
    private int[] positions;
    private int[] buffer;
    private int counter;
    private int step;
    private int elapsed;
    private boolean ready;
    private boolean[] flags;
    private int[] offsets;
    private short[][] tileGrid;
    private boolean loaded;
    private boolean moving;
    private boolean needsRedraw;
    private boolean stopped;
    private int waitTicks;
    private boolean paused;
    private int direction;
    private int anchorX;
    private int anchorY;
    private int pendingAction;
    private int pendingValue;
    private boolean running;
    private int bonusCounter;
    private char[] labelChars;
    private char[] bottomText;
    private Image logoImage;
    private Image backImage;
    private char[][] labels;
    private Sprite font;
    private Image backgroundImage;
    public boolean compactMode;
    public boolean replayMode;
    Sprite[] sprites;
    int[] hitCounts;
    int[] timers;
    int[] itemOffsets;
    int selectedSlot;
    Sprite focusSprite;
    boolean hasSelection;
    boolean[] visited;
    Image backgroundImage2;
    char[][] bannerLines;
    Sprite focusSprite2;
    int[] columnX;
    int[] columnY;
    int originOffset;
    boolean[] doneFlags;
    int bannerY;
    boolean[] enabledKeys;
    int gapSize;
    int[] progressValues;
    int gameMode;
    char[][] creditLines;
    boolean bombActive;
    int[] pathX;
    int[] pathY;
    boolean charged;
    int accum;
    char[][] titleLines;
    char[][] labelsPrimary;
    char[][] labelsSecondary;
    char[][] buttonLabels;
    char[][] errorLines;
    char[][] ammoText;
    char[][] infoLines;
    char[][] extraLines;
    char[][] levelLabels;
    char[][] recordLines;
    char[][] comboLabels;
    char[][] hintLabels;
    boolean hasTopRule;
    boolean charging2;
    int chargeLevel;
    int barHeight;
    int comboStep;
    int[] levelIndexes;
    Sprite cursor;
    int resultType;

    public final void render(Graphics g) {
        try {
        int topValue = getTopValue();
        switch (topValue) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12: {
                if (topValue == 2 || topValue == 1) {
                    if (topValue == 1) {
                        // Title screen: white backdrop with a centred image.
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, width, height);
                        if (backgroundImage != null) {
                            g.drawImage(backgroundImage,
                                    (width >> 1) - (backgroundImage.getWidth() >> 1),
                                    (height >> 1) - (backgroundImage.getHeight() >> 1),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    // All other states: painted solid black.
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                }
                // getLoadProgress() is treated as a 12-bit fixed-point fraction, where 4096 means
                // full.
                int comboScaled = getLoadProgress();
                // -4096 means there is no progress to show.
                if (comboScaled != -4096) {
                    // Percentages are scaled by 1000 to keep precision in integer maths. For a
                    // height of 320, scale = 3200 and topY = 85% of the height = 272.
                    int scale = (height * 1000) / 100;
                    int topY = (85 * scale) / 1000;
                    if (topValue != 1) {
                        char[] boardName = topValue != 10
                                ? lookupText(23, labels, 0)
                                : lookupText(22, labels, 0);
                        drawPanel(g, 0, topY - slotOffset(1),
                                width, getFontAdvance(), false);
                        g.setColor(0);
                        font.drawChars(g, boardName, 0,
                                boardName.length,
                                (width >> 1) - (font.charsWidth(boardName, 0,
                                        boardName.length) >> 1),
                                topY - font.getHeight(), 0x14);
                    }
                    // Empty bar outline + filled progress rectangle.
                    int barMarginY = 3;
                    int widthScale = (width * 1000) / 100;
                    // The bar starts at 15% of the width, spans 70% of it, and is 4% of the height
                    // tall. With a width of 240 and a height of 320, that gives x = 36, a width of
                    // 168 and a height of 12.
                    int boardX = (15 * widthScale) / 1000;
                    int boardWidth = (70 * widthScale) / 1000;
                    int boardHeightPx = (scale << 2) / 1000;
                    if (topValue == 1) {
                        // White background + black outline on title.
                        g.setColor(0);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawRect(boardX, topY + barMarginY,
                            boardWidth, boardHeightPx);
                    // Filled portion grows with the 12-bit fixed-point progress.
                    g.setColor(11206665);
                    g.fillRect(boardX + 2, topY + 2 + barMarginY,
                            Sprite.mulFixed((boardWidth - 3) << 12, comboScaled) >> 12,
                            boardHeightPx - 3);
                    // Returning here skips drawTitlePair, so progress screens show no soft-key
                    // labels.
                    return;
                }
                break;
            }
            case 5: // Modal dialog overlay.
            case 6:
            case 7:
            case 13: {
                // dialogType is captured once, so every row in this frame uses the same row style.
                Sprite dialog = currentDialog;
                int q = dialogType;
                g.setClip(0, 0, width, height);
                switch (dialog.getKind()) {
                    case -10:
                    case -3: {
                        // Caption plus one scrollable text block in the middle.
                        int captionEndY = 0;
                        drawDialogBackground(g);
                        if (dialog.getCaption() != null) {
                            captionEndY = drawTextBox(g, dialog.getCaption(), 0);
                        }
                        int listHeight = (dialog.getItems()[0].length
                                <= getVisibleRows())
                                  ? dialog.getItems()[0].length * getFontHeight() - 3
                                  : getVisibleRows() * getFontHeight() - 3;
                        // The text block is centred vertically within bannerY.
                        int listY = (bannerY - listHeight) >> 1;
                        drawPanel(g, 0, listY - 3, width, listHeight + 6, false);
                        // The clip is 1 px shorter than the panel, so text cannot draw over its
                        // lower border.
                        g.setClip(0, listY - 3, width, listHeight + 6 - 1);
                        drawTextBlock(g, font, dialog.getItems()[0], 0, listY,
                                width, getScrollRow(), getVisibleRows(), true);
                        g.setClip(0, 0, width, height);
                        // Scroll arrows above and below the text.
                        int labelStringW = font.charsWidth(labelChars, 0, labelChars.length);
                        int labelX = (width - labelStringW) >> 1;
                        int bannerTopY = bannerY - font.getHeight() + captionEndY;
                        if (!isAtTop()) {
                            drawPanel(g, labelX - 3, captionEndY,
                                    labelStringW + 6, font.getHeight(), false);
                            font.drawChars(g, labelChars, 0, labelChars.length,
                                    labelX, captionEndY, 0x14);
                        }
                        if (!isAtBottom()) {
                            drawPanel(g, labelX - 3, bannerTopY,
                                    labelStringW + 6, font.getHeight() + 1, false);
                            font.drawChars(g, bottomText, 0, bottomText.length,
                                    labelX, bannerTopY, 0x14);
                        }
                        drawTitlePair(g, (char[]) leftLabel, (char[]) rightLabel);
                        return;
                    }
                    case -9:
                    case -8:
                    case -5:
                    case -4:
                    case -2: {
                        int captionEndY = 0;
                        drawDialogBackground(g);
                        if (dialogMode != 6 && dialogMode != 4 &&
                                dialogMode != 5) {
                            if (dialogMode != 1 && dialogMode != 2) {
                                return;
                            }
                            // Caption plus as many item panels as fit
                            // above the dialog's lower edge.
                            int captionEndY2 =
                                    drawTextBox(null,
                                            dialog.getCaption(),
                                            0);
                            // captionH is 0 while the caption ends above dialogBottom, and
                            // otherwise the non-positive overlap. The item panels below are drawn
                            // only in the first case.
                            int captionH;
                            if (dialogBottom > captionEndY2) {
                                captionH = 0;
                            } else {
                                captionH =
                                        dialogBottom - captionEndY2;
                            }
                            if (dialogBottom > captionEndY2) {
                                int headerH =
                                        captionEndY2 + getFontHeight();
                                int panelW = getPanelWidth();
                                // This counts in k how many leading items fit between the header
                                // and dialogBottom. Each item costs its slot height plus 3, and
                                // the +3 start allows the last gap to run over.
                                int fitH = dialogBottom
                                        - headerH + 3;
                                int k = 0;
                                for (int i = 0;
                                        i < dialog.getItems().length;
                                        i++) {
                                    fitH -= slotOffset(dialog.getItems()[i].length) + 3;
                                    if (fitH < 0) break;
                                    k++;
                                }
                                // The first item that does not fit is
                                // drawn against the lower edge.
                                if (k != dialog.getItems().length) {
                                    // Here k is less than the item count, so item k exists. It is
                                    // drawn flush against dialogBottom, and any later items are
                                    // not drawn at all.
                                    int startY = dialogBottom
                                            - slotOffset(dialog.getItems()[k].length);
                                    int y = startY + 3;
                                    drawPanel(g,
                                            ((width - panelW) >> 1),
                                            startY,
                                            panelW,
                                            slotOffset(dialog.getItems()[k].length),
                                            false);
                                    for (int i = 0;
                                            i < dialog.getItems()[k].length;
                                            i++) {
                                        font.drawChars(g,
                                                dialog.getItems()[k][i],
                                                0,
                                                dialog.getItems()[k][i].length,
                                                width >> 1,
                                                y, 0x11);
                                        y += font.getHeight();
                                    }
                                }
                                // Fitting items, top-down.
                                for (int i = 0; i < k; i++) {
                                    drawPanel(g,
                                            ((width - panelW) >> 1),
                                            headerH,
                                            panelW,
                                            slotOffset(dialog.getItems()[i].length),
                                            false);
                                    // Text sits 3 px below the panel top, and the next panel
                                    // starts 6 px below the last text line.
                                    headerH += 3;
                                    for (int j = 0;
                                            j < dialog.getItems()[i].length;
                                            j++) {
                                        font.drawChars(g,
                                                dialog.getItems()[i][j],
                                                0,
                                                dialog.getItems()[i][j].length,
                                                width >> 1,
                                                headerH, 0x11);
                                        headerH += font.getHeight();
                                    }
                                    headerH += 6;
                                }
                            }
                            // Draw the caption last so it overlays the panels.
                            drawTextBox(g, dialog.getCaption(), captionH);
                            return;
                        }
                        if (dialog.getCaption() != null) {
                            captionEndY = drawTextBox(g,
                                            dialog.getCaption(),
                                            0);
                        }
                        if (dialog.getItems() != null) {
                            // Scrollable item list below the caption.
                            int viewH = getContentBottom()
                                    - captionEndY
                                    - getFontHeight();
                            int footerH;
                            if (dialog.getKind() != -9) {
                                footerH = 0;
                            } else {
                                footerH = getFontAdvance();
                            }
                            int listH = viewH - footerH;
                            int viewportTop = captionEndY
                                    + getFontHeight();
                            // Integer division, so a partial last row is not counted when deciding
                            // whether the list needs scrolling.
                            int rowsPerPanel = listH / getFontAdvance();
                            int topArrowY = captionEndY + 3;
                            boolean needUp = false;
                            boolean needDown = false;
                            int itemCount = dialog.getItemCount();
                            int viewportH;
                            if (dialog.getKind()
                                    != -9) {
                                viewportH = getContentBottom() - 3
                                        - viewportTop;
                            } else {
                                viewportH = bannerY;
                            }
                            int scrollExpr;
                            if (dialog.getKind() != -8 &&
                                    dialog.getKind() != -9) {
                                if (itemCount > rowsPerPanel) {
                                    // Keep the selected row near the middle.
                                    int scrollMaxRows =
                                            ((int[]) dialog.params[0])[7];
                                    needDown = true;
                                    needUp = true;
                                    if (getFontAdvance()
                                            * scrollMaxRows
                                            > (listH >> 1)) {
                                        // The scroll is the smaller of two values. The first keeps
                                        // the selected row (scrollMaxRows) near the middle of the
                                        // panel. The second is the largest scroll that still keeps
                                        // the last row inside the panel. For example, with an
                                        // advance of 20, scrollMaxRows of 10, rowsPerPanel of 6
                                        // and 12 items: scrollBy1 = 20*(10-3+1) = 160 and
                                        // scrollBy2 = 6*20 = 120, so the list moves up 120.
                                        int scrollBy1 =
                                                getFontAdvance()
                                                * (scrollMaxRows
                                                - (rowsPerPanel >> 1)
                                                + 1);
                                        int scrollBy2 =
                                                (itemCount
                                                - rowsPerPanel)
                                                * getFontAdvance();
                                        if (scrollBy1 <
                                                scrollBy2) {
                                            scrollExpr = viewportTop - scrollBy1;
                                        } else {
                                            scrollExpr = viewportTop - scrollBy2;
                                        }
                                    } else {
                                        scrollExpr = viewportTop;
                                    }
                                } else {
                                    scrollExpr = viewportTop;
                                }
                            } else {
                                // scrollTable holds 8 ints per entry. The list moves up by entry 0
                                // times entry 3 of the entry for scrollIndex.
                                int scrollExtra = (scrollIndex << 3);
                                scrollExpr = viewportTop
                                        - scrollTable[scrollExtra]
                                        * scrollTable[scrollExtra + 3];
                                if (!isAtTop()) {
                                    needUp = true;
                                }
                                if (!isAtBottom()) {
                                    needDown = true;
                                }
                            }
                            if (dialog.getKind() == -9 && needDown) {
                                // This leaves room at the bottom of the clip for the down-arrow
                                // panel.
                                viewportH -= getFontHeight() + 3;
                            }
                            g.setClip(0, viewportTop,
                                    width, viewportH);
                            int fHeightScaled = getPanelWidth();
                            for (int i = 0;
                                    i < dialog.getItems().length;
                                    i++) {
                                boolean itemAtFocus =
                                        dialog.getSelectedIndex() == i
                                        && dialog.getKind() == -2;
                                int localY;
                                // In this dialog type each row also shows an on/off label on the
                                // right. enabledKeys must have at least as many entries as there
                                // are items.
                                if (q == 22) {
                                    // Row with an on/off indicator on the right.
                                    drawPanel(g, 10,
                                            scrollExpr,
                                            width - 20,
                                            slotOffset(dialog.getItems()[i].length),
                                            itemAtFocus);
                                    char[] enableIndicator = lookupText(
                                                    27,
                                                    labels,
                                                    0);
                                    localY = scrollExpr + 3;
                                    if (enabledKeys[i]) {
                                        enableIndicator = lookupText(
                                                26,
                                                labels,
                                                0);
                                    }
                                    font.drawChars(g,
                                            enableIndicator,
                                            0,
                                            enableIndicator.length,
                                            width - 10 - 3,
                                            localY,
                                            0x18);
                                    for (int j = 0;
                                            j < dialog.getItems()[i].length;
                                            j++) {
                                        font.drawChars(g,
                                                dialog.getItems()[i][j],
                                                0,
                                                dialog.getItems()[i][j].length,
                                                25,
                                                localY,
                                                0x14);
                                        localY += font.getHeight();
                                    }
                                } else {
                                    // Generic centred row, with a badge on
                                    // the right if visited.
                                    localY = scrollExpr + 3;
                                    drawPanel(g,
                                            (width - fHeightScaled) >> 1,
                                            scrollExpr,
                                            fHeightScaled,
                                            slotOffset(dialog.getItems()[i].length),
                                            itemAtFocus);
                                    for (int j = 0;
                                            j < dialog.getItems()[i].length;
                                            j++) {
                                        font.drawChars(g,
                                                dialog.getItems()[i][j],
                                                0,
                                                dialog.getItems()[i][j].length,
                                                width >> 1,
                                                localY, 0x11);
                                        localY += font.getHeight();
                                    }
                                    // visited is indexed by item, so it must be at least as long
                                    // as the item list when q is 6.
                                    if (q == 6 &&
                                            visited[i]) {
                                        focusSprite2.drawFrame(g,
                                                8, -1,
                                                ((width + fHeightScaled)
                                                >> 1) - 15,
                                                localY);
                                    }
                                }
                                // Each next row starts 6 px below the previous row's last text
                                // line. Rows are laid out even when the clip hides them.
                                scrollExpr = localY + 6;
                            }
                            g.setClip(0, 0, width, height);
                            // Scroll arrows above and below the list.
                            int bannerStringW =
                                    font.charsWidth(labelChars,
                                            0, labelChars.length);
                            int labelX =
                                    (width - bannerStringW) >> 1;
                            int bannerTopY;
                            if (dialog.getKind()
                                    == -9) {
                                bannerTopY = viewportTop
                                        + bannerY
                                        - getFontHeight();
                            } else {
                                bannerTopY = getContentBottom();
                            }
                            if (needUp) {
                                drawPanel(g,
                                        labelX - 3,
                                        topArrowY,
                                        bannerStringW + 6,
                                        font.getHeight(),
                                        false);
                                font.drawChars(g, labelChars,
                                        0, labelChars.length,
                                        labelX,
                                        topArrowY, 0x14);
                            }
                            if (needDown) {
                                drawPanel(g,
                                        labelX - 3,
                                        bannerTopY,
                                        bannerStringW + 6,
                                        font.getHeight() + 1,
                                        false);
                                font.drawChars(g, bottomText,
                                        0, bottomText.length,
                                        labelX,
                                        bannerTopY, 0x14);
                            }
                            // Extra banner at the bottom of the screen.
                            if (dialog.getKind()
                                    == -9) {
                                int bannerPanelY = height
                                        - slotOffset(2);
                                int dsDy = bannerPanelY + 3;
                                drawPanel(g,
                                        (width
                                        - getPanelWidth())
                                        >> 1,
                                        bannerPanelY,
                                        getPanelWidth(),
                                        slotOffset(2),
                                        false);
                                // A single banner line is moved down half a font height so that it
                                // sits centred in the two-line slot.
                                if (bannerLines.length == 1) {
                                    dsDy += (font.getHeight())
                                            >> 1;
                                }
                                for (int i = 0;
                                        i < bannerLines.length;
                                        i++) {
                                    font.drawChars(g,
                                            bannerLines[i],
                                            0,
                                            bannerLines[i].length,
                                            width >> 1,
                                            dsDy, 0x111);
                                    dsDy += font.getHeight();
                                }
                            }
                        }
                        drawTitlePair(g,
                                (char[]) leftLabel,
                                (char[]) rightLabel);
                        return;
                    }
                    case -7: {
                        // White background, centred image and an optional
                        // message panel at the bottom.
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, width, height);
                        g.drawImage(backgroundImage2,
                                (width >> 1)
                                - (backgroundImage2.getWidth() >> 1),
                                (height >> 1)
                                - (backgroundImage2.getHeight() >> 1),
                                Graphics.LEFT | Graphics.TOP);
                        if (compactMode) {
                            int bannerH = font.getHeight()
                                    * dialog.getItems()[0].length + 6;
                            int bannerTop = height - bannerH;
                            if (dialog.getItems()[0][0].length > 0) {
                                drawPanel(g,
                                        0, bannerTop - 3,
                                        width, bannerH,
                                        false);
                            }
                            drawTextBlock(g, font,
                                    dialog.getItems()[0],
                                    0, bannerTop,
                                    width, getScrollRow(),
                                    getVisibleRows(),
                                    true);
                        }
                        drawTitlePair(g,
                                (char[]) leftLabel,
                                (char[]) rightLabel);
                        return;
                    }
                    case -6: {
                        // Logo and second image on black, message
                        // panel at the bottom.
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        g.drawImage(logoImage,
                                width - logoImage.getWidth() >> 1, 0,
                                Graphics.LEFT | Graphics.TOP);
                        if (backImage != null) {
                            g.drawImage(backImage,
                                    width - backImage.getWidth() >> 1,
                                    logoImage.getHeight(),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                        int dsBannerH = font.getHeight()
                                * dialog.getItems()[0].length + 6;
                        int dsBannerTop = height - dsBannerH;
                        if (dialog.getItems()[0][0].length > 0) {
                            drawPanel(g,
                                    0, dsBannerTop - 3,
                                    width, dsBannerH,
                                    false);
                        }
                        drawTextBlock(g, font,
                                dialog.getItems()[0],
                                0, dsBannerTop,
                                width, getScrollRow(),
                                getVisibleRows(),
                                true);
                        drawTitlePair(g,
                                (char[]) leftLabel,
                                (char[]) rightLabel);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 8: {
                // Results screen: scrollable text sections with numbers
                // drawn right-aligned next to them.
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                if (backImage != null) {
                    g.drawImage(backImage,
                            width - backImage.getWidth() >> 1,
                            height - backImage.getHeight() >> 1,
                            Graphics.LEFT | Graphics.TOP);
                }
                int panelW2 = getInnerWidth();
                int textX = (width - panelW2) >> 1;
                int labelW = font.charsWidth(labelChars, 0, labelChars.length);
                int labelX = ((width - labelW)) >> 1;
                int contentStartY;

                contentStartY = drawTextBox(g,
                                titleLines, 0);
                if (hasTopRule) {
                    int labelSpanY =
                            contentStartY + 3;
                    drawPanel(g,
                            labelX - 3,
                            labelSpanY,
                            labelW + 6,
                            font.getHeight(),
                            false);
                    font.drawChars(g, labelChars,
                            0, labelChars.length,
                            labelX,
                            labelSpanY, 0x14);
                }
                int panelHeight2 =
                        contentStartY
                        + getFontHeight();
                drawPanel(g,
                        ((width
                        - getInnerWidth()) >> 1)
                        - 15,
                        panelHeight2,
                        getInnerWidth()
                        + 30,
                        barHeight + 10,
                        false);
                panelHeight2 += 5;
                g.setClip(textX, panelHeight2,
                        getInnerWidth(), barHeight);
                // chargeLevel acts as a pixel scroll offset: the content starts that far above the
                // clipped panel top.
                int scrollOffset =
                        panelHeight2
                        - chargeLevel;
                // panelHeight2 now points below the panel and is used for the down-arrow position,
                // while scrollOffset keeps tracking the text.
                panelHeight2 += (barHeight + 5);
                scrollOffset = drawTextBlock(g, font,
                                labelsPrimary,
                                textX,
                                scrollOffset,
                                getInnerWidth(),
                                0,
                                labelsPrimary.length,
                                true);

                if (labelsSecondary != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    scrollOffset = drawTextBlock(g, font,
                                    labelsSecondary,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    labelsSecondary.length,
                                    false);
                }
                if (ammoText != null) {
                    scrollOffset = drawTextBlock(g, font,
                                    ammoText,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    ammoText.length,
                                    false);
                    char[] destTextChars =
                            Integer.toString(
                                    levelIndexes[0] * 0x19)
                            .toCharArray();
                    font.drawDigits(g, destTextChars,
                            0, destTextChars.length,
                            width - textX,
                            scrollOffset - 3,
                            0x28);
                }
                if (buttonLabels != null) {
                    scrollOffset = drawTextBlock(g, font,
                                    buttonLabels,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    buttonLabels.length,
                                    false);
                }
                if (infoLines != null) {
                    scrollOffset = drawTextBlock(g, font,
                                    infoLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    infoLines.length,
                                    false);
                    char[] ansSetChars =
                            Integer.toString(
                                    levelIndexes[1] * 0x0f)
                            .toCharArray();
                    font.drawDigits(g, ansSetChars,
                            0, ansSetChars.length,
                            width - textX,
                            scrollOffset - 3,
                            0x28);
                }
                if (errorLines != null) {
                    scrollOffset = drawTextBlock(g, font,
                                    errorLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    errorLines.length,
                                    false);
                }
                if (extraLines != null) {
                    scrollOffset = drawTextBlock(g, font,
                                    extraLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    extraLines.length,
                                    false);
                    char[] dest2DigitsChars =
                            Integer.toString(
                                    levelIndexes[2] * 0x14)
                            .toCharArray();
                    font.drawDigits(g, dest2DigitsChars,
                            0, dest2DigitsChars.length,
                            width - textX,
                            scrollOffset - 3,
                            0x28);
                }
                if (levelLabels != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    scrollOffset = drawTextBlock(g, font,
                                    levelLabels,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    levelLabels.length,
                                    false);
                    // The digits appear only once comboStep reaches 11, or 14 for the record and
                    // combo values below. The layout advances the same way either way.
                    if (comboStep >= 0xb) {
                        char[] dest3DigitsChars =
                                Integer.toString(
                                        levelIndexes[3])
                                .toCharArray();
                        font.drawDigits(g, dest3DigitsChars,
                                0, dest3DigitsChars.length,
                                width - textX,
                                scrollOffset,
                                0x18);
                    }
                    // The line is advanced whether or not the digits were drawn, so the later
                    // sections do not shift as comboStep grows.
                    scrollOffset = scrollOffset + (font.getHeight() + 3);
                }
                // Both arrays are needed: record lines alone are skipped.
                if (recordLines != null && comboLabels != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    scrollOffset = drawTextBlock(g, font,
                                    recordLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    recordLines.length,
                                    false);
                    if (comboStep >= 14) {
                        char[] dest3Digits2Chars =
                                Integer.toString(
                                        levelIndexes[4])
                                .toCharArray();
                        font.drawDigits(g, dest3Digits2Chars,
                                0, dest3Digits2Chars.length,
                                width - textX,
                                scrollOffset - 3,
                                0x28);
                    }
                    scrollOffset = drawTextBlock(g, font,
                                    comboLabels,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    comboLabels.length,
                                    false);
                    if (comboStep >= 14) {
                        char[] dest3Digits3Chars =
                                Integer.toString(
                                        levelIndexes[5])
                                .toCharArray();
                        font.drawDigits(g, dest3Digits3Chars,
                                0, dest3Digits3Chars.length,
                                width - textX,
                                scrollOffset - 3,
                                0x28);
                    }
                }
                if (hintLabels != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    drawTextBlock(g, font,
                            hintLabels,
                            textX,
                            scrollOffset,
                            getInnerWidth(),
                            0,
                            hintLabels.length,
                            true);
                }
                g.setClip(0, 0, width, height);
                // Down arrow below the scroll area.
                if (charging2) {
                    panelHeight2 += 3;
                    drawPanel(g,
                            labelX - 3,
                            panelHeight2,
                            labelW + 6,
                            font.getHeight(),
                            false);
                    font.drawChars(g, bottomText,
                            0, bottomText.length,
                            labelX,
                            panelHeight2, 0x14);
                }
                drawTitlePair(g,
                        (char[]) leftLabel,
                        (char[]) rightLabel);
                return;
            }
            case 9: // Gameplay surface.
                switch (gameMode) {
                    case 1: {
                        g.setClip(0, 0, width, height);
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        setMode2(0);
                        g.setClip(getOriginX(),
                                getMaxY(),
                                getSizeX(),
                                getSizeY());
                        paintLayers(g);
                        // Second pass over a black frame.
                        if (bombActive) {
                            // The second pass runs with setMode2(1) over a black area 3 px wider
                            // on every side than the play clip. The mode is then reset to 0 for
                            // the later drawing.
                            setMode2(1);
                            g.setColor(0);
                            g.fillRect(
                                    getOriginX() - 3,
                                    getMaxY() - 3,
                                    getSizeX() + 6,
                                    getSizeY() + 6);
                            g.setClip(getOriginX(),
                                    getMaxY(),
                                    getSizeX(),
                                    getSizeY());
                            paintLayers(g);
                            setMode2(0);
                        }
                        {
                            // Badges for flagged nodes, clamped to stay on screen.
                            short[] spriteAttrs =
                                    cursor.animation.getAttributes();
                            // Attributes 40 and 41 give the sprite size. Halving them lets the
                            // clamp below keep the whole badge on screen.
                            int halfW = spriteAttrs[40] >> 1;
                            int halfH = spriteAttrs[41] >> 1;
                            for (int i = 0; i < 5; i++) {
                                // The loop always visits 5 slots, so hitCounts and itemOffsets
                                // need at least 5 entries. A value of -1 marks an empty slot.
                                if (hitCounts[i] == -1) continue;
                                if ((tileFlags[hitCounts[i]] &
                                        0x10) == 0) {
                                    continue;
                                }
                                int bellX = fromFixed(
                                        getNodeX(hitCounts[i]) + (getPadding(hitCounts[i]) >> 1))
                                        - getYOffset();
                                int bellY = fromFixed(
                                        getTopValue2(hitCounts[i]))
                                        - getXOffset();
                                // Each coordinate is clamped into [half size, screen size - half
                                // size]. For example, with a width of 240 and halfW of 8, x stays
                                // within 8..232.
                                drawBadge(g,
                                        Math.max(
                                                Math.min(bellX, width - halfW),
                                                halfW),
                                        Math.max(
                                                Math.min(bellY, height - halfH),
                                                halfH),
                                        itemOffsets[i]);
                            }
                        }
                        // Cursor cross.
                        if (hasSelection) {
                            int crossIdx = selectedSlot;
                            // A selected slot holding -1 shows no cursor.
                            if (hitCounts[crossIdx] != -1) {
                                // The timer is clamped to getDelay(), so the radius shrinks from
                                // 122880 (30 << 12) down to 0. For example, at half the delay the
                                // fixed-point value is 61440, about 15 px after fromFixed.
                                // getDelay() must be non-zero, or the division throws and the
                                // frame is dropped. 122880 * getDelay() must also stay below the
                                // int limit, which means a delay under about 17476.
                                int crossTimer =
                                        Math.min(accum, getDelay());
                                int crossRadius = fromFixed(
                                        122880 * (getDelay() - crossTimer)
                                        / getDelay());
                                int cellX = fromFixed(
                                        getNodeX(hitCounts[selectedSlot]) + (getPadding(hitCounts[selectedSlot]) >> 1))
                                        - getYOffset();
                                int cellY = fromFixed(
                                        getTopValue2(hitCounts[selectedSlot]) + (getSpacing(hitCounts[selectedSlot]) >> 1))
                                        - getXOffset();
                                if (crossTimer == getDelay()) {
                                    // Cursor has arrived; blink between two frames.
                                    focusSprite.drawFrame(g,
                                        (accum - getDelay()) % 0x12c >= 0x96 ? 5 : 4,
                                        -1, cellX, cellY);
                                } else if (crossTimer != 0) {
                                    // Cursor slides in: four
                                    // corner pieces travelling
                                    // toward the centre.
                                    int frame = 0;
                                    focusSprite.drawFrame(g,
                                        frame, -1,
                                        cellX - crossRadius,
                                        cellY - crossRadius);
                                    frame = 1;
                                    focusSprite.drawFrame(g,
                                        frame, -1,
                                        cellX + crossRadius,
                                        cellY - crossRadius);
                                    frame = 2;
                                    focusSprite.drawFrame(g,
                                        frame, -1,
                                        cellX - crossRadius,
                                        cellY + crossRadius);
                                    frame = 3;
                                    focusSprite.drawFrame(g,
                                        frame, -1,
                                        cellX + crossRadius,
                                        cellY + crossRadius);
                                }
                            }
                        }
                        drawHud(g);
                        break;
                    }
                    case 2: {
                        clearScreen(g);
                        paintMenu(g);
                        break;
                    }
                    case 3: {
                        clearScreen(g);
                        paintMenu(g);
                        drawHud(g);
                        break;
                    }
                    case 4: {
                        clearScreen(g);
                        paintLayers(g);
                        int dest4Digits4Stage =
                                resultType != 3
                                        ? 0x9a
                                        : 0x9b;
                        char[][] loadingLines = {
                            lookupText(
                                dest4Digits4Stage,
                                creditLines,
                                2)
                        };
                        // Wrap the message to the screen width, centred
                        // vertically in a panel.
                        int closeStageW = width - 30;
                        char[] closeStageSrc = lookupText(
                                        0x9c,
                                        creditLines,
                                        2);
                        // The single line chosen by resultType is passed in and may be replaced by
                        // the wrapped lines of text 0x9c, fitted to the width minus 15 px on each
                        // side.
                        loadingLines =
                                BaseCanvas.wrapText(font,
                                        closeStageSrc,
                                        closeStageW,
                                        loadingLines);
                        int loadingH =
                                font.getHeight() + 3;
                        // The block is centred vertically, with each line taking the font height
                        // plus 3.
                        int loadingPanelY =
                                (height
                                - loadingH
                                * loadingLines.length) >> 1;
                        drawPanel(g, 0,
                                loadingPanelY - 3,
                                width,
                                loadingH
                                * loadingLines.length
                                + 6,
                                false);
                        drawTextBlock(g, font,
                                loadingLines,
                                0,
                                loadingPanelY,
                                width,
                                0,
                                loadingLines.length,
                                true);
                        break;
                    }
                    default:
                        break;
                }
                g.setClip(0, 0, width, height);
                // Coordinates shown in the top-right corner.
                if (replayMode && pathX != null) {
                    int guardianDigitsCol =
                            pathX[0];
                    int guardianDigitsRow =
                            pathY[0];
                    StringBuffer guardTextBuf =
                            new StringBuffer();
                    guardTextBuf.append(
                            guardianDigitsCol);
                    guardTextBuf.append(
                            ",");
                    guardTextBuf.append(
                            guardianDigitsRow);
                    char[] guardianCoordChars =
                            guardTextBuf.toString()
                            .toCharArray();
                    int guardianCoordW =
                            font.charsWidth(guardianCoordChars,
                                    0,
                                    guardianCoordChars.length);
                    g.setColor(0xFFFFFF);
                    // A white box 1 px wider on each side keeps the text readable over the play
                    // field.
                    g.fillRect(width -
                            guardianCoordW - 1, 0,
                            guardianCoordW + 2,
                            font.getHeight() + 1);
                    font.drawChars(g,
                            guardianCoordChars,
                            0,
                            guardianCoordChars.length,
                            width -
                            guardianCoordW - 1, 0,
                            0x14);
                }
                drawTitlePair(g,
                        (char[]) leftLabel,
                        (char[]) rightLabel);
                return;
            default:
                break;
        }
        return;
        } catch (Exception e) {
            return;
        }
    }

}
