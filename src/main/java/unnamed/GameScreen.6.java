package unnamed;

public final class GameScreen extends BaseCanvas implements Runnable {

    protected byte[] objectFlags;

    protected byte[] objectTypes;

    protected int[] roomOffsets;

    protected int[] eventStarts;

    protected byte[] eventData;

    private boolean looping;

    private int counter;

    private short[][] tileGrid;

    private boolean cancelHeld;

    private boolean busy;

    private boolean paused;

    private Sprite currentSprite;

    private int collisionMode;

    private int touchedObject;

    private int dialogLine;

    private int chainCount;

    private int bitState;

    private boolean objectHit;

    Sprite[] sprites;

    boolean redraw;

    int stepCount;

    int[] objectStarts;

    int currentActor;

    boolean[] blocked;

    boolean eventsDisabled;

    int state;

    boolean facingLeft;

    boolean[] contacts;

    int currentRoom;

    int[] roomColumns;

    // Clips a step inside one map cell against the cell's tile flags and objects and returns the allowed step.
    private int clipMove(int col, int row, int fromX, int toX, int fromY, int toY, boolean horizontal, int direction) {
        // Coordinates are local to one cell, whose side is 40960 units; a step is the segment
        // fromX..toX or fromY..toY inside that square.
        int cell = cellIndex(currentRoom, roomColumns[currentRoom], col, row);
        int delta;
        if (horizontal) {
            delta = toX - fromX;
        } else {
            delta = toY - fromY;
        }
        // Only in collision mode 0, states 16 and 17 skip the four edge-wall checks that follow.
        boolean passThrough = collisionMode == 0 && (state == 16 || state == 17);
        int minX = Math.min(fromX, toX);
        int maxX = Math.max(fromX, toX);
        int minY = Math.min(fromY, toY);
        int maxY = Math.max(fromY, toY);
        short tile = this.tileGrid[this.currentRoom][cell];
        // Bit 0x8000 stops downward motion: a step that starts strictly inside the cell is
        // cancelled, and a step from outside is cut to end at y = -1, just above the cell.
        if ((tile & 0x8000) == 32768 && !passThrough && toY > fromY && !horizontal) {
            if (BaseCanvas.intersects(minX, fromY, maxX, toY, 0, 0, 40960, 40960)) {
                if (fromY > 0 && fromY < 40960) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = -fromY - 1;
                }
            }
        }
        // Bit 0x2000 is the upward counterpart; from below, fromY = 41000 gives delta = 41000 -
        // 40960 + 1 = 41, ending at y = 40959.
        if ((tile & 0x2000) == 8192 && !passThrough && fromY > toY && !horizontal) {
            if (BaseCanvas.intersects(minX, toY, maxX, fromY, 0, 0, 40960, 40960)) {
                if (fromY > 0 && fromY < 40960) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = fromY - 40960 + 1;
                }
            }
        }
        // Bit 0x800 stops leftward motion. In mode 1 it marks the current actor as blocked, and in
        // mode 0 it sets contact 11.
        if ((tile & 0x800) == 2048 && !passThrough && horizontal && fromX > toX) {
            if (BaseCanvas.intersects(toX, minY, fromX, maxY, 0, 0, 40960, 40960)) {
                if (fromX > 0 && fromX < 40960) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = -fromX + 40960 + 1;
                    if (collisionMode != 1) {
                        if (collisionMode == 0) {
                            contacts[11] = true;
                        }
                    } else {
                        blocked[currentActor] = true;
                    }
                }
            }
        }
        // Bit 0x1000 stops rightward motion and is cut to end at x = -1. Contact 12 is set in mode
        // 0, and the actor is marked blocked in mode 1.
        if ((tile & 0x1000) == 4096 && !passThrough && horizontal && toX > fromX) {
            if (BaseCanvas.intersects(fromX, minY, toX, maxY, 0, 0, 40960, 40960)) {
                if (fromX > 0 && fromX < 40960) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = -fromX - 1;
                    if (collisionMode != 1) {
                        if (collisionMode == 0) {
                            contacts[12] = true;
                        }
                    } else {
                        blocked[currentActor] = true;
                    }
                }
            }
        }
        // The remaining tile rules, the climbable-object scan and the slope test apply only in
        // collision mode 0.
        if (collisionMode == 0) {
            // Bit 0x400 is a column spanning x 5120..30720. Contact 7 marks its bottom end and
            // contact 8 its top end, judged by whether the cell below or above continues the
            // column.
            if ((tile & 0x400) == 1024) {
                if (BaseCanvas.intersects(minX, fromY, maxX, toY, 5120, 0, 30720, 40960)) {
                    contacts[6] = true;
                    if (direction == 2 || direction == 3) {
                        if (BaseCanvas.intersects(minX, fromY, maxX, toY, 5120, 36864, 30720, 40960) && !hasTileFlag(col, row + 1, 1024)) {
                            contacts[7] = true;
                        }
                    }
                    if (direction == 0 || direction == 1) {
                        if (BaseCanvas.intersects(minX, fromY, maxX, toY, 5120, 0, 30720, 20480) && !hasTileFlag(col, row - 1, 1024)) {
                            contacts[8] = true;
                            if (fromY > toY) {
                                delta = -fromY - 1;
                            }
                        }
                    }
                }
                // With no column cell above, moving down from outside the cell lands at y = -1 on
                // its top, except in state 8.
                if ((direction == 2 || direction == 3) && !hasTileFlag(col, row - 1, 1024)) {
                    if (BaseCanvas.intersects(minX, fromY, maxX, toY, 0, 0, 40960, 40960) && state != 8 && (fromY < 0 || fromY > 40960 && delta != 0)) {
                        delta = -fromY - 1;
                    }
                }
            }
            // Contacts 3 and 2 need at least 24576 units of room between fromX and the far edge of
            // the cell.
            if ((tile & 0x100) == 256 && toX > fromX && direction == 2 && fromX + 24576 < 40960) {
                contacts[3] = true;
            }
            if ((tile & 0x200) == 512 && fromX >= toX && direction == 3 && fromX - 24576 > 0) {
                contacts[2] = true;
            }
            // Bits 0x80 and 0x40 mirror each other. Touching the bottom half on the matching side
            // snaps x to the cell centre (20480), and this leaves state 4 for state 0, except in
            // states 8 and 3.
            if ((tile & 0x80) == 128) {
                if (toX > fromX && direction == 3) {
                    contacts[0] = true;
                    activateCell(col, row);
                }
                if (direction == 3 && horizontal && toY >= 40959 && toX <= 20480) {
                    contacts[4] = true;
                    if (state != 8 && state != 3) {
                        if (state == 4) {
                            setState(0);
                        }
                        delta = 20480 - fromX;
                    }
                }
            }
            if ((tile & 0x40) == 64) {
                if (fromX <= toX && direction == 2) {
                    contacts[1] = true;
                    activateCell(col, row);
                }
                if (direction == 2 && horizontal && toY >= 40959 && toX >= 20480) {
                    contacts[5] = true;
                    if (state != 8 && state != 3) {
                        if (state == 4) {
                            setState(0);
                        }
                        delta = 20480 - fromX;
                    }
                }
            }
            // In states 2 and 3, contacts 10 and 9 come from the neighbour cell's flag on the side
            // the actor faces.
            if (state == 2 || state == 3) {
                if (!facingLeft && hasTileFlag(col + 1, row, 128) && direction == 1) {
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, 32768, 0, 40960, 40960)) {
                        contacts[10] = true;
                        activateCell(col - 1, row);
                        if (!horizontal) {
                            if (fromY > 0 && fromY < 40960) {
                                delta = 0;
                            } else if (delta != 0) {
                                if (fromY < 0) {
                                    delta = -fromY + 1;
                                } else {
                                    delta = -fromY - 1;
                                }
                            }
                        }
                    }
                }
                if (facingLeft && hasTileFlag(col - 1, row, 64) && direction == 0) {
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, 0, 0, 8192, 40960)) {
                        contacts[9] = true;
                        activateCell(col - 1, row);
                        if (!horizontal) {
                            if (fromY > 0 && fromY < 40960) {
                                delta = 0;
                            } else if (delta != 0) {
                                if (fromY >= 0) {
                                    delta = -fromY - 1;
                                } else {
                                    delta = -fromY + 1;
                                }
                            }
                        }
                    }
                }
            }
            // Object positions are absolute, so they are shifted by col*40960 and row*40960 into
            // cell-local coordinates before being compared with the step.
            if (horizontal) {
                int room = this.currentRoom;
                int count = objectCount(room);
                int cellX = col * 40960;
                int cellY = row * 40960;
                // first object of a climbable type that overlaps this cell
                int found = -1;
                for (int index = objectStarts[room]; index < objectStarts[room] + count; index++) {
                    if ((objectTypes[index] == 33 || objectTypes[index] == 63 || objectTypes[index] == 116 || objectTypes[index] == 56 || objectTypes[index] == 52)
                            && BaseCanvas.intersects(objectX(index), objectY(index), objectX(index) + objectWidth(index), objectY(index) + objectHeight(index), cellX, cellY, cellX + 40960, cellY + 40960)) {
                        found = index;
                        break;
                    }
                }
                if (found != -1) {
                    int objectLeft = objectX(found) - col * 40960;
                    int objectTop = objectY(found) - row * 40960;
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, objectLeft, objectTop, objectLeft + objectWidth(found), objectTop + objectHeight(found))) {
                        if (fromX > toX && direction == 2) {
                            contacts[13] = true;
                        } else if (direction == 3) {
                            contacts[14] = true;
                        }
                    }
                }
            }
            // A step on the slope side returned by slopeDirection is cut to stop at the slope
            // line. The line is taken from toX for side 0 and from fromX for side 1.
            if ((direction == 0 || direction == 1) && state != 17 && state != 16) {
                int side = slopeDirection(col, row, fromX, fromY, toX, toY);
                if (side != -1) {
                    if (side == 0 && direction == 1) {
                        contacts[15] = true;
                        if (!horizontal && fromY < toX && fromY + delta > toX) {
                            delta = toX - fromY;
                        }
                    } else if (side == 1 && direction == 0) {
                        contacts[16] = true;
                        if (!horizontal && fromY < fromX && fromY + delta > fromX) {
                            delta = fromX - fromY;
                        }
                    }
                }
            }
        }
        // Objects are checked only when the sign of delta matches a direction allowed on this
        // axis. Mode 1 checks only a rightward horizontal step in direction 2, and mode 2 always
        // checks.
        boolean checkObjects = false;
        if (collisionMode == 0) {
            if (delta != 0 || state == 18 || state == 2) {
                checkObjects = true;
            }
            if (delta <= 0) {
                if (delta < 0) {
                    if (horizontal && direction != 0 && direction != 4 && direction != 2) {
                        checkObjects = false;
                    } else if (!horizontal && direction != 0 && direction != 1) {
                        checkObjects = false;
                    }
                }
            } else if (horizontal && direction != 1 && direction != 5 && direction != 3) {
                checkObjects = false;
            } else if (!horizontal && direction != 2 && direction != 3) {
                checkObjects = false;
            }
        } else if (collisionMode == 1 && delta != 0 && horizontal && direction == 2) {
            checkObjects = true;
        } else if (collisionMode == 2) {
            checkObjects = true;
        }
        if (checkObjects) {
            int mask;
            // Mode 2 collides with objects flagged 16, and the other modes use flag 32.
            if (collisionMode == 2) {
                mask = 16;
            } else {
                mask = 32;
            }
            int move;
            if (horizontal) {
                move = toX - fromX;
            } else {
                move = toY - fromY;
            }
            // The step is cut at the nearest blocking object edge, one unit short of it. Min is
            // used for forward motion and max for backward, so the closest object always wins.
            boolean forward = move > 0;
            int limit = move;
            int index = -1;
            while ((index = findObject(mask, col, row, index + 1)) != -1) {
                int objectLeft = objectX(index) - col * 40960;
                int objectTop = objectY(index) - row * 40960;
                if (BaseCanvas.intersects(minX, minY, maxX, maxY, objectLeft, objectTop, objectLeft + objectWidth(index), objectTop + objectHeight(index))) {
                    // These object types block nothing. In mode 0 they only record the last
                    // touched index.
                    if (objectTypes[index] != 60 && objectTypes[index] != 61 && objectTypes[index] != 90 && objectTypes[index] != 91 && objectTypes[index] != 19 && objectTypes[index] != 20) {
                        int stop;
                        if (!horizontal) {
                            if (fromY >= toY) {
                                stop = -fromY + (objectTop + objectHeight(index)) + 1;
                            } else {
                                stop = objectTop - fromY - 1;
                            }
                        } else if (fromX >= toX) {
                            stop = -fromX + (objectLeft + objectWidth(index)) + 1;
                        } else {
                            stop = objectLeft - fromX - 1;
                        }
                        if (forward) {
                            limit = Math.min(stop, limit);
                        } else {
                            limit = Math.max(stop, limit);
                        }
                    } else if (collisionMode == 0) {
                        touchedObject = index;
                    }
                }
            }
            // The value -1 marks "no object cut the step", so delta keeps the tile result. A real
            // cut that equals -1, or one equal to the full move, is also ignored.
            if (limit == move) {
                limit = -1;
            }
            if (limit != -1) {
                delta = limit;
            }
        }
        if (collisionMode == 0 && horizontal) {
            if (direction == 2 || direction == 3) {
                // Only the first object flagged 128 in the cell is checked. When hit, it gains
                // flag 4, loses flag 128, and starts effect 12.
                int found = findObject(128, col, row, 0);
                if (found != -1) {
                    int objectLeft = objectX(found) - col * 40960;
                    int objectTop = objectY(found) - row * 40960;
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, objectLeft, objectTop, objectLeft + objectWidth(found), objectTop + objectHeight(found))) {
                        objectFlags[found] = (byte) (objectFlags[found] | 4);
                        objectFlags[found] = (byte) (objectFlags[found] & 0xffffff7f);
                        startEffect(12, 1);
                        objectHit = true;
                    }
                }
            }
            boolean movingLeft;
            // With no horizontal movement, the facing direction decides which side is tested.
            if (fromX != toX) {
                movingLeft = fromX > toX;
            } else {
                movingLeft = facingLeft;
            }
            if (movingLeft && direction == 2 || !movingLeft && direction == 3) {
                // The trigger area is the left 16384 units when moving left and the right 16384
                // units when moving right. "inside" tells triggerEvent whether the step reached
                // it.
                int areaLeft = movingLeft ? 0 : 24576;
                int areaRight = movingLeft ? 16384 : 40960;
                boolean inside = BaseCanvas.intersects(movingLeft ? toX : fromX, minY, movingLeft ? fromX : toX, maxY, areaLeft, 0, areaRight, 40960);
                // Tile bit 4 forces mode 8 and state 19, unless the current state is 7, 5, 18 or
                // 8.
                if ((tile & 4) == 4 && state != 7 && state != 5 && state != 18 && state != 8) {
                    changeMode(8);
                    setState(19);
                }
                if (!eventsDisabled && (tile & 1) == 1) {
                    int room = this.currentRoom;
                    int event = eventStarts[room];
                    // find the event placed on this cell
                    while (true) {
                        if (event >= eventEnd(room)) {
                            event = -1;
                            break;
                        }
                        int eventCol = eventParam(event, 1);
                        int eventRow = eventParam(event, 2);
                        if (col == eventCol && row == eventRow) {
                            break;
                        }
                        event += eventLength(eventData[event]);
                    }
                    triggerEvent(event, inside);
                }
            }
        }
        // In mode 1, an actor within 4096 units of the cell edge it is walking toward is blocked
        // when the diagonal cell below has neither floor bit 0x8000 nor column bit 0x400.
        if (collisionMode == 1 && horizontal) {
            if (toX >= fromX) {
                if (direction == 3 && toX > 36864 && !hasTileFlag(col + 1, row + 1, 32768) && !hasTileFlag(col + 1, row + 1, 1024)) {
                    blocked[currentActor] = true;
                }
            } else if (direction == 2 && toX < 4096 && !hasTileFlag(col - 1, row + 1, 32768) && !hasTileFlag(col - 1, row + 1, 1024)) {
                blocked[currentActor] = true;
            }
        }
        return delta;
    }
}
