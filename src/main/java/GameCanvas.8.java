import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public byte mode;
    private byte phase;
    private boolean autoRoll = false;
    private boolean start = false;
    private static final short[][] stepTable = {{0, 3}, {1, 80}, {2, 95}, {1, 110}, {2, 125}, {1, 150}, {2, 175}, {1, 200}, {2, 240}, {0, 0}};
    private boolean hasBonus = false;
    private String[] helpLines = new String[78];
    private int animStep;
    private int choice;
    private int slotCount;
    private byte matchResult;
    private char[] inputChars;
    private int[] charOffsets;
    private byte[] digitPool;
    private byte[][] noteGrid;
    private int bonusTotal;
    private int bonusCount;
    private int perfectCount;
    private int entryIndex;
    private int[] playerMoney = new int[5];
    private int fadeLevel = 20;
    private boolean ended = false;
    private boolean chosenOption = false;
    private boolean canAct = true;
    private int animFrame;
    private String playerName = "";
    public AnimatedSprite aman;
    public byte[] word;
    public int w = 58;
    public int h = 58;
    public int base = 32;
    public int tileW = 16;
    public int tileH = 16;
    public int intH = 8;
    public int elevPix;
    private DirectGraphics dg;
    public static Image[] images;
    private DataInputStream input;
    private int frameCount;
    private byte subState2;
    private String[] dialogs = new String[129];

    private void loadTalk() {
        try {
            this.input = new DataInputStream(this.getClass().getResourceAsStream("/talk.txt"));
            this.input.skip(2);
            int i = 0;
            StringBuffer buffer = new StringBuffer();
            while (i < 129) {
                if (i > 0) {
                    this.input.readChar();
                }
                buffer.delete(0, buffer.length());
                char ch = '\0';
                // '$' in a line stands for the player's name
                while ((ch = this.input.readChar()) != '\r') {
                    if (ch != '$') {
                        buffer.append(ch);
                    } else {
                        buffer.append(this.playerName);
                    }
                }
                this.dialogs[i] = buffer.toString();
                ++i;
            }
            this.input.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void drawPuzzle(Graphics g, String word, byte[] length, byte cellH) {
        int row;
        int col;
        int shuffle;
        byte tileH;
        byte base;
        byte slot;
        byte[] digits = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        byte swapA = 0;
        byte swapB = 0;
        g.setClip(0, 0, 128, 128);
        g.setColor(238, 77, 155);
        g.fillRect(0, 0, 128, 128);
        switch (cellH) {
            case 0: {
                g.setColor(255, 118, 118);
                g.fillRect(2, 1, 125, 86);
                for (row = 0; row < 2; ++row) {
                    for (col = 0; col < 7; ++col) {
                        g.setClip((col << 4) + 8, (row << 4) * 3 + 4, 13, 13);
                        g.drawImage(images[6], (col << 4) + 8 - 49, (row << 4) * 3 + 4, 0);
                        g.setClip((col << 4) + 8, (row << 4) * 3 + 20, 13, 13);
                        g.drawImage(images[6], (col << 4) + 8 - 63, (row << 4) * 3 + 20, 0);
                        if (row >= 1) continue;
                        g.setClip((col << 4) + 8, (row << 4) * 3 + 36, 13, 13);
                        g.drawImage(images[6], (col << 4) + 8 - 77, (row << 4) * 3 + 36, 0);
                    }
                }
            }
            break;
            case 1: {
                g.setColor(0);
                g.fillRect(2, 1, 125, 86);
                if (frameCount % 2 == 0) {
                    for (row = 0; row < 5; ++row) {
                        for (col = 0; col < 7; ++col) {
                            g.setClip((col << 4) + 8, (row << 4) + 2 + 4, 11, 10);
                            g.drawImage(images[6], (col << 4) + 8 - 24 + 1, (row << 4) + 2 + 4, 0);
                        }
                    }
                    break;
                }
                for (row = 0; row < 5; ++row) {
                    for (col = 0; col < 7; ++col) {
                        g.setClip((col << 4) + 8, (row << 4) + 2 + 4, 13, 10);
                        g.drawImage(images[6], (col << 4) + 8 - 36, (row << 4) + 2 + 4, 0);
                    }
                }
            }
            break;
            case 2: {
                g.setColor(0);
                g.fillRect(2, 1, 125, 86);
                if (frameCount % 2 == 0) {
                    for (row = 0; row < 5; ++row) {
                        for (col = 0; col < 7; ++col) {
                            g.setClip((col << 4) + 8, (row << 4) + 2 + 4, 12, 11);
                            g.drawImage(images[6], (col << 4) + 8 - 12, (row << 4) + 2 + 4, 0);
                        }
                    }
                    break;
                }
                for (row = 0; row < 5; ++row) {
                    for (col = 0; col < 7; ++col) {
                        g.setClip((col << 4) + 8, (row << 4) + 2 + 4, 12, 11);
                        g.drawImage(images[6], (col << 4) + 8, (row << 4) + 2 + 4, 0);
                    }
                }
            }
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(102, 17, 81);
        g.fillRoundRect(31, 3, 68, 6, 5, 5);
        g.setColor(0);
        g.drawRoundRect(31, 3, 68, 6, 5, 5);
        g.setColor(255, 255, 0);
        g.drawRoundRect(30, 2, 69, 7, 6, 6);
        g.setColor(0);
        for (row = 0; row < 20; ++row) {
            g.fillRect(35 + row * 3, 4, 2, 4);
        }
        g.setColor(255, 255, 0);
        for (row = 0; row < this.fadeLevel; ++row) {
            g.fillRect(35 + row * 3, 4, 2, 4);
        }
        g.setColor(63, 155, 181);
        g.drawRect(29, 10, 70, 70);
        g.setColor(31, 74, 128);
        g.drawRect(30, 11, 68, 68);
        g.setColor(8, 32, 64);
        g.drawRect(31, 12, 66, 66);
        g.setColor(0);
        g.fillRect(32, 13, 65, 65);
        if (this.animStep < 3 || this.animStep > 6) {
            for (row = 0; row < 3; ++row) {
                for (col = 0; col < 3; ++col) {
                    g.setClip(33 + col * 21, 14 + row * 21, 20, 20);
                    g.drawImage(images[5], 33 + col * 21, 14 + row * 21, 0);
                    g.setClip(36 + col * 21, 17 + row * 21, 13, 13);
                    g.setColor(0, 0, 255);
                    g.drawString("" + (col + row * 3 + 1), 39 + col * 21, 19 + row * 21, 0);
                }
            }
        }
        switch (this.animStep) {
            case 3: {
                for (row = 0; row < 3; ++row) {
                    for (col = 0; col < 3; ++col) {
                        g.setClip(33 + col * 21, 19 + row * 21, 20, 11);
                        g.drawImage(images[5], 33 + col * 21 - 20, 19 + row * 21, 0);
                    }
                }
            }
            break;
            case 4: {
                for (row = 0; row < 3; ++row) {
                    for (col = 0; col < 3; ++col) {
                        g.setClip(33 + col * 21, 23 + row * 21, 20, 3);
                        g.drawImage(images[5], 33 + col * 21 - 20, 23 + row * 21 - 13, 0);
                    }
                }
            }
            break;
            case 5: {
                for (row = 0; row < 3; ++row) {
                    for (col = 0; col < 3; ++col) {
                        g.setClip(33 + col * 21, 19 + row * 21, 20, 3);
                        dg.drawImage(images[5], 33 + col * 21 - 20, 19 + row * 21 - 7, 0, 16384);
                    }
                }
            }
            break;
            case 6: {
                for (row = 0; row < 3; ++row) {
                    for (col = 0; col < 3; ++col) {
                        tileH = 0;
                        g.setClip(33 + col * 21, 14 + row * 21, 20, 20);
                        g.drawImage(images[5], 33 + col * 21, 14 + row * 21, 0);
                        for (base = 0; base < length.length; ++base) {
                            if (length[base] != col + row * 3 + 1) continue;
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0);
                            g.drawString("" + word.charAt(base), 35 + col * 21, 16 + row * 21, 0);
                            tileH = 1;
                            break;
                        }
                        if (tileH != 0) continue;
                        g.setClip(36 + col * 21, 17 + row * 21, 13, 13);
                        g.setColor(0, 0, 255);
                        g.drawString("" + (col + row * 3 + 1), 39 + col * 21, 19 + row * 21, 0);
                    }
                }
            }
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(245, 153, 177);
        g.fillRect(2, 89, 124, 20);
        g.setColor(252, 213, 213);
        g.fillRect(1, 88, 125, 1);
        g.fillRect(1, 88, 1, 22);
        g.setColor(144, 16, 24);
        g.fillRect(1, 110, 125, 1);
        g.fillRect(126, 88, 1, 22);
        g.setColor(0);
        if (this.inputChars != null) {
            for (slot = 0; slot < this.inputChars.length; ++slot) {
                if (this.inputChars[slot] != '\u0000') {
                    // entered characters slide in from the right, one after another
                    if (this.charOffsets[slot] < 124 - slot * 18) {
                        if (slot > 0) {
                            if (this.charOffsets[slot - 1] - this.charOffsets[slot] > 18) {
                                this.charOffsets[slot] = this.charOffsets[slot] + 18;
                            }
                        } else {
                            this.charOffsets[slot] = this.charOffsets[slot] + 18;
                        }
                    }
                    g.drawString(this.inputChars[slot] + "", 128 - this.charOffsets[slot] + 8, 90, 0);
                    continue;
                }
                this.charOffsets[slot] = 0;
            }
            if (this.inputChars[0] == '\u0000') {
                g.drawString("按对应的数字键", 8, 90, 0);
            }
        }
        if (this.animStep == 0) {
            if (this.autoRoll) {
                this.choice = 0;
            } else {
                switch (this.bonusTotal) {
                    case 0: {
                        this.choice = this.randomInt(12);
                        break;
                    }
                    case 1: {
                        this.choice = this.randomInt(22) + 12;
                        break;
                    }
                    case 2: {
                        this.choice = this.randomInt(27) + 34;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.slotCount = this.choice < 12 ? 3 : (this.choice < 34 ? 4 : (this.choice < 61 ? 5 : 6));
            this.digitPool = new byte[this.slotCount];
            this.noteGrid = new byte[this.slotCount][2];
            // shuffle the digits 1..9 by ten random swaps
            for (shuffle = 0; shuffle < 10; ++shuffle) {
                while (swapA == swapB) {
                    swapA = (byte) this.randomInt(9);
                    swapB = (byte) this.randomInt(9);
                }
                byte tmp = digits[swapA];
                digits[swapA] = digits[swapB];
                digits[swapB] = tmp;
                swapA = 0;
                swapB = 0;
            }
            for (int k = 0; k < this.slotCount; ++k) {
                this.digitPool[k] = digits[k];
            }
            this.inputChars = new char[this.slotCount];
            this.charOffsets = new int[this.slotCount];
        }
        if (this.animStep < 6) {
            ++this.animStep;
        }
        if (cellH > 0) {
            ++this.animStep;
        }
        if (this.animStep == 16) {
            this.animStep = 0;
            this.matchResult = 0;
            this.entryIndex = 0;
            if (!this.autoRoll) {
                ++this.bonusTotal;
            } else if (this.bonusCount > 0) {
                ++this.animFrame;
                this.subState2 = 4;
            }
            this.inputChars = null;
            this.charOffsets = null;
        }
        if (this.bonusTotal == 3) {
            --this.animFrame;
            this.chosenOption = true;
            if (this.bonusCount > 1) {
                this.aman.setAnimation(1, true);
            } else {
                this.aman.setAnimation(2, true);
            }
        }
        if (this.perfectCount < 10) {
            ++this.perfectCount;
        } else {
            this.perfectCount = 0;
            if (!(this.animStep != 6 || this.autoRoll)) {
                --this.fadeLevel;
            }
            if (this.fadeLevel <= 0) {
                --this.animFrame;
                this.chosenOption = true;
                if (this.bonusCount > 1) {
                    this.aman.setAnimation(1, true);
                } else {
                    this.aman.setAnimation(2, true);
                }
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    private void matchDigit(int digit) {
        int slot = 0;
        for (int i = 0; i < this.slotCount; ++i) {
            if (digit != this.digitPool[i]) continue;
            slot = i + 1;
            break;
        }
        if (slot > 0) {
            this.noteGrid[this.entryIndex][0] = (byte) slot;
            this.noteGrid[this.entryIndex][1] = this.digitPool[slot - 1];
            this.digitPool[slot - 1] = 0;
            this.inputChars[this.entryIndex] = this.helpLines[this.choice].charAt(slot - 1);
            ++this.entryIndex;
            if (this.entryIndex == this.slotCount) {
                String word = "";
                for (int b = 0; b < this.inputChars.length; ++b) {
                    word = word + this.inputChars[b];
                }
                if (this.helpLines[this.choice].equals(word)) {
                    this.matchResult = 1;
                    ++this.bonusCount;
                } else {
                    this.matchResult = 2;
                }
            }
        }
    }

    public final void drawMap(Graphics g, int sx, int sy) {
        int startX = floorDiv(sx, this.tileH);
        int startY = floorDiv(sy, this.intH);
        int y = startY;
        while (y <= startY + 20) {
            for (int base = startX; base <= startX + 10; ++base) {
                int px = base * this.tileH;
                int py = y * this.intH;
                int u = this.sumCell(px, py);
                int v = this.diffCell(px, py);
                // only screen cells on the diamond grid map to a tile
                if (u >= 0 && u <= this.w - 1 && v >= 0 && v <= this.h - 1 && ((base % 2 == 0) ? (y % 2 != 0) : (y % 2 == 0))) {
                    int drawX;
                    int drawY;
                    if (this.getTile(v * this.w + u) != 63) {
                        drawX = this.isoToPixelX(u, v) - sx;
                        drawY = this.isoToPixelY(u, v) - sy;
                        if (this.word[v * this.w + u] < 16 && this.word[v * this.w + u] > 0 && this.word[v * this.w + u] != 7) {
                            g.setClip(drawX - 16, drawY - 8, this.base, this.tileW);
                            g.drawImage(images[3], drawX - 16 - ((this.word[v * this.w + u] % 6 != 0 ? this.word[v * this.w + u] % 6 : 6) - 1) * this.base, drawY - 8 - ((this.word[v * this.w + u] % 6 != 0 ? (this.word[v * this.w + u] / 6) : (this.word[v * this.w + u] / 6 - 1)) << 4), 20);
                        } else if (this.getTile(v * this.w + u) < 33) {
                            if (this.getTile(v * this.w + u) != 17 && this.getTile(v * this.w + u) != 19) {
                                g.setClip(drawX - 16, drawY - 8, this.base, this.tileW);
                                g.drawImage(images[3], drawX - 16 - ((this.getTile(v * this.w + u) % 6 != 0 ? this.getTile(v * this.w + u) % 6 : 6) - 1) * this.base, drawY - 8 - ((this.getTile(v * this.w + u) % 6 != 0 ? (this.getTile(v * this.w + u) / 6) : (this.getTile(v * this.w + u) / 6 - 1)) << 4), 20);
                            } else {
                                g.setClip(drawX - 16, drawY - 8, this.base, this.tileW);
                                g.drawImage(images[3], drawX - 16 - 3 * this.base, drawY - 8 - 32, 20);
                            }
                        }
                    }
                    if (this.word[v * this.w + u] >= 20) {
                        drawX = this.isoToPixelX(u, v) - sx;
                        drawY = this.isoToPixelY(u, v) - sy;
                        switch (this.word[v * this.w + u]) {
                            case 22: {
                                g.setClip(drawX - 8, drawY - 16 + 4, 16, 24);
                                g.drawImage(images[4], drawX - 8, drawY - 16 + 4, 0);
                                break;
                            }
                            case 24: {
                                g.setClip(drawX - 8, drawY - 16, 16, 27);
                                g.drawImage(images[4], drawX - 16 - 8, drawY - 16, 0);
                                break;
                            }
                            case 25: 
                            case 26: 
                            case 27: {
                                g.setClip(drawX - 16 + 16, drawY - 32 + 8, 18, 27);
                                g.drawImage(images[4], drawX - 32 - 16 + 16, drawY - 32 + 8, 0);
                                break;
                            }
                            case 29: {
                                g.setClip(drawX - 32 + 16, drawY - 30 + 8, 32, 28);
                                g.drawImage(images[4], drawX - 32 + 16 - 50, drawY - 30 + 8, 0);
                            }
                        }
                    }
                }
            }
            if (y == startY + 14) {
                this.paintAnimation(g);
            }
            ++y;
        }
        g.setClip(0, 0, 128, 128);
    }
}
