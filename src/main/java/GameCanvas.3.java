import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

/**
 * Full-screen canvas that also drives its own game loop through run().
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public byte mode;
    private byte phase;
    private boolean soundEnabled;

    private boolean autoRoll = false;
    private boolean waiting = false;
    private int roll;
    private boolean aiming = false;

    private static final String[] labels = new String[]{"短信支持", "人气", "魅力"};
    private boolean hasBonus = false;
    private boolean bonusUsed = false;
    private int bestCombo, comboCount;
    /**
     * Eight columns. Index 1 is a position raised by 4 per frame up to 120.
     */
    private int[][] columns = new int[8][2];
    private int cameraX;
    private int timer;
    private int lives = 20;
    private boolean animating = false;
    private boolean effectShown = false;
    /**
     * While this is negative, a type-13 cell may start its sub-state. It starts at -1.
     */
    private int buffTurns = -1;

    /**
     * The idle check in run() requires this to be below 0.
     */
    private int cursorY = -1;
    private int cursorX;
    private int eventCode;
    private boolean ended = false;
    private int cursorX2;
    private int cursorY2;
    private boolean inShop = false;
    /**
     * Slot 0 starts at 4. Slots 1 to 4 are capped at 4 by the event reward in run().
     */
    private int[] itemCounts = new int[]{4, 0, 0, 0, 0};
    private boolean chosenOption = false;
    private int weekday = 0;

    private int eventSlot = -1;
    private int eventVariant = -1;
    private boolean canSchedule = false;
    private boolean canAct = true;
    public int activeIndex = -1;
    private boolean dirty = false;

    private int animFrame;

    public AnimatedSprite renderer;
    public byte[] cellTypes;

    /**
     * The start lies on the grid, since -64 is a multiple of 16 and 320 a multiple of 8. The
     * alignment checks in run() rely on this.
     */
    public int minX = -64;
    public int maxY = 320;
    /**
     * Row length of cellTypes, used for every cell index.
     */
    public int mapWidth = 58;

    public byte direction = -1;
    public int cellX;
    public int cellY;

    private int[] limits = new int[]{50, 1000, 100, 50};

    private long frameStart;
    private long frameTime;
    private boolean finished = false;

    private byte screenState;
    private byte delay = 8;

    private Sound[] sounds;
    private int frameCount;
    private byte subState2;
    public int playVolume;

    /**
     * Main loop: updates the current screen state, redraws, replays the current sound and holds
     * each frame to at least 140 ms, until the loop is finished.
     */
    public final void run() {

        try {

            while (!this.finished) {

                frameStart = System.currentTimeMillis();

                // Frame counter, wraps back to 0 after 30240.
                frameCount = (frameCount < 30240) ? frameCount + 1 : 0;

                switch (screenState) {

                    // delay starts at 8, so seven frames count it down to 1 and the eighth calls
                    // loadAssets. delay then stays at 1, so loadAssets runs on every later frame
                    // while screenState stays 5.
                    case 5:

                        // Wait a few frames before loading.
                        if (this.delay > 1) {

                            delay--;
                            break;
                        }

                        this.loadAssets();
                        break;

                    // Screen states other than 5 and 20 only redraw and keep the sound going.
                    case 20:
                        switch (subState2) {
                            case 0:
                                if (activeIndex == 0) {
                                    // cellTypes is row-major with mapWidth entries per row: cellX
                                    // 3, cellY 2 reads index 2 * 58 + 3 = 119. Types 0 and 15
                                    // start nothing here.
                                    if (cellTypes[cellY * mapWidth + cellX] > 0
                                            && cellTypes[cellY * mapWidth + cellX] != 15) {
                                        // Cleared before dispatching. Sub-state 2 does nothing
                                        // until dirty is set again.
                                        dirty = false;

                                        if (cellTypes[cellY * mapWidth + cellX] > 6
                                                && cellTypes[cellY * mapWidth + cellX] < 10) {
                                            setScreen(cellTypes[cellY * mapWidth + cellX], 6);

                                            // Cell types 7, 8 and 9 become event slots 0, 1 and 2.
                                            // Slot 0 takes the generic event path in the else
                                            // branch.
                                            eventSlot = cellTypes[cellY * mapWidth + cellX] - 7;

                                            if (eventSlot > 0) {
                                                roll = randomInt(100);

                                                if (eventSlot == 1) {
                                                    // Bands of roll: 90 and up gives 2, 80–89 gives 6,
                                                    // 70–79 gives 0, 60–69 gives 3, 55–59 gives 5, 50–54
                                                    // gives 8, 45–49 gives 7, 25–44 gives 4, 5–24 gives
                                                    // 1, and anything lower gives 9.
                                                    eventVariant = roll >= 90 ? 2 : (roll >= 80 ? 6 : (roll >= 70 ? 0
                                                            : (roll >= 60 ? 3 : (roll >= 55 ? 5 : (roll >= 50 ? 8
                                                                    : (roll >= 45 ? 7 : (roll >= 25 ? 4 : (roll >= 5 ? 1
                                                                            : 9))))))));
                                                } else {
                                                    // Bands for slot 2: 95 and up gives 7, 90–94 gives
                                                    // 3, 80–89 gives 1, 70–79 gives 9, 60–69 gives 8,
                                                    // 50–59 gives 5, 45–49 gives 0, 40–44 gives 4, 20–39
                                                    // gives 6, and anything lower gives 2.
                                                    eventVariant = roll >= 95 ? 7 : (roll >= 90 ? 3 : (roll >= 80 ? 1
                                                            : (roll >= 70 ? 9 : (roll >= 60 ? 8 : (roll >= 50 ? 5
                                                                    : (roll >= 45 ? 0 : (roll >= 40 ? 4 : (roll >= 20 ? 6
                                                                            : 2))))))));
                                                }

                                                // For slot 2, variant 1 becomes 9 when weekday is 5
                                                // or more or when limits[2] exceeds 25.
                                                if (eventSlot == 2 && (weekday + 1 > 5 || limits[2] > 25)
                                                        && eventVariant == 1) {
                                                    eventVariant = 9;
                                                }

                                                if (eventSlot == 1 && eventVariant == 8) {
                                                    // Grants one item to the first of slots 1 to 4 that
                                                    // is still under 4. Slot 0 is never raised here, and
                                                    // when all four slots are full nothing is added.
                                                    for (byte n = 1; n <= 4; n++) {
                                                        if (itemCounts[n] < 4) {
                                                            itemCounts[n]++;

                                                            break;
                                                        }
                                                    }
                                                }

                                                if (eventSlot == 2) {
                                                    renderer.setAnimation(2, true);
                                                } else {
                                                    renderer.setAnimation(1, true);
                                                }

                                                animFrame = 0;
                                                subState2 = 6;
                                            } else {
                                                if (randomInt(100) < 60) {
                                                    eventVariant = randomInt(23);
                                                    // When weekday is 5 or more, variants 0, 2 and 19
                                                    // fall back to 4. So eventCode 1 can only come up
                                                    // while weekday is below 5.
                                                    if (weekday + 1 > 5 && (eventVariant == 0 || eventVariant == 2
                                                            || eventVariant == 19)) {
                                                        eventVariant = 4;
                                                    }
                                                    // Only variants 4, 8, 13, 16, 19 and 22 carry a
                                                    // nonzero eventCode (4, 3, 5, 6, 1 and 7). Every
                                                    // other variant leaves it at 0.
                                                    eventCode = eventVariant == 4 ? 4 : (eventVariant == 8 ? 3
                                                            : (eventVariant == 13 ? 5 : (eventVariant == 16 ? 6
                                                                    : (eventVariant == 19 ? 1 : (eventVariant == 22 ? 7 : 0)))));

                                                } else {
                                                    // With a roll of 60 or more, activeIndex -1 makes
                                                    // the check below skip the animation and clear
                                                    // eventCode.
                                                    activeIndex = -1;
                                                }

                                                // activeIndex is still 0 here unless the else branch
                                                // above set it to -1.
                                                if (activeIndex != -1) {
                                                    // These variants use animation 2 and all others use
                                                    // animation 1, the same split as slot 2 against slot
                                                    // 1 above.
                                                    if (eventVariant == 1 || eventVariant == 3 || eventVariant == 5
                                                            || eventVariant == 11 || eventVariant == 13
                                                            || eventVariant == 14 || eventVariant == 16
                                                            || eventVariant == 17 || eventVariant == 18
                                                            || eventVariant == 20 || eventVariant == 22) {
                                                        renderer.setAnimation(2, true);
                                                    } else {
                                                        renderer.setAnimation(1, true);
                                                    }

                                                    animFrame = 0;
                                                    subState2 = 6;
                                                } else {
                                                    eventCode = 0;
                                                }
                                            }
                                        } else {
                                            if (cellTypes[cellY * mapWidth + cellX] == 12) {
                                                animFrame = 0;
                                                subState2 = 8;
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 13) {
                                                setScreen(33, 6);

                                                // This only happens while buffTurns is negative, as
                                                // it starts. Otherwise the cell ends the move with
                                                // activeIndex -1. A roll under 6 of 10 picks
                                                // sub-state 2, and the rest pick 52.
                                                if (buffTurns < 0) {
                                                    animFrame = 0;
                                                    subState2 = (byte) (randomInt(10) < 6 ? 2 : 52);
                                                } else {
                                                    activeIndex = -1;
                                                }
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 11) {
                                                animFrame = 0;
                                                subState2 = 10;
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 14) {
                                                animFrame = 0;
                                                subState2 = 11;
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 10) {
                                                animFrame = 0;
                                                subState2 = 9;
                                            }
                                        }
                                    } else {
                                        activeIndex = -1;
                                    }
                                } else {
                                    // Runs only when nothing is moving or pending: no step count,
                                    // no schedule, no shop walk, no event code, no awaited cell
                                    // type and no cursor row.
                                    if (activeIndex == -1 && !canSchedule && !inShop && eventCode == 0 && cursorX == 0
                                            && cursorY < 0) {
                                        // limits[0] above 200 reaches sub-state 53 once per
                                        // bonusUsed, and limits[0] from 101 to 200 reaches it once
                                        // per hasBonus. The 101–200 path clears bonusUsed, so a
                                        // later rise above 200 can still fire once. limits[0]
                                        // starts at 50.
                                        if (limits[0] > 200 && !bonusUsed) {
                                            bonusUsed = true;
                                            hasBonus = true;
                                            animFrame = 0;
                                            subState2 = 53;
                                        } else if (limits[0] > 100 && limits[0] <= 200 && !hasBonus) {
                                            hasBonus = true;
                                            bonusUsed = false;
                                            animFrame = 0;
                                            subState2 = 53;
                                        } else {
                                            canSchedule = true;
                                            canAct = true;
                                        }
                                    }
                                }

                                // Stop once aligned to the grid on a cell of the awaited type.
                                if (ended && minX % 16 == 0 && maxY % 8 == 0
                                        && cellTypes[cellY * mapWidth + cellX] == cursorX) {
                                    ended = false;
                                    // Clearing cursorX lets the idle check above pass on a later
                                    // frame.
                                    cursorX = 0;
                                    activeIndex = 0;
                                }

                                // Stop once the target position is reached.
                                if (inShop && (minX == cursorX2 && maxY == cursorY2)) {
                                    inShop = false;
                                    activeIndex = 0;
                                }

                                // Step the position in the current direction.
                                if (activeIndex > 0 || inShop || ended) {
                                    switch (direction) {
                                        case 0:
                                            minX = minX + 4;
                                            maxY = maxY - 2;
                                            break;

                                        case 1:
                                            minX = minX - 4;
                                            maxY = maxY + 2;
                                            break;

                                        case 2:
                                            minX = minX + 4;
                                            maxY = maxY + 2;
                                            break;

                                        case 3:
                                            minX = minX - 4;
                                            maxY = maxY - 2;
                                            break;
                                    }
                                }

                                // A cell is 16 wide and 8 high and each step moves 4 and 2, so
                                // from an aligned start both coordinates land on the grid together
                                // every fourth step. activeIndex therefore counts the cells still
                                // to walk. Java's % keeps the sign, so a negative minX such as -48
                                // still gives 0.
                                if ((minX % 16 == 0 || maxY % 8 == 0) && activeIndex > 0 && !ended) {
                                    activeIndex--;
                                    waiting = false;
                                }
                                break;

                            case 2:
                                if (this.dirty) {
                                    if (this.autoRoll) {
                                        // This runs while column 0 is under 104, and without that
                                        // limit while column 0 holds 0 in its first field.
                                        if (columns[0][1] < 104 || columns[0][0] == 0) {
                                            if (frameCount % 10 == 0) {
                                                renderer.setAnimation(randomInt(3), true);
                                            }
                                            // Each column moves 4 per frame up to 120, but only
                                            // after the column before it is past 20, so the
                                            // columns start staggered. advanceColumns runs only at
                                            // b == 7, after all eight have moved, once column 0
                                            // reaches 120, or 80 when its first field is 0.
                                            for (byte b = 0; b < 8; ++b) {
                                                if (columns[b][1] < 120) {
                                                    if (b == 0) {
                                                        columns[b][1] += 4;
                                                    } else {
                                                        if (columns[b - 1][1] > 20) {
                                                            columns[b][1] += 4;
                                                        }
                                                    }
                                                }
                                                if (columns[0][1] >= 120 && b == 7) {
                                                    if (!animating && columns[0][0] != 0) {
                                                        cameraX = 0;
                                                    }

                                                    advanceColumns(true);
                                                    effectShown = false;
                                                    animating = false;
                                                } else {
                                                    if (columns[0][1] >= 80 && b == 7 && columns[0][0] == 0) {
                                                        advanceColumns(true);
                                                        effectShown = false;
                                                        animating = false;
                                                    }
                                                }
                                            }
                                            // comboCount cycles through 0, 4, ... 116 and then
                                            // back to 0, which is 30 values.
                                            if (comboCount < 116) {
                                                comboCount += 4;
                                            } else {
                                                comboCount = 0;
                                            }
                                        }
                                    } else {
                                        // This block runs only while animFrame is 20. The
                                        // decrements below move it off 20 and end the round.
                                        if (animFrame == 20) {
                                            // Runs on the first frame only.
                                            if (timer == 0) {
                                                this.updateState();
                                            }
                                            timer++;

                                            // Frames last at least 140 ms, so 200 frames take at
                                            // least 28 s. From frame 150 on, advanceColumns gets
                                            // false.
                                            if (timer == 200) {
                                                renderer.setAnimation(lives > 0 ? 1 : 2, true);
                                                playSound(1, -1, true);
                                                chosenOption = true;
                                                animFrame--;
                                            } else {
                                                if (frameCount % 10 == 0) {
                                                    renderer.setAnimation(0, true);
                                                }
                                                for (byte b = 0; b < 8; ++b) {
                                                    if (columns[b][1] < 120) {
                                                        if (b == 0) {
                                                            columns[b][1] += 4;
                                                        } else {
                                                            if (columns[b - 1][1] > 20) {
                                                                columns[b][1] += 4;
                                                            }
                                                        }
                                                    }
                                                    if (columns[0][1] >= 120 && b == 7) {
                                                        if (!animating && columns[0][0] != 0) {
                                                            cameraX = 0;
                                                            // Each miss costs 2 lives, floored at 0, so the
                                                            // starting 20 allow ten misses.
                                                            lives = Math.max(lives - 2, 0);

                                                            if (lives == 0) {
                                                                playSound(1, -1, true);
                                                                chosenOption = true;
                                                                renderer.setAnimation(1, true);
                                                                animFrame--;
                                                            }
                                                        }
                                                        if (timer < 150) {
                                                            advanceColumns(true);
                                                        } else {
                                                            advanceColumns(false);
                                                        }
                                                        effectShown = false;
                                                        animating = false;
                                                    } else {
                                                        if (columns[0][1] >= 80 && b == 7 && columns[0][0] == 0) {
                                                            if (timer < 150) {
                                                                advanceColumns(true);
                                                            } else {
                                                                advanceColumns(false);
                                                            }
                                                            effectShown = false;
                                                            animating = false;
                                                        }
                                                    }
                                                }
                                                if (comboCount < 116) {
                                                    comboCount += 4;
                                                } else {
                                                    comboCount = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                            case 7:
                                if (!chosenOption) {
                                    if (animFrame == 50) {
                                        if (timer == 0) {
                                            updateState();
                                        }
                                        timer++;
                                        // 740 frames take at least 103.6 s, and the false argument
                                        // starts at frame 650. Setting animFrame to 60 leaves the
                                        // gate at 50, so this block runs no more.
                                        if (timer == 740) {
                                            animFrame = 60;
                                            playSound(1, -1, true);
                                        } else {
                                            if (frameCount % 10 == 0) {
                                                renderer.setAnimation(0, true);
                                            }
                                            for (byte b = 0; b < 8; b++) {
                                                if (columns[b][1] < 120) {
                                                    if (b == 0) {
                                                        columns[b][1] += 4;
                                                    } else {
                                                        if (columns[b - 1][1] > 20) {
                                                            columns[b][1] += 4;
                                                        }
                                                    }
                                                }
                                                if (columns[0][1] >= 120 && b == 7) {
                                                    if (!animating && columns[0][0] != 0) {
                                                        cameraX = 0;
                                                        lives = Math.max(lives - 2, 0);
                                                    }
                                                    bestCombo = Math.max(bestCombo, cameraX);
                                                    if (timer < 650) {
                                                        advanceColumns(true);
                                                    } else {
                                                        advanceColumns(false);
                                                    }
                                                    effectShown = false;
                                                    animating = false;
                                                } else {
                                                    if (columns[0][1] >= 80 && b == 7 && columns[0][0] == 0) {
                                                        if (timer < 650) {
                                                            advanceColumns(true);
                                                        } else {
                                                            advanceColumns(false);
                                                        }
                                                        effectShown = false;
                                                        animating = false;
                                                    }
                                                }
                                            }
                                            if (comboCount < 116) {
                                                comboCount += 4;
                                            } else {
                                                comboCount = 0;
                                            }
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                }

                repaint();

                // Ensure the drawing is complete before going on.
                serviceRepaints();

                System.gc();

                // Replay the current sound once it has stopped.
                if (sounds != null && 1 == sounds[phase].getState() && soundEnabled) {

                    sounds[phase].play(playVolume);

                }

                frameTime = System.currentTimeMillis() - frameStart;

                // Sleep for the rest of the 140 ms frame.
                synchronized (this) {

                    if (frameTime < 140L) {

                        // Object.wait needs the monitor, which the synchronized block holds. A
                        // notify on this object ends the pause early. A 40 ms frame waits 100 ms,
                        // and a frame of 140 ms or more does not wait.
                        this.wait(140L - frameTime);
                    }
                }
            }

        } catch (final Exception exp) {
            // Any exception ends the loop. exit() below runs in both cases.
            System.out.println("GameCanvas - run() error: " + exp);
        }

        exit();

    }

    @Override
    public final void keyReleased(int keyCode) {}

}
