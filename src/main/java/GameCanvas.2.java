import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 128 by 128 game canvas. paint dispatches on currentState, and the in-game state 20
 * dispatches again on shopState. Many steps advance song_timer inside paint, so each frame also
 * moves the story on.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

	public byte roleId;

	private byte mode;

	// 短信支持数（万）
	private int zhouQi;

	private boolean playing = false;

	// 是否达到本周参赛要求
	private boolean qualified = false;

	/**
	 * 每周参赛要求：{类型, 数值}，类型 0－短信支持 1－人气 2－魅力
	 */
	private static final short[][] gameLevel = {

	{ 0, 3 },
	{ 1, 80 },
	{ 2, 95 },
	{ 1, 110}, 
	{ 2, 125}, 
	{ 1, 150}, 
	{ 2, 175}, 
	{ 1, 200}, 
	{ 2, 240},

	{ 0, 0 },
	};
	/**
	 * Indexed by the type column of gameLevel.
	 */
	private static final String labels[] = {"短信支持", "人气", "魅力"};

	private boolean overlay1Active = false;

	private boolean overlay2Active = false;

	private Image arrowImage;

	private int entryIndex;

	private String[] helpLines = new String[78];

	private int choice;

	private byte matchResult;

	private byte[] inupt;

	private int puzzleProgress;

	private int bonusCount;

	private int puzzleTicks;

	private int level;

	private int bestCombo;

	/**
	 * Squares that must remain, indexed by level 0 to 9.
	 */
	private static final byte[] goodMusicTime = { 20, 20, 25, 25, 28, 28, 30,
			30, 35, 40 };

	/**
	 * Best combo required, indexed by level 0 to 9.
	 */
	private static final byte[] levelFraction = { 2, 10, 15, 20, 25, 30, 35,
			40, 45, 50 };

	private int songIndex;

	private byte[] noteTypes = { 1, 3, 1, 2, 2, 1, 3, 2 };

	// 音符：类型与位置
	private int article[][] = new int[8][2];

	private int charIndex;

	/**
	 * Squares left in the note bar. It starts at 20 in practice and can reach 40 in the contest
	 * bar.
	 */
	private int fadeLevel = 20;

	private boolean busy = false;

	/**
	 * -1 means no buff. A positive value is the number of turns left.
	 */
	private int buffTurns = -1;

	/**
	 * -1 means idle. A positive value counts down one per turn, and reaching 0 unlocks the
	 * week-end check.
	 */
	private int cursorY = -1;

	private int warpTarget;

	private int fanBonus;

	private int nextEventId;

	private boolean warping = false;

	/**
	 * Base index into chatText for each customEventCode.
	 */
	private static final int[] chatTextIndex = { 0, 69, 99 };

	private int fare;

	private boolean rideBought = false;

	// 治疗费用
	private static final short gift[] = {

	0, 400, 600, 800, 1200, 1400

	};

	private Image bgImage;

	// 各曲目的熟练度
	private int[] backpack = { 4, 0, 0, 0, 0 };

	private static final String[] songTitles = { "荡秋千", "花裙子", "初恋", "叛逆", "吻" };

	// 各曲目每级学费
	private static short[][] chooseAnswers = {

	{ 0, 0, 0, 0 },
			{ 200, 500, 800, 1000 },
			{ 500, 1000, 1200, 1500 }, { 2000, 2500, 3000, 3500 },
					{ 3000, 3500, 4000, 5000 },

	};

	private boolean buyMode = false;

	private boolean chosenOption = false;

	private int shopListIndex;

	private int paginationIndex;

	/**
	 * The order matches limits. Shop entries pick their label by index.
	 */
	private static final String statLabels[] = { "人气", "金钱", "健康", "魅力",

	};

	// 月份
	private int speed = 1;

	// 日期
	private int month = 1;

	/**
	 * 0 to 6. The week can end only when it is 6.
	 */
	private int weekday = 0;

	/**
	 * 6, 9, 12 or 15. Reaching 18 starts the next day.
	 */
	private int hourOfDay = 6;

	private int heroY;

	private int customEventCode = -1;

	private int textFraction = -1;

	private boolean eventEnabled = false;

	private boolean notLocked = true;

	public int gameState = -1;

	private boolean rollResult = false;

	private int song_timer;

	private boolean noSelected = false;

	private boolean yesSelected = false;

	/**
	 * Holds up to three name characters. nameLength counts how many are used.
	 */
	private char tempNameChArray[] = new char[3];

	private String playerName = "";

	private byte nameLength;

	private byte cursorRow;

	private byte cursorCol;

	private boolean redrawAll = true;

	private byte lastRow;

	private byte lastCol;

	public SpriteManager renderer;

	private short playerX = 80;

	public int minX = -64;

	public int maxY = 320;

	public byte direction = -1;

	private Image logoImage;

	// 人气、金钱、健康、魅力
	private int[] limits = { 50, 1000, 100, 50 };

	private DirectGraphics directGraphics;

	private byte currentState;

	public static Image[] images;

	private int music_ticker;

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	private byte shopState;

	private String[] chatText = new String[129];

	private byte direction2;

	public final void paint(Graphics graphics) {
		// The DirectGraphics wraps the Graphics passed to this call, so it is fetched again on
		// every paint.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setFont(font);
		switch (currentState) {
		case 0:
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0, 0, 128, 128);
			drawSplash(graphics);
			break;
		case 10:
			// 标题画面
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			paintDots(graphics);
			graphics.setClip(0, 0, 128, 128);
			graphics.drawImage(logoImage, 64, 2, 17);
			renderer.render(graphics, 64, 82 + playerX, 0);
			graphics.setClip(0, 0, 128, 128);
			// The prompt shows while music_ticker % 4 is 2 or 3, so it blinks in two-tick halves.
			if (music_ticker % 4 > 1) {
				graphics.setColor(0xFFFFFF);
				graphics.drawString("按左软键继续", 3, 123, 36);
			}
			break;
		case 11:
			// 声音开关
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("打开声音吗？", 64, 42, 17);
			graphics.drawString("是", 2, 126, 36);
			graphics.drawString("否", 126, 126, 40);
			break;
		case 5:
			drawStarfield(graphics);
			break;
		case 15:
			drawFrame(graphics);
			drawMenu(graphics);
			// 保存提示的展开与收起动画
			if (direction2 > 0) {
				// The clip is centred on y 67 and grows 6 pixels per step. It is 6 tall at
				// direction2 19 and 18 tall at 17 (y 58). From 15 to 9 it is fixed at y 58 to 76.
				// Below 9 its height is direction2*6, which is 6 at 1. Nothing is drawn once
				// direction2 reaches 0.
				if (direction2 > 15) {
					graphics.setClip(0, 67 - ((20 - direction2) * 18) / 6,
							128, ((20 - direction2) * 18) / 3);
				} else if (direction2 > 8) {
					graphics.setClip(0, 58, 128, 18);
				} else {
					graphics.setClip(0, 67 - ((direction2) * 18) / 6, 128,
							((direction2) * 18) / 3);
				}
				graphics.setColor(0x0000);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("保存完毕", 64, 60, 17);
				direction2--;

			}
			break;
		case 20:
			switch (shopState) {
			case 0:
				// Popularity or health at zero sends play to the failure screen before anything
				// else this frame.
				if (limits[0] == 0 || limits[2] == 0) {
					// 人气或健康归零，游戏失败
					setScreen(33, 6);
					song_timer = 0;
					shopState = 3;
					break;
				}
				// The week ends on weekday 6 only while eventEnabled and notLocked both hold. The
				// day and hour are reset here directly, not through the roll-over below.
				if (eventEnabled && weekday == 6 && notLocked) {
					setScreen(33, 6);
					weekday = 0;
					month++;
					hourOfDay = 6;
					// Rows 0 to 8 of gameLevel give {type, threshold}. Type 0 compares SMS support
					// in 万, type 1 popularity, and type 2 charm. Level 9 and above instead needs
					// popularity plus charm of at least 550 and at least 55 万 of support.
					if (level < 9) {
						switch (gameLevel[level][0]) {
						case 0:
							if (zhouQi >= gameLevel[level][1]) {
								qualified = true;
							} else {
								qualified = false;
							}
							break;
						case 1:
							if (limits[0] >= gameLevel[level][1]) {
								qualified = true;
							} else {
								qualified = false;
							}
							break;
						case 2:
							if (limits[3] >= gameLevel[level][1]) {
								qualified = true;
							} else {
								qualified = false;
							}
							break;
						default:
							break;
						}

					} else {
						if (limits[0] + limits[3] >= 550 && zhouQi >= 55) {
							qualified = true;
						} else {
							qualified = false;
						}
					}
					song_timer = 0;
					rollResult = false;
					shopState = 7;
					break;
				}
				// heroY reaching 50 marks a spent turn. Hours go 6, 9, 12, 15, and 18 rolls over
				// to the next day, which gives four actions per day.
				if (heroY >= 50) {
					heroY = 0;
					hourOfDay += 3;
					if (buffTurns > 0) {
						buffTurns--;
					}
					// Zero is turned into -1 at once, so buffTurns is either -1 (no buff) or a
					// positive count of turns left.
					if (buffTurns == 0) {
						buffTurns = -1;
					}
					if (cursorY > 0) {
						cursorY--;
					}
					// When the cursorY countdown reaches zero, the week-end check is enabled
					// again. Event 1 sets cursorY to 1, so this happens at the end of the next
					// turn.
					if (cursorY == 0) {
						cursorY = -1;
						notLocked = true;
						eventEnabled = true;
					}
					if (hourOfDay >= 18) {
						hourOfDay = 6;
						month++;
						weekday++;
						if (weekday == 7) {
							weekday = 0;
						}
						// speed holds the month and month holds the day. Even months roll over
						// after day 28 and odd ones after day 31. Month 12 is even, so the wrap
						// back to 1 is needed only in this branch.
						if (speed % 2 == 0) {
							if (month == 29) {
								++speed;
								month = 1;
								if (speed == 13) {
									speed = 1;
								}
							}
						} else {
							if (month == 32) {
								++speed;
								month = 1;
							}
						}
					}
				}
				updatePosition();
				paintPlayer(graphics);
				drawCalendar(graphics);
				graphics.setClip(0, 0, 128, 128);

				// The panels flash red on even ticks while the lock countdown runs.
				if (cursorY > 0) {
					if ((music_ticker % 2) == 0) {
						graphics.setColor(0xFF, 0, 0);
					} else {
						graphics.setColor(246, 219, 14);
					}
				} else {
					graphics.setColor(246, 219, 14);
				}
				graphics.fillRect(88, 108, 39, 19);
				graphics.fillRect(0, 108, 39, 19);
				graphics.setColor(0x000000);
				// Three nested outlines form a 3-pixel border.
				for (byte i = 0; i < 3; i++) {
					graphics.drawRect(88 + i, 108 + i, 39 - 2 * i, 19 - 2 * i);
					graphics.drawRect(0 + i, 108 + i, 39 - 2 * i, 19 - 2 * i);
				}

				graphics.drawString("" + (zhouQi) + "万", 20, 112, 17);
				graphics.drawString(hourOfDay + ":00", 108, 112, 17);
				break;
			case 2:
				// 拉票节奏游戏
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {
					if (!chosenOption) {
						if (playing) {
							drawNoteField(graphics, 3);
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(3, 3, 68, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(2, 2, 69, 14, 6, 6);
							graphics.setColor(0);
							for (byte i = 0; i < 20; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							graphics.setColor(255, 255, 0);
							for (byte i = 0; i < fadeLevel; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							// A lead note at y 104 or lower has reached the hit line. Its type, 1,
							// 33 or 65, picks which key prompt covers the top bar.
							if (article[0][1] >= 104 && article[0][0] != 0) {
								graphics.setColor(0);
								graphics.fillRect(0, 0, 128, 20);
								graphics.setColor(255, 255, 255);
								if (article[0][0] == 1) {
									graphics.drawString("请按1号键", 5, 2, 0);
								} else if (article[0][0] == 33) {
									graphics.drawString("请按5号键", 5, 2, 0);
								} else if (article[0][0] == 65) {
									graphics.drawString("请按3号键", 5, 2, 0);
								}
							}
							// Four hits end the practice session. song_timer moves from 80 to 81,
							// so state 4 resumes with the next line instead of starting the notes
							// again.
							if (charIndex == 4) {
								song_timer++;
								shopState = 4;
							}
						} else if (song_timer < 20) {
							song_timer++;
							drawScene(graphics, true);
							drawWrappedText(graphics, "我不会让歌迷失望的！", 4, 88,
									120, 38, 0);
						} else if (song_timer == 20) {
							drawNoteField(graphics, 3);
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(3, 3, 68, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(2, 2, 69, 14, 6, 6);
							graphics.setColor(0);
							for (byte i = 0; i < 20; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							graphics.setColor(255, 255, 0);
							for (byte i = 0; i < fadeLevel; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(81, 114, 40, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(80, 113, 41, 14, 6, 6);
							graphics.setColor(255, 255, 0);
							graphics.drawString(songTitles[songIndex], 83, 114, 20);
							if (charIndex >= 3) {
								graphics.setColor(0, 0, 0xff);
								graphics.drawString("" + charIndex, 20, 45, 0);
							}
						}
					}
					// The result phase counts song_timer down, and any squares left count as
					// success. Rewards cap popularity and charm at 999 and money at 99999. Failure
					// costs 5 popularity, never going below 0.
					if (chosenOption) {
						song_timer--;
						drawScene(graphics, true);
						if (fadeLevel > 0) {
							drawWrappedText(graphics, "成功！人气·魅力+5"
									+ "金钱+800", 4, 88, 120, 38, 0);
						} else {
							drawWrappedText(graphics, "失败！人气-5", 4, 88, 120, 38, 0);
						}
						if (song_timer <= 0) {
							rollResult = false;
							if (fadeLevel > 0) {
								limits[0] = Math.min(limits[0] + 5, 999);
								limits[3] = Math.min(limits[3] + 5, 999);
								limits[1] = Math.min(limits[1] + 800, 99999);
								zhouQi++;
							} else {
								limits[0] = Math.max(limits[0] - 5, 0);
							}
							gameState = -1;
							shopState = 0;
							// Setting heroY to 50 forces a clock step on the next map frame, so
							// the activity costs one turn. The other activities end the same way.
							heroY = 50;
							checkPopularity();
						}
					}
				} else {
					paintPlayer(graphics);
					graphics.setClip(0, 0, 128, 128);
					paintDialog(graphics, yesSelected, true, true, "你是否要为自己拉票？");

				}
				graphics.setClip(0, 0, 128, 128);

				break;
			case 3:
				// 游戏失败
				if (song_timer < 20) {
					song_timer++;
					graphics.setClip(0, 0, 128, 128);
					drawScene(graphics, false);
					drawWrappedText(graphics, chatToMe[3][1], 4, 88, 120, 38, 0);
					break;
				}
				if (song_timer < 40) {
					graphics.setClip(0, 0, 128, 128);
					drawScene(graphics, true);
					drawWrappedText(graphics, chatToMe[3][3], 4, 88, 120, 38, 0);
					song_timer++;
					break;
				}
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("游戏失败", 64, 50, 17);
				graphics.drawString("回到菜单", 8, 118, 36);
				break;
			case 4:
				// 输入名字与教学
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {
					if (song_timer < 20) {
						song_timer++;
						drawScene(graphics, true);
						drawWrappedText(graphics, "大家好，我的名字叫" + playerName
								+ "，请支持我！", 4, 88, 120, 38, 0);
						break;
					}
					if (song_timer < 40) {
						song_timer++;
						drawScene(graphics, false);
						drawWrappedText(graphics, playerName
								+ "，要赢得比赛的胜利人气很重要。", 4, 88, 108, 38, 0);
						break;
					}
					if (song_timer < 60) {
						song_timer++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "拉票可以提高人气。正确拼出歌名。", 4, 88,
								108, 38, 0);
						break;
					}
					// This hands off to the puzzle at 60 without advancing song_timer. The puzzle
					// has to move it past 60, or this branch hands off again.
					if (song_timer == 60) {
						chosenOption = false;
						playing = true;
						fadeLevel = 20;
						puzzleTicks = 0;
						bonusCount = 0;
						puzzleProgress = 0;
						shopState = 52;
						break;
					}
					if (song_timer < 80) {
						song_timer++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "很好，演奏歌曲吧！到圆圈就要按哦！", 4, 88,
								108, 38, 0);
						break;
					}
					if (song_timer == 80) {
						charIndex = 0;
						for (byte i = 0; i < 8; i++) {
							article[i][0] = 0;
							article[i][1] = 0;
							noteTypes[i] = (byte) random(4);
						}
						shopState = 2;
						break;
					}
					if (song_timer < 105) {
						song_timer++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "非常好，掌握这两项技能是成功的关键！", 4, 88,
								108, 38, 0);
						break;
					}
					if (song_timer < 130) {
						song_timer++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "人生路上还有许多的阻碍，加油！", 4, 88,
								108, 38, 0);
						break;
					}
					endTutorial();
					song_timer = 0;
					playing = false;
					rollResult = false;
					shopState = 98;
					break;
				}
				// The full screen is repainted only when redrawAll is set. Otherwise the rest of
				// the screen is expected to still hold the last frame. Cells are 17 pixels apart
				// from (7, 40): row 1, column 2 draws its letter at (41, 57) and its cursor box at
				// (40, 56).
				if (redrawAll) {
					graphics.setColor(238, 77, 155);
					graphics.fillRect(0, 31, 128, 97);
					graphics.setColor(200, 45, 107);
					graphics.fillRect(0, 0, 128, 31);
					graphics.setColor(255, 145, 189);
					graphics.fillRect(0, 31, 128, 2);
					graphics.setColor(200, 45, 107);
					graphics.fillRect(0, 126, 128, 1);
					graphics.setColor(144, 16, 24);
					graphics.fillRect(0, 127, 128, 1);
					drawChoice(graphics, yesSelected, noSelected, 0, 0, 93, 0);
					graphics.setColor(225, 22, 217);
					graphics.fillRect(37, 2, 53, 27);
					graphics.setColor(160, 16, 154);
					graphics.drawRect(37, 2, 53, 27);
					graphics.setColor(245, 153, 177);
					graphics.fillRoundRect(2, 36, 124, 89, 6, 6);
					graphics.setColor(0);
					for (byte i = 0; i < letterGrid.length; i++) {
						for (byte j = 0; j < letterGrid[i].length; j++) {
							graphics.drawChar(letterGrid[i][j], j * 17 + 7,
									i * 17 + 40, 0);
						}
					}
					graphics.drawRect(cursorCol * 17 + 6, cursorRow * 17 + 39, 14, 14);
					redrawAll = false;
				} else {
					// 只重绘上一个光标格
					graphics.setColor(245, 153, 177);
					// The 15 by 15 fill covers the old cursor outline, since a 14-wide drawRect
					// spans 15 pixels.
					graphics.fillRect(lastCol * 17 + 6, lastRow * 17 + 39, 15, 15);
					graphics.setColor(0);
					graphics.drawString(letterGrid[lastRow][lastCol] + "",
							lastCol * 17 + 7, lastRow * 17 + 40, 0);
					graphics.drawRect(cursorCol * 17 + 6, cursorRow * 17 + 39, 14, 14);
				}
				// Up to three name characters, 15 pixels apart starting at x 40, inside the box at
				// 37 to 90.
				for (byte i = 0; i < nameLength; i++) {
					graphics.drawChar(tempNameChArray[i], i * 15 + 40, 7, 0);
				}
				break;
			case 5:
				// 属性界面
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0xEE, 0x4D, 0x9B);
				graphics.fillRect(2, 0, 63, 64);
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0xEE, 0x4D, 0x9B);
				graphics.fillRect(0, 0, 2, 64);
				graphics.setColor(0xEE, 0x4D, 0x9B);
				graphics.fillRect(63, 0, 65, 64);
				graphics.setClip(0, 0, 128, 128);
				graphics.setColor(0xEE, 0x4D, 0x9B);
				graphics.fillRect(0, 64, 128, 64);
				for (byte i = 0; i < 4; i++) {
					graphics.setClip(0, 0, 128, 128);
					graphics.setColor(245, 153, 177);
					graphics.fillRect(0, i * 32, 128, 29);
					graphics.setColor(22, 204, 255);
					graphics.fillRect(5, 1 + (i * 32), 50, 27);
					graphics.setColor(16, 145, 160);
					graphics.drawRect(5, 1 + (i * 32), 50, 27);
					graphics.setColor(0);
					switch (i) {
					case 0:
						graphics.drawString("人气度", 12, 5 + (i * 32), 0);
						graphics.setColor(0, 0, 0xff);
						graphics.drawString("" + limits[0], 57, 6 + (i * 32), 0);
						break;
					case 1:
						graphics.drawString("金钱数", 12, 6 + (i * 32), 0);
						graphics.setColor(0, 0, 0xff);
						graphics.drawString("" + limits[1], 57, 6 + (i * 32), 0);
						break;
					case 2:
						graphics.drawString("健康度", 12, 6 + (i * 32), 0);
						graphics.setColor(0, 0, 0xff);
						graphics.drawString("" + limits[2], 57, 6 + (i * 32), 0);
						break;
					case 3:
						graphics.drawString("魅力值", 12, 6 + (i * 32), 0);
						graphics.setColor(0, 0, 0xff);

						graphics.drawString("" + limits[3], 57, 6 + (i * 32), 0);
						break;
					default:
						break;
					}

				}
				// The icon is shown only while a buff has turns left. The 12 by 12 clip and the
				// image offset pick one piece of images[3].
				if (buffTurns > 0) {
					graphics.setClip(112, 5, 12, 12);

					graphics.drawImage(images[3], -18, -30, 0);

				}

				graphics.setClip(0, 0, 128, 128);
				break;
			case 6:
				// 随机事件
				if (rollResult) {
					drawScene(graphics, true);

					if (song_timer < 30) {
						song_timer++;
						if (song_timer < 20) {
							// Event text is chatText[base + offset + textFraction], with the base
							// taken from chatTextIndex. The offset is 10 for the first 20 frames
							// and 20 until frame 30. Example: code 1 with fraction 2 reads entry
							// 81, then 91. Code 0 uses fixed offsets 23 and 46 instead. With 129
							// entries, code 2 allows textFraction up to 9.
							if (customEventCode > 0) {
								drawWrappedText(graphics, chatText[chatTextIndex[customEventCode] + 10 + textFraction], 4, 88, 120, 38, 0);

							} else {
								drawWrappedText(graphics, chatText[23 + textFraction], 4, 88, 120, 38, 0);

							}
						} else {
							if (customEventCode > 0) {
								drawWrappedText(graphics, chatText[chatTextIndex[customEventCode] + 20 + textFraction], 4, 88, 120, 38, 0);
							} else {
								drawWrappedText(graphics, chatText[46 + textFraction], 4, 88, 120, 38, 0);
							}
						}
					} else if (song_timer == 30) {
						// chatText1[code][fraction] holds the deltas for popularity, money, health
						// and charm. They are applied once, at frame 30. The results are clamped
						// to 0..999, 0..99999, 0..100 and 0..999.
						if (customEventCode > -1) {
							limits[0] = Math.max(
									Math.min(limits[0] + chatText1[customEventCode][textFraction][0], 999), 0);

							// For money, -1, -2 and -3 scale it to 2/3, 3/4 and 4/5 with integer
							// division, so 1000 becomes 666, 750 or 800. Any other negative value
							// leaves money unchanged.
							if (chatText1[customEventCode][textFraction][1] >= 0) {
								limits[1] = Math.max(
										Math.min(limits[1] + chatText1[customEventCode][textFraction][1], 99999), 0);

							} else {
								// 负值表示按比例扣减
								switch (chatText1[customEventCode][textFraction][1]) {
								case -1:
									limits[1] = limits[1] * 2 / 3;
									break;
								case -2:
									limits[1] = limits[1] * 3 / 4;
									break;
								case -3:
									limits[1] = limits[1] * 4 / 5;
									break;
								default:
									break;
								}
							}

							limits[2] = Math.max(
									Math.min(limits[2] + chatText1[customEventCode][textFraction][2], 100), 0);

							// Charm uses the same three codes, but other negative values are added
							// as ordinary losses and clamped at 0.
							if (chatText1[customEventCode][textFraction][3] < 0 && chatText1[customEventCode][textFraction][3] >= -3) {
								switch (chatText1[customEventCode][textFraction][3]) {
								case -1:
									limits[3] = limits[3] * 2 / 3;
									break;
								case -2:
									limits[3] = limits[3] * 3 / 4;
									break;
								case -3:
									limits[3] = limits[3] * 4 / 5;
									break;
								default:
									break;
								}
							} else {
								limits[3] = Math
										.max(
												Math
														.min(
																limits[3]
																		+ chatText1[customEventCode][textFraction][3],
																999),
												0);

							}

						}

						// Event 2 with outcome 1 skips a whole day, using the same month rules as
						// the clock. It also clears any buff and resets the scene position.
						if (customEventCode == 2 && textFraction == 1) {
							int d = 0;
							if (textFraction == 1) {
								d = 1;
								buffTurns = -1;
							}
							for (byte i = 0; i < d; i++) {
								month++;
								weekday++;
								if (weekday == 7) {
									weekday = 0;
								}
								if (speed % 2 == 0) {
									if (month == 29) {
										++speed;
										month = 1;
										if (speed == 13) {
											speed = 1;
										}
									}
								} else {
									if (month == 32) {
										++speed;
										month = 1;
									}
								}
							}
							heroY = 0;
							minX = 96;
							maxY = 432;
							direction = 2;
						}
						// nextEventId queues a follow-up. Values 3, 5 and 7 set warpTarget to 33,
						// 9 and 8. Value 2 raises the first of songs 1 to 4 below proficiency 4 by
						// one. Value 1 starts a one-turn lock, 4 grants a two-turn buff and 6 sets
						// fanBonus. It is then cleared to 0, so each follow-up fires once.
						if (nextEventId == 3) {
							warpTarget = 33;
							warping = true;
						} else if (nextEventId == 5) {
							warpTarget = 9;
							warping = true;
						} else if (nextEventId == 7) {
							warpTarget = 8;
							warping = true;
						} else if (nextEventId == 2) {
							for (byte i = 1; i <= 4; i++) {
								if (backpack[i] < 4) {
									backpack[i]++;
									break;
								}
							}
						} else if (nextEventId == 1) {
							cursorY = 1;

						} else if (nextEventId == 4) {
							buffTurns = 2;
						} else if (nextEventId == 6) {
							fanBonus = 1;
						}
						nextEventId = 0;
						rollResult = false;
						song_timer = 0;
						gameState = -1;
						shopState = 0;
						heroY = 50;
					}
					break;
				}
				paintPlayer(graphics);

				graphics.setClip(0, 0, 128, 128);
				paintDialog(graphics, false, false, false,
						chatText[chatTextIndex[customEventCode] + textFraction]);

				break;
			case 7:
				// 比赛
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {
					if (!chosenOption) {
						if (song_timer < 20) {
							song_timer++;
							drawScene(graphics, true);
							drawWrappedText(graphics, "比赛终于开始了耶！", 4, 88, 120, 38, 0);
						} else if (song_timer == 20) {
							paintBackdrop(graphics);
							drawWrappedText(graphics, "比赛要求："
									+ "剩余" + goodMusicTime[level] + "个以上的方格。"
									+ "最高连击 " + levelFraction[level] + "次以上。", 16, 35, 95, 75, 0);

						} else if (song_timer == 40) {
							paintBackdrop(graphics);
							graphics.setColor(0xEE, 0x4D, 0x9B);
							graphics.fillRect(14, 35 + 16 * shopListIndex, 94, 14);
							graphics.setColor(0, 0, 0);
							graphics.drawString("曲目列表", 64, 12, 17);
							// The page count is the ceiling of titles/4. Five songs make two
							// pages, and the second page shows one row.
							graphics.drawString(""
									+ (1 + paginationIndex)
									+ " / "
									+ (songTitles.length % 4 == 0 ? songTitles.length
											/ 4
											: songTitles.length / 4 + 1), 113, 15,
									24);

							for (byte i = 0; i < (songTitles.length - 4
									* paginationIndex >= 4 ? 4 : songTitles.length
									- 4 * paginationIndex); i++) {
								graphics.drawString(
										songTitles[4
												* paginationIndex + i], 16, 36 + 16 * i,
										0);
								for (byte j = 0; j < 4; j++) {
									graphics.setColor(0xFF, 0, 0);
									// Filled dots show the proficiency, 0 to 4, of the song on
									// that row.
									if (j < backpack[i + 4
											* paginationIndex]) {
										graphics.fillRoundRect(60 + 8 * j, 36 + 16
												* i, 7, 12, 6, 6);
									}
									graphics.setColor(0, 0, 0);
									graphics.drawRoundRect(60 + 8 * j, 36 + 16 * i,
											7, 12, 6, 6);
								}
							}

							if (buyMode) {
								paintDialog(graphics, yesSelected, true, true,
										"你是否要表演此曲目？");
							}
						} else if (song_timer == 50) {
							drawNoteField(graphics, 5);
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(1, 3, 127, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(0, 2, 128, 14, 6, 6);
							graphics.setColor(0x000000);
							// The bar has 40 slots at 3-pixel pitch. Remaining squares below the
							// requirement are drawn red.
							for (byte i = 0; i < 40; i++) {
								graphics.fillRect(3 + (i * 3), 6, 2, 5);
							}
							for (byte j = 0; j < fadeLevel; j++) {
								if (j < goodMusicTime[level]) {
									graphics.setColor(255, 0, 0);
								} else {
									graphics.setColor(255, 255, 0);
								}
								graphics.fillRect(3 + (j * 3), 6, 2, 5);
							}
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(81, 114, 40, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(80, 113, 41, 14, 6, 6);
							graphics.setColor(255, 255, 0);
							graphics.drawString("" + bestCombo, 83, 114, 20);
							if (charIndex >= 3) {
								graphics.setColor(0, 0, 0xff);
								graphics.drawString("" + charIndex, 20, 45, 0);
							}
						} else if (song_timer == 60) {
							paintBackdrop(graphics);
							// Fallback pass. Each 5 万 of SMS support above level*15 buys one extra
							// square. Example: at level 2 with fadeLevel 20 and zhouQi 60, the
							// total is 20 + (60-30)/5 = 26. That meets the 25 required, and 60 is
							// at least 45, so it passes.
							if (fadeLevel >= goodMusicTime[level]
									&& bestCombo >= levelFraction[level]) {
								drawWrappedText(graphics, "比赛结果：剩余" + fadeLevel
										+ "个方格。 " + "最高连击" + bestCombo + "次",
										16, 35, 95, 75, 0);
							} else if (fadeLevel + (zhouQi - level * 15) / 5 >= goodMusicTime[level]
									&& bestCombo >= levelFraction[level]
									&& zhouQi >= (level + 1) * 15) {
								// 方格不足时用短信支持率抵用
								drawWrappedText(graphics,
										"比赛结果：  剩余方格不够，支持率抵用。 通过！",
										16, 35, 95, 75, 0);
								// This runs in paint on every frame while song_timer is 60. After
								// the update fadeLevel meets the requirement, so the first branch
								// takes over from the next frame and support is spent only once.
								// In the example fadeLevel becomes 26 and zhouQi becomes 6.
								fadeLevel = Math.min(fadeLevel + (zhouQi - level * 15) / 5, 40);
								zhouQi = (zhouQi - level * 15) / 5;
							} else {
								drawWrappedText(graphics, "比赛结果：剩余" + fadeLevel
										+ "个方格。" + "最高连击" + bestCombo
										+ "次。不通过！", 16, 35, 95, 75, 0);
							}
						}
					}

					if (chosenOption) {
						song_timer--;
						// While song_timer is 30 or more, the line for roleId is shown. Below 30,
						// the line in column 3 is shown.
						if (song_timer < 30) {
							drawScene(graphics, true);

							if (fadeLevel >= goodMusicTime[level] && level == 9
									&& bestCombo >= levelFraction[level]) {
								// Decrementing to 28 and stepping back to 29 holds the champion
								// ending at 29, so the countdown never reaches the reward step
								// below.
								if (song_timer == 28) {
									song_timer++;
								}
								drawWrappedText(graphics, "我要感谢所有支持我的人，谢谢你们！", 4, 88,
										120, 38, 0);
							} else if (fadeLevel >= goodMusicTime[level] * 7 / 5
									&& level < 9 && bestCombo >= levelFraction[level]) {
								drawWrappedText(graphics, chatToMe[1][3], 4, 88, 120,
										38, 0);
							} else if (fadeLevel >= goodMusicTime[level] && level < 9
									&& bestCombo >= levelFraction[level]) {
								drawWrappedText(graphics, chatToMe[0][3], 4, 88, 120,
										38, 0);
							} else {
								drawWrappedText(graphics, chatToMe[2][3], 4, 88, 120,
										38, 0);
							}
						} else {
							drawScene(graphics, false);
							if (fadeLevel >= goodMusicTime[level] && level == 9
									&& bestCombo >= levelFraction[level]) {
								drawWrappedText(graphics, "今年的冠军产生了，她就是"
										+ playerName, 4, 88, 120, 38, 0);
								if (song_timer == 30) {
									changeState(0, -1, true);
								}
							} else if (fadeLevel >= goodMusicTime[level] * 7 / 5
									&& bestCombo >= levelFraction[level]) {
								drawWrappedText(graphics, chatToMe[1][roleId], 4, 88,
										120, 38, 0);
								if (song_timer == 30) {
									renderer.setAnimation(1, true);
								}
							} else if (fadeLevel >= goodMusicTime[level]
									&& bestCombo >= levelFraction[level]) {
								drawWrappedText(graphics, chatToMe[0][roleId], 4, 88,
										120, 38, 0);
								if (song_timer == 30) {
									renderer.setAnimation(1, true);
								}
							} else {
								drawWrappedText(graphics, chatToMe[2][roleId], 4, 88,
										120, 38, 0);
								if (song_timer == 30) {
									renderer.setAnimation(2, true);
								}
							}
						}

						if (song_timer <= 0) {
							rollResult = false;
							// A win pays (level+1)*1000, capped at 99999, then moves to the next
							// level and shows the weekly hints. A loss goes to the failure screen.
							if (fadeLevel >= goodMusicTime[level]
									&& bestCombo >= levelFraction[level]) {
								limits[1] = Math.min(limits[1] + (level + 1) * 1000,
										99999);
								gameState = -1;
								level++;
								shopState = 98;
								checkPopularity();
							} else {
								gameState = -1;
								rollResult = false;
								renderer.setAnimation(2, true);
								shopState = 3;
								checkPopularity();
							}
						}
					}
				} else {
					paintPlayer(graphics);
					graphics.setClip(0, 0, 128, 128);
					if (qualified) {
						paintDialog(graphics, false, false, false, playerName
								+ "注意了！今天是比赛日。");
					} else {
						paintDialog(graphics, false, false, false, playerName
								+ "太可惜了！你没有能够达到参赛要求。");
					}
				}
				graphics.setClip(0, 0, 128, 128);
				break;
			case 8:
				// 商店
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {

					if (!buyMode) {
						if (!chosenOption) {
							if (song_timer < 20) {
								song_timer++;
								drawScene(graphics, true);
								drawWrappedText(graphics, "对这次购物期待已久，谁也别想和我抢！", 4,
										88, 120, 38, 0);
							}
						}
					}
					if (song_timer == 20) {
						// 按周数决定商品档次
						int itemIndex = 0;
						// The item tier follows level: levels 0 to 4 use tier 0, 5 to 7 use tier
						// 1, and 8 and up use tier 2.
						if (level < 5) {
							itemIndex = 0;
						} else if (level < 8) {
							itemIndex = 1;
						} else {
							itemIndex = 2;
						}
						paintBackdrop(graphics);

						graphics.setColor(0xEE, 0x4D, 0x9B);
						graphics.fillRect(14, 36 + 16 * shopListIndex, 94, 12);
						graphics.setColor(0, 0, 0);
						graphics.drawString("物品列表", 64, 9, 17);
						graphics.drawString(""
								+ (1 + paginationIndex)
								+ " / "
								+ (shopItemNames[itemIndex].length % 4 == 0 ? shopItemNames[itemIndex].length
										/ 4
										: shopItemNames[itemIndex].length / 4 + 1),
								113, 12, 24);
						graphics.setColor(246, 219, 14);
						graphics.fillRect(88, 108, 39, 19);
						graphics.fillRect(0, 108, 60, 19);
						graphics.setColor(0);
						for (byte idx = 0; idx < 3; idx++) {
							graphics.drawRect(0 + idx, 108 + idx, 60 - 2
									* idx, 19 - 2 * idx);
							graphics.drawRect(88 + idx, 108 + idx, 39 - 2
									* idx, 19 - 2 * idx);
						}

						graphics.drawString("返回", 108, 112, 17);
						graphics.drawString("￥" + limits[1], 30, 112, 17);

						for (int idx = 0; idx < (shopItemNames[itemIndex].length
								- 4 * paginationIndex >= 4 ? 4 : shopItemNames[itemIndex].length - 4
								* paginationIndex); idx++) {
							graphics.drawString(
									shopItemNames[itemIndex][idx + 4
											* paginationIndex], 16, 36 + idx * 16,
									0);
							// Each shopList1 entry is {stat index, amount, price}. The stat index
							// picks the label from statLabels.
							graphics
									.drawString(statLabels[shopList1[itemIndex][idx + 4
											* paginationIndex][0]]
											+ "+" + shopList1[itemIndex][idx + 4
											* paginationIndex][1], 67, 36 + idx
											* 16, 0);
						}

						if (buyMode) {

							if (limits[1] >= shopList1[itemIndex][shopListIndex
									+ 4 * paginationIndex][2]) {
								paintDialog(graphics, yesSelected, buyMode, true,
										"此商品价格为  "
												+ shopList1[itemIndex][shopListIndex
														+ 4 * paginationIndex][2]);
							} else {
								paintDialog(graphics, yesSelected, buyMode, true,
										"金钱不足！");
							}
						}
					}

					if (buyMode || chosenOption) {

						if (song_timer < 20) {
							song_timer--;
							drawScene(graphics, true);

							if (chosenOption) {

								drawWrappedText(graphics, "还是下次再来看看吧！", 4, 88,
										120, 38, 0);

							} else {
								drawWrappedText(graphics, "这让我在舞台上更有自信！", 4,
										88, 120, 38, 0);

							}
							if (song_timer <= 0) {
								rollResult = false;
								gameState = -1;
								shopState = 0;
								heroY = 50;
							}
						}

					}
				} else {
					paintPlayer(graphics);
					graphics.setClip(0, 0, 128, 128);
					paintDialog(graphics, yesSelected, true, true, "是否要进入商店？");

				}
				graphics.setClip(0, 0, 128, 128);

				break;
			case 9:
				// 车站
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {

					if (song_timer < 30 && !buyMode && !chosenOption) {
						song_timer++;
						drawScene(graphics, true);
						drawWrappedText(graphics, "效率第一，我要坐车！", 4, 88, 120, 38, 0);
					}
					if (song_timer == 30) {
						drawCarriage(graphics);
						graphics.setClip(48, 96, 32, 16);
						graphics.drawImage(images[3], 16, 48, 0);
						if (music_ticker % 2 == 0) {
							graphics.setClip(58, 100, 12, 10);
							graphics.drawImage(images[3], 40, 81, 0);
						} else {
							graphics.setClip(59, 98, 10, 12);
							graphics.drawImage(images[3], 56, 80, 0);
						}

						graphics.setClip(0, 0, 128, 128);

						graphics.setColor(246, 219, 14);
						graphics.fillRect(88, 108, 39, 19);
						graphics.fillRect(0, 108, 60, 19);
						graphics.setColor(0);
						for (byte i = 0; i < 3; i++) {
							graphics.drawRect(0 + i, 108 + i, 60 - 2 * i,
									19 - 2 * i);
							graphics.drawRect(88 + i, 108 + i, 39 - 2 * i,
									19 - 2 * i);
						}

						graphics.drawString("返回", 108, 112, 17);
						graphics.drawString("￥" + limits[1], 30, 112, 17);
						if (buyMode) {
							if (limits[1] >= fare) {
								paintDialog(graphics, yesSelected, buyMode, true,
										"到此站需要金钱数" + fare + " ！");
							} else {
								paintDialog(graphics, yesSelected, buyMode, true,
										"金钱不足！");
							}
						}

					}

					if (buyMode || chosenOption) {
						if (song_timer < 30) {
							song_timer--;
							drawScene(graphics, true);

							if (chosenOption) {
								drawWrappedText(graphics,
										"我还是自己走路吧！又省钱又减肥一举两得！", 4, 88, 120,
										38, 0);
							} else {

								drawWrappedText(graphics,
										"让我节省更多时间，获得宝贵人气。出发！", 4,
										88, 120, 38, 0);
							}
							// An exact test for 0 holds here because song_timer falls by one from
							// below 30.
							if (song_timer == 0) {
								rollResult = false;
								if (buyMode) {
									rideBought = true;
								}
								gameState = -1;
								shopState = 0;
								heroY = 50;

							}

						}

					}
				} else {
					paintPlayer(graphics);
					graphics.setClip(0, 0, 128, 128);
					paintDialog(graphics, yesSelected, true, true, "是否要进入车站？");

				}
				graphics.setClip(0, 0, 128, 128);
				break;
			case 10:
				// 音乐学院
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {
					if (!buyMode) {
						if (!chosenOption) {
							if (song_timer < 20) {
								song_timer++;
								drawScene(graphics, true);
								drawWrappedText(graphics, "活到老学到老，加油！", 4, 88, 120, 38, 0);
							}
						}
					}
					if (song_timer == 20) {
						paintBackdrop(graphics);
						graphics.setColor(0xEE, 0x4D, 0x9B);
						graphics.fillRect(14, 35 + 16 * shopListIndex, 94, 14);
						graphics.setColor(0, 0, 0);
						graphics.drawString("曲目列表", 64, 9, 17);
						graphics.drawString(""
								+ (1 + paginationIndex)
								+ " / "
								+ (songTitles.length % 4 == 0 ? songTitles.length
										/ 4
										: songTitles.length / 4 + 1), 113, 12,
								24);
						graphics.setColor(246, 219, 14);
						graphics.fillRect(88, 108, 39, 19);
						graphics.fillRect(0, 108, 60, 19);
						graphics.setColor(0);
						for (byte i = 0; i < 3; i++) {
							graphics.drawRect(0 + i, 108 + i, 60 - 2 * i,
									19 - 2 * i);
							graphics.drawRect(88 + i, 108 + i, 39 - 2 * i,
									19 - 2 * i);
						}

						graphics.drawString("返回", 108, 112, 17);
						graphics.drawString("￥" + limits[1], 30, 112, 17);
						for (byte i = 0; i < (songTitles.length - 4
								* paginationIndex >= 4 ? 4 : songTitles.length
								- 4 * paginationIndex); i++) {
							graphics.drawString(
									songTitles[4
											* paginationIndex + i], 16, 36 + 16 * i,
									0);
							for (byte j = 0; j < 4; j++) {
								graphics.setColor(0xFF, 0, 0);
								if (j < backpack[i + 4
										* paginationIndex]) {
									graphics.fillRoundRect(60 + 8 * j, 36 + 16
											* i, 7, 12, 6, 6);
								}
								graphics.setColor(0, 0, 0);
								graphics.drawRoundRect(60 + 8 * j, 36 + 16 * i,
										7, 12, 6, 6);
							}
						}

						if (buyMode) {
							// The price of the next lesson is indexed by the song's current
							// proficiency. A song at proficiency 1 charges the second price in its
							// row.
							if (limits[1] >= chooseAnswers[shopListIndex
									+ 4 * paginationIndex][backpack[shopListIndex
									+ 4
									* paginationIndex]]) {
								paintDialog(graphics, yesSelected, buyMode, true,
										"此小节价格为  "
												+ chooseAnswers[shopListIndex
														+ 4 * paginationIndex][backpack[shopListIndex
														+ 4
														* paginationIndex]]);
							} else {
								paintDialog(graphics, yesSelected, buyMode, true,
										"金钱不足！");
							}
						}
					}
					if (buyMode || chosenOption) {
						if (song_timer < 20) {
							song_timer--;
							drawScene(graphics, true);

							if (chosenOption) {
								drawWrappedText(graphics, "下次再来看看。", 4, 88,
										120, 38, 0);
							} else {

								drawWrappedText(graphics, "这下子，在舞台上就更自信了！", 4,
										88, 120, 38, 0);
							}
							if (song_timer <= 0) {
								rollResult = false;
								gameState = -1;
								shopState = 0;
								heroY = 50;
							}

						}

					}
				} else {
					paintPlayer(graphics);
					graphics.setClip(0, 0, 128, 128);
					paintDialog(graphics, yesSelected, true, true, "是否要进入音乐学院？");

				}
				graphics.setClip(0, 0, 128, 128);
				break;
			case 11:
				// 医院
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {

					if (!buyMode) {
						if (!chosenOption) {
							if (song_timer < 20) {
								song_timer++;
								drawScene(graphics, true);
								drawWrappedText(graphics, "最近一直觉得不舒服，来医院检查一下吧！", 4,
										88, 120, 38, 0);
							} else if (song_timer < 40) {
								song_timer++;
								drawScene(graphics, false);
								graphics.setClip(0, 0, 128, 128);
								graphics.drawImage(bgImage, 64, 0, 17);
								drawWrappedText(graphics, "欢迎来到同心医院，我们的口号是包治百病！", 4,
										88, 120, 38, 0);
							}
						}
					}

					if (song_timer == 40) {
						paintBackdrop(graphics);
						graphics.setColor(0);
						graphics.drawString("诊断结果", 64, 12, 17);
						graphics.drawString("金钱数 " + limits[1], 64, 140, 17);
						// gift gives the cost for each diagnosis index. A cost of 0 means no
						// treatment is needed.
						if (gift[shopListIndex] == 0) {
							drawWrappedText(graphics, healthTips[shopListIndex] + "你不需要治疗",
									16, 35, 95, 75, 0);
						} else {
							drawWrappedText(graphics, healthTips[shopListIndex] + "你需要金钱 "
									+ gift[shopListIndex] + " 恢复健康值", 16, 35, 95, 75, 0);
						}
						drawChoice(graphics, yesSelected, true, 25, 98, 106, 98);

					}

					if ((buyMode || chosenOption) && song_timer < 40) {
						// The countdown steps by 2, so the exit test uses <= 0, because an odd
						// start skips zero.
						song_timer -= 2;
						drawScene(graphics, true);
						// The refusal line appears only for a nonzero index. Index 0 costs
						// nothing.
						if (chosenOption && shopListIndex != 0) {
							drawWrappedText(graphics, "这么贵，抢钱呢！", 4, 88, 120,
									38, 0);
						} else {
							drawWrappedText(graphics,
									exerciseTips[shopListIndex], 4, 88, 120, 38, 0);
						}
						if (song_timer <= 0) {
							rollResult = false;
							gameState = -1;
							shopState = 0;
							heroY = 50;
						}

					}
				} else {
					paintPlayer(graphics);
					graphics.setClip(0, 0, 128, 128);
					paintDialog(graphics, yesSelected, true, true, "是否要进入医院？");
				}
				graphics.setClip(0, 0, 128, 128);
				break;
			case 52:
				// 拼歌名
				graphics.setClip(0, 0, 128, 128);
				if (rollResult) {
					if (!chosenOption) {
						if (playing) {
							drawPuzzle(graphics, helpLines[choice], inupt,
									matchResult);
						} else if (song_timer < 20) {
							song_timer++;
							drawScene(graphics, true);
							drawWrappedText(graphics, "拼歌名是我的强项哦！", 4, 88,
									120, 38, 0);
						} else if (song_timer == 20) {
							drawPuzzle(graphics, helpLines[choice], inupt,
									matchResult);
						}
					}
					if (chosenOption) {
						song_timer--;
						drawScene(graphics, true);
						// Success needs bonusCount of at least 2.
						if (bonusCount > 1) {
							drawWrappedText(graphics, "成功！人气·魅力+5"
									+ "金钱+800", 4, 88, 120, 38, 0);

						} else {
							drawWrappedText(graphics, "失败！人气-5", 4, 88, 120, 38, 0);

						}
						if (song_timer <= 0) {
							rollResult = false;
							if (bonusCount > 1) {
								limits[0] = Math.min(limits[0] + 5, 999);
								limits[3] = Math.min(limits[3] + 5, 999);
								limits[1] = Math.min(limits[1] + 800, 99999);
								zhouQi += 1;
							} else {
								limits[0] = Math.max(limits[0] - 5, 0);
							}
							gameState = -1;
							shopState = 0;
							heroY = 50;
							checkPopularity();
						}
					}

				} else {
					paintPlayer(graphics);
					paintDialog(graphics, yesSelected, true, true, "你是否要为自己拉票？");

				}
				graphics.setClip(0, 0, 128, 128);
				break;
			case 53:
				// 歌迷反应
				paintPlayer(graphics);
				// overlay2Active takes precedence. A line is shown only at song_timer 0 and 20.
				// Any other value returns to the map.
				if (overlay2Active) {
					if (song_timer == 0) {
						paintDialog(graphics, false, false, false, playerName
								+ "人气爆高，歌迷已经疯狂。");
					} else if (song_timer == 20) {
						paintDialog(graphics, false, false, false, playerName
								+ "！永远都是第一！");
					} else {
						shopState = 0;
					}
				} else if (overlay1Active) {
					if (song_timer == 0) {
						paintDialog(graphics, false, false, false, playerName
								+ "的人气持续上升，歌迷人数疾速增加。");
					} else if (song_timer == 20) {
						paintDialog(graphics, false, false, false, playerName
								+ "！我们永远支持你！");
					} else {
						shopState = 0;
					}
				}
				break;
			case 98:
				// 每周提示
				paintPlayer(graphics);
				// song_timer climbs to 9 and stays there. Later pages show only at exactly 10, 20
				// and 30. Any other value, such as 11, ends the hints.
				if (song_timer <= 9) {
					if (song_timer < 9) {
						song_timer++;
					}
					if (level < 9) {
						paintDialog(graphics, false, false, false, "左下角是短信支持率。拉票成功+1万，本周"
								+ labels[gameLevel[level][0]]);
					} else {
						paintDialog(graphics, false, false, false,

						"最后一周了，本周人气+魅力到达 550以上。");
					}
					break;
				} else if (song_timer == 10) {
					// Level 0's requirement is SMS support, counted in 万.
					if (level == 0) {
						paintDialog(graphics, false, false, false,

						"到达" + gameLevel[level][1] + "万以上，可参加比赛！赛后可获奖金。");
					} else if (level < 9) {
						paintDialog(graphics, false, false, false,

						"到达" + gameLevel[level][1] + "以上，可参加比赛！赛后可获奖金。");

					} else {
						paintDialog(graphics, false, false, false,

						"短信支持到达55万以上，可参加比赛！");
					}

					break;
				} else if (song_timer == 20) {
					paintDialog(graphics, false, false, false,

					"右下为游戏时间，采用回合制，一天行动4次。");
					break;
				} else if (song_timer == 30) {
					paintDialog(graphics, false, false, false,

					"抓紧时间向梦想前进吧！");
					break;
				} else {
					song_timer = 0;
					rollResult = false;
					gameState = -1;
					shopState = 0;
				}
				break;
			default:
				break;
			}
			break;
		case 35:
			drawHelpPanel(graphics);
			break;
		case 40:
			drawFrame(graphics);
			graphics.setClip(0, 0, 128, 128);
			graphics.setColor(0);
			for (int i = entryIndex; i < (entryIndex == 0 ? 9
					: aboutLines.length); i++) {
				if (entryIndex == 0) {
					graphics.drawString(aboutLines[i], 2, 1 + i * 14, 0);
				} else {
					graphics.drawString(aboutLines[i], 2, 1 + (i - 9) * 14, 0);
				}
			}

			// The arrow blinks on even ticks. The 5 by 5 clip picks one piece of arrowImage.
			if (music_ticker % 2 == 0) {
				if (entryIndex == 0) {
					graphics.setClip(121, 121, 5, 5);
					graphics.drawImage(arrowImage, 102, 121, 0);
				} else {
					graphics.setClip(121, 2, 5, 5);
					graphics.drawImage(arrowImage, 107, 2, 0);
				}
			}
			break;

		case 45:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			graphics.setColor(0xD6D766);
			graphics.drawString("游戏暂停中", 64, 42, 17);
			graphics.drawString("按右软键返回游戏", 64, 60, 17);
			break;
		default:
			break;
		}

		// The clip is reset so the next frame starts from the full 128 by 128 screen.
		graphics.setClip(0, 0, 128, 128);

	}

}
