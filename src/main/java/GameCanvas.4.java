import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Image;

/**
 * A canvas that routes key presses by prv as the top-level screen, then by level2 within the game
 * screen, then by base as the step inside that screen.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    public byte mode;
    private byte phase; // index into the sound array
    private boolean soundEnabled;
    private boolean abtnFlg = false;
    private boolean waiting = false;
    private boolean gameUnlocked = false;
    private final static String str5[] = {
            "短信支持", "人气", "魅力"
    };
    private boolean startFlg = false;
    private boolean lockvalFlg = false;
    private byte prevLevel2;
    private int helpScroll;
    private String[] quiz = new String[78];
    private int chosen;
    private int beloved;
    private int sition;
    private byte touchshield;
    private char[] showid;
    private int[] stype;
    private byte[] crebottom;
    /**
     * Written as [inputPos][0] and [inputPos][1] by the undo branch's partner; entry 0 is used
     * without stepping back.
     */
    private byte[][] undoList; // per input position: slot index + 1 and the slot's previous value
    private int sventeen;
    private int quizTicks;
    private int crown;
    private int inputPos;
    private int level;
    private int bestCombo;
    /**
     * Counts how often each song was picked, with one entry per song in mask.
     */
    private int[] sides = new int[5];
    private int flower;
    /**
     * Eight values that are refilled at random on every game start.
     */
    private byte[] wave = { 1, 3, 1, 2, 2, 1, 3, 2 };
    private int[][] notes = new int[8][2]; // falling notes: column x, y
    private int combo;
    private int spanish;
    private int noteSpeed = 20;

    private boolean noteHit = false;
    private boolean hitEffect = false;
    private int herb_x;
    private int herb_y;
    /**
     * The route cost, set when the target is confirmed and spent on the next confirm.
     */
    private int pylim;
    /**
     * Prices indexed by the tier worked out from lock[2].
     */
    private static final short shop[] = { 0, 400, 600, 800, 1200, 1400 };
    /**
     * Per-song level from 0 to 4, in the same order as mask and songPrice. Level 4 marks a song as
     * selectable.
     */
    private int[] songLevel = { 4, 0, 0, 0, 0 };
    private final static String[] mask = { "荡秋千", "花裙子", "初恋", "叛逆", "吻" };
    /**
     * This is indexed [song][songLevel], with four prices per song. Song 0's row is all zero.
     */
    private static short songPrice[][] = {
            { 0, 0, 0, 0 }, { 200, 500, 800, 1000 }, { 500, 1000, 1200, 1500 },
            { 2000, 2500, 3000, 3500 }, { 3000, 3500, 4000, 5000 }
    };
    private boolean bTouch = false;
    private boolean tTouch = false;
    /**
     * baseX is the cursor within a page and pageY is the page. Both are reset together whenever
     * the page changes.
     */
    private int baseX;
    private int pageY;
    private int screenOffset;
    private boolean setPm = false;
    private boolean sTouch = true;
    public int activeIndex = -1;
    private boolean started = false;
    /**
     * base is the step within the current sub-screen. Several screens leave a prompt by lowering
     * it from its waiting value.
     */
    private int base;
    private boolean confirmRow = false;
    private boolean yesSelected = false; // left picks yes, right picks no
    /**
     * Holds up to 3 characters, and rvPos counts how many are in use.
     */
    private char[] inp = new char[3];
    private String receive = "";
    private byte rvPos;
    private byte nRow2;
    private byte nCol2;
    private boolean redraw = true;
    private byte nRow;
    private byte nCol;
    public AnimatedSprite angel;
    public int ang_x = -64;
    public int ang_y = 320;
    public byte ang_dir = -1;
    private Image ImgG10;
    /**
     * lock[1] is the balance every purchase draws on. lock[2] is kept at 100 or below by the shop.
     */
    private int[] lock = { 50, 1000, 100, 50 };
    private boolean stopF = false;
    /**
     * prv is the top-level screen: 10 intro, 11 sound prompt, 15 menu, 20 game, 35 credits, 40
     * help and 45 paused.
     */
    private byte prv;
    private byte nCol1; // index of the highlighted menu entry
    private Sound[] sound;
    private short creditsOffset;
    private byte holdRF;
    private byte creditsFrom;
    private byte firstLoad;
    private byte iFoc;
    /**
     * level2 is the sub-screen while prv is 20.
     */
    private byte level2;
    /**
     * fmenu selects the menu list: 0 main, 1 pause and 2 sound.
     */
    private byte fmenu;
    private byte itemhl;

    @Override
    public final void keyPressed(int keyCode) {
        try {
            switch (prv) {
                case 10: // intro
                    if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                        setMenu((byte) 0);
                        // The intro image reference is dropped once the menu is shown.
                        ImgG10 = null;
                    }
                    break;
                case 11: // sound on / off prompt
                    // Both answers lead to the intro screen, and only soundEnabled differs.
                    if (keyCode == -6 || keyCode == -5) {
                        soundEnabled = true;
                        prv = 10;
                        updateState();
                    } else if (keyCode == -7) { // soft key 2
                        soundEnabled = false;
                        prv = 10;
                        updateState();
                    }
                    break;
                case 15: // menu
                    // While itemhl is nonzero the cursor stays put, and keys fall through to the
                    // per-menu handling.
                    if ((keyCode == -1 || keyCode == KEY_NUM2) && itemhl == 0) {
                        if (level2 == 0 && setPm && sTouch && fmenu == 1) {
                            // Up wraps from 0 to the last entry. In the pause menu it wraps to
                            // length - 2 instead, skipping the last entry, unless level2 is 0 with
                            // setPm and sTouch both set.
                            nCol1 += nCol1 > 0 ? -1 : menuItems[fmenu].length - 1;
                        } else if (fmenu == 1) {
                            nCol1 += nCol1 > 0 ? -1 : menuItems[fmenu].length - 2;
                        } else {
                            nCol1 += nCol1 > 0 ? -1 : menuItems[fmenu].length - 1;
                        }
                    } else if ((keyCode == -2 || keyCode == KEY_NUM8) && itemhl == 0) {
                        if (level2 == 0 && setPm && sTouch && fmenu == 1) {
                            // Down wraps back to 0 by adding 1 - length. For 6 entries, 5 + (1 -
                            // 6) = 0. The pause-menu case wraps after length - 2, matching the up
                            // key.
                            nCol1 += nCol1 < menuItems[fmenu].length - 1 ? 1 : 1 - menuItems[fmenu].length;
                        } else if (fmenu == 1) {
                            nCol1 += nCol1 < menuItems[fmenu].length - 2 ? 1 : 2 - menuItems[fmenu].length;
                        } else {
                            nCol1 += nCol1 < menuItems[fmenu].length - 1 ? 1 : 1 - menuItems[fmenu].length;
                        }
                    } else {
                        switch (fmenu) {
                            case 0: // main menu
                                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                                    switch (nCol1) {
                                        case 0: // start
                                            resetGame();
                                            break;
                                        // State is cleared before the saved game is loaded, then
                                        // updateState runs on the loaded values.
                                        case 1: // load
                                            resetState();
                                            loadGame2();
                                            updateState();
                                            break;
                                        case 2: // sound
                                            nCol1 = soundEnabled ? (byte) 0 : (byte) 1;
                                            // firstLoad records the menu the sound menu returns
                                            // to: 0 is main and 1 is pause. Both confirm and back
                                            // restore it.
                                            firstLoad = 0;
                                            fmenu = 2;
                                            stopSounds();
                                            break;
                                        case 3: // credits
                                            creditsOffset = 0;
                                            creditsFrom = 0;
                                            prv = 35;
                                            stopSounds();
                                            break;
                                        case 4: // help
                                            iFoc = 0;
                                            prv = 40;
                                            stopSounds();
                                            break;
                                        case 5: // exit
                                            stopSounds();
                                            // Exit only stops the sounds and sets stopF here.
                                            stopF = true;
                                            break;
                                    }
                                }
                                break;
                            case 1: // pause menu
                                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                                    switch (nCol1) {
                                        case 0: // resume
                                            nCol1 = 0;
                                            prv = 20;
                                            // Screens 2 and 7 resume by restarting the current
                                            // track instead of calling updateState, but only when
                                            // sound is enabled.
                                            if (level2 == 2 || level2 == 7) {
                                                if (soundEnabled)
                                                    sound[phase].play(2);
                                            } else
                                                updateState();
                                            break;
                                        case 1: // sound
                                            nCol1 = soundEnabled ? (byte) 0 : (byte) 1;
                                            firstLoad = 1;
                                            fmenu = 2;
                                            break;
                                        case 2: // credits
                                            creditsOffset = 0;
                                            creditsFrom = 1;
                                            prv = 35;
                                            break;
                                        case 3: // help
                                            iFoc = 1;
                                            prv = 40;
                                            break;
                                        case 4: // main menu
                                            nCol1 = 0;
                                            resetState();
                                            fmenu = 0;
                                            updateState();
                                            break;
                                        case 5: // exit
                                            quitGame();
                                            break;
                                    }
                                } else if (keyCode == -7 && itemhl == 0) {
                                    nCol1 = 0;
                                    prv = 20;
                                    updateState();
                                }
                                break;
                            case 2: // sound menu
                                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                                    soundEnabled = nCol1 == 0;
                                    nCol1 = 0;
                                    fmenu = firstLoad;
                                    updateState();
                                } else if (keyCode == -7) // back
                                {
                                    nCol1 = 0;
                                    fmenu = firstLoad;
                                    updateState();
                                }
                                break;
                        }
                    }
                    break;
                case 20: // game screens
                    switch (level2) {
                        case 0:
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (keyCode == -7) { // soft key 2
                                stopSounds();
                                // The current screen is saved in holdRF so soft key 2 on screen 45
                                // can return to it. Only one level is kept.
                                holdRF = prv;
                                prv = 45;
                                // Screen 0 forces an immediate paint of the paused screen. Screens
                                // 2, 7 and 52 switch without it.
                                repaint();
                                serviceRepaints();
                            } else if (keyCode == -5 || keyCode == KEY_NUM5) { // fire key
                                // Clearing sTouch here changes how the pause menu wraps, because
                                // the full-length wrap needs sTouch.
                                if (setPm)
                                    sTouch = false;
                            } else if (keyCode == KEY_POUND) {
                                // Only one screen is remembered in prevLevel2, so pound on screen
                                // 5 returns to the screen that opened it.
                                prevLevel2 = level2;
                                level2 = 5;
                            }
                            break;
                        case 2: // rhythm game
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (keyCode == -7) { // soft key 2
                                stopSounds();
                                holdRF = prv;
                                prv = 45;
                            }
                            if (!started) {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire key
                                    if (yesSelected) {
                                        started = true;
                                        angel.setAnimation(1, true);
                                        spanish = 0;
                                        combo = 0;
                                        tTouch = false;
                                        // The starting noteSpeed falls as level rises: level 0
                                        // gives 20 and level 5 gives 15.
                                        noteSpeed = 20 - level;
                                        flower = 0;
                                        noteHit = false;
                                        hitEffect = false;
                                        for (byte i = 0; i < 8; i++) {
                                            notes[i][0] = 0;
                                            notes[i][1] = 0;
                                            // All 8 note slots are cleared and wave gets fresh
                                            // random values with bound 4 on every start, so a
                                            // restart never replays the previous pattern.
                                            wave[i] = (byte) randomInt(4);
                                        }
                                    } else {
                                        level2 = 0;
                                        screenOffset = 50;
                                        activeIndex = -1;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            } else if (abtnFlg) {
                                if (keyCode == KEY_NUM1) {
                                    // Only notes[0] is judged. Keys 1, 5 and 3 match columns at x
                                    // 1, 33 and 65, and y must be within the hit window. noteHit
                                    // stops the same note from scoring twice until it is cleared.
                                    if (notes[0][0] == 1 && notes[0][1] >= 104
                                            && notes[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        // Every third hit in a row raises noteSpeed by 1, up to
                                        // 20. Level 3 starts at 17 and reaches the cap after 9
                                        // hits.
                                        if (combo % 3 == 0) {
                                            noteSpeed = Math.min(noteSpeed + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM5) {
                                    if (notes[0][0] == 33 && notes[0][1] >= 104
                                            && notes[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            noteSpeed = Math.min(noteSpeed + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM3) {
                                    if (notes[0][0] == 65 && notes[0][1] >= 104
                                            && notes[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            noteSpeed = Math.min(noteSpeed + 1, 20);
                                        }
                                    }
                                }
                            } else if (base == 20) {
                                if (keyCode == KEY_NUM1) {
                                    if (notes[0][0] == 1 && notes[0][1] >= 104
                                            && notes[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            noteSpeed = Math.min(noteSpeed + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM5) {
                                    if (notes[0][0] == 33 && notes[0][1] >= 100
                                            && notes[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            noteSpeed = Math.min(noteSpeed + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM3) {
                                    if (notes[0][0] == 65 && notes[0][1] >= 100
                                            && notes[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            noteSpeed = Math.min(noteSpeed + 1, 20);
                                        }
                                    }
                                }
                            }
                            break;

                        case 3:
                            if (keyCode == -6 && base == 40) {
                                resetState();
                                setMenu((byte) 0);
                                updateState();
                            }
                            break;
                        case 4: // name entry
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                                redraw = true;
                            } else if ((keyCode == -5 || keyCode == KEY_NUM5) && !started) { // fire key
                                if (yesSelected) {
                                    // The entered characters are appended to receive, not
                                    // assigned, so receive keeps text from any earlier entry.
                                    for (byte i = 0; i < rvPos; i++)
                                        receive += inp[i];
                                    angel.setAnimation(1, true);
                                    started = true;
                                } else if (confirmRow) {
                                    confirmRow = false;
                                    yesSelected = false;
                                    rvPos = 0;
                                    inp = new char[3];
                                    redraw = true;
                                } else if (rvPos < 3) {
                                    rvPos++;
                                    inp[rvPos - 1] = charTable[nRow2][nCol2];
                                } else {
                                    redraw = true;
                                    inp[2] = charTable[nRow2][nCol2];
                                }
                            } else if ((keyCode == -3 || keyCode == KEY_NUM4) && !started) { // left
                                // The old cursor is kept in nRow and nCol before it moves, and
                                // every direction does this even when the move is refused.
                                nCol = nCol2;
                                nRow = nRow2;
                                if (!confirmRow && nCol2 > 0) {
                                    nCol2--;
                                } else if (confirmRow) {
                                    redraw = true;
                                    yesSelected = true;
                                }
                            } else if ((keyCode == -4 || keyCode == KEY_NUM6) && !started) { // right
                                nCol = nCol2;
                                nRow = nRow2;
                                // The right bound comes from the current row's own length.
                                if (!confirmRow && nCol2 < charTable[nRow2].length - 1) {
                                    nCol2++;
                                } else if (confirmRow) {
                                    redraw = true;
                                    yesSelected = false;
                                }
                            } else if ((keyCode == -1 || keyCode == KEY_NUM2) && !started) { // up
                                nCol = nCol2;
                                nRow = nRow2;
                                if (!confirmRow && nRow2 > 0) {
                                    nRow2--;
                                } else if (!confirmRow && rvPos > 1) {
                                    redraw = true;
                                    confirmRow = true;
                                }
                            } else if ((keyCode == -2 || keyCode == KEY_NUM8) && !started) { // down
                                nCol = nCol2;
                                nRow = nRow2;
                                if (!confirmRow && nRow2 < charTable.length - 1) {
                                    nRow2++;
                                } else if (confirmRow) {
                                    confirmRow = false;
                                    yesSelected = false;
                                    redraw = true;
                                }
                            }
                            break;
                        case 5:
                            if (keyCode == KEY_POUND) {
                                level2 = prevLevel2;
                            } else if (keyCode == -6) {
                                setMenu((byte) 1);
                            }
                            break;
                        case 6:
                            if ((keyCode == -5 || keyCode == KEY_NUM5) && !started) {
                                started = true;
                            }
                            break;
                        case 7: // mini-game
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (keyCode == -7) { // soft key 2
                                stopSounds();
                                holdRF = prv;
                                prv = 45;
                            }
                            if (!started) {
                                if (keyCode == -5 || keyCode == KEY_NUM5) {
                                    // Without gameUnlocked, fire goes to screen 3 with base 0
                                    // instead of starting. There, only soft key 1 with base 40
                                    // leads back to the menu.
                                    if (gameUnlocked) {
                                        spanish = 0;
                                        baseX = 0;
                                        pageY = 0;
                                        angel.setAnimation(1, true);
                                        combo = 0;
                                        bestCombo = 0;
                                        base = 0;
                                        tTouch = false;
                                        bTouch = false;
                                        // The mini-game starts at 30 and caps at 40, unlike the
                                        // rhythm game's cap of 20. wave draws with bound 6 here.
                                        noteSpeed = 30;
                                        flower = 0;
                                        noteHit = false;
                                        hitEffect = false;
                                        for (byte i = 0; i < 8; i++) {
                                            notes[i][0] = 0;
                                            notes[i][1] = 0;
                                            wave[i] = (byte) randomInt(6);
                                        }
                                        started = true;
                                    } else {
                                        base = 0;
                                        angel.setAnimation(2, true);
                                        level2 = 3;
                                    }
                                }
                            } else {
                                if (!tTouch) {
                                    if (base == 20) {
                                        if (keyCode == -5 || keyCode == KEY_NUM5) {
                                            base = 40;
                                        }
                                    } else if (base == 40) { // song selection, six per page
                                        if (!bTouch) {
                                            if (keyCode == -5 || keyCode == KEY_NUM5) {
                                                // The song index is baseX + pageY * 6, six to a
                                                // page. Only songs at songLevel 4 can be picked;
                                                // with the initial table that is song 0 alone. sides
                                                // counts how often each song was picked.
                                                if (songLevel[baseX + pageY * 6] == 4) {
                                                    bTouch = true;
                                                    sides[baseX + pageY * 6]++;
                                                }
                                            } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                                // The page count is mask.length / 6 rounded up. With
                                                // 5 songs that is 1 page, so right never advances
                                                // here.
                                                if (pageY < (mask.length % 6 == 0 ?
                                                        mask.length / 6 : mask.length / 6 + 1) - 1) {
                                                    baseX = 0;
                                                    pageY++;
                                                }
                                            } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                                if (pageY > 0) {
                                                    baseX = 0;
                                                    pageY--;
                                                }
                                            } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                                if (baseX > 0)
                                                    baseX--;
                                            } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                                // The cursor stops at the last song on the page. On
                                                // page 0 with 5 songs the bound is min(5, 4) = 4.
                                                if (baseX < Math.min(5, mask.length - pageY * 6 - 1))
                                                    baseX++;
                                            }
                                        } else if (keyCode == -5 || keyCode == KEY_NUM5) {
                                            if (yesSelected) {
                                                base = 50;
                                            } else {
                                                bTouch = false;
                                            }
                                        } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                            yesSelected = false;
                                        } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                            yesSelected = true;
                                        }
                                    } else if (base == 50) {
                                        if (keyCode == KEY_NUM1) {
                                            if (notes[0][0] == 1 && notes[0][1] >= 100
                                                    && notes[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                // bestCombo keeps the longest run reached, because
                                                // combo itself may be reset elsewhere.
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    noteSpeed = Math.min(noteSpeed + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM5) {
                                            if (notes[0][0] == 33 && notes[0][1] >= 100
                                                    && notes[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    noteSpeed = Math.min(noteSpeed + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM3) {
                                            if (notes[0][0] == 65 && notes[0][1] >= 100
                                                    && notes[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    noteSpeed = Math.min(noteSpeed + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM4) {
                                            // The mini-game adds keys 4 and 6 for columns at x 17
                                            // and 49, giving five columns 16 apart, from 1 to 65.
                                            if (notes[0][0] == 17 && notes[0][1] >= 100
                                                    && notes[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    noteSpeed = Math.min(noteSpeed + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM6) {
                                            if (notes[0][0] == 49 && notes[0][1] >= 100
                                                    && notes[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    noteSpeed = Math.min(noteSpeed + 1, 40);
                                                }
                                            }
                                        }
                                    } else if (base == 60 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                        // mode is rerolled each time this step is confirmed.
                                        setScreen(33, 6);
                                        mode = (byte) randomInt(3);
                                        tTouch = true;
                                    }
                                }
                                // This is checked after the branch above in the same call, using
                                // whatever tTouch and base hold by then. With level 9 it sends
                                // fire back to the main menu.
                                if (tTouch && level == 9 && base < 30 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                    nCol1 = 0;
                                    resetState();
                                    fmenu = 0;
                                    prv = 15;
                                    updateState();
                                }
                            }
                            break;
                        case 8: // shop
                            int n;
                            // The shop tier follows level: below 5 uses table 0, 5 to 7 uses table
                            // 1, and 8 or more uses table 2. Paging and purchases both index with
                            // n.
                            if (level < 5) {
                                n = 0;
                            } else if (level < 8) {
                                n = 1;
                            } else {
                                n = 2;
                            }
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (keyCode == KEY_POUND) {
                                prevLevel2 = level2;
                                level2 = 5;
                            }
                            if (started) {
                                if (keyCode == -7 && base == 20) {
                                    bTouch = true;
                                    tTouch = true;
                                    base--;
                                    angel.setAnimation(1, true);
                                }
                                if (bTouch) {
                                    if ((keyCode == -5 || keyCode == KEY_NUM5) && base == 20) {
                                        if (yesSelected) {
                                            // shopItems[n][item] is read as {index into lock,
                                            // amount added, price}. The item index is baseX +
                                            // pageY * 4, and the price is taken from lock[1].
                                            if (lock[1] >= shopItems[n][baseX + pageY * 4][2]) {
                                                lock[1] -= shopItems[n][baseX + pageY * 4][2];
                                                // lock[2] is capped at 100 and every other stat at
                                                // 999. For example, lock[2] at 95 plus an item worth
                                                // 20 becomes 100, not 115.
                                                if (shopItems[n][baseX + pageY * 4][0] == 2) {
                                                    lock[shopItems[n][baseX + pageY * 4][0]] = Math.min(
                                                            lock[shopItems[n][baseX + pageY * 4][0]] + shopItems[n][baseX + pageY * 4][1],
                                                            100);
                                                } else {
                                                    lock[shopItems[n][baseX + pageY * 4][0]] = Math.min(
                                                            lock[shopItems[n][baseX + pageY * 4][0]] + shopItems[n][baseX + pageY * 4][1],
                                                            999);
                                                }
                                                base--;
                                                angel.setAnimation(1, true);
                                            } else {
                                                bTouch = false;
                                            }
                                        } else {
                                            bTouch = false;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        yesSelected = false;
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        yesSelected = true;
                                    }
                                } else if (base == 20) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        bTouch = true;
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        // The page count is shopName[n].length / 4 rounded up,
                                        // four items to a page. Ten items give 3 pages.
                                        if (pageY < (shopName[n].length % 4 == 0 ?
                                                shopName[n].length / 4 : shopName[n].length / 4 + 1) - 1) {
                                            baseX = 0;
                                            pageY++;
                                        }
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        if (pageY > 0) {
                                            baseX = 0;
                                            pageY--;
                                        }
                                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                        if (baseX > 0)
                                            baseX--;
                                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                        if (baseX < Math.min(3, shopName[n].length - pageY * 4 - 1))
                                            baseX++;
                                    }
                                }
                            } else {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire
                                    if (yesSelected) {
                                        baseX = 0;
                                        pageY = 0;
                                        tTouch = false;
                                        bTouch = false;
                                        angel.setAnimation(1, true);
                                        setScreen(33, 6);
                                        started = true;
                                    } else if (activeIndex <= 0) {
                                        activeIndex = -1;
                                        level2 = 0;
                                        screenOffset = 50;
                                    } else {
                                        waiting = true;
                                        level2 = 0;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            }
                            break;
                        case 9: // route to target
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            }
                            if (started) {
                                // Unlike the shop and music screens, leaving here sets only tTouch
                                // and not bTouch.
                                if (keyCode == -7 && base == 30) {
                                    tTouch = true;
                                    base--;
                                    angel.setAnimation(1, true);
                                }
                                if (bTouch) {
                                    if ((keyCode == -5 || keyCode == KEY_NUM5) && base == 30) {
                                        if (yesSelected) {
                                            // The cost pylim is taken from lock[1]. When the
                                            // balance is short, nothing is spent and the target
                                            // can be moved again.
                                            if (lock[1] >= pylim) {
                                                lock[1] -= pylim;
                                                base--;
                                                angel.setAnimation(1, true);
                                            } else {
                                                bTouch = false;
                                            }
                                        } else {
                                            bTouch = false;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        yesSelected = false;
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        yesSelected = true;
                                    }
                                } else if (base == 30) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        // The route cost is computed once, when the target is
                                        // confirmed. Moving the target afterwards needs a new fire
                                        // press to recompute it.
                                        pylim = simulateRoute(ang_x, ang_y, herb_x, herb_y);
                                        bTouch = true;
                                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                        // The target moves in steps of 16 across and 8 down. Each
                                        // step is taken only if the destination passes isWalkable,
                                        // so the target never leaves walkable tiles.
                                        if (isWalkable(herb_x + 16, herb_y - 8)) {
                                            herb_x += 16;
                                            herb_y -= 8;
                                        }
                                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                        if (isWalkable(herb_x - 16, herb_y + 8)) {
                                            herb_x -= 16;
                                            herb_y += 8;
                                        }
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        if (isWalkable(herb_x - 16, herb_y - 8)) {
                                            herb_x -= 16;
                                            herb_y -= 8;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        if (isWalkable(herb_x + 16, herb_y + 8)) {
                                            herb_x += 16;
                                            herb_y += 8;
                                        }
                                    }
                                }
                            } else {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire
                                    if (yesSelected) {
                                        baseX = 0;
                                        pageY = 0;
                                        tTouch = false;
                                        bTouch = false;
                                        // the target starts on the tile the sprite faces
                                        herb_x = ang_x;
                                        herb_y = ang_y;
                                        // ang_dir 0 to 3 use the same offsets as the up, down,
                                        // right and left keys below. Any other value, such as the
                                        // initial -1, leaves the target on the sprite's own tile.
                                        switch (ang_dir) {
                                            case 0:
                                                herb_x += 16;
                                                herb_y -= 8;
                                                break;
                                            case 1:
                                                herb_x -= 16;
                                                herb_y += 8;
                                                break;
                                            case 2:
                                                herb_x += 16;
                                                herb_y += 8;
                                                break;
                                            case 3:
                                                herb_x -= 16;
                                                herb_y -= 8;
                                                break;
                                        }
                                        angel.setAnimation(1, true);
                                        setScreen(33, 6);
                                        started = true;
                                    } else if (activeIndex <= 0) {
                                        activeIndex = -1;
                                        level2 = 0;
                                        screenOffset = 50;
                                    } else {
                                        waiting = true;
                                        level2 = 0;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            }
                            break;
                        case 10: // buy music
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            }
                            if (started) {
                                if (keyCode == -7 && base == 20) {
                                    bTouch = true;
                                    tTouch = true;
                                    base--;
                                    angel.setAnimation(2, true);
                                }
                                if (bTouch) {
                                    if ((keyCode == -5 || keyCode == KEY_NUM5) && base == 20) {
                                        if (yesSelected) {
                                            // The price is songPrice[song][songLevel[song]], so
                                            // each purchase of the same song costs the next
                                            // column. Song 1 costs 200, 500, 800 and then 1000,
                                            // which is 2500 in all to take it from level 0 to 4.
                                            if (lock[1] >= songPrice[baseX + pageY * 4][songLevel[baseX + pageY * 4]]) {
                                                lock[1] -= songPrice[baseX + pageY * 4][songLevel[baseX + pageY * 4]];
                                                songLevel[baseX + pageY * 4]++;
                                                base--;
                                                angel.setAnimation(1, true);
                                            } else {
                                                bTouch = false;
                                            }
                                        } else {
                                            bTouch = false;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        yesSelected = false;
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        yesSelected = true;
                                    }
                                } else if (base == 20) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        if (songLevel[baseX + pageY * 4] < 4)
                                            bTouch = true;
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        // This is the same song list as the mini-game but four to
                                        // a page. With 5 songs there are 2 pages, and page 1 holds
                                        // only song 4.
                                        if (pageY < (mask.length % 4 == 0 ?
                                                mask.length / 4 : mask.length / 4 + 1) - 1) {
                                            baseX = 0;
                                            pageY++;
                                        }
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        if (pageY > 0) {
                                            baseX = 0;
                                            pageY--;
                                        }
                                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                        if (baseX > 0)
                                            baseX--;
                                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                        // On page 1 the bound is min(3, 5 - 4 - 1) = 0, so the
                                        // cursor cannot move down.
                                        if (baseX < Math.min(3, mask.length - pageY * 4 - 1))
                                            baseX++;
                                    }
                                }
                            } else {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire
                                    if (yesSelected) {
                                        baseX = 0;
                                        pageY = 0;
                                        tTouch = false;
                                        bTouch = false;
                                        angel.setAnimation(1, true);
                                        setScreen(33, 6);
                                        started = true;
                                    } else if (activeIndex <= 0) {
                                        activeIndex = -1;
                                        level2 = 0;
                                        screenOffset = 50;
                                    } else {
                                        waiting = true;
                                        level2 = 0;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            }
                            break;
                        case 11:
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            }
                            if (started) {
                                if (!bTouch && !tTouch && base == 40) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        if (yesSelected) {
                                            // Tier 0 costs nothing and leaves lock[2] unchanged.
                                            // Any other tier costs shop[baseX] and sets lock[2]
                                            // back to 100. When lock[1] is short, the key does
                                            // nothing and the prompt stays.
                                            if (lock[1] >= shop[baseX]) {
                                                lock[1] -= shop[baseX];
                                                if (baseX != 0)
                                                    lock[2] = 100;
                                                // Both answers lower base by 2 and set one of bTouch
                                                // or tTouch. That marks which way the prompt was
                                                // left and also closes this branch to further keys.
                                                base -= 2;
                                                angel.setAnimation(1, true);
                                                bTouch = true;
                                            }
                                        } else {
                                            tTouch = true;
                                            base -= 2;
                                            angel.setAnimation(1, true);
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        yesSelected = false;
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        yesSelected = true;
                                    }
                                }
                            } else {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire
                                    if (yesSelected) {
                                        // The tier comes from lock[2]: above 89 is 0, above 79 is
                                        // 1, above 59 is 2, above 39 is 3, above 19 is 4, and
                                        // above 0 is 5. At 0 or below, baseX keeps whatever value
                                        // it already had. For example, 65 gives tier 2, which
                                        // costs shop[2] = 600.
                                        if (lock[2] > 89) {
                                            baseX = 0;
                                        } else if (lock[2] > 79) {
                                            baseX = 1;
                                        } else if (lock[2] > 59) {
                                            baseX = 2;
                                        } else if (lock[2] > 39) {
                                            baseX = 3;
                                        } else if (lock[2] > 19) {
                                            baseX = 4;
                                        } else if (lock[2] > 0) {
                                            baseX = 5;
                                        }
                                        pageY = 0;
                                        tTouch = false;
                                        bTouch = false;
                                        angel.setAnimation(2, true);
                                        setScreen(33, 6);
                                        started = true;
                                    } else if (activeIndex <= 0) {
                                        activeIndex = -1;
                                        level2 = 0;
                                        screenOffset = 50;
                                    } else {
                                        waiting = true;
                                        level2 = 0;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            }
                            break;
                        case 52: // number puzzle
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (keyCode == -7) { // soft key 2
                                stopSounds();
                                holdRF = prv;
                                prv = 45;
                            }
                            if (!started) {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire key
                                    if (yesSelected) {
                                        started = true;
                                        angel.setAnimation(1, true);
                                        tTouch = false;
                                        noteSpeed = 20 - level;
                                        chosen = 0;
                                        beloved = 0;
                                        sition = 0;
                                        touchshield = 0;
                                        // showid, stype and crebottom are nulled here, but the
                                        // undo branch indexes showid and crebottom directly. They
                                        // must be rebuilt before chosen reaches 6, or key 0 throws
                                        // into the catch below.
                                        showid = null;
                                        stype = null;
                                        crebottom = null;
                                        sventeen = 0;
                                        quizTicks = 0;
                                        crown = 0;
                                        inputPos = 0;
                                    } else {
                                        activeIndex = -1;
                                        level2 = 0;
                                        screenOffset = 50;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            } else if (base == 20 && chosen == 6 || abtnFlg && chosen == 6) {
                                if (keyCode == KEY_NUM1) {
                                    enterDigit(1);
                                } else if (keyCode == KEY_NUM2) {
                                    enterDigit(2);
                                } else if (keyCode == KEY_NUM3) {
                                    enterDigit(3);
                                } else if (keyCode == KEY_NUM4) {
                                    enterDigit(4);
                                } else if (keyCode == KEY_NUM5) {
                                    enterDigit(5);
                                } else if (keyCode == KEY_NUM6) {
                                    enterDigit(6);
                                } else if (keyCode == KEY_NUM7) {
                                    enterDigit(7);
                                } else if (keyCode == KEY_NUM8) {
                                    enterDigit(8);
                                } else if (keyCode == KEY_NUM9) {
                                    enterDigit(9);
                                } else if (keyCode == KEY_NUM0) {
                                    // undo the last entry
                                    if (inputPos > 0 && inputPos < sition) {
                                        inputPos--;
                                        crebottom[undoList[inputPos][0] - 1] = undoList[inputPos][1];
                                        showid[inputPos] = '\0';
                                    } else if (inputPos == 0 && undoList[inputPos][0] > 0) {
                                        crebottom[undoList[inputPos][0] - 1] = undoList[inputPos][1];
                                        showid[inputPos] = '\0';
                                    }
                                }
                            }
                            break;
                        case 53:
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (base == 0 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                base = 20;
                            } else if (base == 20 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                base = 30;
                            }
                            break;
                        case 98:
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (base == 9 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                base = 10;
                            } else if (base == 10 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                base = 20;
                            } else if (base == 20 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                base = 30;
                            } else if (base == 30 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                base = 40;
                            }
                            break;
                    }
                    break;
                case 35: // credits
                    handleKey(keyCode);
                    break;
                case 40: // help
                    if (keyCode == -7) {
                        // Help returns to the menu it was opened from: iFoc 0 is main and 1 is
                        // pause.
                        setMenu(iFoc);
                        updateState();
                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                        // helpScroll only toggles between 0 and 9. Up goes to 0 only from 9, and
                        // down goes to 9 only from 0.
                        if (helpScroll == 9) {
                            helpScroll = 0;
                        }
                    } else if ((keyCode == -2 || keyCode == KEY_NUM8) && helpScroll == 0) {
                        helpScroll = 9;
                    }
                    break;
                case 45: // paused by soft key 2
                    if (keyCode == -7) {
                        // The screen saved on pause is restored. Screens 2 and 7 restart their
                        // track instead of calling updateState.
                        prv = holdRF;
                        redraw = true;
                        if (level2 == 2 || level2 == 7) {
                            if (soundEnabled)
                                sound[phase].play(2);
                        } else
                            updateState();
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("keyPressed() error: " + e);
        }
    }

}
