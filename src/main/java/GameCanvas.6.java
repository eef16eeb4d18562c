import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public byte mode;
	private byte phase;
	private boolean soundEnabled;
	private boolean autoRoll = false;
	private boolean waiting = false;
	private boolean aiming = false;
	private static final short[][] stepTable = {
			{0, 3}, {1, 80}, {2, 95}, {1, 110}, {2, 125},
			{1, 150}, {2, 175}, {1, 200}, {2, 240}, {0, 0}
	};
	private boolean hasBonus = false;
	private String[] helpLines = new String[78];
	private int charIndex;
	private boolean ended = false;
	private int cursorX2;
	private int cursorY2;
	private boolean inShop = false;
	private int[] itemCounts = {4, 0, 0, 0, 0};
	private boolean chosenOption = false;
	private int baseIndex;
	private int pageIndex;
	private int eventSlot = -1;
	private int eventVariant = -1;
	private boolean canSchedule = false;
	public int activeIndex = -1;
	private boolean dirty = false;
	private int animFrame;
	public byte[] songData;
	public byte[] cellTypes;
	public int minX = -64;
	public int maxY = 320;
	public int ballX;
	public int ballY;
	public int dotX;
	public int dotY;
	public int ghostX;
	public int dragDelta;
	public int mapWidth = 58;
	public int cellHeight = 16;
	public int cellStepY = 8;
	public byte direction = -1;
	private byte[] dirOffsetX = {0, 1, 0, 2};
	private byte[] dirOffsetY = {2, 1, 2, 0};
	private byte frame;
	public int bonusPoints;
	public int pixelY;
	public int cellX;
	public int cellY;
	public int col;
	public int resumeTime;
	private DirectGraphics directGraphics;
	private byte screenState;
	public static Image[] images;
	private int frameCount;
	private short highScore;
	private byte bgmIndex;
	private byte subState2;
	private byte menuIndex;
	
	private void updateState() {
		if (screenState == 20) {
			switch (subState2) {
				case 2:
				    {
						int choice = 0;
						choice = this.randomInt(5);

						// Loops until it hits a nonzero count, so at least one itemCounts entry
						// must be positive.
						while (this.itemCounts[choice] < 1) {
							choice = this.randomInt(5);
						}

						this.charIndex = choice;
						if (this.autoRoll) {
							this.playSound(0, -1, true);
						} else {
							this.playSound(choice + 2, 2, true);
						}

						this.playSound(choice + 1, 2, true);
					}

					return;
				case 0:
				case 4:
				case 5:
				case 6:
				case 8:
				case 9:
				case 10:
				case 11:
				case 52:
				case 53:
				case 98:
					this.playSound(0, -1, true);
					return;
				// No return here. The switch ends and the method falls out after this sound.
				case 7:
					this.playSound(this.baseIndex + this.pageIndex * 4 + 1, 2, true);
			}
		} else {
			if (this.screenState == 15) {
				if (this.menuIndex == 0) {
					this.playSound(0, -1, true);
				}

			} else if (this.screenState == 10) {
				this.playSound(0, -1, true);
			}

		}
	}

	private void drawHelpPanel(Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(16777215);
		g.drawRect(1, 1, 125, 125);
		g.drawLine(1, 16, 125, 16);
		g.drawRect(4, 19, 112, 103);
		g.drawRect(119, 19, 4, 103);
		g.drawRect(119, 24, 4, 93);
		g.drawString("\u6e38\u620f\u5e2e\u52a9", 64, 4, 17);
		// highScore serves as the scroll offset in pixels at 14 per line. The thumb moves one
		// pixel per line scrolled.
		g.fillRect(120, 24 + this.highScore / 14, 3, 33);
		g.setClip(5, 20, 111, 102);

		// draws at most seven lines starting at the scroll offset
		for (int line = this.highScore / 14; line < (this.highScore / 14 + 7 >= HELP_TEXT.length ? HELP_TEXT.length : this.highScore / 14 + 7); ++line) {
			g.drawString(HELP_TEXT[line], 6, 22 + line * 14 - this.highScore, 20);
		}

	}

	private void handleKey(int key) {
		// Keys 8 and 2 mirror down and up. The cap (length - 7) * 14 keeps a full seven-line page
		// visible at the bottom.
		if ((key == -2 || key == 56) && this.highScore < (HELP_TEXT.length - 7) * 14) {
			this.highScore += 14;
		} else if ((key == -1 || key == 50) && this.highScore > 10) {
			this.highScore -= 14;
		} else if (key == -7) {
			this.setMenu(this.bgmIndex);
			this.updateState();
		}

	}

	/**
	 * Reads a packed file: an 18-byte header and a 12-byte trailer shared by all images, then one
	 * short size per image, then each image's bytes. An IOException leaves the images not yet
	 * built as null in the returned array.
	 */
	private Image[] loadImages(int count, String path) {
		InputStream in = this.getClass().getResourceAsStream(path);
		DataInputStream stream = new DataInputStream(in);
		Image[] result = new Image[count];
		short[] sizes = new short[count];
		byte[] buffer = new byte[8000];
		byte[] header = new byte[18];
		byte[] trailer = new byte[12];
		byte[] imageBytes = null;

		try {
			int index;
			for (index = 0; index < header.length; ++index) {
				header[index] = stream.readByte();
			}

			for (index = 0; index < trailer.length; ++index) {
				trailer[index] = stream.readByte();
			}

			for (index = 0; index < sizes.length; ++index) {
				sizes[index] = stream.readShort();
			}

			// each image is rebuilt from the shared header and trailer around its own stored bytes
			for (index = 0; index < count; ++index) {
				int pos;
				// Each image stores only size - 32 bytes. The shared header, the two zero bytes
				// and the trailer make up the rest. The buffer holds 8000 bytes, so no stored size
				// may exceed 8032.
				for (pos = 0; pos < sizes[index] - 32; ++pos) {
					buffer[pos] = stream.readByte();
				}

				imageBytes = new byte[sizes[index]];

				for (pos = 0; pos < header.length; ++pos) {
					imageBytes[pos] = header[pos];
				}

				for (pos = 0; pos < 2; ++pos) {
					imageBytes[pos + 18] = buffer[pos];
				}

				// The rebuilt layout adds up to the full size: 18 header + 2 + 2 zeros + 3 + (size
				// - 37) + 12 trailer. For size 100 that is 18 + 2 + 2 + 3 + 63 + 12 = 100.
				imageBytes[20] = 0;
				imageBytes[21] = 0;

				for (pos = 0; pos < 3; ++pos) {
					imageBytes[pos + 22] = buffer[pos + 2];
				}

				for (pos = 0; pos < sizes[index] - 37; ++pos) {
					imageBytes[pos + 25] = buffer[pos + 5];
				}

				for (pos = 0; pos < trailer.length; ++pos) {
					imageBytes[sizes[index] - 12 + pos] = trailer[pos];
				}

				result[index] = Image.createImage(imageBytes, 0, imageBytes.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Load error!");
		}

		return result;
	}

	public final void paintPlayer(Graphics g) {
		this.drawMap(g, this.minX, this.maxY);
	}

	public final void paintCursor(Graphics g) {
		this.drawMap(g, this.cursorX2, this.cursorY2);
	}

	/**
	 * For negative dividends Java truncates toward zero, so one is subtracted. -17 / 16 gives -2,
	 * and the exact multiple -16 also gives -2.
	 */
	public final int floorDiv(int dividend, int divisor) {
		if (dividend >= 0) {
			return dividend / divisor;
		} else {
			return dividend / divisor - 1;
		}
	}

	/**
	 * True only on even grid nodes: x a multiple of cellHeight, y a multiple of cellStepY, and the
	 * grid indices summing to an even number. With 16 and 8, (32, 16) gives 2 + 2 = 4 and is a
	 * node, while (16, 16) gives 3 and is not.
	 */
	public final boolean isIntersection(int x, int y) {
		int sum;
		if (x % this.cellHeight == 0 && y % this.cellStepY == 0) {
			if (((sum = x / this.cellHeight + y / this.cellStepY) & 1) != 0) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Inverse of isoToPixelX/Y for the first coordinate. Pixel (32, 32) comes from (3, 1), and
	 * here gridX 2 + gridY 4 gives 6 / 2 = 3. Points between nodes are assigned by which side of
	 * the diagonal the remainder falls on.
	 */
	public final int sumCell(int x, int y) {
		int gridX = x / this.cellHeight;
		int gridY = y / this.cellStepY;
		int cell = (gridY + gridX) / 2;
		if (this.isIntersection(x, y)) {
			return cell;
		} else {
			int snappedX = gridX * this.cellHeight;
			int snappedY = gridY * this.cellStepY;
			int restX = Math.abs(x % this.cellHeight);
			int restY = Math.abs(y % this.cellStepY);
			byte offset;
			if (this.isIntersection(snappedX, snappedY)) {
				if (x > 0) {
					return cell;
				} else {
					if (restY > restX / 2) {
						offset = 0;
					} else {
						offset = -1;
					}

					return cell + offset;
				}
			} else {
				cell = (gridY + gridX - 1) / 2;
				if (x > 0) {
					if (restY > (this.cellHeight - restX) / 2) {
						offset = 1;
					} else {
						offset = 0;
					}

					return cell + offset;
				} else {
					return cell;
				}
			}
		}
	}

	/**
	 * Companion to sumCell for the second coordinate. For (32, 32), (gridY 4 - gridX 2) / 2 = 1.
	 */
	public final int diffCell(int x, int y) {
		int gridX = x / this.cellHeight;
		int gridY = y / this.cellStepY;
		int cell = (gridY - gridX) / 2;
		if (this.isIntersection(x, y)) {
			return cell;
		} else {
			int snappedX = gridX * this.cellHeight;
			int snappedY = gridY * this.cellStepY;
			int restX = Math.abs(x % this.cellHeight);
			int restY = Math.abs(y % this.cellStepY);
			byte offset;
			if (this.isIntersection(snappedX, snappedY)) {
				if (x > 0) {
					if (restY > restX / 2) {
						offset = 0;
					} else {
						offset = -1;
					}

					return cell + offset;
				} else {
					return cell;
				}
			} else {
				cell = (gridY - 1 - gridX) / 2;
				if (x > 0) {
					return cell;
				} else {
					if (restY > (this.cellHeight - restX) / 2) {
						offset = 1;
					} else {
						offset = 0;
					}

					return cell + offset;
				}
			}
		}
	}

	public final int isoToPixelX(int a, int b) {
		return (a - b) * this.cellHeight;
	}

	public final int isoToPixelY(int a, int b) {
		return (a + b) * this.cellStepY;
	}

	// tile kind is kept in the low six bits
	public final int getTile(int index) {
		return this.songData[index] & 63;
	}

	/**
	 * Walks the path one diagonal step at a time, turning on tiles exactly as updatePosition does,
	 * and returns 50 per step. The loop ends only on an exact match, so the target must lie on the
	 * 16/8 lattice along the route.
	 */
	public final int simulateRoute(int startX, int startY, int targetX, int targetY) {
		byte dir = this.direction;
		int x = startX;
		int y = startY;
		int steps = 0;

		for (int tile = 0; x != targetX || y != targetY; ++steps) {
			// The +4 and +12 shifts must match isBlocked and updatePosition, or the three disagree
			// on which tile is under a point.
			int gridX = x / this.cellHeight + 4;
			int gridY = y / this.cellStepY + 12;
			int snappedX = gridX * this.cellHeight;
			int snappedY = gridY * this.cellStepY;
			int column = this.sumCell(snappedX, snappedY);
			int row = this.diffCell(snappedX, snappedY);
			tile = this.getTile(row * this.mapWidth + column);
			// Turn rules: tile 1 turns 3→0 and 1→2, tile 2 turns 2→1 and 0→3, tile 3 turns 0→2 and
			// 3→1, tile 4 turns 1→3 and 2→0, and tile 15 forces 3. This table is repeated in
			// updatePosition and must be changed in both places.
			switch (tile) {
				case 1:
					if (dir == 3) {
						dir = 0;
					} else if (dir == 1) {
						dir = 2;
					}
					break;
				case 2:
					if (dir == 2) {
						dir = 1;
					} else if (dir == 0) {
						dir = 3;
					}
					break;
				case 3:
					if (dir == 0) {
						dir = 2;
					} else if (dir == 3) {
						dir = 1;
					}
					break;
				case 4:
					if (dir == 1) {
						dir = 3;
					} else if (dir == 2) {
						dir = 0;
					}
					break;
				case 15:
					dir = 3;
			}

			// Steps: 0 is (+16, -8), 1 is (-16, +8), 2 is (+16, +8), 3 is (-16, -8). Any other
			// value leaves x and y unchanged.
			switch (dir) {
				case 0:
					x += 16;
					y -= 8;
					break;
				case 1:
					x -= 16;
					y += 8;
					break;
				case 2:
					x += 16;
					y += 8;
					break;
				case 3:
					x -= 16;
					y -= 8;
			}
		}

		return steps * 50;
	}

	public final boolean isBlocked(int x, int y) {
		int gridX = x / this.cellHeight + 4;
		int gridY = y / this.cellStepY + 12;
		int snappedX = gridX * this.cellHeight;
		int snappedY = gridY * this.cellStepY;
		int column = this.sumCell(snappedX, snappedY);
		int row = this.diffCell(snappedX, snappedY);
		// Blocked means tile 15, or tiles 1 to 6 unless the cell type is 10.
		return this.getTile(row * this.mapWidth + column) == 15 || this.getTile(row * this.mapWidth + column) > 0 && this.getTile(row * this.mapWidth + column) < 7 && this.cellTypes[row * this.mapWidth + column] != 10;
	}

	public final void updatePosition() {
		this.col = this.minX / this.cellHeight + 4;
		this.resumeTime = this.maxY / this.cellStepY + 12;
		this.bonusPoints = this.col * this.cellHeight;
		this.pixelY = this.resumeTime * this.cellStepY;
		this.cellX = this.sumCell(this.bonusPoints, this.pixelY);
		this.cellY = this.diffCell(this.bonusPoints, this.pixelY);
		// Turns and cell events apply only when the position sits exactly on a grid node.
		if (this.minX % 16 == 0 && this.maxY % 8 == 0) {
			switch (this.getTile(this.cellY * this.mapWidth + this.cellX)) {
				case 1:
					if (this.direction == 3) {
						this.direction = 0;
					} else if (this.direction == 1) {
						this.direction = 2;
					}
					break;
				case 2:
					if (this.direction == 2) {
						this.direction = 1;
					} else if (this.direction == 0) {
						this.direction = 3;
					}
					break;
				case 3:
					if (this.direction == 0) {
						this.direction = 2;
					} else if (this.direction == 3) {
						this.direction = 1;
					}
					break;
				case 4:
					if (this.direction == 1) {
						this.direction = 3;
					} else if (this.direction == 2) {
						this.direction = 0;
					}
					break;
				case 15:
					this.direction = 3;
			}

			// Cell types 10, 11, 12 and 14 raise an event (13 never does), and only while
			// activeIndex > 0 and not waiting.
			if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] > 9 && this.cellTypes[this.cellY * this.mapWidth + this.cellX] < 15 && this.activeIndex > 0 && this.cellTypes[this.cellY * this.mapWidth + this.cellX] != 13 && !this.waiting) {
				this.eventSlot = -1;
				this.eventVariant = -1;
				this.dirty = false;
				if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 12) {
					this.animFrame = 0;
					subState2 = 8;
				} else if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 11) {
					this.animFrame = 0;
					subState2 = 10;
				} else if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 14) {
					this.animFrame = 0;
					subState2 = 11;
				} else if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 10) {
					this.animFrame = 0;
					subState2 = 9;
				}
			}
		}

	}

	public final void paintAnimation(Graphics g) {
		switch (this.direction) {
			case 0:
				if (this.inShop) {
					g.setClip(38, 79, 32, 21);
					// 8192 is DirectGraphics.FLIP_HORIZONTAL. Directions 2 and 3 reuse the sprite
					// rows of 0 and 1 mirrored.
					this.directGraphics.drawImage(images[2], 38, 79, 0, 8192);
				} else {
					switch (this.dirOffsetX[this.frame]) {
						case 0:
							g.setClip(48, 70, 21, 28);
							g.drawImage(images[1], 48, 42, 0);
							break;
						case 1:
							g.setClip(48, 70, 22, 28);
							g.drawImage(images[1], 27, 42, 0);
							break;
						case 2:
							g.setClip(48, 70, 22, 28);
							g.drawImage(images[1], 5, 42, 0);
					}
				}
				break;
			case 1:
				if (this.inShop) {
					g.setClip(38, 79, 32, 21);
					g.drawImage(images[2], 38, 79, 0);
				} else {
					switch (this.dirOffsetX[this.frame]) {
						case 0:
							g.setClip(48, 70, 21, 28);
							g.drawImage(images[1], 48, 70, 0);
							break;
						case 1:
							g.setClip(48, 70, 22, 28);
							g.drawImage(images[1], 27, 70, 0);
							break;
						case 2:
							g.setClip(48, 70, 22, 28);
							g.drawImage(images[1], 5, 70, 0);
					}
				}
				break;
			case 2:
				if (this.inShop) {
					g.setClip(38, 79, 32, 21);
					this.directGraphics.drawImage(images[2], 7, 79, 0, 8192);
				} else {
					switch (this.dirOffsetY[this.frame]) {
						case 0:
							g.setClip(48, 70, 22, 28);
							this.directGraphics.drawImage(images[1], 48, 70, 0, 8192);
							break;
						case 1:
							g.setClip(48, 70, 22, 28);
							this.directGraphics.drawImage(images[1], 26, 70, 0, 8192);
							break;
						case 2:
							g.setClip(48, 70, 21, 28);
							this.directGraphics.drawImage(images[1], 4, 70, 0, 8192);
					}
				}
				break;
			case 3:
				if (this.inShop) {
					g.setClip(38, 79, 16, 21);
					g.drawImage(images[2], 7, 79, 0);
				} else {
					switch (this.dirOffsetY[this.frame]) {
						case 0:
							g.setClip(48, 70, 22, 28);
							this.directGraphics.drawImage(images[1], 48, 42, 0, 8192);
							break;
						case 1:
							g.setClip(48, 70, 22, 28);
							this.directGraphics.drawImage(images[1], 26, 42, 0, 8192);
							break;
						case 2:
							g.setClip(48, 70, 21, 28);
							this.directGraphics.drawImage(images[1], 4, 42, 0, 8192);
					}
				}
		}

		// Walking frames advance only while something is active or the game has ended. frame wraps
		// at 4 to match the four-entry dirOffset tables.
		if (this.activeIndex > 0 || this.ended) {
			++this.frame;
		}

		if (this.frame == 4) {
			this.frame = 0;
		}

	}

	public final void paintDots(Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(255, 55, 178);
		g.fillRect(0, 0, 128, 128);
		g.setColor(255, 132, 213);
		if (this.frameCount % 8 == 0) {
			// Shifting by 5 multiplies by 32, so every shape snaps to a 32-pixel grid. The three
			// shapes move on different periods (8, 10 and 9 frames).
			this.dotX = this.randomInt(8) << 5;
			this.dotY = this.randomInt(8) << 5;
		}

		g.fillArc(this.dotX, this.dotY, 16, 16, 0, 360);
		if (this.frameCount % 10 == 0) {
			this.ballX = this.randomInt(4) << 5;
			this.ballY = this.randomInt(4) << 5;
		}

		g.fillArc(this.ballX, this.ballY, 32, 32, 0, 360);
		if (this.frameCount % 9 == 0) {
			this.ghostX = this.randomInt(4) << 5;
			this.dragDelta = this.randomInt(4) << 5;
		}

		g.fillArc(this.ghostX, this.dragDelta, 32, 32, 0, 360);
	}

	public final void paintBackdrop(Graphics g) {
		g.setColor(238, 77, 155);
		g.fillRect(0, 0, 128, 128);
		g.setColor(22, 185, 240);
		g.fillRoundRect(5, 5, 115, 115, 6, 6);
		g.setColor(255, 255, 255);
		g.drawRoundRect(5, 5, 115, 115, 6, 6);
		g.setColor(246, 219, 14);
		g.fillRect(11, 30, 100, 80);
		g.setColor(0);

		// Three nested rectangles, each inset one pixel, draw a 3-pixel border.
		for (byte border = 0; border < 3; ++border) {
			g.drawRect(11 + border, 30 + border, 100 - (border << 1), 80 - (border << 1));
		}

	}

	public final void paintDialog(Graphics g, boolean leftButton, boolean rightButton, boolean showButtons, String text) {
		g.setColor(238, 77, 155);
		g.fillRoundRect(5, 35, 116, 60, 5, 5);
		g.setColor(183, 60, 98);
		g.fillRoundRect(11, 38, 104, 50, 5, 5);
		g.setColor(0);
		g.drawRoundRect(11, 38, 104, 50, 5, 5);
		if (showButtons) {
			this.drawButtons(g, leftButton, rightButton, 11, 90, 80, 90);
		}

		this.drawWrappedText(g, text, 13, 40, 102, 48, 16777215);
	}
}
