package unnamed;
import java.io.DataInputStream;

public final class GameScreen extends BaseCanvas implements Runnable {
    protected int[] posY;
    protected byte[] tileFlags;
    protected byte[] tileTypes;
    protected int[] childIndex;
    protected int[] entryStarts;
    protected byte[] rawData;
    protected int[] posX;
    protected int countB;
    protected int curEntryIndex;
    protected int frameCount;
    protected byte[] bufferA2;
    protected byte[] bufferB;
    protected byte[] bufferC;
    protected int[] entryDataOffset;
    protected int[] dropRates;
    protected boolean[] blockedX;
    protected boolean[] blockedFlags;
    protected int[] cellWidths;
    protected int[] cellHeights;
    protected int[] curX2;
    protected int[] curY2;
    private boolean stateFlag;
    private int[] attackTimers;
    private int[] bufferA;
    private int extraValue;
    private int[] cursorIndexes;
    private int[] stateFlags;
    private int[] itemCounts;
    private boolean[] visited;
    private int[] flags2;
    private int[] groupSizes;
    private short[][] tileGrid;
    private int[] animFrames;
    private boolean[] activated;
    private int[] baseX;
    private int[] baseY;
    private int[] lengths;
    private int[] mapRows;
    private int[] nextIndex;
    private int questStep;
    private int elapsedTime;
    private int timer;
    private int auxCounter;
    private int auxIndex;
    private int loopStart;
    private int headerSize;
    private int bytesRead;
    public int[] frameEntryCount;
    Sprite[] sprites;
    Sprite[] bullets;
    int tickCount;
    int[] rowStarts;
    int[] bodyCount;
    int[] headCount;
    int[] keyTimers;
    int[] axisX;
    int[] axisY;
    int arraySize;
    boolean[] blockedCells;
    int[] delays;
    int[] states;
    boolean[] blocked;
    boolean[] entryReverse;
    int[] edgeLimits;
    int[] entryStamp;
    int accuracy;
    boolean hasPending;
    boolean busy;
    boolean orderStarted;
    int delayTicks;
    boolean dragFlag;
    boolean lockFlag;
    int currentIndex2;
    int[] activeIndex;
    int[] frameDurations;
    int[] entryMirrored;
    boolean allStagesDone;
    int[] enemyLevels;

    /**
     * Advances all entries of the current frame, and of the next frame when one exists, for one
     * tick of nanos time units. The frame's active entry (activeIndex) is pinned to its base
     * position. The others move by their per-axis mode.
     */
    protected final void advancePositions(int nanos) {
        // questStep is a phase counter. It grows by nanos*6433/1000 and wraps at 25735, so it
        // stays in [0, 25735) and feeds Sprite.sine for the oscillating mode.
        questStep += (nanos * 6433) / 1000;
        questStep %= 25735;
        // index of the first entry of the current frame, advanced over this frame and the next one
        int entry = frameDurations[currentIndex2];
        // The upper bound is currentIndex2+1 only while that frame exists, so the last frame is
        // never read past frameCount.
        for (int f = this.currentIndex2; f <= currentIndex2 + (((currentIndex2 + 1) < frameCount) ? 1 : 0); f++) {
            for (int i = 0; i < frameEntryCount[f]; i++, entry++) {
                if (i == activeIndex[f]) {
                    curX2[entry] = baseX[entry];
                    curY2[entry] = baseY[entry];
                } else {
                    if (nextIndex[entry] == 0) {
                        // Mode 0 ties x to getYOffset(). The product with lengths is shifted right
                        // by 12, so lengths acts as a 1/4096 fixed-point factor; a length of 4096
                        // follows the offset one to one.
                        curX2[entry] = baseX[entry] + ((getYOffset() * lengths[entry]) >> 12);
                    } else {
                        if (nextIndex[entry] == 1) {
                            // Mode 1 moves x by a constant fromFixed(lengths) every call, so the
                            // distance covered depends on how many ticks run, not on nanos.
                            curX2[entry] += fromFixed(lengths[entry]);
                        } else if (nextIndex[entry] == 4) {
                            // Mode 4 swings x around baseX with amplitude lengths, at the phase
                            // given by questStep.
                            curX2[entry] = baseX[entry] + fromFixed(Sprite.mulFixed(lengths[entry], Sprite.sine(questStep)));
                        }
                    }

                    if (entryMirrored[entry] == 0) {
                        // Horizontal and vertical offsets are crossed here: y follows getXOffset()
                        // scaled by mapRows, just as x follows getYOffset().
                        curY2[entry] = baseY[entry] + ((getXOffset() * mapRows[entry]) >> 12);
                    } else {
                        if (entryMirrored[entry] == 1) {
                            curY2[entry] += fromFixed(mapRows[entry]);
                        } else if (entryMirrored[entry] == 2) {
                            // Mode 2 falls with acceleration. mapRows is the current velocity, and
                            // it decreases by 81920*nanos/1000 per tick. The decrease only happens
                            // while the velocity is above -245760, so that value acts as a
                            // terminal speed.
                            curY2[entry] += fromFixed(mapRows[entry]);
                            if (mapRows[entry] > -245760) {
                                mapRows[entry] -= (81920 * nanos) / 1000;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a frame file. With keepRunning false, it parses the header at headerSize, sizes every
     * array, and records in bytesRead where the per-frame data starts. With keepRunning true, it
     * skips straight to bytesRead and only reloads positions, so the header pass must have run
     * once on this file before. Any exception ends the load silently, and the stream is always
     * closed.
     */
    public final void loadFrames(String fileName, boolean keepRunning) {
        int currentNum = 0;
        int fullSize = 0;
        int curIndex = 0;
        DataInputStream data;
        try {
            data = Sprite.openStream(fileName);
        } catch (Exception exception) {
            // If the file cannot be opened, nothing is changed and the method just returns.
            return;
        }
        try {
            if (!keepRunning) {
                int blocks;
                int sprites;
                int cpos;
                // bytesRead mirrors every byte consumed in the header. It must be kept in step
                // with each read below, or a later reload will skip to the wrong offset.
                this.bytesRead = this.headerSize;
                data.skip(this.headerSize);
                this.elapsedTime = data.readByte();
                this.bytesRead++;
                this.timer = data.readByte();
                this.bytesRead++;
                this.frameCount = data.readByte();
                this.bytesRead++;
                this.entryStarts = new int[this.frameCount];
                this.bufferA2 = new byte[this.frameCount];
                this.bufferB = new byte[this.frameCount];
                this.visited = new boolean[this.frameCount];
                this.tileGrid = new short[this.frameCount][];
                this.activeIndex = new int[this.frameCount];
                this.frameDurations = new int[this.frameCount];
                this.frameEntryCount = new int[this.frameCount];
                this.headCount = new int[this.frameCount];
                this.keyTimers = new int[this.frameCount];
                this.bodyCount = new int[this.frameCount];
                this.axisX = new int[this.frameCount];
                this.axisY = new int[this.frameCount];
                this.rowStarts = new int[this.frameCount];
                byte spriteCount = data.readByte();
                this.bytesRead++;
                this.cellWidths = new int[spriteCount];
                this.cellHeights = new int[spriteCount];
                this.curX2 = new int[spriteCount];
                this.curY2 = new int[spriteCount];
                this.baseX = new int[spriteCount];
                this.baseY = new int[spriteCount];
                this.entryDataOffset = new int[spriteCount];
                this.dropRates = new int[spriteCount];
                this.nextIndex = new int[spriteCount];
                this.entryMirrored = new int[spriteCount];
                this.lengths = new int[spriteCount];
                this.mapRows = new int[spriteCount];
                this.blockedX = new boolean[spriteCount];
                this.blockedFlags = new boolean[spriteCount];
                blocks = 0;
                int entries = 0;
                // Header record per frame: a visited flag, an entry count, then width and height
                // shorts for each entry. After those come up to four optional counts, a skipped
                // short, and a short giving that frame's share of rawData.
                while (blocks < this.frameCount) {
                    boolean[] zArr = this.visited;
                    boolean z = false;

                    if (data.readByte() != 0) {
                        z = true;
                    }
                    zArr[blocks] = z;
                    this.bytesRead++;
                    this.frameEntryCount[blocks] = data.readByte();
                    this.bytesRead++;
                    sprites = 0;
                    // frameDurations[f] holds the global index of frame f's first entry. Entries
                    // of all frames are numbered consecutively.
                    this.frameDurations[blocks] = curIndex;
                    while (sprites < this.frameEntryCount[blocks]) {
                        this.cellWidths[curIndex] = data.readShort();
                        this.bytesRead += 2;
                        this.cellHeights[curIndex] = data.readShort();
                        this.bytesRead += 2;
                        // entryDataOffset is the running start of the entry's cells in bufferC. An
                        // entry of width 0 still reserves one cell; for example, sizes 3x2, 0x5
                        // and 2x2 give offsets 0, 6 and 7 and a total of 11.
                        this.entryDataOffset[curIndex] = fullSize;
                        if (this.cellWidths[curIndex] != 0) {
                            fullSize += this.cellWidths[curIndex] * this.cellHeights[curIndex];
                        } else {
                            fullSize++;
                        }
                        sprites++;
                        curIndex++;
                    }
                    cpos = 0;
                    int ddOld = this.bytesRead;
                    // these counts may be missing; only the bytes actually read are counted
                    try {
                        this.headCount[blocks] = data.readByte();
                        cpos = 0 + 1;
                        this.bodyCount[blocks] = data.readByte();
                        cpos++;
                        if (blocks != 0) {
                            // This cumulative value is provisional. rowStarts is rewritten for
                            // every frame after the header loop.
                            this.rowStarts[blocks] = this.rowStarts[blocks - 1] + this.bodyCount[blocks];
                        } else {
                            this.rowStarts[blocks] = 0;
                        }
                        this.keyTimers[blocks] = data.readByte();
                        cpos++;
                        this.axisX[blocks] = data.readByte();
                        cpos++;
                    } catch (Exception e) {
                    }
                    // Only the count bytes that were actually read before a failure are added to
                    // bytesRead, so the saved offset stays exact when the record is short.
                    this.bytesRead = ddOld + cpos;
                    data.readShort();
                    this.bytesRead += 2;
                    this.entryStarts[blocks] = entries;
                    entries += data.readShort();
                    this.bytesRead += 2;
                    blocks++;
                }
                // The header pass must come before this point, because fullSize (the total cell
                // count) is only known once every entry has been read.
                readTileFlags(data);
                this.bufferC = new byte[fullSize];
                fullSize = 0;
                // Lays the per-frame object lists end to end. Each frame holds headCount +
                // bodyCount + keyTimers objects plus axisX extra slots. rowStarts becomes the
                // frame's first slot, and axisY the first of the extra slots. For example, counts
                // (2, 1, 0, 3) followed by (1, 1, 1, 0) give rowStarts 0 and 6, and axisY 3 and 9.
                for (int ddNum = 0; ddNum < this.headCount.length; ddNum++) {
                    cpos = 0 + ((this.headCount[ddNum] + this.bodyCount[ddNum]) + this.keyTimers[ddNum]);
                    this.axisY[ddNum] = fullSize + cpos;
                    cpos += this.axisX[ddNum];
                    this.rowStarts[ddNum] = fullSize;
                    fullSize += cpos;
                }
                // The object arrays get one slot more than the total.
                this.posX = new int[(fullSize + 1)];
                this.posY = new int[(fullSize + 1)];
                this.tileTypes = new byte[(fullSize + 1)];
                this.tileFlags = new byte[(fullSize + 1)];
                this.childIndex = new int[(fullSize + 1)];
                this.rawData = new byte[entries];
            } else {
                data.skip(this.bytesRead);
            }
            // The state below is reset on both the first load and a reload.
            this.orderStarted = false;
            this.busy = false;
            this.hasPending = false;
            this.countB = 0;
            this.curEntryIndex = 0;
            this.accuracy = 0;
            resetPointers();
            this.delayTicks = 0;
            this.lockFlag = false;
            this.dragFlag = false;
            int blocks = 0;
            curIndex = 0;
            currentNum = 0;
            while (blocks < this.frameCount) {
                int entryNum;
                int i;
                this.activeIndex[blocks] = data.readByte();
                this.bufferA2[blocks] = data.readByte();
                this.bufferB[blocks] = data.readByte();
                entryNum = 0;
                while (entryNum < this.frameEntryCount[blocks]) {
                    boolean leave = false;
                    boolean select = false;
                    if (entryNum == this.activeIndex[blocks]) {
                        select = true;
                    }
                    // Entries of width 0 or 1 are treated as placeholders ("leave"). They are
                    // forced to 1x1 and read no cell data from the file.
                    if (this.cellWidths[curIndex] <= 1) {
                        leave = true;
                        this.cellWidths[curIndex] = 1;
                        this.cellHeights[curIndex] = 1;
                    }
                    byte info = data.readByte();
                    if (!select) {
                        // The high four bits of the info byte hold motion modes and flags. They
                        // are applied only to entries that are not the frame's active entry; the
                        // active entry keeps its defaults.
                        this.nextIndex[curIndex] = (info & 128) != 0 ? 1 : 0;
                        this.entryMirrored[curIndex] = (info & 64) != 0 ? 1 : 0;
                        this.blockedX[curIndex] = (info & 32) != 0;
                        this.blockedFlags[curIndex] = (info & 16) != 0;
                    }
                    if (leave) {
                        // A placeholder gets a drop value past the enemyLevels range:
                        // enemyLevels.length, or length+1 if an earlier entry in the same frame
                        // already took that value. This keeps at most one placeholder per frame at
                        // each of those two values.
                        int num = this.enemyLevels.length;
                        select = true;
                        for (i = this.frameDurations[blocks]; i < curIndex; i++) {
                            if (this.dropRates[i] == num) {
                                select = false;
                            }
                        }
                        this.dropRates[curIndex] = num + (select ? 0 : 1);
                    } else {
                        this.dropRates[curIndex] = info & 15;
                    }
                    this.lengths[curIndex] = data.readInt();
                    this.mapRows[curIndex] = data.readInt();
                    // Positions are read as fixed-point ints scaled by <<5>>12, an overall shift
                    // right by 7. The frame offsets from bufferA2/bufferB are shifted left by 5
                    // and added.
                    this.baseX[curIndex] = (data.readInt() << 5 >> 12) + (this.bufferA2[blocks] << 5);
                    this.baseY[curIndex] = (data.readInt() << 5 >> 12) + (this.bufferB[blocks] << 5);
                    this.curX2[curIndex] = this.baseX[curIndex];
                    this.curY2[curIndex] = this.baseY[curIndex];
                    if (!leave) {
                        if (select) {
                            // Only the frame's active entry keeps its short tile values in
                            // tileGrid. For other entries those shorts are not read.
                            this.tileGrid[blocks] = new short[(this.cellWidths[curIndex] * this.cellHeights[curIndex])];
                        }
                        i = 0;
                        while (i < this.cellWidths[curIndex] * this.cellHeights[curIndex]) {
                            if (select) {
                                this.tileGrid[blocks][i] = data.readShort();
                            }
                            this.bufferC[currentNum] = data.readByte();
                            byte[] bArr = this.bufferC;
                            // Each stored cell byte is reduced by one, so a stored 0 becomes -1.
                            bArr[currentNum] = (byte) (bArr[currentNum] - 1);
                            i++;
                            currentNum++;
                        }
                    } else {
                        this.bufferC[currentNum] = 0;
                        currentNum++;
                    }
                    curIndex++;
                    entryNum++;
                }
                // The object records for a frame are read in order head, body, key. Each record is
                // a type byte, two ints scaled through mulFixed by 40960, and a flag byte. A short
                // read stops the frame's objects without aborting the load.
                try {
                    int ddOld = 0;
                    i = this.rowStarts[blocks];
                    while (ddOld < this.headCount[blocks]) {
                        ddOld++;
                        this.tileTypes[i] = data.readByte();
                        this.posX[i] = Sprite.mulFixed(data.readInt(), 40960);
                        this.posY[i] = Sprite.mulFixed(data.readInt(), 40960);
                        this.tileFlags[i] = data.readByte();
                        i++;
                    }
                    ddOld = 0;
                    while (ddOld < this.bodyCount[blocks]) {
                        this.tileTypes[i] = data.readByte();
                        this.posX[i] = Sprite.mulFixed(data.readInt(), 40960);
                        this.posY[i] = Sprite.mulFixed(data.readInt(), 40960);
                        ddOld++;
                        this.tileFlags[i] = data.readByte();
                        i++;
                    }
                    ddOld = 0;
                    while (ddOld < this.keyTimers[blocks]) {
                        ddOld++;
                        this.tileTypes[i] = data.readByte();
                        this.posX[i] = Sprite.mulFixed(data.readInt(), 40960);
                        this.posY[i] = Sprite.mulFixed(data.readInt(), 40960);
                        this.tileFlags[i] = data.readByte();
                        i++;
                    }
                } catch (Exception e2) {
                }
                for (i = this.entryStarts[blocks]; i < getRowEnd(blocks); i++) {
                    this.rawData[i] = data.readByte();
                }

                blocks++;
            }
        } catch (Exception exception) {
        } finally {
            try {
                data.close();
            } catch (Exception e22) {
            }
        }
    }

    /**
     * Builds one Sprite per object slot from its tile type. The type chooses the sprite sheet
     * index (state, used through offsets into bullets), the frame count, whether the sprite is
     * dynamic, and its loop mode. Some types also set bits in tileFlags. Slots with an
     * unrecognised type keep a null sprite.
     */
    protected final void buildEntries(int[] offsets) {
        int i;
        this.sprites = new Sprite[this.tileTypes.length];
        for (i = 0; i < this.sprites.length; i++) {
            boolean reverse = false;
            int numFrames = 0;
            int state = -1;
            int type = -1;
            boolean dynamic = false;
            byte[] bArr;
            switch (this.tileTypes[i]) {
                case 1:
                    state = 6;
                    numFrames = 7;
                    break;
                case 2:
                    state = 6;
                    numFrames = 3;
                    break;
                case 3:
                    numFrames = 0;
                    dynamic = true;
                    state = 6;
                    break;
                case 4:
                    dynamic = true;
                    state = 6;
                    numFrames = 1;
                    break;
                case 5:
                    numFrames = 2;
                    state = 6;
                    dynamic = true;
                    break;
                case 8:
                    numFrames = 16;
                    state = 6;
                    break;
                case 19:
                case 20:
                case 60:
                case 61:
                case 90:
                case 91:
                    dynamic = true;
                    type = 1;
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 16);
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 64);
                    state = 1;
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 32);
                    numFrames = 1;
                    break;
                case 21:
                    reverse = true;
                    numFrames = 2;
                    state = 6;
                    dynamic = true;
                    break;
                case 35:
                    numFrames = 3;
                    dynamic = true;
                    state = 6;
                    break;
                case 110:
                    numFrames = 28;
                    state = 6;
                    break;
                default:
                    break;
            }
            // These switches run one after another, not as alternatives. A type that matches in
            // several places ends with the values from the last match.
            switch (this.tileTypes[i]) {
                case 41:
                    state = 8;
                    numFrames = 19;
                    break;
                case 42:
                    numFrames = 6;
                    state = 8;
                    break;
                case 43:
                    numFrames = 0;
                    state = 8;
                    break;
                case 44:
                    numFrames = 1;
                    state = 8;
                    break;
                case 45:
                    numFrames = 2;
                    state = 8;
                    break;
                case 46:
                    state = 8;
                    numFrames = 3;
                    break;
                case 47:
                    numFrames = 7;
                    state = 8;
                    break;
                case 48:
                    state = 8;
                    numFrames = 8;
                    break;
                case 50:
                    state = 8;
                    numFrames = 13;
                    break;
                case 51:
                    numFrames = 14;
                    state = 8;
                    break;
                case 52:
                case 56:
                case 63:
                    state = 8;
                    numFrames = 21;
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 32);
                    // Type 52 and type 56 override the shared frame count of 21. Type 63 keeps 21.
                    if (this.tileTypes[i] == 52) {
                        state = 8;
                        bArr = this.tileFlags;
                        bArr[i] = (byte) (bArr[i] | 32);
                        numFrames = 15;
                        break;
                    } else if (this.tileTypes[i] == 56) {
                        numFrames = 18;
                        state = 8;
                        bArr = this.tileFlags;
                        bArr[i] = (byte) (bArr[i] | 32);
                        break;
                    } else {
                        break;
                    }
                case 54:
                    state = 8;
                    numFrames = 16;
                    break;
                case 55:
                    numFrames = 17;
                    state = 8;
                    break;
                case 62:
                    state = 8;
                    type = 1;
                    numFrames = 0;
                    dynamic = true;
                    break;
                case 98:
                    numFrames = 26;
                    state = 8;
                    break;
                default:
                    break;
            }
            switch (this.tileTypes[i]) {
                case 59:
                    state = 9;
                    numFrames = 1;
                    break;
                case 78:
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 16);
                    state = 9;
                    numFrames = 3;
                    break;
                case 102:
                    numFrames = 5;
                    state = 9;
                    break;
                case 103:
                    numFrames = 11;
                    state = 9;
                    break;
                case 105:
                    state = 9;
                    numFrames = 4;
                    break;
                case 116:
                    numFrames = 12;
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 32);
                    state = 9;
                    break;
                case 117:
                    state = 9;
                    numFrames = 6;
                    break;
                case 120:
                    reverse = true;
                    // falls through
                case 118:
                    dynamic = true;
                    numFrames = 0;
                    state = 9;
                    break;
                default:
                    break;
            }
            switch (this.tileTypes[i]) {
                case 9:
                    state = 6;
                    numFrames = 15;
                    break;
                case 10:
                    state = 6;
                    numFrames = 19;
                    break;
                case 11:
                    state = 6;
                    numFrames = 12;
                    break;
                case 12:
                    state = 6;
                    numFrames = 14;
                    break;
                case 13:
                    state = 6;
                    numFrames = 21;
                    break;
                case 14:
                    state = 6;
                    numFrames = 13;
                    break;
                case 15:
                    state = 6;
                    numFrames = 20;
                    break;
                case 16:
                    state = 6;
                    numFrames = 18;
                    break;
                case 17:
                    numFrames = 17;
                    state = 6;
                    break;
                default:
                    break;
            }
            if (this.tileTypes[i] == 73) {
                numFrames = 37;
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 128);
                state = 2;
            }
            if (this.tileTypes[i] == 100 || this.tileTypes[i] == 126) {
                type = 1;
                dynamic = true;
                if (this.tileTypes[i] == 126) {
                    numFrames = 0;
                } else {
                    numFrames = 1;
                }
                state = 11;
            }
            if (this.tileTypes[i] == 88) {
                dynamic = false;
                state = 2;
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 32);
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 16);
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 64);
                numFrames = 38;
            }
            if (this.tileTypes[i] == 33) {
                numFrames = 23;
                state = 6;
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 32);
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 16);
            }
            if (this.tileTypes[i] == 28 || this.tileTypes[i] == 85 || this.tileTypes[i] == 125) {
                type = 1;
                state = 3;
                dynamic = true;
                numFrames = 0;
                if (this.tileTypes[i] == 28) {
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 16);
                }
            }
            if (this.tileTypes[i] == 76) {
                dynamic = true;
                type = 1;
                // Types 76 and 74 choose their frame from bit 0 of the flags, in opposite senses.
                if ((this.tileFlags[i] & 1) != 0) {
                    numFrames = 1;
                } else {
                    numFrames = 0;
                }
                state = 4;
            }
            if (this.tileTypes[i] == 74) {
                type = 1;
                dynamic = true;
                if ((this.tileFlags[i] & 1) == 0) {
                    numFrames = 1;
                } else {
                    numFrames = 0;
                }
                state = 5;
            }
            if (this.tileTypes[i] == 75) {
                type = 1;
                dynamic = true;
                numFrames = 4;
                state = 5;
                // loopStart remembers the last slot of type 75 seen.
                this.loopStart = i;
            }
            if (this.tileTypes[i] == 77) {
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 16);
            }
            if (this.tileTypes[i] == 26) {
                numFrames = 4;
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 64);
                dynamic = true;
                type = 1;
                state = 2;
            }
            switch (this.tileTypes[i]) {
                case 22:
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 64);
                    // Finding type 22 sets allStagesDone for the level, and type 22 then continues
                    // into the 18 setup with loop type 0.
                    this.allStagesDone = true;
                    // falls through
                case 18:
                    dynamic = true;
                    if (this.tileTypes[i] == 22) {
                        type = 0;
                    } else {
                        type = 1;
                    }
                    numFrames = 0;
                    state = 0;
                    break;
                case 24:
                    bArr = this.tileFlags;
                    bArr[i] = (byte) (bArr[i] | 8);
                    break;
                default:
                    break;
            }
            if (this.tileTypes[i] == 82) {
                state = 10;
                numFrames = 1;
                dynamic = true;
                bArr = this.tileFlags;
                bArr[i] = (byte) (bArr[i] | 16);
            }
            if (this.tileTypes[i] == 83) {
                numFrames = 0;
                state = 10;
            }
            if (state != -1) {
                int base = offsets[state];
                if (!dynamic) {
                    // static entries of the same type share one sprite
                    for (int prev = 0; prev < i; prev++) {
                        if (this.tileTypes[i] == this.tileTypes[prev]) {
                            this.sprites[i] = this.sprites[prev];
                            break;
                        }
                    }
                }
                if (this.sprites[i] == null) {
                    this.sprites[i] = new Sprite(this.bullets[base], numFrames, dynamic);
                }
                // Loop mode is set again on a reused sprite. The value is the same for every slot
                // of one type, since type alone decides it.
                this.sprites[i].setLoopMode(type);
                if (reverse) {
                    markRemoved(i);
                }
            }
        }
        // Per-frame arrays are sized to the largest headCount + axisX over all frames, plus one.
        i = 0;
        for (int p = 0; p < this.headCount.length; p++) {
            if (i < this.headCount[p] + this.axisX[p]) {
                i = this.headCount[p] + this.axisX[p];
            }
        }
        this.arraySize = i + 1;
        this.blockedCells = new boolean[this.arraySize];
        this.delays = new int[this.arraySize];
        this.states = new int[this.arraySize];
        this.groupSizes = new int[this.arraySize];
        this.blocked = new boolean[this.arraySize];
        this.bufferA = new int[this.arraySize];
        this.stateFlags = new int[this.arraySize];
        this.entryReverse = new boolean[this.arraySize];
        this.edgeLimits = new int[this.arraySize];
        this.entryStamp = new int[this.arraySize];
        this.animFrames = new int[this.arraySize];
        this.activated = new boolean[this.arraySize];
        this.attackTimers = new int[this.arraySize];
        this.cursorIndexes = new int[4];
        this.itemCounts = new int[4];
        this.flags2 = new int[this.arraySize];
    }
}
