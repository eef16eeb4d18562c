import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas draws every screen. Each draw method resets the clip to the full 128x128 area before
 * returning, so the next one can draw anywhere.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    public byte mode;
    private boolean forceAdvance = false;
    private static final String[] labels = {
            "短信支持", "人气", "魅力"
    };
    private boolean bonusUsed = false;
    private int flashTimer = 3;
    private int pixelX;
    private int difficulty;
    private int comboCount;
    /**
     * Eight queued note slots. A value of 0 marks an empty slot and 1..5 select a lane. Slot 0 is
     * the only slot that gets the hit effect and the score check.
     */
    private byte[] chosenKeys = {1, 3, 1, 2, 2, 1, 3, 2};
    /**
     * Per slot: [0] is the lane x that drawLanes recomputes from chosenKeys every frame, and [1]
     * is the y position. A slot is drawn only while its y is above 0.
     */
    private int[][] columns = new int[8][2];


    private int score;
    private boolean animating = false;
    private boolean effectShown = false;
    private int bonus;
    private static final char[] weekdayNames = {
            0x4e00, 0x4e8c, 0x4e09, 0x56db, 0x4e94, 0x516d, 0x65e5
    };
    private int speed = 1;
    private int day = 1;
    private int weekday = 0;
    private boolean canSchedule = false;
    private boolean canAct = true;
    public int activeIndex = -1;
    public int dice;
    public int rollCount;


    public AnimatedSprite renderer;

    private short y0 = 80;
    public static Image[] images;
    private int frameCount;
    private byte subState2;


    /**
     * Both buttons are drawn plain first. When c1enabled is true, exactly one is highlighted: the
     * first if bIsSelected, otherwise the second. When it is false, neither is highlighted.
     */
    public final void drawButtons(Graphics g, boolean bIsSelected, boolean c1enabled, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, 128, 128);
        g.setColor(106, 131, 134);
        g.fillRect(x1, y1, 34, 27);
        g.fillRect(x2, y2, 34, 27);
        g.setColor(80, 115, 119);
        g.drawRect(x1, y1, 34, 27);
        g.drawRect(x2, y2, 34, 27);
        if (c1enabled && bIsSelected) {
            g.setColor(22, 204, 255);
            g.fillRect(x1, y1, 34, 27);
            g.setColor(80, 115, 119);
            g.drawRect(x1, y1, 34, 27);
        } else if (c1enabled) {
            g.setColor(22, 204, 255);
            g.fillRect(x2, y2, 34, 27);
            g.setColor(80, 115, 119);
            g.drawRect(x2, y2, 34, 27);
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        // Labels are centred at x+17, half the 34px button width.
        g.drawString("确定", x1 + 17, y1 + 5, Graphics.HCENTER | Graphics.TOP);
        g.drawString("取消", x2 + 17, y2 + 5, Graphics.HCENTER | Graphics.TOP);
    }


    /**
     * Order matters here. The background goes first, then the sprite, then the bottom panel. The
     * panel fill at y 84..128 hides anything the sprite or background drew below the top area.
     */
    public final void drawScene(Graphics g, boolean shouldRender) {
        g.setClip(0, 0, 128, 128);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 84);
        drawBackground(g);
        if (shouldRender) {
            renderer.render(g, 64, 15 + y0, (byte) 0);
        }
        g.setClip(0, 0, 128, 128);

        g.setColor(245, 153, 177);
        g.fillRect(0, 84, 128, 44);
    }

    /**
     * This method has side effects. While canAct is true, each repaint rerolls dice. Once canAct
     * is false, each repaint counts toward rollCount. On the 10th such repaint the roll is
     * committed to activeIndex and canSchedule turns off.
     */
    public final void drawCalendar(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0xffff00);

        g.fillRoundRect(4, 3, 124, 19, 10, 10);
        g.setColor(0xffffff);
        for (byte i = 0; i < 3; i = (byte) (i + 1)) {
            // Each pass insets the rounded border by one more pixel, so three passes give a 3px
            // frame inside the filled box.
            g.drawRoundRect(4 + i, 3 + i, 124 - (i << 1), 19 - (i << 1), 10 - i, 10 - i);
        }
        g.setColor(0);
        // Weekday must stay in 0..6 to index weekdayNames.
        g.drawString(String.valueOf(speed) + " 月 " + String.valueOf(day) + " 日 星期 " + weekdayNames[weekday], 64, 7, Graphics.HCENTER | Graphics.TOP);

        if (canSchedule) {
            g.setColor(255, 206, 227);
            g.fillArc(29, 45, 70, 70, 0, 360);
            g.setColor(210, 63, 125);
            for (byte j = 0; j < 3; j = (byte) (j + 1)) {
                g.drawArc(29 + j, 45 + j, 70 - (j << 1), 70 - (j << 1), 0, 360);
            }
            g.setColor(152, 20, 75);
            g.drawArc(32, 48, 64, 64, 0, 360);
            if (canAct) {
                g.setColor(0, 39, 255);
                g.fillArc(43, 76, 42, 19, 0, 360);
                g.setColor(0, 21, 136);
                g.drawArc(43, 76, 42, 19, 0, 360);
                dice = randomInt(6) + 1;
            } else {
                g.setColor(255, 216, 0);
                g.fillArc(43, 76, 42, 19, 0, 360);
                g.setColor(255, 174, 0);
                g.drawArc(43, 76, 42, 19, 0, 360);
                rollCount++;
            }
            g.setClip(0, 0, 128, 128);
            g.setColor(255, 255, 255);
            g.fillRect(54, 55, 20, 20);
            g.setColor(0);
            for (byte k = 0; k < 2; k = (byte) (k + 1)) {
                g.drawRect(54 + k, 55 + k, 20 - (k << 1), 20 - (k << 1));
            }
            g.setColor(255, 0, 0);
            // Values outside 1..6 draw no pips. Dice stays 0 until the first reroll.
            switch (dice) {
                case 1:
                    g.fillRect(62, 64, 3, 3);
                    break;

                case 2:
                    g.fillRect(57, 64, 3, 3);
                    g.fillRect(68, 64, 3, 3);
                    break;

                case 3:
                    g.fillRect(57, 59, 3, 3);
                    g.fillRect(62, 64, 3, 3);
                    g.fillRect(68, 69, 3, 3);
                    break;

                case 4:
                    g.fillRect(57, 59, 3, 3);
                    g.fillRect(57, 69, 3, 3);
                    g.fillRect(68, 59, 3, 3);
                    g.fillRect(68, 69, 3, 3);
                    break;

                case 5:
                    g.fillRect(57, 59, 3, 3);
                    g.fillRect(57, 69, 3, 3);
                    g.fillRect(68, 59, 3, 3);
                    g.fillRect(68, 69, 3, 3);
                    g.fillRect(63, 64, 3, 3);
                    break;

                case 6:
                    g.fillRect(57, 59, 3, 3);
                    g.fillRect(57, 64, 3, 3);
                    g.fillRect(57, 69, 3, 3);
                    g.fillRect(68, 59, 3, 3);
                    g.fillRect(68, 64, 3, 3);
                    g.fillRect(68, 69, 3, 3);
                    break;
            }
            g.setColor(0);
            g.drawString("开", 48, 78, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
            g.drawString("始", 67, 78, Graphics.LEFT | Graphics.TOP);
            if (rollCount == 10) {
                rollCount = 0;
                canSchedule = false;
                // The bonus multiplies the roll once and is then cleared. For example, dice 4 with
                // bonus 2 gives activeIndex 12. With no bonus, activeIndex is the plain roll.
                if (bonus > 0) {
                    activeIndex = dice * (bonus + 1);
                    bonus = 0;
                } else {
                    activeIndex = dice;
                }
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * The lane count is stored in difficulty, and advanceColumns uses it to pick new keys. At
     * least one drawLanes call must come before advanceColumns(true).
     */
    private void drawLanes(Graphics g, int laneCount) {
        difficulty = laneCount;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        renderer.render(g, 100, 60 + y0, (byte) 0);
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        // Lane x positions by key: 1 at 2, 4 at 18, 2 at 34, 5 at 50, 3 at 66. Keys 4 and 5, and
        // their circles, only appear when laneCount is 5.
        g.fillRect(0, 0, 80, 128);
        g.setColor(1, 46, 50);
        g.fillRect(2, 0, 12, 128);
        g.setColor(77, 77, 0);
        g.fillRect(34, 0, 12, 128);
        g.setColor(34, 0, 33);
        g.fillRect(66, 0, 12, 128);
        g.setColor(45, 0, 7);
        g.fillRect(18, 0, 12, 128);
        g.setColor(8, 50, 0);
        g.fillRect(50, 0, 12, 128);
        g.setColor(79, 39, 50);
        g.drawLine(0, comboCount, 80, comboCount);
        for (byte b = 0; b < 3; b = (byte) (b + 1)) {
            g.setClip(b << 5, 112, 16, 16);
            switch (b) {
                case 0:
                    g.setColor(255, 255, 255);
                    g.fillArc(b << 5, 112, 16, 16, 0, 360);
                    g.setColor(0, 101, 101);
                    g.fillArc((b << 5) + 2, 114, 12, 12, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("1", (b << 5) + 8, 115, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 1:
                    g.setColor(255, 255, 255);
                    g.fillArc(b << 5, 112, 16, 16, 0, 360);
                    g.setColor(101, 93, 0);
                    g.fillArc((b << 5) + 2, 114, 12, 12, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("5", (b << 5) + 8, 115, Graphics.HCENTER | Graphics.TOP);
                    break;

                case 2:
                    g.setColor(255, 255, 255);
                    g.fillArc(b << 5, 112, 16, 16, 0, 360);
                    g.setColor(93, 0, 110);
                    g.fillArc((b << 5) + 2, 114, 12, 12, 0, 360);
                    g.setColor(255, 255, 255);
                    g.drawString("3", (b << 5) + 8, 115, Graphics.HCENTER | Graphics.TOP);
                    break;
            }
        }
        if (laneCount == 5) {
            for (byte b = 0; b < 2; b = (byte) (b + 1)) {
                g.setClip((b << 5) + 16, 112, 16, 16);
                switch (b) {
                    case 0:
                        g.setColor(255, 255, 255);
                        g.fillArc((b << 5) + 16, 112, 16, 16, 0, 360);
                        g.setColor(110, 0, 17);
                        g.fillArc((b << 5) + 18, 114, 12, 12, 0, 360);
                        g.setColor(255, 255, 255);
                        g.drawString("4", (b << 5) + 24, 115, Graphics.HCENTER | Graphics.TOP);
                        break;

                    case 1:
                        g.setColor(255, 255, 255);
                        g.fillArc((b << 5) + 16, 112, 16, 16, 0, 360);
                        g.setColor(17, 110, 0);
                        g.fillArc((b << 5) + 18, 114, 12, 12, 0, 360);
                        g.setColor(255, 255, 255);
                        g.drawString("6", (b << 5) + 24, 115, Graphics.HCENTER | Graphics.TOP);
                        break;
                }
            }
        }
        for (byte b = 0; b < 8; b = (byte) (b + 1)) {
            switch (chosenKeys[b]) {
                case 0:
                    columns[b][0] = 0;
                    break;

                case 1:
                    columns[b][0] = 1;
                    if (columns[b][1] > 0) {
                        // When slot 0 hits, its lane is lit for one frame and the burst image is
                        // drawn in place of the note. effectShown is cleared so the effect lasts a
                        // single frame.
                        if (animating && b == 0 && effectShown) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0x00e2f6);
                            g.fillRect(2, 0, 12, 128);
                            g.setClip(-6, columns[b][1] - 9, 28, 30);
                            g.drawImage(images[7], -6, columns[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            effectShown = false;
                            break;
                        } else if (animating && b == 0 && columns[b][1] >= 112) {
                            break;
                        }
                        g.setClip(1, columns[b][1], 14, 12);
                        g.setColor(17, 225, 244);
                        g.fillArc(1, columns[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 2:
                    columns[b][0] = 33;
                    if (columns[b][1] > 0) {
                        if (animating && b == 0 && effectShown) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xffff00);
                            g.fillRect((1 << 5) + 2, 0, 12, 128);
                            g.setClip((1 << 5) - 6, columns[b][1] - 9, 28, 30);
                            g.drawImage(images[7], (1 << 5) - 6, columns[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            effectShown = false;
                            break;
                        } else if (animating && b == 0 && columns[b][1] >= 112) {
                            break;
                        }
                        g.setClip((1 << 5) + 1, columns[b][1], 14, 12);
                        g.setColor(254, 215, 6);
                        g.fillArc((1 << 5) + 1, columns[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 3:
                    columns[b][0] = 65;
                    if (columns[b][1] > 0) {
                        if (animating && b == 0 && effectShown) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xf800f1);
                            g.fillRect((2 << 5) + 2, 0, 12, 128);
                            g.setClip((2 << 5) - 6, columns[b][1] - 9, 28, 30);
                            g.drawImage(images[7], (2 << 5) - 6, columns[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            effectShown = false;
                            break;
                        } else if (animating && b == 0 && columns[b][1] >= 112) {
                            break;
                        }
                        g.setClip((2 << 5) + 1, columns[b][1], 14, 12);
                        g.setColor(209, 17, 244);
                        g.fillArc((2 << 5) + 1, columns[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 4:
                    columns[b][0] = 17;
                    if (columns[b][1] > 0) {
                        if (animating && b == 0 && effectShown) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xff0028);
                            g.fillRect(18, 0, 12, 128);
                            g.setClip(10, columns[b][1] - 9, 28, 30);
                            g.drawImage(images[7], 10, columns[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            effectShown = false;
                            break;
                        } else if (animating && b == 0 && columns[b][1] >= 112) {
                            break;
                        }
                        g.setClip(17, columns[b][1], 14, 12);
                        g.setColor(254, 6, 45);
                        g.fillArc(17, columns[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 5:
                    columns[b][0] = (1 << 5) + 17;
                    if (columns[b][1] > 0) {
                        if (animating && b == 0 && effectShown) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0x29ff00);
                            g.fillRect(50, 0, 12, 128);
                            g.setClip(42, columns[b][1] - 9, 28, 30);
                            g.drawImage(images[7], 42, columns[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            effectShown = false;
                            break;
                        } else if (animating && b == 0 && columns[b][1] >= 112) {
                            break;
                        }
                        g.setClip(49, columns[b][1], 14, 12);
                        g.setColor(52, 244, 17);
                        g.fillArc(49, columns[b][1], 14, 12, 0, 360);
                    }
                    break;
            }
            // The queue is shifted only after slot 7 is drawn, so this frame's loop never sees
            // half-shifted arrays. Nothing shifts while slot 0 is empty, since columns[0][0] is 0
            // only for key 0. forceAdvance keeps new notes coming no matter what the score is.
            if (forceAdvance && animating && b == 7 && columns[0][0] != 0) {
                advanceColumns(true);
                animating = false;
            } else if (animating && b == 7 && columns[0][0] != 0) {
                // Once the score reaches the limit (150 when subState2 is 2, otherwise 650), no
                // new notes are queued and the track drains.
                if (subState2 == 2) {
                    if (score < 150) {
                        advanceColumns(true);
                    } else {
                        advanceColumns(false);
                    }
                } else if (score < 650) {
                    advanceColumns(true);
                } else {
                    advanceColumns(false);
                }
                animating = false;
            }
        }

        g.setClip(0, 0, 128, 128);
    }


    /**
     * This shifts every slot one place toward slot 0, y values first and then keys. Slot 7
     * restarts at y 0, which keeps it hidden until its y is set.
     */
    public final void advanceColumns(boolean continueGame) {
        for (byte column = 0; column < 8; column = (byte) (column + 1)) {

            if (column < 7) {
                columns[column][1] = columns[column + 1][1];
            } else {
                columns[column][1] = 0;
            }
        }
        for (byte column = 0; column < 8; column = (byte) (column + 1)) {
            if (column < 7) {
                chosenKeys[column] = chosenKeys[column + 1];
            } else if (continueGame) {
                // In five-lane mode, a new note is never queued right behind another note, so an
                // empty slot always follows a filled one. In three-lane mode no empty slots are
                // generated.
                if (chosenKeys[column - 1] != 0 && difficulty == 5) {
                    chosenKeys[column] = 0;
                } else {
                    chosenKeys[column] = (byte) (randomInt(difficulty) + 1);
                }
            } else {
                chosenKeys[column] = 0;
            }
        }
    }


    /**
     * The first argument selects the background layout in drawBackground (8, 9 or any other
     * value). The second is how many drawBackground calls the flash lasts.
     */
    public final void setScreen(int mode, int displayID) {
        this.pixelX = mode;
        this.flashTimer = displayID;
    }


    /**
     * This uses up one flash tick per call, so the flash length is counted in repaints. The flash
     * shows only on even frameCount values, which this method never changes.
     */
    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 128);
        if (flashTimer > 0) {
            flashTimer--;
        }
        // images[6] is a strip of tiles. Each 16px grid cell clips to one tile width and shifts
        // the strip left so the wanted tile lands in the clip. For example, an offset of -36 with
        // width 13 shows strip columns 36..48.
        switch (pixelX) {
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, 128, 84);
                if (frameCount % 2 == 0 && flashTimer > 0) {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        for (byte j = 0; j < 5 + 3; j = (byte) (j + 1)) {
                            g.setClip(j << 4, (i << 4) + 2, 11, 10);
                            g.drawImage(images[6], (j << 4) - 24 + 1, (i << 4) + 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        for (byte j = 0; j < 5 + 3; j = (byte) (j + 1)) {
                            g.setClip(j << 4, (i << 4) + 2, 13, 10);
                            g.drawImage(images[6], (j << 4) - 12 - 12 - 12, (i << 4) + 2,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                break;
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, 128, 84);
                if (frameCount % 2 == 0 && flashTimer > 0) {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        for (byte j = 0; j < 5 + 3; j = (byte) (j + 1)) {
                            g.setClip(j << 4, (i << 4) + 2, 12, 11);
                            g.drawImage(images[6], (j << 4) - 12, (i << 4) + 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                        for (byte j = 0; j < 5 + 3; j = (byte) (j + 1)) {
                            g.setClip(j << 4, (i << 4) + 2, 12, 11);
                            g.drawImage(images[6], j << 4, (i << 4) + 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                break;
            default:
                if (frameCount % 2 == 0 && flashTimer > 0) {
                    g.setColor(255, 118, 118);
                    g.fillRect(0, 0, 128, 84);
                } else {
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 128, 84);
                }
                // Each i pass draws three rows 16px apart, and the next pass starts 48px lower.
                // That gives rows at y = 2, 18, 34, 50, 66, 82. The last row spills past 84, which
                // drawScene then paints over with the bottom panel.
                for (byte i = 0; i < 2; i = (byte) (i + 1)) {
                    for (byte j = 0; j < 5 + 3; j = (byte) (j + 1)) {
                        g.setClip(j << 4, 2 + (i << 4) * 3, 13, 13);
                        g.drawImage(images[6], (j << 4) - 12 - 12 - 12 - 13, 2 + (i << 4) * 3,
                                Graphics.LEFT | Graphics.TOP);
                        g.setClip(j << 4, 18 + (i << 4) * 3, 13, 13);
                        g.drawImage(images[6], (j << 4) - 63, 18 + (i << 4) * 3,
                                Graphics.LEFT | Graphics.TOP);
                        g.setClip(j << 4, 34 + (i << 4) * 3, 13, 13);
                        g.drawImage(images[6], (j << 4) - 77, 34 + (i << 4) * 3,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
                break;
        }
        g.setClip(0, 0, 128, 128);
    }
}
