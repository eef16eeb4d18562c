import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen 128 by 128 game canvas that draws every screen and drives its own game loop through
 * run(). paint and keyPressed dispatch on screenState, the in-game state 20 dispatches again on
 * subState, and screenStep is the step inside that screen. Many steps advance screenStep inside
 * paint, so each frame also moves the story on.
 * <p>
 * Each draw method resets the clip to the full 128x128 area before returning, so the next one can
 * draw anywhere.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    public byte judgeLine;

    private byte currentSound;
    
    private int timer;

    private boolean inTutorial = false;

    private boolean placeDeclined = false;

    private boolean aiming = false;

    private boolean cheerShown = false;

    private boolean frenzyShown = false;

    private Image arrowImage;
    
    // 从 /songName.txt 读入的 78 行文本
    private String[] songNames = new String[78];

    private int flashTimer = 3;
    
    private int backgroundLayout;
    private int level;
    
    private int bestCombo;

    /**
     * Counts how often each song was picked, with one entry per song in songTitles.
     */
    private int[] songPicks = new int[5];
    
    private int combo;

    private boolean noteHit = false;
 
    private boolean hitEffect = false;

    /**
     * -1 means no buff. A positive value is the number of turns left. While this is negative, a
     * type-13 cell may start its sub-state. It starts at -1.
     */
    private int buffTurns = -1;
   
    /**
     * -1 means idle. A positive value counts down one per turn, and reaching 0 unlocks the
     * week-end check. The idle check in run() requires this to be below 0.
     */
    private int lockTurns = -1;
    
    private int warpTarget;
    
    private int bonus;
    
    private int eventCode;
    
    private boolean warping = false;
    
    private boolean rideBought = false;
    
    // 各曲目的熟练度
    /**
     * Per-song level from 0 to 4, in the same order as songTitles and songPrice. Level 4 marks a
     * song as selectable. Slot 0 starts at 4. Slots 1 to 4 are capped at 4 by the event reward in
     * run().
     */
    private int[] songProficiency = {4,0,0,0,0};
    
    private boolean buyMode = false;

    private boolean chosenOption = false;
    
    // 月份
    private int month = 1;
    
    // 日期
    private int day = 1;
    
    /**
	 * 0 to 6. The week can end only when it is 6.
	 */
    private int weekday = 0;
    
    /**
	 * 6, 9, 12 or 15. Reaching 18 starts the next day.
	 */
    private int hourOfDay = 6;

    public int stepsLeft = -1;

    private boolean started = false;

    /**
     * screenStep is the step within the current sub-screen. Several screens leave a prompt by lowering
     * it from its waiting value.
     */
    private int screenStep;
        
    private boolean confirmRow = false;

    private boolean yesSelected = false;

    /**
     * Holds up to three name characters. nameLength counts how many are used.
     */
    private char[] nameChars = new char[3];
    
    private String playerName = "";
    
    private byte nameLength;
    
    private byte cursorRow;
    
    private byte cursorCol;
    
    private boolean redrawAll = true;

    // 输入名字用的字表，每格相隔 17 像素
    private static final char[][] letterGrid = {
        {'李', '王', '张', '刘', '陈', '杨', '赵'},
        {'黄', '周', '吴', '林', '孙', '朱', '徐'},
        {'小', '晓', '静', '丽', '敏', '娜', '芳'},
        {'婷', '雪', '玲', '燕', '红', '美', '佳'},
        {'欣', '悦', '怡', '莉', '琳', '颖', '琪'}
    };

	public AnimatedSprite singer;
	
    public static SpriteSheet[] spriteSheets;

    public byte[] mapTiles;

    public byte[] cellTypes;

    /**
     * The start lies on the grid, since -64 is a multiple of 16 and 320 a multiple of 8. The
     * alignment checks in run() rely on this.
     */
    public int walkerX = -64;
    public int walkerY = 320;

    public int ballX;
    public int ballY;
    public int dotX;
    public int dotY;
 
    public int ghostX;
    public int ghostY;
    /**
     * Row length of cellTypes, used for every cell index.
     */
    public int mapWidth = 58;
    public int mapHeight = 58;
    public byte direction = -1;
    private Image logoImage; 
    // 人气、金钱、健康、魅力
    /**
     * stats[1] is the balance every purchase draws on. stats[2] is kept at 100 or below by the
     * shop.
     */
    private int[] stats = {50,1000,100,50};
    public Game game;
    private Thread gameThread;
    
    /**
     * screenState is the top-level screen: 10 intro, 11 sound prompt, 15 menu, 20 game, 35 help,
     * 40 about and 45 paused.
     */
    private byte screenState;
    
    public static Image[] images;
    
    private byte loadIndex;
  
	private byte delay = 8;
	private DataInputStream input;
    
    private byte previousState;

    private static final String[] helpText = {"游戏介绍：","唱响女生新时代选秀","节目又开始了，一星","期一场比赛，共１０","场。历年的比赛让主","角了解到，不光要唱","的好，人气也非常重","要，所以主角要在不","参加比赛的时间奔走","各地为自己拉票，以","便在每个星期的比赛","中取得更好的成绩成","为冠军，拉票的路上","有惊喜也有险恶。","","游戏中有商店，可以","购买补给物品，学校","可以花钱学习新的歌","曲，医院可以花钱恢","复健康，车站可以花","钱到地图上任意点，","","按键设置","５键或中间键掷筛子","根据点数自动走格子","左软键：呼出主菜单","数字５键或中间键：","决定选项。","右软键：返回上级菜","单。","方向键：选择选项。","＃号键查看当前状态","游戏采用回合制，","一天行动4次。","游戏只能在本方行动","未掷出骰子前保存。","","音乐游戏操作说明：","拉票和比赛均为音乐","游戏。","拉票３个键：蓝色　","黄色　紫色 对应","1，５，3键。","比赛５个键：蓝色　","黄色　紫色　红色　","绿色分别对应1，","５，3，4，6键。","当下落的物体和圆圈","重合时按键有效。","","拼字游戏说明：","按下对应的数字键，","拼出正确的歌名。","0键取消上一次选择","示例无线代理发行","发行商网站:","http://www.publ","isher.example","客服电话:","000-00000000","客服email:","support@publish","er.example","内容提供：","示例软件有限","公司","官方网站：","www.developer.","example","版本号： 1.0.0"};
   
    private byte saveDelay;

    // 关于：第一页 0-8 行，第二页其余
    private static final String[] aboutLines = {"关于本游戏", "", "选秀题材的", "音乐棋盘游戏", "一星期一场", "比赛，共十场", "拉票、购物、", "学歌、看病，", "向冠军前进！", "策划：开发组", "程序：开发组", "美术：开发组", "音乐：开发组", "", "版本号 1.0.0"};

    public int playVolume;

	// 短信支持数（万）
	private int smsSupport;

	// 是否达到本周参赛要求
	private boolean qualified = false;

	/**
	 * 每周参赛要求：{类型, 数值}，类型 0－短信支持 1－人气 2－魅力
	 */
	private static final short[][] contestRequirements = {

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
	 * Indexed by the type column of contestRequirements.
	 */
	private static final String requirementLabels[] = {"短信支持", "人气", "魅力"};

	private int aboutFirstLine;

	private int puzzleSong;

	private byte matchResult;

	private byte[] digitPool;

	private int puzzleRound;

	private int puzzlesSolved;

	private int puzzleTicks;

	/**
	 * Squares that must remain, indexed by level 0 to 9.
	 */
	private static final byte[] requiredSquares = { 20, 20, 25, 25, 28, 28, 30,
			30, 35, 40 };

	/**
	 * Best combo required, indexed by level 0 to 9.
	 */
	private static final byte[] requiredCombo = { 2, 10, 15, 20, 25, 30, 35,
			40, 45, 50 };

	private int songIndex;

	/**
     * Eight queued note slots, refilled at random on every game start. A value of 0 marks an empty slot and 1..5 select a lane. Slot 0 is
     * the only slot that gets the hit effect and the score check.
     */
	private byte[] noteKeys = { 1, 3, 1, 2, 2, 1, 3, 2 };

	// 音符：类型与位置
	/**
     * Per slot: [0] is the lane x that drawLanes recomputes from noteKeys every frame, and [1]
     * is the y position, raised by 4 per frame up to 120. A slot is drawn only while its y is
     * above 0.
     */
	private int noteSlots[][] = new int[8][2];

	/**
	 * Squares left in the note bar. It starts at 20 in practice and can reach 40 in the contest
	 * bar.
	 */
	private int squaresLeft = 20;

	/**
	 * Base index into chatText for each eventSlot.
	 */
	private static final int[] chatTextIndex = { 0, 69, 99 };

	/**
     * The route cost, set when the target is confirmed and spent on the next confirm.
     */
	private int fare;

	// 治疗费用
	/**
     * Prices indexed by the tier worked out from stats[2].
     */
	private static final short treatmentCost[] = {

	0, 400, 600, 800, 1200, 1400

	};

	// 诊断结果与治疗后的话，按健康档次
	private static final String[] healthTips = { "身体非常健康。", "有点疲劳。", "轻微感冒。",
			"发烧了，要打针。", "身体很虚弱。", "病得很重！" };

	private static final String[] exerciseTips = { "注意锻炼，保持健康！", "休息一下就好了。",
			"多喝水，早点睡觉。", "打完针感觉好多了！", "终于恢复健康了！", "总算捡回一条命！" };

	private Image hospitalImage;

	private static final String[] songTitles = { "荡秋千", "花裙子", "初恋", "叛逆", "吻" };

	// 各曲目每级学费
	/**
     * This is indexed [song][songProficiency], with four prices per song. Song 0's row is all zero.
     */
	private static short[][] songPrice = {

	{ 0, 0, 0, 0 },
			{ 200, 500, 800, 1000 },
			{ 500, 1000, 1200, 1500 }, { 2000, 2500, 3000, 3500 },
					{ 3000, 3500, 4000, 5000 },

	};

	/**
     * listCursor is the cursor within a page and listPage is the page. Both are reset together whenever
     * the page changes.
     */
	private int listCursor;

	private int listPage;

	/**
	 * The order matches stats. Shop entries pick their label by index.
	 */
	private static final String statLabels[] = { "人气", "金钱", "健康", "魅力",

	};

	// 商品档次 0（等级 0-4）、1（5-7）、2（8-9）
	private static final String[][] shopItemNames = {
		{ "口红", "香水", "维生素", "营养餐", "海报", "签名照" },
		{ "眼影", "名牌香水", "人参", "补品", "广告", "写真集" },
		{ "钻石", "礼服", "燕窝", "疗养", "演唱会", "电视广告" },
	};

	/**
	 * Per tier and item: {index into stats, amount added, price}.
	 */
	private static final short[][][] shopItems = {
		{ { 3, 5, 300 }, { 3, 10, 600 }, { 2, 10, 200 }, { 2, 20, 400 }, { 0, 5, 500 }, { 0, 10, 900 } },
		{ { 3, 10, 500 }, { 3, 20, 1000 }, { 2, 20, 400 }, { 2, 40, 800 }, { 0, 10, 900 }, { 0, 20, 1800 } },
		{ { 3, 20, 1000 }, { 3, 40, 2000 }, { 2, 40, 800 }, { 2, 80, 1600 }, { 0, 20, 1800 }, { 0, 40, 3500 } },
	};

	private int turnProgress;

	private int eventSlot = -1;

	private int eventVariant = -1;

	private boolean canSchedule = false;

	private boolean canAct = true;

	private byte lastRow;

	private byte lastCol;

	private short spriteBaseY = 80;

	private DirectGraphics directGraphics;

	private int frameCount;

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);

	/**
     * subState is the sub-screen while screenState is 20.
     */
	private byte subState;

	private String[] chatText = new String[129];

	/**
	 * Contest lines: row 0 passed, 1 passed well, 2 failed, with a judge's line in columns 0 to 2
	 * and the player's own in column 3. Row 3 is the failure screen.
	 */
	private static final String[][] contestLines = {
		{ "表现不错，继续努力！", "唱得还可以，晋级了。", "勉强过关，下次加油。", "谢谢评委，我会更加努力！" },
		{ "太精彩了！你是天生的歌手！", "完美的演出，全场沸腾！", "这是今晚最棒的表演！", "谢谢大家的支持，我爱你们！" },
		{ "很遗憾，你被淘汰了。", "音准太差，还需要练习。", "表现平平，不能晋级。", "我不会放弃的，明年再来！" },
		{ "", "梦想之路到此结束了……", "", "我还会回来的！" },
	};

	/**
	 * Event outcomes per eventSlot and eventVariant: {popularity, money, health, charm} changes, as
	 * talk.txt tells them. Money or charm -1, -2 and -3 mean times 2/3, 3/4 and 4/5.
	 */
	private static final int[][][] eventEffects = {
		{ { 10, 0, 0, 0 }, { 0, 0, -10, 0 }, { 5, 0, 0, 5 }, { 0, -1, 0, 0 }, { 10, 0, 0, 5 },
			{ 0, 0, 0, -2 }, { 5, 500, 0, 0 }, { 8, 0, 0, 0 }, { 0, 0, 5, 0 }, { 0, 0, 0, 5 },
			{ 0, 300, 0, 0 }, { 0, 0, -15, 0 }, { 0, -3, 10, 0 }, { -5, 0, 0, 0 }, { -8, 0, 0, -5 },
			{ 0, 800, 0, 5 }, { 0, 0, -5, 0 }, { 0, -3, -10, 0 }, { 0, -3, 0, 0 }, { 5, 0, 0, 0 },
			{ 0, -3, 0, -5 }, { 0, 0, 0, 10 }, { 0, 0, -5, 0 } },
		{ { 10, 0, 0, 5 }, { 0, 0, 10, 0 }, { 15, 0, 0, 0 }, { 0, 600, 0, 0 }, { 0, -3, 0, 8 },
			{ 0, 1000, 0, 0 }, { 5, 0, 0, 5 }, { 0, 0, 15, 0 }, { 0, 0, 0, 0 }, { 10, 0, -5, 0 } },
		{ { -5, 0, 0, -5 }, { 0, 0, 20, 0 }, { 0, -3, -10, 0 }, { 0, -2, 0, 0 }, { 0, 0, -15, 0 },
			{ -10, 0, 0, 0 }, { 0, 0, -5, -5 }, { 0, -1, 0, 0 }, { -5, 0, 0, -3 }, { 0, 0, -10, 0 } },
	};

    private boolean soundEnabled;
    private int roll;
    private int beatLineY;
    private int stopX;
    private int stopY;
    public int cellX;
    public int cellY;

    private long frameStart;
    private long frameTime;
    private boolean finished = false;

    private Sound[] sounds;
    private byte statsReturnState;
    private int animStep;
    private int slotCount;
    private char[] inputChars;
    private int[] charOffsets;
    /**
     * Written as [inputPos][0] and [inputPos][1] by the undo branch's partner; entry 0 is used
     * without stepping back.
     */
    private byte[][] undoList; // per input position: slot index + 1 and the slot's previous value
    private int inputPos;
    private byte menuCursor; // index of the highlighted menu entry
    private short helpOffset;
    private byte helpReturnMenu;
    private byte soundReturnMenu;
    private byte aboutReturnMenu;
    /**
     * menuIndex selects the menu list: 0 main, 1 pause and 2 sound.
     */
    private byte menuIndex;
    // 菜单：0 主菜单，1 暂停菜单，2 声音
    private static final String[][] menuLabels = {
        {"开始游戏", "读取游戏", "声音设置", "游戏帮助", "关于", "退出游戏"},
        {"继续游戏", "声音设置", "游戏帮助", "关于", "主菜单", "保存游戏"},
        {"打开声音", "关闭声音"}
    };
    private boolean gameStarted = false;
    private boolean gameOver = false;
    private int health;
    private boolean keyLocked = false;
    private boolean showHint = false;
    private boolean eventActive = false;
    private boolean eventDone = false;
    private boolean dialogOpen = false;
    private boolean dialogDone = false;
    private boolean exitRequested = false;
    private boolean firstRun = true;
    private Image[] splashImages = new Image[3];
    private byte loadTicks;
    private byte sweepX;
    private int[] textMargins = {7, 110};
    private int[][] starPositions = new int[2][16];
    private RecordStore recordStore;


    private static Random random = new Random();
	public int cellWidth = 16;
	public int cellHeight = 8;
	private byte[] walkFrames = {0, 1, 0, 2};
	private byte[] mirroredWalkFrames = {2, 1, 2, 0};
	private byte frame;
	public int nodeX;
	public int nodeY;
	public int gridColumn;
	public int gridRow;
    private boolean forceAdvance = false;
    private int laneCount;
    private static final char[] weekdayNames = {
            0x4e00, 0x4e8c, 0x4e09, 0x56db, 0x4e94, 0x516d, 0x65e5
    };
    public int dice;
    public int rollCount;
    private boolean start = false;
    public int tileWidth = 32;
    public int tileHeight = 16;
    public int elevPix;

    public GameCanvas(Game game)
    {
        this.game = game;
    }
     
    public final void hideNotify() {
        // The state is saved only when not already paused, so a repeated hide cannot overwrite the
        // saved state with 45. State -4 is left untouched.
        if (screenState != -4 && screenState != 45) {
            stopSounds();
            previousState = screenState;
            screenState = 45;
            // The paint is forced immediately so the pause screen is drawn before the canvas is
            // hidden.
            this.repaint();
            this.serviceRepaints();
        }
    }   
    
    public final void showNotify() {}

	/**
	 * Steps 0 to 4 only repaint, so they just advance the loading progress; step 5 loads images, 6
	 * the map and sprite sheets, 7 the remaining data. The method ends by setting screen state 11.
	 */
	private final void loadAssets() throws Exception
    {
        int j = 0;
        int i = 0;
        this.repaint();
        this.serviceRepaints();
        this.delay = 0;
        images = new Image[8];
        this.loadIndex = 0;
        for(;this.loadIndex < 8; ++this.loadIndex)
        {
            // While paused (state 45) the index is decremented and the loop increments it again,
            // so the same step is retried until the pause ends.
            if(this.screenState == 45)
            {
                // 暂停期间重复当前加载步骤
                --this.loadIndex;
            }
            else
            {
                if(this.loadIndex == 5)
                {
                    images = this.loadImages(8,"/normal.bin");
                    this.arrowImage = Image.createImage("/arrow.png");
                }
                else if(this.loadIndex == 6) // 地图资源
                {
                    this.allocateMapBuffers();
                    // 地图数据
                    this.input = new DataInputStream(this.getClass().getResourceAsStream("/map.dat"));
                    // The map header is 5 bytes, then a width byte, 3 more bytes, then a height
                    // byte. Both are signed, and width times height must not exceed 3364, or the
                    // cell writes overflow the buffers.
                    this.input.skip(5L);
                    this.mapWidth = this.input.readByte();
                    this.input.skip(3L);
                    this.mapHeight = this.input.readByte();

                    for(i = 0; i < this.mapHeight; ++i)
                    {
                        for(j = 0; j < this.mapWidth; ++j)
                        {
                            // Each cell takes 4 bytes: 2 skipped, then its cell type, then its
                            // song byte, stored row by row at index i * mapWidth + j.
                            this.input.skip(2L);
                            this.cellTypes[i * this.mapWidth + j] = this.input.readByte();
                            this.mapTiles[i * this.mapWidth + j] = this.input.readByte();
                        }
                    }
                    this.input.close();
                    this.logoImage = Image.createImage("/t0.png");
                    this.hospitalImage = Image.createImage("/t1.png");
                    loadSpriteSheets(new DataInputStream(this.getClass().getResourceAsStream("/face.bin")));
                }
                else if(this.loadIndex == 7)
                {
                    // Shifting left by 5 multiplies by 32; for example, a value of 3 gives 96.
                    this.ballX = this.randomInt(4) << 5;
                    this.ballY = this.randomInt(4) << 5;
                    this.ghostX = this.randomInt(4) << 5;
                    this.ghostY = this.randomInt(4) << 5;
                    this.dotX = this.randomInt(8) << 4;
                    this.dotY = this.randomInt(8) << 4;
                    this.singer = new AnimatedSprite(0);
                    this.singer.setAnimation(0,true);

                    // 读入文件，跳过开头的字节序标记
                    this.input = new DataInputStream(this.getClass().getResourceAsStream("/songName.txt"));
                    // readChar reads two bytes big-endian, so the file must be UTF-16 big-endian
                    // after its 2-byte header, with lines ending in "\r\n".
                    this.input.skip(2L);

                    StringBuffer sb = new StringBuffer();
                    i = 0;
                    // Exactly 78 lines are read. A missing line, or a last line without '\r',
                    // makes readChar throw an EOFException out of this method.
                    while(i < this.songNames.length)
                    {
                        if(i > 0)
                        {
                            // 跳过上一行 '\r' 之后的 '\n'
                            this.input.readChar();
                        }
                        sb.delete(0, sb.length());
                        char readChar;
                        while((readChar = this.input.readChar()) != '\r')
                        {
                            sb.append(readChar);
                        }
                        this.songNames[i] = sb.toString();
                        i++;
                    }
                    
                    this.input.close();
                    this.loadSounds();
                }
                
                this.repaint();
                this.serviceRepaints();
                
            }
        }
        this.screenState = 11;
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * 初始化地图数据缓冲区。
     */
    private void allocateMapBuffers() {
        // 3364 is 58 * 58, matching the default mapWidth and mapHeight.
        this.mapTiles = new byte[3364];
        this.cellTypes = new byte[3364];
    }
    
    /**
     * 重置游戏状态。
     */
    private final void resetState()
    {
        this.placeDeclined = false;
        this.timer = 0;   
        this.inTutorial = false;
        // A new array is created, and slot 0 starts at 4, as in the field initializer.
        this.songProficiency= new int[5];
        this.songProficiency[0] =4;
        this.cheerShown = false; 
        this.frenzyShown = false;
        this.cursorRow = 0;
        this.cursorCol = 0;
        this.walkerX = -64;
        this.walkerY = 320;  
        this.confirmRow = false; 
        this.yesSelected = false; 
        this.nameChars = new char[3];
        this.playerName = ""; 
        this.nameLength = 0; 
        this.direction = -1; 
        this.started = false;
        this.screenStep = 0;
        this.stepsLeft = -1; 
        // The same values as the stats field initializer.
        this.stats[0] = 50;
        this.stats[1] = 1000;
        this.stats[2] = 100;
        this.stats[3] = 50;
        this.month = 1; 
        this.day = 1; 
        this.weekday = 0;
        this.rideBought = false; 
        this.lockTurns = -1;
        this.buffTurns = -1;
        this.bonus = 0; this.eventCode = 0; 
        this.warping = false;
        this.warpTarget = 0; 
        this.noteHit = false; 
        this.hitEffect = false; 
        this.combo = 0;
        this.bestCombo = 0; 
        this.songPicks = new int[5]; 
        this.level = 0; 
        this.smsSupport = 0;
        this.hourOfDay = 6;
        this.turnProgress = 0;
        this.flashTimer = 3;
        this.backgroundLayout = 0;
        this.redrawAll = true;
    }

    /**
     * Re-arms the fans' reactions once popularity has fallen to 100 or below.
     */
    private void checkPopularity()
    {
        if (this.stats[0] <= 100)
        {
            this.cheerShown = false;
            this.frenzyShown = false;
        }
    }
    
    /**
     * 从输入流读取精灵数据。
     *
     * @param input 输入流。
     */
    public final void loadSpriteSheets(DataInputStream input)
    {
        try
        {
        	 // The count is an unsigned 16-bit value, 0 to 65535.
        	 int count = input.readUnsignedShort();
        	 GameCanvas.spriteSheets = new SpriteSheet[count];
            for(int i = 0; i < count; ++i)
            {
            	GameCanvas.spriteSheets[i] = new SpriteSheet();
            	GameCanvas.spriteSheets[i].load(input);
            }
            input.close();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
    }

    public final void startThread()
    {
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }
    
    public final void exit()
    {
        // The thread reference is dropped before the application is destroyed.
        this.gameThread = null;
        this.game.destroyApp(true);
    }

	public final void paint(Graphics graphics) {
		// The DirectGraphics wraps the Graphics passed to this call, so it is fetched again on
		// every paint.
		directGraphics = DirectUtils.getDirectGraphics(graphics);
		graphics.setFont(font);
		switch (screenState) {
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
			singer.render(graphics, 64, 82 + spriteBaseY, 0);
			graphics.setClip(0, 0, 128, 128);
			// The prompt shows while frameCount % 4 is 2 or 3, so it blinks in two-tick halves.
			if (frameCount % 4 > 1) {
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
			if (saveDelay > 0) {
				// The clip is centred on y 67 and grows 6 pixels per step. It is 6 tall at
				// saveDelay 19 and 18 tall at 17 (y 58). From 15 to 9 it is fixed at y 58 to 76.
				// Below 9 its height is saveDelay*6, which is 6 at 1. Nothing is drawn once
				// saveDelay reaches 0.
				if (saveDelay > 15) {
					graphics.setClip(0, 67 - ((20 - saveDelay) * 18) / 6,
							128, ((20 - saveDelay) * 18) / 3);
				} else if (saveDelay > 8) {
					graphics.setClip(0, 58, 128, 18);
				} else {
					graphics.setClip(0, 67 - ((saveDelay) * 18) / 6, 128,
							((saveDelay) * 18) / 3);
				}
				graphics.setColor(0x0000);
				graphics.fillRect(0, 0, 128, 128);
				graphics.setColor(0xFFFFFF);
				graphics.drawString("保存完毕", 64, 60, 17);
				saveDelay--;

			}
			break;
		case 20:
			switch (subState) {
			case 0:
				// Popularity or health at zero sends play to the failure screen before anything
				// else this frame.
				if (stats[0] == 0 || stats[2] == 0) {
					// 人气或健康归零，游戏失败
					setBackground(33, 6);
					screenStep = 0;
					subState = 3;
					break;
				}
				// The week ends on weekday 6 only while canSchedule and canAct both hold. The
				// day and hour are reset here directly, not through the roll-over below.
				if (canSchedule && weekday == 6 && canAct) {
					setBackground(33, 6);
					weekday = 0;
					day++;
					hourOfDay = 6;
					// Rows 0 to 8 of contestRequirements give {type, threshold}. Type 0 compares SMS support
					// in 万, type 1 popularity, and type 2 charm. Level 9 and above instead needs
					// popularity plus charm of at least 550 and at least 55 万 of support.
					if (level < 9) {
						switch (contestRequirements[level][0]) {
						case 0:
							if (smsSupport >= contestRequirements[level][1]) {
								qualified = true;
							} else {
								qualified = false;
							}
							break;
						case 1:
							if (stats[0] >= contestRequirements[level][1]) {
								qualified = true;
							} else {
								qualified = false;
							}
							break;
						case 2:
							if (stats[3] >= contestRequirements[level][1]) {
								qualified = true;
							} else {
								qualified = false;
							}
							break;
						default:
							break;
						}

					} else {
						if (stats[0] + stats[3] >= 550 && smsSupport >= 55) {
							qualified = true;
						} else {
							qualified = false;
						}
					}
					screenStep = 0;
					started = false;
					subState = 7;
					break;
				}
				// turnProgress reaching 50 marks a spent turn. Hours go 6, 9, 12, 15, and 18 rolls over
				// to the next day, which gives four actions per day.
				if (turnProgress >= 50) {
					turnProgress = 0;
					hourOfDay += 3;
					if (buffTurns > 0) {
						buffTurns--;
					}
					// Zero is turned into -1 at once, so buffTurns is either -1 (no buff) or a
					// positive count of turns left.
					if (buffTurns == 0) {
						buffTurns = -1;
					}
					if (lockTurns > 0) {
						lockTurns--;
					}
					// When the lockTurns countdown reaches zero, the week-end check is enabled
					// again. Event 1 sets lockTurns to 1, so this happens at the end of the next
					// turn.
					if (lockTurns == 0) {
						lockTurns = -1;
						canAct = true;
						canSchedule = true;
					}
					if (hourOfDay >= 18) {
						hourOfDay = 6;
						day++;
						weekday++;
						if (weekday == 7) {
							weekday = 0;
						}
						// Even months roll over after day 28 and odd ones after day 31. Month 12
						// is even, so the wrap back to 1 is needed only in this branch.
						if (month % 2 == 0) {
							if (day == 29) {
								++month;
								day = 1;
								if (month == 13) {
									month = 1;
								}
							}
						} else {
							if (day == 32) {
								++month;
								day = 1;
							}
						}
					}
				}
				updatePosition();
				paintPlayer(graphics);
				drawCalendar(graphics);
				graphics.setClip(0, 0, 128, 128);

				// The panels flash red on even ticks while the lock countdown runs.
				if (lockTurns > 0) {
					if ((frameCount % 2) == 0) {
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

				graphics.drawString("" + (smsSupport) + "万", 20, 112, 17);
				graphics.drawString(hourOfDay + ":00", 108, 112, 17);
				break;
			case 2:
				// 拉票节奏游戏
				graphics.setClip(0, 0, 128, 128);
				if (started) {
					if (!chosenOption) {
						if (inTutorial) {
							drawLanes(graphics, 3);
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(3, 3, 68, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(2, 2, 69, 14, 6, 6);
							graphics.setColor(0);
							for (byte i = 0; i < 20; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							graphics.setColor(255, 255, 0);
							for (byte i = 0; i < squaresLeft; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							// A lead note at y 104 or lower has reached the hit line. Its type, 1,
							// 33 or 65, picks which key prompt covers the top bar.
							if (noteSlots[0][1] >= 104 && noteSlots[0][0] != 0) {
								graphics.setColor(0);
								graphics.fillRect(0, 0, 128, 20);
								graphics.setColor(255, 255, 255);
								if (noteSlots[0][0] == 1) {
									graphics.drawString("请按1号键", 5, 2, 0);
								} else if (noteSlots[0][0] == 33) {
									graphics.drawString("请按5号键", 5, 2, 0);
								} else if (noteSlots[0][0] == 65) {
									graphics.drawString("请按3号键", 5, 2, 0);
								}
							}
							// Four hits end the practice session. screenStep moves from 80 to 81,
							// so state 4 resumes with the next line instead of starting the notes
							// again.
							if (combo == 4) {
								screenStep++;
								subState = 4;
							}
						} else if (screenStep < 20) {
							screenStep++;
							drawScene(graphics, true);
							drawWrappedText(graphics, "我不会让歌迷失望的！", 4, 88,
									120, 38, 0);
						} else if (screenStep == 20) {
							drawLanes(graphics, 3);
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(3, 3, 68, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(2, 2, 69, 14, 6, 6);
							graphics.setColor(0);
							for (byte i = 0; i < 20; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							graphics.setColor(255, 255, 0);
							for (byte i = 0; i < squaresLeft; i++) {
								graphics.fillRect(7 + i * 3, 6, 2, 5);
							}
							graphics.setColor(102, 17, 81);
							graphics.fillRoundRect(81, 114, 40, 13, 5, 5);
							graphics.setColor(255, 255, 0);
							graphics.drawRoundRect(80, 113, 41, 14, 6, 6);
							graphics.setColor(255, 255, 0);
							graphics.drawString(songTitles[songIndex], 83, 114, 20);
							if (combo >= 3) {
								graphics.setColor(0, 0, 0xff);
								graphics.drawString("" + combo, 20, 45, 0);
							}
						}
					}
					// The result phase counts screenStep down, and any squares left count as
					// success. Rewards cap popularity and charm at 999 and money at 99999. Failure
					// costs 5 popularity, never going below 0.
					if (chosenOption) {
						screenStep--;
						drawScene(graphics, true);
						if (squaresLeft > 0) {
							drawWrappedText(graphics, "成功！人气·魅力+5"
									+ "金钱+800", 4, 88, 120, 38, 0);
						} else {
							drawWrappedText(graphics, "失败！人气-5", 4, 88, 120, 38, 0);
						}
						if (screenStep <= 0) {
							started = false;
							if (squaresLeft > 0) {
								stats[0] = Math.min(stats[0] + 5, 999);
								stats[3] = Math.min(stats[3] + 5, 999);
								stats[1] = Math.min(stats[1] + 800, 99999);
								smsSupport++;
							} else {
								stats[0] = Math.max(stats[0] - 5, 0);
							}
							stepsLeft = -1;
							subState = 0;
							// Setting turnProgress to 50 forces a clock step on the next map frame, so
							// the activity costs one turn. The other activities end the same way.
							turnProgress = 50;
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
				if (screenStep < 20) {
					screenStep++;
					graphics.setClip(0, 0, 128, 128);
					drawScene(graphics, false);
					drawWrappedText(graphics, contestLines[3][1], 4, 88, 120, 38, 0);
					break;
				}
				if (screenStep < 40) {
					graphics.setClip(0, 0, 128, 128);
					drawScene(graphics, true);
					drawWrappedText(graphics, contestLines[3][3], 4, 88, 120, 38, 0);
					screenStep++;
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
				if (started) {
					if (screenStep < 20) {
						screenStep++;
						drawScene(graphics, true);
						drawWrappedText(graphics, "大家好，我的名字叫" + playerName
								+ "，请支持我！", 4, 88, 120, 38, 0);
						break;
					}
					if (screenStep < 40) {
						screenStep++;
						drawScene(graphics, false);
						drawWrappedText(graphics, playerName
								+ "，要赢得比赛的胜利人气很重要。", 4, 88, 108, 38, 0);
						break;
					}
					if (screenStep < 60) {
						screenStep++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "拉票可以提高人气。正确拼出歌名。", 4, 88,
								108, 38, 0);
						break;
					}
					// This hands off to the puzzle at 60 without advancing screenStep. The puzzle
					// has to move it past 60, or this branch hands off again.
					if (screenStep == 60) {
						chosenOption = false;
						inTutorial = true;
						squaresLeft = 20;
						puzzleTicks = 0;
						puzzlesSolved = 0;
						puzzleRound = 0;
						animStep = 0;
						matchResult = 0;
						inputChars = null;
						inputPos = 0;
						subState = 52;
						break;
					}
					if (screenStep < 80) {
						screenStep++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "很好，演奏歌曲吧！到圆圈就要按哦！", 4, 88,
								108, 38, 0);
						break;
					}
					if (screenStep == 80) {
						combo = 0;
						for (byte i = 0; i < 8; i++) {
							noteSlots[i][0] = 0;
							noteSlots[i][1] = 0;
							noteKeys[i] = (byte) randomInt(4);
						}
						subState = 2;
						break;
					}
					if (screenStep < 105) {
						screenStep++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "非常好，掌握这两项技能是成功的关键！", 4, 88,
								108, 38, 0);
						break;
					}
					if (screenStep < 130) {
						screenStep++;
						drawScene(graphics, false);
						drawWrappedText(graphics, "人生路上还有许多的阻碍，加油！", 4, 88,
								108, 38, 0);
						break;
					}
					loadTalk();
					screenStep = 0;
					inTutorial = false;
					started = false;
					subState = 98;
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
					drawButtons(graphics, yesSelected, confirmRow, 0, 0, 93, 0);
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
					graphics.drawChar(nameChars[i], i * 15 + 40, 7, 0);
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
						graphics.drawString("" + stats[0], 57, 6 + (i * 32), 0);
						break;
					case 1:
						graphics.drawString("金钱数", 12, 6 + (i * 32), 0);
						graphics.setColor(0, 0, 0xff);
						graphics.drawString("" + stats[1], 57, 6 + (i * 32), 0);
						break;
					case 2:
						graphics.drawString("健康度", 12, 6 + (i * 32), 0);
						graphics.setColor(0, 0, 0xff);
						graphics.drawString("" + stats[2], 57, 6 + (i * 32), 0);
						break;
					case 3:
						graphics.drawString("魅力值", 12, 6 + (i * 32), 0);
						graphics.setColor(0, 0, 0xff);

						graphics.drawString("" + stats[3], 57, 6 + (i * 32), 0);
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
				if (started) {
					drawScene(graphics, true);

					if (screenStep < 30) {
						screenStep++;
						if (screenStep < 20) {
							// Event text is chatText[base + offset + eventVariant], with the base
							// taken from chatTextIndex. The offset is 10 for the first 20 frames
							// and 20 until frame 30. Example: code 1 with fraction 2 reads entry
							// 81, then 91. Code 0 uses fixed offsets 23 and 46 instead. With 129
							// entries, code 2 allows eventVariant up to 9.
							if (eventSlot > 0) {
								drawWrappedText(graphics, chatText[chatTextIndex[eventSlot] + 10 + eventVariant], 4, 88, 120, 38, 0);

							} else {
								drawWrappedText(graphics, chatText[23 + eventVariant], 4, 88, 120, 38, 0);

							}
						} else {
							if (eventSlot > 0) {
								drawWrappedText(graphics, chatText[chatTextIndex[eventSlot] + 20 + eventVariant], 4, 88, 120, 38, 0);
							} else {
								drawWrappedText(graphics, chatText[46 + eventVariant], 4, 88, 120, 38, 0);
							}
						}
					} else if (screenStep == 30) {
						// eventEffects[code][fraction] holds the deltas for popularity, money, health
						// and charm. They are applied once, at frame 30. The results are clamped
						// to 0..999, 0..99999, 0..100 and 0..999.
						if (eventSlot > -1) {
							stats[0] = Math.max(
									Math.min(stats[0] + eventEffects[eventSlot][eventVariant][0], 999), 0);

							// For money, -1, -2 and -3 scale it to 2/3, 3/4 and 4/5 with integer
							// division, so 1000 becomes 666, 750 or 800. Any other negative value
							// leaves money unchanged.
							if (eventEffects[eventSlot][eventVariant][1] >= 0) {
								stats[1] = Math.max(
										Math.min(stats[1] + eventEffects[eventSlot][eventVariant][1], 99999), 0);

							} else {
								// 负值表示按比例扣减
								switch (eventEffects[eventSlot][eventVariant][1]) {
								case -1:
									stats[1] = stats[1] * 2 / 3;
									break;
								case -2:
									stats[1] = stats[1] * 3 / 4;
									break;
								case -3:
									stats[1] = stats[1] * 4 / 5;
									break;
								default:
									break;
								}
							}

							stats[2] = Math.max(
									Math.min(stats[2] + eventEffects[eventSlot][eventVariant][2], 100), 0);

							// Charm uses the same three codes, but other negative values are added
							// as ordinary losses and clamped at 0.
							if (eventEffects[eventSlot][eventVariant][3] < 0 && eventEffects[eventSlot][eventVariant][3] >= -3) {
								switch (eventEffects[eventSlot][eventVariant][3]) {
								case -1:
									stats[3] = stats[3] * 2 / 3;
									break;
								case -2:
									stats[3] = stats[3] * 3 / 4;
									break;
								case -3:
									stats[3] = stats[3] * 4 / 5;
									break;
								default:
									break;
								}
							} else {
								stats[3] = Math.max(
										Math.min(stats[3] + eventEffects[eventSlot][eventVariant][3], 999), 0);

							}

						}

						// Event 2 with outcome 1 skips a whole day, using the same month rules as
						// the clock. It also clears any buff and resets the scene position.
						if (eventSlot == 2 && eventVariant == 1) {
							int d = 0;
							if (eventVariant == 1) {
								d = 1;
								buffTurns = -1;
							}
							for (byte i = 0; i < d; i++) {
								day++;
								weekday++;
								if (weekday == 7) {
									weekday = 0;
								}
								if (month % 2 == 0) {
									if (day == 29) {
										++month;
										day = 1;
										if (month == 13) {
											month = 1;
										}
									}
								} else {
									if (day == 32) {
										++month;
										day = 1;
									}
								}
							}
							turnProgress = 0;
							walkerX = 96;
							walkerY = 432;
							direction = 2;
						}
						// eventCode queues a follow-up. Values 3, 5 and 7 set warpTarget to 33,
						// 9 and 8. Value 2 raises the first of songs 1 to 4 below proficiency 4 by
						// one. Value 1 starts a one-turn lock, 4 grants a two-turn buff and 6 sets
						// bonus. It is then cleared to 0, so each follow-up fires once.
						if (eventCode == 3) {
							warpTarget = 33;
							warping = true;
						} else if (eventCode == 5) {
							warpTarget = 9;
							warping = true;
						} else if (eventCode == 7) {
							warpTarget = 8;
							warping = true;
						} else if (eventCode == 2) {
							for (byte i = 1; i <= 4; i++) {
								if (songProficiency[i] < 4) {
									songProficiency[i]++;
									break;
								}
							}
						} else if (eventCode == 1) {
							lockTurns = 1;

						} else if (eventCode == 4) {
							buffTurns = 2;
						} else if (eventCode == 6) {
							bonus = 1;
						}
						eventCode = 0;
						started = false;
						screenStep = 0;
						stepsLeft = -1;
						subState = 0;
						turnProgress = 50;
					}
					break;
				}
				paintPlayer(graphics);

				graphics.setClip(0, 0, 128, 128);
				paintDialog(graphics, false, false, false,
						chatText[chatTextIndex[eventSlot] + eventVariant]);

				break;
			case 7:
				// 比赛
				graphics.setClip(0, 0, 128, 128);
				if (started) {
					if (!chosenOption) {
						if (screenStep < 20) {
							screenStep++;
							drawScene(graphics, true);
							drawWrappedText(graphics, "比赛终于开始了耶！", 4, 88, 120, 38, 0);
						} else if (screenStep == 20) {
							paintBackdrop(graphics);
							drawWrappedText(graphics, "比赛要求："
									+ "剩余" + requiredSquares[level] + "个以上的方格。"
									+ "最高连击 " + requiredCombo[level] + "次以上。", 16, 35, 95, 75, 0);

						} else if (screenStep == 40) {
							paintBackdrop(graphics);
							graphics.setColor(0xEE, 0x4D, 0x9B);
							graphics.fillRect(14, 35 + 16 * listCursor, 94, 14);
							graphics.setColor(0, 0, 0);
							graphics.drawString("曲目列表", 64, 12, 17);
							// The page count is the ceiling of titles/4. Five songs make two
							// pages, and the second page shows one row.
							graphics.drawString(""
									+ (1 + listPage)
									+ " / "
									+ (songTitles.length % 4 == 0 ? songTitles.length
											/ 4
											: songTitles.length / 4 + 1), 113, 15,
									24);

							for (byte i = 0; i < (songTitles.length - 4
									* listPage >= 4 ? 4 : songTitles.length
									- 4 * listPage); i++) {
								graphics.drawString(
										songTitles[4
												* listPage + i], 16, 36 + 16 * i,
										0);
								for (byte j = 0; j < 4; j++) {
									graphics.setColor(0xFF, 0, 0);
									// Filled dots show the proficiency, 0 to 4, of the song on
									// that row.
									if (j < songProficiency[i + 4
											* listPage]) {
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
						} else if (screenStep == 50) {
							drawLanes(graphics, 5);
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
							for (byte j = 0; j < squaresLeft; j++) {
								if (j < requiredSquares[level]) {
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
							if (combo >= 3) {
								graphics.setColor(0, 0, 0xff);
								graphics.drawString("" + combo, 20, 45, 0);
							}
						} else if (screenStep == 60) {
							paintBackdrop(graphics);
							// Fallback pass. Each 5 万 of SMS support above level*15 buys one extra
							// square. Example: at level 2 with squaresLeft 20 and smsSupport 60, the
							// total is 20 + (60-30)/5 = 26. That meets the 25 required, and 60 is
							// at least 45, so it passes.
							if (squaresLeft >= requiredSquares[level]
									&& bestCombo >= requiredCombo[level]) {
								drawWrappedText(graphics, "比赛结果：剩余" + squaresLeft
										+ "个方格。 " + "最高连击" + bestCombo + "次",
										16, 35, 95, 75, 0);
							} else if (squaresLeft + (smsSupport - level * 15) / 5 >= requiredSquares[level]
									&& bestCombo >= requiredCombo[level]
									&& smsSupport >= (level + 1) * 15) {
								// 方格不足时用短信支持率抵用
								drawWrappedText(graphics,
										"比赛结果：  剩余方格不够，支持率抵用。 通过！",
										16, 35, 95, 75, 0);
								// This runs in paint on every frame while screenStep is 60. After
								// the update squaresLeft meets the requirement, so the first branch
								// takes over from the next frame and support is spent only once.
								// In the example squaresLeft becomes 26 and smsSupport becomes 6.
								squaresLeft = Math.min(squaresLeft + (smsSupport - level * 15) / 5, 40);
								smsSupport = (smsSupport - level * 15) / 5;
							} else {
								drawWrappedText(graphics, "比赛结果：剩余" + squaresLeft
										+ "个方格。" + "最高连击" + bestCombo
										+ "次。不通过！", 16, 35, 95, 75, 0);
							}
						}
					}

					if (chosenOption) {
						screenStep--;
						// While screenStep is 30 or more, the judge's line is shown. Below 30,
						// the line in column 3 is shown.
						if (screenStep < 30) {
							drawScene(graphics, true);

							if (squaresLeft >= requiredSquares[level] && level == 9
									&& bestCombo >= requiredCombo[level]) {
								// Decrementing to 28 and stepping back to 29 holds the champion
								// ending at 29, so the countdown never reaches the reward step
								// below.
								if (screenStep == 28) {
									screenStep++;
								}
								drawWrappedText(graphics, "我要感谢所有支持我的人，谢谢你们！", 4, 88,
										120, 38, 0);
							} else if (squaresLeft >= requiredSquares[level] * 7 / 5
									&& level < 9 && bestCombo >= requiredCombo[level]) {
								drawWrappedText(graphics, contestLines[1][3], 4, 88, 120,
										38, 0);
							} else if (squaresLeft >= requiredSquares[level] && level < 9
									&& bestCombo >= requiredCombo[level]) {
								drawWrappedText(graphics, contestLines[0][3], 4, 88, 120,
										38, 0);
							} else {
								drawWrappedText(graphics, contestLines[2][3], 4, 88, 120,
										38, 0);
							}
						} else {
							drawScene(graphics, false);
							if (squaresLeft >= requiredSquares[level] && level == 9
									&& bestCombo >= requiredCombo[level]) {
								drawWrappedText(graphics, "今年的冠军产生了，她就是"
										+ playerName, 4, 88, 120, 38, 0);
								if (screenStep == 30) {
									playSound(0, -1, true);
								}
							} else if (squaresLeft >= requiredSquares[level] * 7 / 5
									&& bestCombo >= requiredCombo[level]) {
								drawWrappedText(graphics, contestLines[1][judgeLine], 4, 88,
										120, 38, 0);
								if (screenStep == 30) {
									singer.setAnimation(1, true);
								}
							} else if (squaresLeft >= requiredSquares[level]
									&& bestCombo >= requiredCombo[level]) {
								drawWrappedText(graphics, contestLines[0][judgeLine], 4, 88,
										120, 38, 0);
								if (screenStep == 30) {
									singer.setAnimation(1, true);
								}
							} else {
								drawWrappedText(graphics, contestLines[2][judgeLine], 4, 88,
										120, 38, 0);
								if (screenStep == 30) {
									singer.setAnimation(2, true);
								}
							}
						}

						if (screenStep <= 0) {
							started = false;
							// A win pays (level+1)*1000, capped at 99999, then moves to the next
							// level and shows the weekly hints. A loss goes to the failure screen.
							if (squaresLeft >= requiredSquares[level]
									&& bestCombo >= requiredCombo[level]) {
								stats[1] = Math.min(stats[1] + (level + 1) * 1000,
										99999);
								stepsLeft = -1;
								level++;
								subState = 98;
								checkPopularity();
							} else {
								stepsLeft = -1;
								started = false;
								singer.setAnimation(2, true);
								subState = 3;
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
				if (started) {

					if (!buyMode) {
						if (!chosenOption) {
							if (screenStep < 20) {
								screenStep++;
								drawScene(graphics, true);
								drawWrappedText(graphics, "对这次购物期待已久，谁也别想和我抢！", 4,
										88, 120, 38, 0);
							}
						}
					}
					if (screenStep == 20) {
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
						graphics.fillRect(14, 36 + 16 * listCursor, 94, 12);
						graphics.setColor(0, 0, 0);
						graphics.drawString("物品列表", 64, 9, 17);
						graphics.drawString(""
								+ (1 + listPage)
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
						graphics.drawString("￥" + stats[1], 30, 112, 17);

						for (int idx = 0; idx < (shopItemNames[itemIndex].length
								- 4 * listPage >= 4 ? 4 : shopItemNames[itemIndex].length - 4
								* listPage); idx++) {
							graphics.drawString(
									shopItemNames[itemIndex][idx + 4
											* listPage], 16, 36 + idx * 16,
									0);
							// Each shopItems entry is {stat index, amount, price}. The stat index
							// picks the label from statLabels.
							graphics
									.drawString(statLabels[shopItems[itemIndex][idx + 4
											* listPage][0]]
											+ "+" + shopItems[itemIndex][idx + 4
											* listPage][1], 67, 36 + idx
											* 16, 0);
						}

						if (buyMode) {

							if (stats[1] >= shopItems[itemIndex][listCursor
									+ 4 * listPage][2]) {
								paintDialog(graphics, yesSelected, buyMode, true,
										"此商品价格为  "
												+ shopItems[itemIndex][listCursor
														+ 4 * listPage][2]);
							} else {
								paintDialog(graphics, yesSelected, buyMode, true,
										"金钱不足！");
							}
						}
					}

					if (buyMode || chosenOption) {

						if (screenStep < 20) {
							screenStep--;
							drawScene(graphics, true);

							if (chosenOption) {

								drawWrappedText(graphics, "还是下次再来看看吧！", 4, 88,
										120, 38, 0);

							} else {
								drawWrappedText(graphics, "这让我在舞台上更有自信！", 4,
										88, 120, 38, 0);

							}
							if (screenStep <= 0) {
								started = false;
								stepsLeft = -1;
								subState = 0;
								turnProgress = 50;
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
				if (started) {

					if (screenStep < 30 && !buyMode && !chosenOption) {
						screenStep++;
						drawScene(graphics, true);
						drawWrappedText(graphics, "效率第一，我要坐车！", 4, 88, 120, 38, 0);
					}
					if (screenStep == 30) {
						paintCursor(graphics);
						graphics.setClip(48, 96, 32, 16);
						graphics.drawImage(images[3], 16, 48, 0);
						if (frameCount % 2 == 0) {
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
						graphics.drawString("￥" + stats[1], 30, 112, 17);
						if (buyMode) {
							if (stats[1] >= fare) {
								paintDialog(graphics, yesSelected, buyMode, true,
										"到此站需要金钱数" + fare + " ！");
							} else {
								paintDialog(graphics, yesSelected, buyMode, true,
										"金钱不足！");
							}
						}

					}

					if (buyMode || chosenOption) {
						if (screenStep < 30) {
							screenStep--;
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
							// An exact test for 0 holds here because screenStep falls by one from
							// below 30.
							if (screenStep == 0) {
								started = false;
								if (buyMode) {
									rideBought = true;
								}
								stepsLeft = -1;
								subState = 0;
								turnProgress = 50;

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
				if (started) {
					if (!buyMode) {
						if (!chosenOption) {
							if (screenStep < 20) {
								screenStep++;
								drawScene(graphics, true);
								drawWrappedText(graphics, "活到老学到老，加油！", 4, 88, 120, 38, 0);
							}
						}
					}
					if (screenStep == 20) {
						paintBackdrop(graphics);
						graphics.setColor(0xEE, 0x4D, 0x9B);
						graphics.fillRect(14, 35 + 16 * listCursor, 94, 14);
						graphics.setColor(0, 0, 0);
						graphics.drawString("曲目列表", 64, 9, 17);
						graphics.drawString(""
								+ (1 + listPage)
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
						graphics.drawString("￥" + stats[1], 30, 112, 17);
						for (byte i = 0; i < (songTitles.length - 4
								* listPage >= 4 ? 4 : songTitles.length
								- 4 * listPage); i++) {
							graphics.drawString(
									songTitles[4
											* listPage + i], 16, 36 + 16 * i,
									0);
							for (byte j = 0; j < 4; j++) {
								graphics.setColor(0xFF, 0, 0);
								if (j < songProficiency[i + 4
										* listPage]) {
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
							if (stats[1] >= songPrice[listCursor
									+ 4 * listPage][songProficiency[listCursor
									+ 4
									* listPage]]) {
								paintDialog(graphics, yesSelected, buyMode, true,
										"此小节价格为  "
												+ songPrice[listCursor
														+ 4 * listPage][songProficiency[listCursor
														+ 4
														* listPage]]);
							} else {
								paintDialog(graphics, yesSelected, buyMode, true,
										"金钱不足！");
							}
						}
					}
					if (buyMode || chosenOption) {
						if (screenStep < 20) {
							screenStep--;
							drawScene(graphics, true);

							if (chosenOption) {
								drawWrappedText(graphics, "下次再来看看。", 4, 88,
										120, 38, 0);
							} else {

								drawWrappedText(graphics, "这下子，在舞台上就更自信了！", 4,
										88, 120, 38, 0);
							}
							if (screenStep <= 0) {
								started = false;
								stepsLeft = -1;
								subState = 0;
								turnProgress = 50;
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
				if (started) {

					if (!buyMode) {
						if (!chosenOption) {
							if (screenStep < 20) {
								screenStep++;
								drawScene(graphics, true);
								drawWrappedText(graphics, "最近一直觉得不舒服，来医院检查一下吧！", 4,
										88, 120, 38, 0);
							} else if (screenStep < 40) {
								screenStep++;
								drawScene(graphics, false);
								graphics.setClip(0, 0, 128, 128);
								graphics.drawImage(hospitalImage, 64, 0, 17);
								drawWrappedText(graphics, "欢迎来到同心医院，我们的口号是包治百病！", 4,
										88, 120, 38, 0);
							}
						}
					}

					if (screenStep == 40) {
						paintBackdrop(graphics);
						graphics.setColor(0);
						graphics.drawString("诊断结果", 64, 12, 17);
						graphics.drawString("金钱数 " + stats[1], 64, 140, 17);
						// treatmentCost gives the cost for each diagnosis index. A cost of 0 means no
						// treatment is needed.
						if (treatmentCost[listCursor] == 0) {
							drawWrappedText(graphics, healthTips[listCursor] + "你不需要治疗",
									16, 35, 95, 75, 0);
						} else {
							drawWrappedText(graphics, healthTips[listCursor] + "你需要金钱 "
									+ treatmentCost[listCursor] + " 恢复健康值", 16, 35, 95, 75, 0);
						}
						drawButtons(graphics, yesSelected, true, 25, 98, 106, 98);

					}

					if ((buyMode || chosenOption) && screenStep < 40) {
						// The countdown steps by 2, so the exit test uses <= 0, because an odd
						// start skips zero.
						screenStep -= 2;
						drawScene(graphics, true);
						// The refusal line appears only for a nonzero index. Index 0 costs
						// nothing.
						if (chosenOption && listCursor != 0) {
							drawWrappedText(graphics, "这么贵，抢钱呢！", 4, 88, 120,
									38, 0);
						} else {
							drawWrappedText(graphics,
									exerciseTips[listCursor], 4, 88, 120, 38, 0);
						}
						if (screenStep <= 0) {
							started = false;
							stepsLeft = -1;
							subState = 0;
							turnProgress = 50;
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
				if (started) {
					if (!chosenOption) {
						if (inTutorial) {
							drawPuzzle(graphics, songNames[puzzleSong], digitPool,
									matchResult);
						} else if (screenStep < 20) {
							screenStep++;
							drawScene(graphics, true);
							drawWrappedText(graphics, "拼歌名是我的强项哦！", 4, 88,
									120, 38, 0);
						} else if (screenStep == 20) {
							drawPuzzle(graphics, songNames[puzzleSong], digitPool,
									matchResult);
						}
					}
					if (chosenOption) {
						screenStep--;
						drawScene(graphics, true);
						// Success needs puzzlesSolved of at least 2.
						if (puzzlesSolved > 1) {
							drawWrappedText(graphics, "成功！人气·魅力+5"
									+ "金钱+800", 4, 88, 120, 38, 0);

						} else {
							drawWrappedText(graphics, "失败！人气-5", 4, 88, 120, 38, 0);

						}
						if (screenStep <= 0) {
							started = false;
							if (puzzlesSolved > 1) {
								stats[0] = Math.min(stats[0] + 5, 999);
								stats[3] = Math.min(stats[3] + 5, 999);
								stats[1] = Math.min(stats[1] + 800, 99999);
								smsSupport += 1;
							} else {
								stats[0] = Math.max(stats[0] - 5, 0);
							}
							stepsLeft = -1;
							subState = 0;
							turnProgress = 50;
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
				// frenzyShown takes precedence. A line is shown only at screenStep 0 and 20.
				// Any other value returns to the map.
				if (frenzyShown) {
					if (screenStep == 0) {
						paintDialog(graphics, false, false, false, playerName
								+ "人气爆高，歌迷已经疯狂。");
					} else if (screenStep == 20) {
						paintDialog(graphics, false, false, false, playerName
								+ "！永远都是第一！");
					} else {
						subState = 0;
					}
				} else if (cheerShown) {
					if (screenStep == 0) {
						paintDialog(graphics, false, false, false, playerName
								+ "的人气持续上升，歌迷人数疾速增加。");
					} else if (screenStep == 20) {
						paintDialog(graphics, false, false, false, playerName
								+ "！我们永远支持你！");
					} else {
						subState = 0;
					}
				}
				break;
			case 98:
				// 每周提示
				paintPlayer(graphics);
				// screenStep climbs to 9 and stays there. Later pages show only at exactly 10, 20
				// and 30. Any other value, such as 11, ends the hints.
				if (screenStep <= 9) {
					if (screenStep < 9) {
						screenStep++;
					}
					if (level < 9) {
						paintDialog(graphics, false, false, false, "左下角是短信支持率。拉票成功+1万，本周"
								+ requirementLabels[contestRequirements[level][0]]);
					} else {
						paintDialog(graphics, false, false, false,

						"最后一周了，本周人气+魅力到达 550以上。");
					}
					break;
				} else if (screenStep == 10) {
					// Level 0's requirement is SMS support, counted in 万.
					if (level == 0) {
						paintDialog(graphics, false, false, false,

						"到达" + contestRequirements[level][1] + "万以上，可参加比赛！赛后可获奖金。");
					} else if (level < 9) {
						paintDialog(graphics, false, false, false,

						"到达" + contestRequirements[level][1] + "以上，可参加比赛！赛后可获奖金。");

					} else {
						paintDialog(graphics, false, false, false,

						"短信支持到达55万以上，可参加比赛！");
					}

					break;
				} else if (screenStep == 20) {
					paintDialog(graphics, false, false, false,

					"右下为游戏时间，采用回合制，一天行动4次。");
					break;
				} else if (screenStep == 30) {
					paintDialog(graphics, false, false, false,

					"抓紧时间向梦想前进吧！");
					break;
				} else {
					screenStep = 0;
					started = false;
					stepsLeft = -1;
					subState = 0;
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
			for (int i = aboutFirstLine; i < (aboutFirstLine == 0 ? 9
					: aboutLines.length); i++) {
				if (aboutFirstLine == 0) {
					graphics.drawString(aboutLines[i], 2, 1 + i * 14, 0);
				} else {
					graphics.drawString(aboutLines[i], 2, 1 + (i - 9) * 14, 0);
				}
			}

			// The arrow blinks on even ticks. The 5 by 5 clip picks one piece of arrowImage.
			if (frameCount % 2 == 0) {
				if (aboutFirstLine == 0) {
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
                        switch (subState) {
                            case 0:
                                if (stepsLeft == 0) {
                                    // cellTypes is row-major with mapWidth entries per row: cellX
                                    // 3, cellY 2 reads index 2 * 58 + 3 = 119. Types 0 and 15
                                    // start nothing here.
                                    if (cellTypes[cellY * mapWidth + cellX] > 0
                                            && cellTypes[cellY * mapWidth + cellX] != 15) {
                                        // Cleared before dispatching. Sub-state 2 does nothing
                                        // until started is set again.
                                        started = false;

                                        if (cellTypes[cellY * mapWidth + cellX] > 6
                                                && cellTypes[cellY * mapWidth + cellX] < 10) {
                                            setBackground(cellTypes[cellY * mapWidth + cellX], 6);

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
                                                // or more or when stats[2] exceeds 25.
                                                if (eventSlot == 2 && (weekday + 1 > 5 || stats[2] > 25)
                                                        && eventVariant == 1) {
                                                    eventVariant = 9;
                                                }

                                                if (eventSlot == 1 && eventVariant == 8) {
                                                    // Grants one item to the first of slots 1 to 4 that
                                                    // is still under 4. Slot 0 is never raised here, and
                                                    // when all four slots are full nothing is added.
                                                    for (byte n = 1; n <= 4; n++) {
                                                        if (songProficiency[n] < 4) {
                                                            songProficiency[n]++;

                                                            break;
                                                        }
                                                    }
                                                }

                                                if (eventSlot == 2) {
                                                    singer.setAnimation(2, true);
                                                } else {
                                                    singer.setAnimation(1, true);
                                                }

                                                screenStep = 0;
                                                subState = 6;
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
                                                    // With a roll of 60 or more, stepsLeft -1 makes
                                                    // the check below skip the animation and clear
                                                    // eventCode.
                                                    stepsLeft = -1;
                                                }

                                                // stepsLeft is still 0 here unless the else branch
                                                // above set it to -1.
                                                if (stepsLeft != -1) {
                                                    // These variants use animation 2 and all others use
                                                    // animation 1, the same split as slot 2 against slot
                                                    // 1 above.
                                                    if (eventVariant == 1 || eventVariant == 3 || eventVariant == 5
                                                            || eventVariant == 11 || eventVariant == 13
                                                            || eventVariant == 14 || eventVariant == 16
                                                            || eventVariant == 17 || eventVariant == 18
                                                            || eventVariant == 20 || eventVariant == 22) {
                                                        singer.setAnimation(2, true);
                                                    } else {
                                                        singer.setAnimation(1, true);
                                                    }

                                                    screenStep = 0;
                                                    subState = 6;
                                                } else {
                                                    eventCode = 0;
                                                }
                                            }
                                        } else {
                                            if (cellTypes[cellY * mapWidth + cellX] == 12) {
                                                screenStep = 0;
                                                subState = 8;
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 13) {
                                                setBackground(33, 6);

                                                // This only happens while buffTurns is negative, as
                                                // it starts. Otherwise the cell ends the move with
                                                // stepsLeft -1. A roll under 6 of 10 picks
                                                // sub-state 2, and the rest pick 52.
                                                if (buffTurns < 0) {
                                                    screenStep = 0;
                                                    subState = (byte) (randomInt(10) < 6 ? 2 : 52);
                                                } else {
                                                    stepsLeft = -1;
                                                }
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 11) {
                                                screenStep = 0;
                                                subState = 10;
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 14) {
                                                screenStep = 0;
                                                subState = 11;
                                            } else if (cellTypes[cellY * mapWidth + cellX] == 10) {
                                                screenStep = 0;
                                                subState = 9;
                                            } else {
                                                // a cell that starts nothing, such as an event's
                                                // walk-to target 33, ends the move
                                                stepsLeft = -1;
                                            }
                                        }
                                    } else {
                                        stepsLeft = -1;
                                    }
                                } else {
                                    // Runs only when nothing is moving or pending: no step count,
                                    // no schedule, no shop walk, no event code, no awaited cell
                                    // type and no cursor row.
                                    if (stepsLeft == -1 && !canSchedule && !rideBought && eventCode == 0 && warpTarget == 0
                                            && lockTurns < 0) {
                                        // stats[0] above 200 reaches sub-state 53 once per
                                        // frenzyShown, and stats[0] from 101 to 200 reaches it once
                                        // per cheerShown. The 101–200 path clears frenzyShown, so a
                                        // later rise above 200 can still fire once. stats[0]
                                        // starts at 50.
                                        if (stats[0] > 200 && !frenzyShown) {
                                            frenzyShown = true;
                                            cheerShown = true;
                                            screenStep = 0;
                                            subState = 53;
                                        } else if (stats[0] > 100 && stats[0] <= 200 && !cheerShown) {
                                            cheerShown = true;
                                            frenzyShown = false;
                                            screenStep = 0;
                                            subState = 53;
                                        } else {
                                            canSchedule = true;
                                            canAct = true;
                                        }
                                    }
                                }

                                // Stop once aligned to the grid on a cell of the awaited type.
                                if (warping && walkerX % 16 == 0 && walkerY % 8 == 0
                                        && cellTypes[cellY * mapWidth + cellX] == warpTarget) {
                                    warping = false;
                                    // Clearing warpTarget lets the idle check above pass on a later
                                    // frame.
                                    warpTarget = 0;
                                    stepsLeft = 0;
                                }

                                // Stop once the target position is reached.
                                if (rideBought && (walkerX == stopX && walkerY == stopY)) {
                                    rideBought = false;
                                    stepsLeft = 0;
                                }

                                // Step the position in the current direction.
                                if (stepsLeft > 0 || rideBought || warping) {
                                    switch (direction) {
                                        case 0:
                                            walkerX = walkerX + 4;
                                            walkerY = walkerY - 2;
                                            break;

                                        case 1:
                                            walkerX = walkerX - 4;
                                            walkerY = walkerY + 2;
                                            break;

                                        case 2:
                                            walkerX = walkerX + 4;
                                            walkerY = walkerY + 2;
                                            break;

                                        case 3:
                                            walkerX = walkerX - 4;
                                            walkerY = walkerY - 2;
                                            break;
                                    }
                                }

                                // A cell is 16 wide and 8 high and each step moves 4 and 2, so
                                // from an aligned start both coordinates land on the grid together
                                // every fourth step. stepsLeft therefore counts the cells still
                                // to walk. Java's % keeps the sign, so a negative walkerX such as -48
                                // still gives 0.
                                if ((walkerX % 16 == 0 || walkerY % 8 == 0) && stepsLeft > 0 && !warping) {
                                    stepsLeft--;
                                    placeDeclined = false;
                                }
                                break;

                            case 2:
                                if (this.started) {
                                    if (this.inTutorial) {
                                        // This runs while column 0 is under 104, and without that
                                        // limit while column 0 holds 0 in its first field.
                                        if (noteSlots[0][1] < 104 || noteSlots[0][0] == 0) {
                                            if (frameCount % 10 == 0) {
                                                singer.setAnimation(randomInt(3), true);
                                            }
                                            // Each column moves 4 per frame up to 120, but only
                                            // after the column before it is past 20, so the
                                            // slots start staggered. advanceNotes runs only at
                                            // b == 7, after all eight have moved, once column 0
                                            // reaches 120, or 80 when its first field is 0.
                                            for (byte b = 0; b < 8; ++b) {
                                                if (noteSlots[b][1] < 120) {
                                                    if (b == 0) {
                                                        noteSlots[b][1] += 4;
                                                    } else {
                                                        if (noteSlots[b - 1][1] > 20) {
                                                            noteSlots[b][1] += 4;
                                                        }
                                                    }
                                                }
                                                if (noteSlots[0][1] >= 120 && b == 7) {
                                                    if (!noteHit && noteSlots[0][0] != 0) {
                                                        combo = 0;
                                                    }

                                                    advanceNotes(true);
                                                    hitEffect = false;
                                                    noteHit = false;
                                                } else {
                                                    if (noteSlots[0][1] >= 80 && b == 7 && noteSlots[0][0] == 0) {
                                                        advanceNotes(true);
                                                        hitEffect = false;
                                                        noteHit = false;
                                                    }
                                                }
                                            }
                                            // beatLineY cycles through 0, 4, ... 116 and then
                                            // back to 0, which is 30 values.
                                            if (beatLineY < 116) {
                                                beatLineY += 4;
                                            } else {
                                                beatLineY = 0;
                                            }
                                        }
                                    } else {
                                        // This block runs only while screenStep is 20. The
                                        // decrements below move it off 20 and end the round.
                                        if (screenStep == 20) {
                                            // Runs on the first frame only.
                                            if (timer == 0) {
                                                this.playScreenMusic();
                                            }
                                            timer++;

                                            // Frames last at least 140 ms, so 200 frames take at
                                            // least 28 s. From frame 150 on, advanceNotes gets
                                            // false.
                                            if (timer == 200) {
                                                singer.setAnimation(squaresLeft > 0 ? 1 : 2, true);
                                                playSound(1, -1, true);
                                                chosenOption = true;
                                                screenStep--;
                                            } else {
                                                if (frameCount % 10 == 0) {
                                                    singer.setAnimation(0, true);
                                                }
                                                for (byte b = 0; b < 8; ++b) {
                                                    if (noteSlots[b][1] < 120) {
                                                        if (b == 0) {
                                                            noteSlots[b][1] += 4;
                                                        } else {
                                                            if (noteSlots[b - 1][1] > 20) {
                                                                noteSlots[b][1] += 4;
                                                            }
                                                        }
                                                    }
                                                    if (noteSlots[0][1] >= 120 && b == 7) {
                                                        if (!noteHit && noteSlots[0][0] != 0) {
                                                            combo = 0;
                                                            // Each miss costs 2 lives, floored at 0, so the
                                                            // starting 20 allow ten misses.
                                                            squaresLeft = Math.max(squaresLeft - 2, 0);

                                                            if (squaresLeft == 0) {
                                                                playSound(1, -1, true);
                                                                chosenOption = true;
                                                                singer.setAnimation(1, true);
                                                                screenStep--;
                                                            }
                                                        }
                                                        if (timer < 150) {
                                                            advanceNotes(true);
                                                        } else {
                                                            advanceNotes(false);
                                                        }
                                                        hitEffect = false;
                                                        noteHit = false;
                                                    } else {
                                                        if (noteSlots[0][1] >= 80 && b == 7 && noteSlots[0][0] == 0) {
                                                            if (timer < 150) {
                                                                advanceNotes(true);
                                                            } else {
                                                                advanceNotes(false);
                                                            }
                                                            hitEffect = false;
                                                            noteHit = false;
                                                        }
                                                    }
                                                }
                                                if (beatLineY < 116) {
                                                    beatLineY += 4;
                                                } else {
                                                    beatLineY = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;

                            case 7:
                                if (!chosenOption) {
                                    if (screenStep == 50) {
                                        if (timer == 0) {
                                            playScreenMusic();
                                        }
                                        timer++;
                                        // 740 frames take at least 103.6 s, and the false argument
                                        // starts at frame 650. Setting screenStep to 60 leaves the
                                        // gate at 50, so this block runs no more.
                                        if (timer == 740) {
                                            screenStep = 60;
                                            playSound(1, -1, true);
                                        } else {
                                            if (frameCount % 10 == 0) {
                                                singer.setAnimation(0, true);
                                            }
                                            for (byte b = 0; b < 8; b++) {
                                                if (noteSlots[b][1] < 120) {
                                                    if (b == 0) {
                                                        noteSlots[b][1] += 4;
                                                    } else {
                                                        if (noteSlots[b - 1][1] > 20) {
                                                            noteSlots[b][1] += 4;
                                                        }
                                                    }
                                                }
                                                if (noteSlots[0][1] >= 120 && b == 7) {
                                                    if (!noteHit && noteSlots[0][0] != 0) {
                                                        combo = 0;
                                                        squaresLeft = Math.max(squaresLeft - 2, 0);
                                                    }
                                                    bestCombo = Math.max(bestCombo, combo);
                                                    if (timer < 650) {
                                                        advanceNotes(true);
                                                    } else {
                                                        advanceNotes(false);
                                                    }
                                                    hitEffect = false;
                                                    noteHit = false;
                                                } else {
                                                    if (noteSlots[0][1] >= 80 && b == 7 && noteSlots[0][0] == 0) {
                                                        if (timer < 650) {
                                                            advanceNotes(true);
                                                        } else {
                                                            advanceNotes(false);
                                                        }
                                                        hitEffect = false;
                                                        noteHit = false;
                                                    }
                                                }
                                            }
                                            if (beatLineY < 116) {
                                                beatLineY += 4;
                                            } else {
                                                beatLineY = 0;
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
                if (sounds != null && sounds[currentSound].getState() == Sound.SOUND_STOPPED && soundEnabled) {

                    sounds[currentSound].play(playVolume);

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

    @Override
    public final void keyPressed(int keyCode) {
        try {
            switch (screenState) {
                case 10: // intro
                    if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                        setMenu((byte) 0);
                        // The intro image reference is dropped once the menu is shown.
                        logoImage = null;
                    }
                    break;
                case 11: // sound on / off prompt
                    // Both answers lead to the intro screen, and only soundEnabled differs.
                    if (keyCode == -6 || keyCode == -5) {
                        soundEnabled = true;
                        screenState = 10;
                        playScreenMusic();
                    } else if (keyCode == -7) { // soft key 2
                        soundEnabled = false;
                        screenState = 10;
                        playScreenMusic();
                    }
                    break;
                case 15: // menu
                    // While saveDelay is nonzero the cursor stays put, and keys fall through to the
                    // per-menu handling.
                    if ((keyCode == -1 || keyCode == KEY_NUM2) && saveDelay == 0) {
                        if (subState == 0 && canSchedule && canAct && menuIndex == 1) {
                            // Up wraps from 0 to the last entry. In the pause menu it wraps to
                            // length - 2 instead, skipping the last entry, unless subState is 0 with
                            // canSchedule and canAct both set.
                            menuCursor += menuCursor > 0 ? -1 : menuLabels[menuIndex].length - 1;
                        } else if (menuIndex == 1) {
                            menuCursor += menuCursor > 0 ? -1 : menuLabels[menuIndex].length - 2;
                        } else {
                            menuCursor += menuCursor > 0 ? -1 : menuLabels[menuIndex].length - 1;
                        }
                    } else if ((keyCode == -2 || keyCode == KEY_NUM8) && saveDelay == 0) {
                        if (subState == 0 && canSchedule && canAct && menuIndex == 1) {
                            // Down wraps back to 0 by adding 1 - length. For 6 entries, 5 + (1 -
                            // 6) = 0. The pause-menu case wraps after length - 2, matching the up
                            // key.
                            menuCursor += menuCursor < menuLabels[menuIndex].length - 1 ? 1 : 1 - menuLabels[menuIndex].length;
                        } else if (menuIndex == 1) {
                            menuCursor += menuCursor < menuLabels[menuIndex].length - 2 ? 1 : 2 - menuLabels[menuIndex].length;
                        } else {
                            menuCursor += menuCursor < menuLabels[menuIndex].length - 1 ? 1 : 1 - menuLabels[menuIndex].length;
                        }
                    } else {
                        switch (menuIndex) {
                            case 0: // main menu
                                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                                    switch (menuCursor) {
                                        case 0: // start
                                            resetGame();
                                            break;
                                        // State is cleared before the saved game is loaded, then
                                        // playScreenMusic runs on the loaded values.
                                        case 1: // load
                                            resetState();
                                            loadGame();
                                            playScreenMusic();
                                            break;
                                        case 2: // sound
                                            menuCursor = soundEnabled ? (byte) 0 : (byte) 1;
                                            // soundReturnMenu records the menu the sound menu returns
                                            // to: 0 is main and 1 is pause. Both confirm and back
                                            // restore it.
                                            soundReturnMenu = 0;
                                            menuIndex = 2;
                                            stopSounds();
                                            break;
                                        case 3: // help panel
                                            helpOffset = 0;
                                            helpReturnMenu = 0;
                                            screenState = 35;
                                            stopSounds();
                                            break;
                                        case 4: // about
                                            aboutReturnMenu = 0;
                                            screenState = 40;
                                            stopSounds();
                                            break;
                                        case 5: // exit
                                            stopSounds();
                                            // Exit only stops the sounds and sets finished here.
                                            finished = true;
                                            break;
                                    }
                                }
                                break;
                            case 1: // pause menu
                                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                                    switch (menuCursor) {
                                        case 0: // resume
                                            menuCursor = 0;
                                            screenState = 20;
                                            // Screens 2 and 7 resume by restarting the current
                                            // track instead of calling playScreenMusic, but only when
                                            // sound is enabled.
                                            if (subState == 2 || subState == 7) {
                                                if (soundEnabled)
                                                    sounds[currentSound].play(2);
                                            } else
                                                playScreenMusic();
                                            break;
                                        case 1: // sound
                                            menuCursor = soundEnabled ? (byte) 0 : (byte) 1;
                                            soundReturnMenu = 1;
                                            menuIndex = 2;
                                            break;
                                        case 2: // help panel
                                            helpOffset = 0;
                                            helpReturnMenu = 1;
                                            screenState = 35;
                                            break;
                                        case 3: // about
                                            aboutReturnMenu = 1;
                                            screenState = 40;
                                            break;
                                        case 4: // main menu
                                            menuCursor = 0;
                                            resetState();
                                            menuIndex = 0;
                                            playScreenMusic();
                                            break;
                                        case 5: // save, reachable only on the map before the roll
                                            saveGame();
                                            break;
                                    }
                                } else if (keyCode == -7 && saveDelay == 0) {
                                    menuCursor = 0;
                                    screenState = 20;
                                    playScreenMusic();
                                }
                                break;
                            case 2: // sound menu
                                if (keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) {
                                    soundEnabled = menuCursor == 0;
                                    menuCursor = 0;
                                    menuIndex = soundReturnMenu;
                                    playScreenMusic();
                                } else if (keyCode == -7) // back
                                {
                                    menuCursor = 0;
                                    menuIndex = soundReturnMenu;
                                    playScreenMusic();
                                }
                                break;
                        }
                    }
                    break;
                case 20: // game screens
                    switch (subState) {
                        case 0:
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (keyCode == -7) { // soft key 2
                                stopSounds();
                                // The current screen is saved in previousState so soft key 2 on screen 45
                                // can return to it. Only one level is kept.
                                previousState = screenState;
                                screenState = 45;
                                // Screen 0 forces an immediate paint of the paused screen. Screens
                                // 2, 7 and 52 switch without it.
                                repaint();
                                serviceRepaints();
                            } else if (keyCode == -5 || keyCode == KEY_NUM5) { // fire key
                                // Clearing canAct here changes how the pause menu wraps, because
                                // the full-length wrap needs canAct.
                                if (canSchedule)
                                    canAct = false;
                            } else if (keyCode == KEY_POUND) {
                                // Only one screen is remembered in statsReturnState, so pound on screen
                                // 5 returns to the screen that opened it.
                                statsReturnState = subState;
                                subState = 5;
                            }
                            break;
                        case 2: // rhythm game
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (keyCode == -7) { // soft key 2
                                stopSounds();
                                previousState = screenState;
                                screenState = 45;
                            }
                            if (!started) {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire key
                                    if (yesSelected) {
                                        started = true;
                                        singer.setAnimation(1, true);
                                        timer = 0;
                                        combo = 0;
                                        chosenOption = false;
                                        // The starting squaresLeft falls as level rises: level 0
                                        // gives 20 and level 5 gives 15.
                                        squaresLeft = 20 - level;
                                        beatLineY = 0;
                                        noteHit = false;
                                        hitEffect = false;
                                        for (byte i = 0; i < 8; i++) {
                                            noteSlots[i][0] = 0;
                                            noteSlots[i][1] = 0;
                                            // All 8 note slots are cleared and noteKeys gets fresh
                                            // random values with bound 4 on every start, so a
                                            // restart never replays the previous pattern.
                                            noteKeys[i] = (byte) randomInt(4);
                                        }
                                    } else {
                                        subState = 0;
                                        turnProgress = 50;
                                        stepsLeft = -1;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            } else if (inTutorial) {
                                if (keyCode == KEY_NUM1) {
                                    // Only noteSlots[0] is judged. Keys 1, 5 and 3 match notes at x
                                    // 1, 33 and 65, and y must be within the hit window. noteHit
                                    // stops the same note from scoring twice until it is cleared.
                                    if (noteSlots[0][0] == 1 && noteSlots[0][1] >= 104
                                            && noteSlots[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        // Every third hit in a row raises squaresLeft by 1, up to
                                        // 20. Level 3 starts at 17 and reaches the cap after 9
                                        // hits.
                                        if (combo % 3 == 0) {
                                            squaresLeft = Math.min(squaresLeft + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM5) {
                                    if (noteSlots[0][0] == 33 && noteSlots[0][1] >= 104
                                            && noteSlots[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            squaresLeft = Math.min(squaresLeft + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM3) {
                                    if (noteSlots[0][0] == 65 && noteSlots[0][1] >= 104
                                            && noteSlots[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            squaresLeft = Math.min(squaresLeft + 1, 20);
                                        }
                                    }
                                }
                            } else if (screenStep == 20) {
                                if (keyCode == KEY_NUM1) {
                                    if (noteSlots[0][0] == 1 && noteSlots[0][1] >= 104
                                            && noteSlots[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            squaresLeft = Math.min(squaresLeft + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM5) {
                                    if (noteSlots[0][0] == 33 && noteSlots[0][1] >= 100
                                            && noteSlots[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            squaresLeft = Math.min(squaresLeft + 1, 20);
                                        }
                                    }
                                } else if (keyCode == KEY_NUM3) {
                                    if (noteSlots[0][0] == 65 && noteSlots[0][1] >= 100
                                            && noteSlots[0][1] <= 112 && !noteHit) {
                                        noteHit = true;
                                        hitEffect = true;
                                        combo++;
                                        if (combo % 3 == 0) {
                                            squaresLeft = Math.min(squaresLeft + 1, 20);
                                        }
                                    }
                                }
                            }
                            break;

                        case 3:
                            if (keyCode == -6 && screenStep == 40) {
                                resetState();
                                setMenu((byte) 0);
                                playScreenMusic();
                            }
                            break;
                        case 4: // name entry
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                                redrawAll = true;
                            } else if ((keyCode == -5 || keyCode == KEY_NUM5) && !started) { // fire key
                                if (yesSelected) {
                                    // The entered characters are appended to playerName, not
                                    // assigned, so playerName keeps text from any earlier entry.
                                    for (byte i = 0; i < nameLength; i++)
                                        playerName += nameChars[i];
                                    singer.setAnimation(1, true);
                                    started = true;
                                } else if (confirmRow) {
                                    confirmRow = false;
                                    yesSelected = false;
                                    nameLength = 0;
                                    nameChars = new char[3];
                                    redrawAll = true;
                                } else if (nameLength < 3) {
                                    nameLength++;
                                    nameChars[nameLength - 1] = letterGrid[cursorRow][cursorCol];
                                } else {
                                    redrawAll = true;
                                    nameChars[2] = letterGrid[cursorRow][cursorCol];
                                }
                            } else if ((keyCode == -3 || keyCode == KEY_NUM4) && !started) { // left
                                // The old cursor is kept in lastRow and lastCol before it moves, and
                                // every direction does this even when the move is refused.
                                lastCol = cursorCol;
                                lastRow = cursorRow;
                                if (!confirmRow && cursorCol > 0) {
                                    cursorCol--;
                                } else if (confirmRow) {
                                    redrawAll = true;
                                    yesSelected = true;
                                }
                            } else if ((keyCode == -4 || keyCode == KEY_NUM6) && !started) { // right
                                lastCol = cursorCol;
                                lastRow = cursorRow;
                                // The right bound comes from the current row's own length.
                                if (!confirmRow && cursorCol < letterGrid[cursorRow].length - 1) {
                                    cursorCol++;
                                } else if (confirmRow) {
                                    redrawAll = true;
                                    yesSelected = false;
                                }
                            } else if ((keyCode == -1 || keyCode == KEY_NUM2) && !started) { // up
                                lastCol = cursorCol;
                                lastRow = cursorRow;
                                if (!confirmRow && cursorRow > 0) {
                                    cursorRow--;
                                } else if (!confirmRow && nameLength > 1) {
                                    redrawAll = true;
                                    confirmRow = true;
                                }
                            } else if ((keyCode == -2 || keyCode == KEY_NUM8) && !started) { // down
                                lastCol = cursorCol;
                                lastRow = cursorRow;
                                if (!confirmRow && cursorRow < letterGrid.length - 1) {
                                    cursorRow++;
                                } else if (confirmRow) {
                                    confirmRow = false;
                                    yesSelected = false;
                                    redrawAll = true;
                                }
                            }
                            break;
                        case 5:
                            if (keyCode == KEY_POUND) {
                                subState = statsReturnState;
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
                                previousState = screenState;
                                screenState = 45;
                            }
                            if (!started) {
                                if (keyCode == -5 || keyCode == KEY_NUM5) {
                                    // Without qualified, fire goes to screen 3 with screenStep 0
                                    // instead of starting. There, only soft key 1 with screenStep 40
                                    // leads back to the menu.
                                    if (qualified) {
                                        timer = 0;
                                        listCursor = 0;
                                        listPage = 0;
                                        singer.setAnimation(1, true);
                                        combo = 0;
                                        bestCombo = 0;
                                        screenStep = 0;
                                        chosenOption = false;
                                        buyMode = false;
                                        // The mini-game starts at 30 and caps at 40, unlike the
                                        // rhythm game's cap of 20. noteKeys draws with bound 6 here.
                                        squaresLeft = 30;
                                        beatLineY = 0;
                                        noteHit = false;
                                        hitEffect = false;
                                        for (byte i = 0; i < 8; i++) {
                                            noteSlots[i][0] = 0;
                                            noteSlots[i][1] = 0;
                                            noteKeys[i] = (byte) randomInt(6);
                                        }
                                        started = true;
                                    } else {
                                        screenStep = 0;
                                        singer.setAnimation(2, true);
                                        subState = 3;
                                    }
                                }
                            } else {
                                if (!chosenOption) {
                                    if (screenStep == 20) {
                                        if (keyCode == -5 || keyCode == KEY_NUM5) {
                                            screenStep = 40;
                                        }
                                    } else if (screenStep == 40) { // song selection, six per page
                                        if (!buyMode) {
                                            if (keyCode == -5 || keyCode == KEY_NUM5) {
                                                // The song index is listCursor + listPage * 6, six to a
                                                // page. Only songs at songProficiency 4 can be picked;
                                                // with the initial table that is song 0 alone. songPicks
                                                // counts how often each song was picked.
                                                if (songProficiency[listCursor + listPage * 6] == 4) {
                                                    buyMode = true;
                                                    songPicks[listCursor + listPage * 6]++;
                                                }
                                            } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                                // The page count is songTitles.length / 6 rounded up. With
                                                // 5 songs that is 1 page, so right never advances
                                                // here.
                                                if (listPage < (songTitles.length % 6 == 0 ?
                                                        songTitles.length / 6 : songTitles.length / 6 + 1) - 1) {
                                                    listCursor = 0;
                                                    listPage++;
                                                }
                                            } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                                if (listPage > 0) {
                                                    listCursor = 0;
                                                    listPage--;
                                                }
                                            } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                                if (listCursor > 0)
                                                    listCursor--;
                                            } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                                // The cursor stops at the last song on the page. On
                                                // page 0 with 5 songs the bound is min(5, 4) = 4.
                                                if (listCursor < Math.min(5, songTitles.length - listPage * 6 - 1))
                                                    listCursor++;
                                            }
                                        } else if (keyCode == -5 || keyCode == KEY_NUM5) {
                                            if (yesSelected) {
                                                screenStep = 50;
                                            } else {
                                                buyMode = false;
                                            }
                                        } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                            yesSelected = false;
                                        } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                            yesSelected = true;
                                        }
                                    } else if (screenStep == 50) {
                                        if (keyCode == KEY_NUM1) {
                                            if (noteSlots[0][0] == 1 && noteSlots[0][1] >= 100
                                                    && noteSlots[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                // bestCombo keeps the longest run reached, because
                                                // combo itself may be reset elsewhere.
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    squaresLeft = Math.min(squaresLeft + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM5) {
                                            if (noteSlots[0][0] == 33 && noteSlots[0][1] >= 100
                                                    && noteSlots[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    squaresLeft = Math.min(squaresLeft + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM3) {
                                            if (noteSlots[0][0] == 65 && noteSlots[0][1] >= 100
                                                    && noteSlots[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    squaresLeft = Math.min(squaresLeft + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM4) {
                                            // The mini-game adds keys 4 and 6 for lanes at x 17
                                            // and 49, giving five lanes 16 apart, from 1 to 65.
                                            if (noteSlots[0][0] == 17 && noteSlots[0][1] >= 100
                                                    && noteSlots[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    squaresLeft = Math.min(squaresLeft + 1, 40);
                                                }
                                            }
                                        } else if (keyCode == KEY_NUM6) {
                                            if (noteSlots[0][0] == 49 && noteSlots[0][1] >= 100
                                                    && noteSlots[0][1] <= 112 && !noteHit) {
                                                noteHit = true;
                                                hitEffect = true;
                                                combo++;
                                                bestCombo = Math.max(bestCombo, combo);
                                                if (combo % 3 == 0) {
                                                    squaresLeft = Math.min(squaresLeft + 1, 40);
                                                }
                                            }
                                        }
                                    } else if (screenStep == 60 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                        // judgeLine is rerolled each time this step is confirmed.
                                        setBackground(33, 6);
                                        judgeLine = (byte) randomInt(3);
                                        chosenOption = true;
                                    }
                                }
                                // This is checked after the branch above in the same call, using
                                // whatever chosenOption and screenStep hold by then. With level 9 it sends
                                // fire back to the main menu.
                                if (chosenOption && level == 9 && screenStep < 30 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                    menuCursor = 0;
                                    resetState();
                                    menuIndex = 0;
                                    screenState = 15;
                                    playScreenMusic();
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
                                statsReturnState = subState;
                                subState = 5;
                            }
                            if (started) {
                                if (keyCode == -7 && screenStep == 20) {
                                    buyMode = true;
                                    chosenOption = true;
                                    screenStep--;
                                    singer.setAnimation(1, true);
                                }
                                if (buyMode) {
                                    if ((keyCode == -5 || keyCode == KEY_NUM5) && screenStep == 20) {
                                        if (yesSelected) {
                                            // shopItems[n][item] is read as {index into stats,
                                            // amount added, price}. The item index is listCursor +
                                            // listPage * 4, and the price is taken from stats[1].
                                            if (stats[1] >= shopItems[n][listCursor + listPage * 4][2]) {
                                                stats[1] -= shopItems[n][listCursor + listPage * 4][2];
                                                // stats[2] is capped at 100 and every other stat at
                                                // 999. For example, stats[2] at 95 plus an item worth
                                                // 20 becomes 100, not 115.
                                                if (shopItems[n][listCursor + listPage * 4][0] == 2) {
                                                    stats[shopItems[n][listCursor + listPage * 4][0]] = Math.min(
                                                            stats[shopItems[n][listCursor + listPage * 4][0]] + shopItems[n][listCursor + listPage * 4][1],
                                                            100);
                                                } else {
                                                    stats[shopItems[n][listCursor + listPage * 4][0]] = Math.min(
                                                            stats[shopItems[n][listCursor + listPage * 4][0]] + shopItems[n][listCursor + listPage * 4][1],
                                                            999);
                                                }
                                                screenStep--;
                                                singer.setAnimation(1, true);
                                            } else {
                                                buyMode = false;
                                            }
                                        } else {
                                            buyMode = false;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        yesSelected = false;
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        yesSelected = true;
                                    }
                                } else if (screenStep == 20) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        buyMode = true;
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        // The page count is shopItemNames[n].length / 4 rounded up,
                                        // four items to a page. Ten items give 3 pages.
                                        if (listPage < (shopItemNames[n].length % 4 == 0 ?
                                                shopItemNames[n].length / 4 : shopItemNames[n].length / 4 + 1) - 1) {
                                            listCursor = 0;
                                            listPage++;
                                        }
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        if (listPage > 0) {
                                            listCursor = 0;
                                            listPage--;
                                        }
                                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                        if (listCursor > 0)
                                            listCursor--;
                                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                        if (listCursor < Math.min(3, shopItemNames[n].length - listPage * 4 - 1))
                                            listCursor++;
                                    }
                                }
                            } else {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire
                                    if (yesSelected) {
                                        listCursor = 0;
                                        listPage = 0;
                                        chosenOption = false;
                                        buyMode = false;
                                        singer.setAnimation(1, true);
                                        setBackground(33, 6);
                                        started = true;
                                    } else if (stepsLeft <= 0) {
                                        stepsLeft = -1;
                                        subState = 0;
                                        turnProgress = 50;
                                    } else {
                                        placeDeclined = true;
                                        subState = 0;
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
                                // Unlike the shop and music screens, leaving here sets only chosenOption
                                // and not buyMode.
                                if (keyCode == -7 && screenStep == 30) {
                                    chosenOption = true;
                                    screenStep--;
                                    singer.setAnimation(1, true);
                                }
                                if (buyMode) {
                                    if ((keyCode == -5 || keyCode == KEY_NUM5) && screenStep == 30) {
                                        if (yesSelected) {
                                            // The cost fare is taken from stats[1]. When the
                                            // balance is short, nothing is spent and the target
                                            // can be moved again.
                                            if (stats[1] >= fare) {
                                                stats[1] -= fare;
                                                screenStep--;
                                                singer.setAnimation(1, true);
                                            } else {
                                                buyMode = false;
                                            }
                                        } else {
                                            buyMode = false;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        yesSelected = false;
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        yesSelected = true;
                                    }
                                } else if (screenStep == 30) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        // The route cost is computed once, when the target is
                                        // confirmed. Moving the target afterwards needs a new fire
                                        // press to recompute it.
                                        fare = simulateRoute(walkerX, walkerY, stopX, stopY);
                                        buyMode = true;
                                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                        // The target moves in steps of 16 across and 8 down. Each
                                        // step is taken only if the destination passes isWalkable,
                                        // so the target never leaves walkable tiles.
                                        if (isWalkable(stopX + 16, stopY - 8)) {
                                            stopX += 16;
                                            stopY -= 8;
                                        }
                                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                        if (isWalkable(stopX - 16, stopY + 8)) {
                                            stopX -= 16;
                                            stopY += 8;
                                        }
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        if (isWalkable(stopX - 16, stopY - 8)) {
                                            stopX -= 16;
                                            stopY -= 8;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        if (isWalkable(stopX + 16, stopY + 8)) {
                                            stopX += 16;
                                            stopY += 8;
                                        }
                                    }
                                }
                            } else {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire
                                    if (yesSelected) {
                                        listCursor = 0;
                                        listPage = 0;
                                        chosenOption = false;
                                        buyMode = false;
                                        // the target starts on the tile the sprite faces
                                        stopX = walkerX;
                                        stopY = walkerY;
                                        // direction 0 to 3 use the same offsets as the up, down,
                                        // right and left keys below. Any other value, such as the
                                        // initial -1, leaves the target on the sprite's own tile.
                                        switch (direction) {
                                            case 0:
                                                stopX += 16;
                                                stopY -= 8;
                                                break;
                                            case 1:
                                                stopX -= 16;
                                                stopY += 8;
                                                break;
                                            case 2:
                                                stopX += 16;
                                                stopY += 8;
                                                break;
                                            case 3:
                                                stopX -= 16;
                                                stopY -= 8;
                                                break;
                                        }
                                        singer.setAnimation(1, true);
                                        setBackground(33, 6);
                                        started = true;
                                    } else if (stepsLeft <= 0) {
                                        stepsLeft = -1;
                                        subState = 0;
                                        turnProgress = 50;
                                    } else {
                                        placeDeclined = true;
                                        subState = 0;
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
                                if (keyCode == -7 && screenStep == 20) {
                                    buyMode = true;
                                    chosenOption = true;
                                    screenStep--;
                                    singer.setAnimation(2, true);
                                }
                                if (buyMode) {
                                    if ((keyCode == -5 || keyCode == KEY_NUM5) && screenStep == 20) {
                                        if (yesSelected) {
                                            // The price is songPrice[song][songProficiency[song]], so
                                            // each purchase of the same song costs the next
                                            // column. Song 1 costs 200, 500, 800 and then 1000,
                                            // which is 2500 in all to take it from level 0 to 4.
                                            if (stats[1] >= songPrice[listCursor + listPage * 4][songProficiency[listCursor + listPage * 4]]) {
                                                stats[1] -= songPrice[listCursor + listPage * 4][songProficiency[listCursor + listPage * 4]];
                                                songProficiency[listCursor + listPage * 4]++;
                                                screenStep--;
                                                singer.setAnimation(1, true);
                                            } else {
                                                buyMode = false;
                                            }
                                        } else {
                                            buyMode = false;
                                        }
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        yesSelected = false;
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        yesSelected = true;
                                    }
                                } else if (screenStep == 20) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        if (songProficiency[listCursor + listPage * 4] < 4)
                                            buyMode = true;
                                    } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                        // This is the same song list as the mini-game but four to
                                        // a page. With 5 songs there are 2 pages, and page 1 holds
                                        // only song 4.
                                        if (listPage < (songTitles.length % 4 == 0 ?
                                                songTitles.length / 4 : songTitles.length / 4 + 1) - 1) {
                                            listCursor = 0;
                                            listPage++;
                                        }
                                    } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                        if (listPage > 0) {
                                            listCursor = 0;
                                            listPage--;
                                        }
                                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                                        if (listCursor > 0)
                                            listCursor--;
                                    } else if (keyCode == -2 || keyCode == KEY_NUM8) {
                                        // On page 1 the bound is min(3, 5 - 4 - 1) = 0, so the
                                        // cursor cannot move down.
                                        if (listCursor < Math.min(3, songTitles.length - listPage * 4 - 1))
                                            listCursor++;
                                    }
                                }
                            } else {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire
                                    if (yesSelected) {
                                        listCursor = 0;
                                        listPage = 0;
                                        chosenOption = false;
                                        buyMode = false;
                                        singer.setAnimation(1, true);
                                        setBackground(33, 6);
                                        started = true;
                                    } else if (stepsLeft <= 0) {
                                        stepsLeft = -1;
                                        subState = 0;
                                        turnProgress = 50;
                                    } else {
                                        placeDeclined = true;
                                        subState = 0;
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
                                if (!buyMode && !chosenOption && screenStep == 40) {
                                    if (keyCode == -5 || keyCode == KEY_NUM5) {
                                        if (yesSelected) {
                                            // Tier 0 costs nothing and leaves stats[2] unchanged.
                                            // Any other tier costs treatmentCost[listCursor] and sets stats[2]
                                            // back to 100. When stats[1] is short, the key does
                                            // nothing and the prompt stays.
                                            if (stats[1] >= treatmentCost[listCursor]) {
                                                stats[1] -= treatmentCost[listCursor];
                                                if (listCursor != 0)
                                                    stats[2] = 100;
                                                // Both answers lower screenStep by 2 and set one of buyMode
                                                // or chosenOption. That marks which way the prompt was
                                                // left and also closes this branch to further keys.
                                                screenStep -= 2;
                                                singer.setAnimation(1, true);
                                                buyMode = true;
                                            }
                                        } else {
                                            chosenOption = true;
                                            screenStep -= 2;
                                            singer.setAnimation(1, true);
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
                                        // The tier comes from stats[2]: above 89 is 0, above 79 is
                                        // 1, above 59 is 2, above 39 is 3, above 19 is 4, and
                                        // above 0 is 5. At 0 or below, listCursor keeps whatever value
                                        // it already had. For example, 65 gives tier 2, which
                                        // costs treatmentCost[2] = 600.
                                        if (stats[2] > 89) {
                                            listCursor = 0;
                                        } else if (stats[2] > 79) {
                                            listCursor = 1;
                                        } else if (stats[2] > 59) {
                                            listCursor = 2;
                                        } else if (stats[2] > 39) {
                                            listCursor = 3;
                                        } else if (stats[2] > 19) {
                                            listCursor = 4;
                                        } else if (stats[2] > 0) {
                                            listCursor = 5;
                                        }
                                        listPage = 0;
                                        chosenOption = false;
                                        buyMode = false;
                                        singer.setAnimation(2, true);
                                        setBackground(33, 6);
                                        started = true;
                                    } else if (stepsLeft <= 0) {
                                        stepsLeft = -1;
                                        subState = 0;
                                        turnProgress = 50;
                                    } else {
                                        placeDeclined = true;
                                        subState = 0;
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
                                previousState = screenState;
                                screenState = 45;
                            }
                            if (!started) {
                                if (keyCode == -5 || keyCode == KEY_NUM5) { // fire key
                                    if (yesSelected) {
                                        started = true;
                                        singer.setAnimation(1, true);
                                        chosenOption = false;
                                        squaresLeft = 20 - level;
                                        animStep = 0;
                                        puzzleSong = 0;
                                        slotCount = 0;
                                        matchResult = 0;
                                        // inputChars, charOffsets and digitPool are nulled here, but the
                                        // undo branch indexes inputChars and digitPool directly. They
                                        // must be rebuilt before animStep reaches 6, or key 0 throws
                                        // into the catch below.
                                        inputChars = null;
                                        charOffsets = null;
                                        digitPool = null;
                                        puzzleRound = 0;
                                        puzzlesSolved = 0;
                                        puzzleTicks = 0;
                                        inputPos = 0;
                                    } else {
                                        stepsLeft = -1;
                                        subState = 0;
                                        turnProgress = 50;
                                    }
                                } else if (keyCode == -4 || keyCode == KEY_NUM6) {
                                    yesSelected = false;
                                } else if (keyCode == -3 || keyCode == KEY_NUM4) {
                                    yesSelected = true;
                                }
                            } else if (screenStep == 20 && animStep == 6 || inTutorial && animStep == 6) {
                                if (keyCode == KEY_NUM1) {
                                    matchDigit(1);
                                } else if (keyCode == KEY_NUM2) {
                                    matchDigit(2);
                                } else if (keyCode == KEY_NUM3) {
                                    matchDigit(3);
                                } else if (keyCode == KEY_NUM4) {
                                    matchDigit(4);
                                } else if (keyCode == KEY_NUM5) {
                                    matchDigit(5);
                                } else if (keyCode == KEY_NUM6) {
                                    matchDigit(6);
                                } else if (keyCode == KEY_NUM7) {
                                    matchDigit(7);
                                } else if (keyCode == KEY_NUM8) {
                                    matchDigit(8);
                                } else if (keyCode == KEY_NUM9) {
                                    matchDigit(9);
                                } else if (keyCode == KEY_NUM0) {
                                    // undo the last entry
                                    if (inputPos > 0 && inputPos < slotCount) {
                                        inputPos--;
                                        digitPool[undoList[inputPos][0] - 1] = undoList[inputPos][1];
                                        inputChars[inputPos] = '\0';
                                    } else if (inputPos == 0 && undoList[inputPos][0] > 0) {
                                        digitPool[undoList[inputPos][0] - 1] = undoList[inputPos][1];
                                        inputChars[inputPos] = '\0';
                                    }
                                }
                            }
                            break;
                        case 53:
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (screenStep == 0 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                screenStep = 20;
                            } else if (screenStep == 20 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                screenStep = 30;
                            }
                            break;
                        case 98:
                            if (keyCode == -6) { // soft key 1
                                setMenu((byte) 1);
                            } else if (screenStep == 9 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                screenStep = 10;
                            } else if (screenStep == 10 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                screenStep = 20;
                            } else if (screenStep == 20 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                screenStep = 30;
                            } else if (screenStep == 30 && (keyCode == -5 || keyCode == KEY_NUM5)) {
                                screenStep = 40;
                            }
                            break;
                    }
                    break;
                case 35: // help panel
                    helpPanelKey(keyCode);
                    break;
                case 40: // about
                    if (keyCode == -7) {
                        // About returns to the menu it was opened from: aboutReturnMenu 0 is main and 1 is
                        // pause.
                        setMenu(aboutReturnMenu);
                        playScreenMusic();
                    } else if (keyCode == -1 || keyCode == KEY_NUM2) {
                        // aboutFirstLine only toggles between 0 and 9. Up goes to 0 only from 9, and
                        // down goes to 9 only from 0.
                        if (aboutFirstLine == 9) {
                            aboutFirstLine = 0;
                        }
                    } else if ((keyCode == -2 || keyCode == KEY_NUM8) && aboutFirstLine == 0) {
                        aboutFirstLine = 9;
                    }
                    break;
                case 45: // paused by soft key 2
                    if (keyCode == -7) {
                        // The screen saved on pause is restored. Screens 2 and 7 restart their
                        // track instead of calling playScreenMusic.
                        screenState = previousState;
                        redrawAll = true;
                        if (subState == 2 || subState == 7) {
                            if (soundEnabled)
                                sounds[currentSound].play(2);
                        } else
                            playScreenMusic();
                    }
                    break;
            }
        } catch (Exception e) {
            System.out.println("keyPressed() error: " + e);
        }
    }

    /**
     * A held key is handled like repeated presses.
     */
    public final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }


    private void drawSplash(Graphics gra)
    {
        try
        {
            int lastIdx = splashImages.length - 1;
            
	    if (splashImages[0] != null)
		gra.drawImage(splashImages[0], 0, 20, 20); 

	    // Loading is spread over frames: tick 0 and tick 10 load the splash images, and tick 20
	    // prepares the starfield and switches to state 5. Each image is drawn on the call after it
	    // loads.
	    if (0 == loadTicks) splashImages[0] = Image.createImage("/pre0.png");
	    else
		if (loadTicks == 10) splashImages[0] = Image.createImage("/pre1.png");
	        else
		    if (loadTicks == 20) 
			{
			    // With three slots this loads "/pre2.png".
			    splashImages[lastIdx] = Image.createImage("/pre" + lastIdx + ".png");
			    for (int i = 0; i < 12; i++)  
				{
				    starPositions[0][i] = randomInt(128);
				    starPositions[1][i] = randomInt(42);
				}
			    // the last four stars are redrawn until they land in the lower band
			    for (int i = 12; i < 16; i++) 
				{
				    starPositions[0][i] = randomInt(128);
				    starPositions[1][i] = randomInt(84);
				    // randomInt(84) gives 0 to 83, so the retry loop ends only with y in 64 to 83.
				    if (starPositions[1][i] < 64) i--; 
				} 
			    // Only the last image is kept, because the starfield screen draws it.
			    for (int i = 0; i < lastIdx; i++)
				splashImages[i] = null;
			    screenState = 5; 
			}
	    loadTicks++;
        }
        catch (Exception e) {}
    }


// STARFIELD SCREEN

    private void drawStarfield(Graphics gra)
    {
        int lastIdx = splashImages.length - 1;

	gra.setColor(0x000000); gra.fillRect(0, 0, 128, 128);
        for (int i = 0; i < 64; i++) 
	    {
		// Two rows per step cover y 64 to 191; blue reaches the 255 cap from i = 51 (51 * 5 =
		// 255).
		gra.setColor(i, i, Math.min(0xFF, i * 0x05)); 
		gra.drawLine(0, 2 * i + 64, 128, 2 * i + 64);
		gra.drawLine(0, 2 * i + 64 + 1, 128, 2 * i + 64 +1);
	    } 
        if (delay > 0)
	    {
		// The clip keeps the sweep lines inside the 114 by 30 title band.
		gra.setClip(textMargins[0], 42, 114, 30);
		gra.drawImage(splashImages[lastIdx], textMargins[0], 42, 0);
		for (int i = 0; i < 2; i++)
		    {
			gra.setColor(255 - i * 10, 255 - i * 10, 140 - i * 30);
			gra.drawLine(sweepX + i + textMargins[0], 42, sweepX + i + textMargins[0], 67);
			gra.drawLine(sweepX - i + textMargins[0], 42, sweepX - i + textMargins[0], 67);
		    }
		gra.drawImage(splashImages[lastIdx], textMargins[0], 12, 0);
		// sweepX is a byte, so the sweep wraps around: 120 + 24 = 144 becomes -112.
		sweepX = (byte) (sweepX + 0x18);
	    }
	// The clip must be reset before the stars, or stars outside the title band would not show.
	gra.setClip(0, 0, 128, 128);
	gra.setColor(0x00FFFFFF);
	for (byte i = 0; i < 16; i++) 
	    drawStar(gra, starPositions[0][i], starPositions[1][i], 1);
        // Each frame one randomly chosen star is redrawn larger.
        byte midIdx = (byte) randomInt(16);
	drawStar(gra, starPositions[0][midIdx], starPositions[1][midIdx], 2);
	if (delay == 0)
	    {
		gra.setColor(0x00E4DC04);
		gra.drawRoundRect(13, 113, 101, 6, 4, 4);
		gra.setFont(font);
		gra.drawString("加载中", 64, 109, Graphics.BOTTOM | Graphics.HCENTER);
		// Segments are 3 px apart. loadIndex 8 gives 33 segments, and the last ends at x 113,
		// inside the frame.
		for (int i = 0; i < loadIndex * 33 / 8; i++) 
		    {
			gra.setColor(250 - i * 7, 150 + i * 3, i * 3);
			gra.fillRect(13 + i * 3 + 2, 115, 2, 3);
		    }
	    }
    }


    private void drawStar(Graphics g, int x, int y, int size)
    {
        if (size == 1) 
	    {
		g.drawLine(x, y, x, y);
		return; 
	    }
        if (size == 2) 
	    {
		g.drawLine(x - size, y, x + size, y);
		g.drawLine(x, y - size, x, y + size);
		// A size of 2 draws a 3 by 3 outline over the cross.
		g.drawRect(x - 1, y - 1, size, size);
	    }
    }

    private int randomInt(int max)
    {
        // Shifting left then unsigned right by one clears the sign bit, so the result is 0 to
        // max-1; a max of zero or less returns 0.
        return (max > 0)? (random.nextInt()  << 1 >>> 1) % max: 0;
    }

    private void setMenu(byte menu)
    {
        menuCursor = 0; 
	menuIndex = menu;
        // Sounds keep playing only when the menu opens from state 10.
        if (screenState != 10) stopSounds();
        screenState = 15;
    }


    private void drawFrame(Graphics gra)
    {
        gra.setColor(0x00000000); 
	gra.fillRect(0, 0, 128, 128); 
	paintDots(gra); 
	// The clip is reset after paintDots so later drawing covers the whole 128 by 128 screen.
	gra.setClip(0, 0, 128, 128);
    }


    private void drawMenu(Graphics gra)
    {
	final byte height = 21; 
	final byte width = 70;
	final byte xStart = 29;
	// Entries are 21 px apart but 25 px tall, so the ovals overlap by 4 px. The highlighted entry
	// is drawn again on top.
	for (int i = 0; i < menuLabels[menuIndex].length; i++)
	    { 
		gra.setColor(142, 144, 19);
		gra.fillArc(xStart, i * height, width, 25, 0, 360);
		gra.setColor(29, 35, 89);
		gra.drawArc(xStart + 1, i * height + 1, width - 2, 23, 0, 360);
		gra.setColor(144, 144, 144);
		gra.drawArc(xStart, i * height, width, 25, 0, 360);
		gra.setColor(0x00000000);
		gra.drawString(menuLabels[menuIndex][i], 64, (height * i) + 5, 
			       Graphics.TOP | Graphics.HCENTER);
	    }

        gra.setColor(0x00FCFF00); 
	gra.fillArc(xStart, menuCursor * height, width, 25, 0, 360);
	gra.setColor(0x0015218F); 
	gra.drawArc(xStart + 1, menuCursor * height + 1, width - 2, 23, 0, 360);
	gra.setColor(0x00FFFFFF); 
	gra.drawArc(xStart, menuCursor * height, width, 25, 0, 360);
	gra.setColor(0); 
	gra.drawString(menuLabels[menuIndex][menuCursor], 64, menuCursor * height + 5, 
		       Graphics.TOP | Graphics.HCENTER);

        // a single-entry menu also shows the health bars
        if (menuLabels[menuIndex].length == 1)
            { 	
		gra.setClip(0, 0, 128, 128);
		for (byte i = 0; i < 5; i++)
		    {
			byte y = 70;
			// One red bar per 20 health, so 60 health lights 3. Bar heights are 10 to 26 px, all
			// ending at y 70.
			if (i < health / 20) gra.setColor(0x00FF0000); else gra.setColor(0x00646464);
			gra.fillRect(28 + (i << 4), y - ((i << 2) + 10), 8, (i << 2) + 10);							  
		    }
	    }
    }


    private void drawWrappedText(Graphics g, String s, int x, int y, int width, int height, int colour)
    {									
	g.setClip(0, 0, 128, 128); 
	// Characters per line are width / 12 and lines are height / 16. Width 120 and height 48 give 3
	// lines of 10 characters. A width below 12 makes perLine zero and the modulo throws.
	int perLine = width / 12; 
	int lines = height / 16;
	g.setColor(colour);																                    			                                        
	for (int i = 0; i < Math.min(lines, (s.length() % perLine == 0)? s.length() / perLine: s.length() / perLine + 1); i++)								   
	    g.drawString(s.substring(i * perLine, Math.min(i * perLine + perLine, s.length())), x, y + i * 15, Graphics.TOP | Graphics.LEFT);								    
    }


    private void resetGame()
    {
        resetState();
        subState = 4;
        screenState = 20;
        playScreenMusic();
    }

    
    /**
     * Fields are read in exactly the order and types saveGame writes them. Both methods must
     * change together.
     */
    private void loadGame()
    {
	try
	    {
		recordStore = RecordStore.openRecordStore("singerStar", false);
		byte[] data = recordStore.getRecord(1);
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		input = new DataInputStream(stream);
		level = input.readShort();	
		month = input.readShort();	
		day = input.readShort(); 
		weekday = input.readShort();
		walkerX = input.readShort(); 
		walkerY = input.readShort(); 
		// direction is stored as a short and narrowed back to a byte.
		direction = (byte) input.readShort();	
		for (int i = 0; i < songProficiency.length; i++) 
		    songProficiency[i] = input.readShort();			       
		for (int i = 0; i < stats.length; i++) 
		    stats[i] = input.readShort();			       		       
		lockTurns = input.readShort(); 
		buffTurns = input.readShort();
		playerName = input.readUTF();
		smsSupport = input.readShort();
		cheerShown = input.readBoolean();
		frenzyShown = input.readBoolean();

		stream.close(); 
		input.close();
		recordStore.closeRecordStore();
		loadTalk();
		menuCursor = 0; 
		subState = 98; 
		screenState = 20; 
		stopSounds();	
	    }
        catch (Exception e) 
	    {
		resetGame(); 
		System.out.println("loadGame() error: " + e);	
	    }
    }


    /**
     * openRecordStore runs first so that record 1 exists before setRecord.
     */
    private void saveGame()
    {
        try
	    { 
		openRecordStore();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		out.writeShort(level);
		out.writeShort(month); 
		out.writeShort(day);
		out.writeShort(weekday); 
		out.writeShort(walkerX); 
		out.writeShort(walkerY); 
		out.writeShort(direction);
		// The record layout depends on songProficiency having 5 entries and stats having 4.
		for (int i = 0; i < songProficiency.length; i++) 
		    out.writeShort(songProficiency[i]);
		for (int i = 0; i < stats.length; i++) 
		    out.writeShort(stats[i]);
		out.writeShort(lockTurns);
		out.writeShort(buffTurns);
		out.writeUTF(playerName);
		out.writeShort(smsSupport);
		out.writeBoolean(cheerShown);
		out.writeBoolean(frenzyShown);
		byte[] b = bout.toByteArray();
		bout.close(); 
		out.close(); 
		recordStore = RecordStore.openRecordStore("singerStar", false);
		try {
		    recordStore.setRecord(1, b, 0, b.length);
		} finally {
		    recordStore.closeRecordStore(); 
		}
		// saveDelay is set only after a successful write.
		saveDelay = 20;
	    }
        catch (Exception e) 
	    { 
		System.out.println("saveGame() error: " + e); 
	    }
    }


    // creates the store with two empty records if it does not exist yet
    private void openRecordStore() throws Exception
    {
        try 
	    {
		recordStore = RecordStore.openRecordStore("singerStar", false);
		recordStore.closeRecordStore();
	    }
        catch (Exception e)
	    {
		recordStore = RecordStore.openRecordStore("singerStar", true);
		byte[] b = new byte[200];	
		for (int i = 0; i < b.length; i++) 
		    b[i] = 0;
		// In a new store the first record added gets id 1, which save and load use.
		recordStore.addRecord(b, 0, b.length);
		recordStore.addRecord(b, 0, b.length);
		recordStore.closeRecordStore();
	    }
    }


    private void playSound(int soundIndex, int volume, boolean override)
    {
        // A negative volume is clamped to 0.
        int vol = Math.max(0, volume);
        if (soundEnabled)
	    {
		// Every other sound is stopped even if the requested one does not restart.
		for (int i = 0; i < sounds.length; i++) 
		    if (i != soundIndex) 
			sounds[i].stop();
		// Without override, a sound that is already playing is left running.
		if (override || (sounds[soundIndex].getState() == Sound.SOUND_STOPPED))
		    {
			currentSound = (byte) soundIndex; 
			playVolume = vol; 
			sounds[soundIndex].play(vol);
		    }
	    }
    }


    private void stopSounds()
    {
        // sounds is null until loadSounds has run.
        if (sounds != null)
	    for (int i = 0; i < sounds.length; i++)
		if (sounds[i].getState() == Sound.SOUND_PLAYING)
		    sounds[i].stop();
    }

    
    private void loadSounds()
    {
        byte sequences[][] = 
	    {
		{2, 74, 58, 64, 4, 0, -49, 30, 105, -123, -104, 69, -122, -112, 69, -122, -112, 109, -122, 24,
		 77, -122, -48, 77, -122, -48, -94, 44, 73, -122, 21, 98, -120, -95, 37, 88, -94, 40, 73, -90, 22, 97,
		 54, 26, 65, 54, 26, 65, -74, 26, 97, -122, 27, 65, -122, 26, 97, -74, 40, -117, 18, 109, -122, -104,
		 -94, 40, 73, -90, 27, 98, -120, -79, 38, -56, 104, -124, 88, 65, -124, 88, 89, 6, -104, 97, -123, 88,
		 68, -124, 24, 86, 5, -96, 77, -123, 88, 89, 5, 88, 89, -92, 32, 105, -123, 88, 89, -123, 82, -94, 36,
		 65, -72, 36, -116, 9, -80, -101, 9, -80, -86, 11, 36, -117, 8, -80, -117, 13, 32, -78, 73, -80, -101, 9,
		 -80, -38, 20, 77, -124, 88, 77, -119, 48, -62, -52, 42, -61, 4, 0},
		{2, 74, 58, 64, 4, 0, -75, 14, 113, -122, 96, 106, 7, 24, -94, 76, 73, 116, -112, 97, 86, 18, -127, 72,
		 21, 97, 118, 20, 73, 6, 18, 98, 13, 64, -28, 18, 73, -123, 24, 85, -123, -40, 101, 10, 36, -44, -103,
		 -127, 118, 21, 97, 116, 20, -95, 90, 23, -95, -102, 26, -95, -54, 40, -107, 10, 80, -85, 74, 64, -84,
		 12, -76, -93, 73, 64, -93, 18, 113, -118, 36, -44, -100, -126, -118, 48, -85, 18, 101, -118, 36, -60,
		 -100, 65, -88, 28, -126, -119, 64, -84, 10, 48, -85, 18, 102, 6, -96, 114, 10, 40, -62, 80, 73, -106,
		 23, -127, -104, 26, -126, -119, 53, 39, 32, 94, 5, 72, 0},
		{2, 74, 58, 64, 4, 0, -71, 26, 106, 4, 32, 106, 6, -96, 114, 4, 32, -94, 80, 33, 4, -103, 105, 8, 26,
		 105, 8, 23, -127, 8, 23, -127, 120, 25, -127, 8, 26, -127, 8, 21, 73, 6, 19, -127, 8, 19, -127, 56, 21,
		 -127, 8, 23, -127, 8, 18, -127, 8, 18, -127, 8, 21, 65, 118, -88, -108, 18, 114, 4, 32, 106, 4, 32, 113,
		 36, 24, -94, 80, 33, 2, 80, 37, 2, -80, 33, 2, -16, 33, 4, -100, 65, -88, 16, -127, -56, 16, -127, 120,
		 16, -127, 120, 23, -127, -104, 16, -127, -88, 16, -127, 84, 18, 66, 14, 52, -44, 14, 64, -124, 18, 94,
		 4, 32, 85, 4, -112, 77, -92, -96, 78, 4, 32, 86, 4, 32, 93, 6, 80, 104, -128, 0},
		{2, 74, 58, 64, 4, 0, -61, 26, 74, 5, 88, 105, -89, 24, -94, 76, 73, -56, 16, -127, -88, 25, 105, 120,
		 16, -127, 120, 16, -127, -104, 26, 97, 34, 32, -28, 18, 74, 4, -32, 66, 8, 53, 2, 16, 73, 88, 23, 105,
		 40, 16, -126, 13, 64, -124, 18, 78, 5, 90, -125, -112, 57, 3, 112, 57, 4, -105, -126, 14, 64, -44, 14,
		 16, -124, 18, 106, 4, 32, 106, 4, 32, 114, 10, 36, -60, -103, 33, 40, 21, -127, 120, 16, -127, 120, 16,
		 -127, -104, 26, 97, 38, 32, -28, 18, 74, 4, -32, 85, -123, -104, 93, -124, -32, 94, 4, 32, 90, 5, -32,
		 102, 6, -104, 86, 6, -96, 66, 6, -96, 102, 6, -96, 113, -122, -96, 114, 5, -32, 101, -122, -120, 0},
		{2, 74, 58, 64, 4, 0, -93, 22, 94, 4, 32, 94, 4, 32, 94, 4, 32, 102, 6, -120, 66, 6, -104, 86, 4, 32,
		 -125, 80, 57, 2, 16, 73, 34, 16, -127, 120, 16, -127, 120, 16, -127, 120, 16, -127, -104, 26, 74, 14,
		 65, 37, 96, 102, 10, 36, -44, -103, 105, 82, 16, 97, -88, 26, -127, -88, 26, -127, -88, 23, -127, 8, 26,
		 106, -119, -64, -124, 10, -64, -69, 74, -80, -108, 8, 65, 38, -96, 114, 4, 32, 84, -124, 32, 86, 5, 96,
		 86, 5, 96, 86, 5, -32, 66, 6, 90, 105, -121, 32, -94, 76, 73, 116, 16, -127, -88, 25, -127, 120, 21,
		 -127, 114, 0, 0},
		{2, 74, 58, 64, 4, 0, -63, 22, 113, 38, -104, 113, -118, 42, -108, -100, 33, -124, 26, 65, 116, -107,
		 97, -58, 23, 65, 86, 32, -31, 18, 93, 4, -48, 69, -90, -102, -94, 108, 42, -44, -102, 105, 54, 21, -95,
		 -118, 21, 33, 8, 19, 65, 22, 32, -29, 77, 52, -29, 18, 93, -120, 56, -126, 16, 73, 58, 24, -95, -62, 26,
		 66, -120, -80, -101, 10, -76, -93, 74, -80, -119, 10, -76, -93, 74, -80, -102, 8, -95, 39, 26, 109, -89,
		 24, 78, 5, 96, 93, 4, 24, 113, -90, -38, 113, -123, -48, 77, 5, 88, -94, -84, 38, -62, 40, 73, -58, 26,
		 65, 82, 28, 98, -120, -80, -101, 10, -80, -69, 10, -96, -101, 8, -79, 39, 16, 106, 5, -32, 76, 0, 0}};
        sounds = new Sound[sequences.length];
        for (int i = 0; i < sounds.length; i++) 
	    { 
		// Type 1 is the tone-sequence format of the Nokia Sound class.
		sounds[i] = new Sound(sequences[i], 1); 
		sounds[i].setGain(199);
	    }
    }
	
	private void playScreenMusic() {
		if (screenState == 20) {
			switch (subState) {
				case 2:
				    {
						int choice = this.randomInt(5);

						// Loops until it hits a nonzero count, so at least one songProficiency entry
						// must be positive.
						while (this.songProficiency[choice] < 1) {
							choice = this.randomInt(5);
						}

						this.songIndex = choice;
						if (this.inTutorial) {
							this.playSound(0, -1, true);
						} else {
							this.playSound(choice + 1, 2, true);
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
					this.playSound(this.listCursor + this.listPage * 4 + 1, 2, true);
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
		// helpOffset serves as the scroll offset in pixels at 14 per line. The thumb moves one
		// pixel per line scrolled.
		g.fillRect(120, 24 + this.helpOffset / 14, 3, 33);
		g.setClip(5, 20, 111, 102);

		// draws at most seven lines starting at the scroll offset
		for (int line = this.helpOffset / 14; line < (this.helpOffset / 14 + 7 >= helpText.length ? helpText.length : this.helpOffset / 14 + 7); ++line) {
			g.drawString(helpText[line], 6, 22 + line * 14 - this.helpOffset, 20);
		}

	}

	private void helpPanelKey(int key) {
		// Keys 8 and 2 mirror down and up. The cap (length - 7) * 14 keeps a full seven-line page
		// visible at the bottom.
		if ((key == -2 || key == KEY_NUM8) && this.helpOffset < (helpText.length - 7) * 14) {
			this.helpOffset += 14;
		} else if ((key == -1 || key == KEY_NUM2) && this.helpOffset > 10) {
			this.helpOffset -= 14;
		} else if (key == -7) {
			this.setMenu(this.helpReturnMenu);
			this.playScreenMusic();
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
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Load error!");
		}

		return result;
	}

	public final void paintPlayer(Graphics g) {
		this.drawMap(g, this.walkerX, this.walkerY);
	}

	public final void paintCursor(Graphics g) {
		this.drawMap(g, this.stopX, this.stopY);
	}

	/**
	 * For negative dividends Java truncates toward zero, so the dividend is moved one nearer zero
	 * and one is subtracted. -17 / 16 gives -2, and the exact multiple -16 gives -1.
	 */
	public final int floorDiv(int dividend, int divisor) {
		if (dividend >= 0) {
			return dividend / divisor;
		} else {
			return (dividend + 1) / divisor - 1;
		}
	}

	/**
	 * True only on even grid nodes: x a multiple of cellWidth, y a multiple of cellHeight, and the
	 * grid indices summing to an even number. With 16 and 8, (32, 16) gives 2 + 2 = 4 and is a
	 * node, while (16, 16) gives 3 and is not.
	 */
	public final boolean isIntersection(int x, int y) {
		if (x % this.cellWidth == 0 && y % this.cellHeight == 0) {
			if (((x / this.cellWidth + y / this.cellHeight) & 1) != 0) {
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
		int gridX = x / this.cellWidth;
		int gridY = y / this.cellHeight;
		int cell = (gridY + gridX) / 2;
		if (this.isIntersection(x, y)) {
			return cell;
		} else {
			int snappedX = gridX * this.cellWidth;
			int snappedY = gridY * this.cellHeight;
			int restX = Math.abs(x % this.cellWidth);
			int restY = Math.abs(y % this.cellHeight);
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
					if (restY > (this.cellWidth - restX) / 2) {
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
		int gridX = x / this.cellWidth;
		int gridY = y / this.cellHeight;
		int cell = (gridY - gridX) / 2;
		if (this.isIntersection(x, y)) {
			return cell;
		} else {
			int snappedX = gridX * this.cellWidth;
			int snappedY = gridY * this.cellHeight;
			int restX = Math.abs(x % this.cellWidth);
			int restY = Math.abs(y % this.cellHeight);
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
					if (restY > (this.cellWidth - restX) / 2) {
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
		return (a - b) * this.cellWidth;
	}

	public final int isoToPixelY(int a, int b) {
		return (a + b) * this.cellHeight;
	}

	// tile kind is kept in the low six bits
	public final int getTile(int index) {
		return this.mapTiles[index] & 63;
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
			// The +4 and +12 shifts must match isWalkable and updatePosition, or the three disagree
			// on which tile is under a point.
			int gridX = x / this.cellWidth + 4;
			int gridY = y / this.cellHeight + 12;
			int snappedX = gridX * this.cellWidth;
			int snappedY = gridY * this.cellHeight;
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

	public final boolean isWalkable(int x, int y) {
		int gridX = x / this.cellWidth + 4;
		int gridY = y / this.cellHeight + 12;
		int snappedX = gridX * this.cellWidth;
		int snappedY = gridY * this.cellHeight;
		int column = this.sumCell(snappedX, snappedY);
		int row = this.diffCell(snappedX, snappedY);
		// Walkable means road: tile 15, or tiles 1 to 6 unless the cell type is 10. simulateRoute
		// can end only on such a tile.
		return this.getTile(row * this.mapWidth + column) == 15 || this.getTile(row * this.mapWidth + column) > 0 && this.getTile(row * this.mapWidth + column) < 7 && this.cellTypes[row * this.mapWidth + column] != 10;
	}

	public final void updatePosition() {
		this.gridColumn = this.walkerX / this.cellWidth + 4;
		this.gridRow = this.walkerY / this.cellHeight + 12;
		this.nodeX = this.gridColumn * this.cellWidth;
		this.nodeY = this.gridRow * this.cellHeight;
		this.cellX = this.sumCell(this.nodeX, this.nodeY);
		this.cellY = this.diffCell(this.nodeX, this.nodeY);
		// Turns and cell events apply only when the position sits exactly on a grid node.
		if (this.walkerX % 16 == 0 && this.walkerY % 8 == 0) {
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
			// stepsLeft > 0 and not placeDeclined.
			if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] > 9 && this.cellTypes[this.cellY * this.mapWidth + this.cellX] < 15 && this.stepsLeft > 0 && this.cellTypes[this.cellY * this.mapWidth + this.cellX] != 13 && !this.placeDeclined) {
				this.eventSlot = -1;
				this.eventVariant = -1;
				this.started = false;
				if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 12) {
					this.screenStep = 0;
					subState = 8;
				} else if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 11) {
					this.screenStep = 0;
					subState = 10;
				} else if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 14) {
					this.screenStep = 0;
					subState = 11;
				} else if (this.cellTypes[this.cellY * this.mapWidth + this.cellX] == 10) {
					this.screenStep = 0;
					subState = 9;
				}
			}
		}

	}

	public final void paintWalker(Graphics g) {
		switch (this.direction) {
			case 0:
				if (this.rideBought) {
					g.setClip(38, 79, 32, 21);
					// 8192 is DirectGraphics.FLIP_HORIZONTAL. Directions 2 and 3 reuse the sprite
					// rows of 0 and 1 mirrored.
					this.directGraphics.drawImage(images[2], 38, 79, 0, 8192);
				} else {
					switch (this.walkFrames[this.frame]) {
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
				if (this.rideBought) {
					g.setClip(38, 79, 32, 21);
					g.drawImage(images[2], 38, 79, 0);
				} else {
					switch (this.walkFrames[this.frame]) {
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
				if (this.rideBought) {
					g.setClip(38, 79, 32, 21);
					this.directGraphics.drawImage(images[2], 7, 79, 0, 8192);
				} else {
					switch (this.mirroredWalkFrames[this.frame]) {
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
				if (this.rideBought) {
					g.setClip(38, 79, 16, 21);
					g.drawImage(images[2], 7, 79, 0);
				} else {
					switch (this.mirroredWalkFrames[this.frame]) {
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
		if (this.stepsLeft > 0 || this.warping) {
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
			// Each shape snaps to a grid of its own size: the 16-pixel dot to 8 places of 16 across
			// the screen, the 32-pixel shapes to 4 places of 32. The three shapes move on
			// different periods (8, 10 and 9 frames).
			this.dotX = this.randomInt(8) << 4;
			this.dotY = this.randomInt(8) << 4;
		}

		g.fillArc(this.dotX, this.dotY, 16, 16, 0, 360);
		if (this.frameCount % 10 == 0) {
			this.ballX = this.randomInt(4) << 5;
			this.ballY = this.randomInt(4) << 5;
		}

		g.fillArc(this.ballX, this.ballY, 32, 32, 0, 360);
		if (this.frameCount % 9 == 0) {
			this.ghostX = this.randomInt(4) << 5;
			this.ghostY = this.randomInt(4) << 5;
		}

		g.fillArc(this.ghostX, this.ghostY, 32, 32, 0, 360);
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

	public final void paintDialog(Graphics g, boolean firstSelected, boolean highlight, boolean showButtons, String text) {
		g.setColor(238, 77, 155);
		g.fillRoundRect(5, 35, 116, 60, 5, 5);
		g.setColor(183, 60, 98);
		g.fillRoundRect(11, 38, 104, 50, 5, 5);
		g.setColor(0);
		g.drawRoundRect(11, 38, 104, 50, 5, 5);
		if (showButtons) {
			this.drawButtons(g, firstSelected, highlight, 11, 90, 80, 90);
		}

		this.drawWrappedText(g, text, 13, 40, 102, 48, 16777215);
	}


    /**
     * Both buttons are drawn plain first. When highlight is true, exactly one is highlighted: the
     * first if firstSelected, otherwise the second. When it is false, neither is highlighted.
     */
    public final void drawButtons(Graphics g, boolean firstSelected, boolean highlight, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, 128, 128);
        g.setColor(106, 131, 134);
        g.fillRect(x1, y1, 34, 27);
        g.fillRect(x2, y2, 34, 27);
        g.setColor(80, 115, 119);
        g.drawRect(x1, y1, 34, 27);
        g.drawRect(x2, y2, 34, 27);
        if (highlight && firstSelected) {
            g.setColor(22, 204, 255);
            g.fillRect(x1, y1, 34, 27);
            g.setColor(80, 115, 119);
            g.drawRect(x1, y1, 34, 27);
        } else if (highlight) {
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
            singer.render(g, 64, 15 + spriteBaseY, 0);
        }
        g.setClip(0, 0, 128, 128);

        g.setColor(245, 153, 177);
        g.fillRect(0, 84, 128, 44);
    }

    /**
     * This method has side effects. While canAct is true, each repaint rerolls dice. Once canAct
     * is false, each repaint counts toward rollCount. On the 10th such repaint the roll is
     * committed to stepsLeft and canSchedule turns off.
     */
    public final void drawCalendar(Graphics g) {
        g.setClip(0, 0, 128, 128);
        g.setColor(0xffff00);

        g.fillRoundRect(4, 3, 124, 19, 10, 10);
        g.setColor(0xffffff);
        for (byte i = 0; i < 3; i++) {
            // Each pass insets the rounded border by one more pixel, so three passes give a 3px
            // frame inside the filled box.
            g.drawRoundRect(4 + i, 3 + i, 124 - (i << 1), 19 - (i << 1), 10 - i, 10 - i);
        }
        g.setColor(0);
        // Weekday must stay in 0..6 to index weekdayNames.
        g.drawString(String.valueOf(month) + " 月 " + String.valueOf(day) + " 日 星期 " + weekdayNames[weekday], 64, 7, Graphics.HCENTER | Graphics.TOP);

        if (canSchedule) {
            g.setColor(255, 206, 227);
            g.fillArc(29, 45, 70, 70, 0, 360);
            g.setColor(210, 63, 125);
            for (byte j = 0; j < 3; j++) {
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
            for (byte k = 0; k < 2; k++) {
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
                // bonus 2 gives stepsLeft 12. With no bonus, stepsLeft is the plain roll.
                if (bonus > 0) {
                    stepsLeft = dice * (bonus + 1);
                    bonus = 0;
                } else {
                    stepsLeft = dice;
                }
            }
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * The lane count is stored in laneCount, and advanceNotes uses it to pick new keys. At
     * least one drawLanes call must come before advanceNotes(true).
     */
    private void drawLanes(Graphics g, int laneCount) {
        this.laneCount = laneCount;
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        singer.render(g, 100, 60 + spriteBaseY, 0);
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
        g.drawLine(0, beatLineY, 80, beatLineY);
        for (byte b = 0; b < 3; b++) {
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
            for (byte b = 0; b < 2; b++) {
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
        for (byte b = 0; b < 8; b++) {
            switch (noteKeys[b]) {
                case 0:
                    noteSlots[b][0] = 0;
                    break;

                case 1:
                    noteSlots[b][0] = 1;
                    if (noteSlots[b][1] > 0) {
                        // When slot 0 hits, its lane is lit for one frame and the burst image is
                        // drawn in place of the note. hitEffect is cleared so the effect lasts a
                        // single frame.
                        if (noteHit && b == 0 && hitEffect) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0x00e2f6);
                            g.fillRect(2, 0, 12, 128);
                            g.setClip(-6, noteSlots[b][1] - 9, 28, 30);
                            g.drawImage(images[7], -6, noteSlots[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            hitEffect = false;
                            break;
                        } else if (noteHit && b == 0 && noteSlots[b][1] >= 112) {
                            break;
                        }
                        g.setClip(1, noteSlots[b][1], 14, 12);
                        g.setColor(17, 225, 244);
                        g.fillArc(1, noteSlots[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 2:
                    noteSlots[b][0] = 33;
                    if (noteSlots[b][1] > 0) {
                        if (noteHit && b == 0 && hitEffect) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xffff00);
                            g.fillRect((1 << 5) + 2, 0, 12, 128);
                            g.setClip((1 << 5) - 6, noteSlots[b][1] - 9, 28, 30);
                            g.drawImage(images[7], (1 << 5) - 6, noteSlots[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            hitEffect = false;
                            break;
                        } else if (noteHit && b == 0 && noteSlots[b][1] >= 112) {
                            break;
                        }
                        g.setClip((1 << 5) + 1, noteSlots[b][1], 14, 12);
                        g.setColor(254, 215, 6);
                        g.fillArc((1 << 5) + 1, noteSlots[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 3:
                    noteSlots[b][0] = 65;
                    if (noteSlots[b][1] > 0) {
                        if (noteHit && b == 0 && hitEffect) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xf800f1);
                            g.fillRect((2 << 5) + 2, 0, 12, 128);
                            g.setClip((2 << 5) - 6, noteSlots[b][1] - 9, 28, 30);
                            g.drawImage(images[7], (2 << 5) - 6, noteSlots[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            hitEffect = false;
                            break;
                        } else if (noteHit && b == 0 && noteSlots[b][1] >= 112) {
                            break;
                        }
                        g.setClip((2 << 5) + 1, noteSlots[b][1], 14, 12);
                        g.setColor(209, 17, 244);
                        g.fillArc((2 << 5) + 1, noteSlots[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 4:
                    noteSlots[b][0] = 17;
                    if (noteSlots[b][1] > 0) {
                        if (noteHit && b == 0 && hitEffect) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0xff0028);
                            g.fillRect(18, 0, 12, 128);
                            g.setClip(10, noteSlots[b][1] - 9, 28, 30);
                            g.drawImage(images[7], 10, noteSlots[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            hitEffect = false;
                            break;
                        } else if (noteHit && b == 0 && noteSlots[b][1] >= 112) {
                            break;
                        }
                        g.setClip(17, noteSlots[b][1], 14, 12);
                        g.setColor(254, 6, 45);
                        g.fillArc(17, noteSlots[b][1], 14, 12, 0, 360);
                    }
                    break;
                case 5:
                    noteSlots[b][0] = (1 << 5) + 17;
                    if (noteSlots[b][1] > 0) {
                        if (noteHit && b == 0 && hitEffect) {
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0x29ff00);
                            g.fillRect(50, 0, 12, 128);
                            g.setClip(42, noteSlots[b][1] - 9, 28, 30);
                            g.drawImage(images[7], 42, noteSlots[b][1] - 9, Graphics.LEFT | Graphics.TOP);
                            hitEffect = false;
                            break;
                        } else if (noteHit && b == 0 && noteSlots[b][1] >= 112) {
                            break;
                        }
                        g.setClip(49, noteSlots[b][1], 14, 12);
                        g.setColor(52, 244, 17);
                        g.fillArc(49, noteSlots[b][1], 14, 12, 0, 360);
                    }
                    break;
            }
            // The queue is shifted only after slot 7 is drawn, so this frame's loop never sees
            // half-shifted arrays. Nothing shifts while slot 0 is empty, since noteSlots[0][0] is 0
            // only for key 0. forceAdvance keeps new notes coming no matter what the score is.
            if (forceAdvance && noteHit && b == 7 && noteSlots[0][0] != 0) {
                advanceNotes(true);
                noteHit = false;
            } else if (noteHit && b == 7 && noteSlots[0][0] != 0) {
                // Once the score reaches the limit (150 when subState is 2, otherwise 650), no
                // new notes are queued and the track drains.
                if (subState == 2) {
                    if (timer < 150) {
                        advanceNotes(true);
                    } else {
                        advanceNotes(false);
                    }
                } else if (timer < 650) {
                    advanceNotes(true);
                } else {
                    advanceNotes(false);
                }
                noteHit = false;
            }
        }

        g.setClip(0, 0, 128, 128);
    }


    /**
     * This shifts every slot one place toward slot 0, y values first and then keys. Slot 7
     * restarts at y 0, which keeps it hidden until its y is set.
     */
    public final void advanceNotes(boolean continueGame) {
        for (byte column = 0; column < 8; column++) {

            if (column < 7) {
                noteSlots[column][1] = noteSlots[column + 1][1];
            } else {
                noteSlots[column][1] = 0;
            }
        }
        for (byte column = 0; column < 8; column++) {
            if (column < 7) {
                noteKeys[column] = noteKeys[column + 1];
            } else if (continueGame) {
                // In five-lane mode, a new note is never queued right behind another note, so an
                // empty slot always follows a filled one. In three-lane mode no empty slots are
                // generated.
                if (noteKeys[column - 1] != 0 && laneCount == 5) {
                    noteKeys[column] = 0;
                } else {
                    noteKeys[column] = (byte) (randomInt(laneCount) + 1);
                }
            } else {
                noteKeys[column] = 0;
            }
        }
    }


    /**
     * The first argument selects the background layout in drawBackground (8, 9 or any other
     * value). The second is how many drawBackground calls the flash lasts.
     */
    public final void setBackground(int layout, int flashLength) {
        this.backgroundLayout = layout;
        this.flashTimer = flashLength;
    }


    /**
     * This uses up one flash tick per call, after drawing, so the flash length is counted in
     * repaints. The flash shows only on even frameCount values, which this method never changes.
     */
    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 128);
        // images[6] is a strip of tiles. Each 16px grid cell clips to one tile width and shifts
        // the strip left so the wanted tile lands in the clip. For example, an offset of -36 with
        // width 13 shows strip columns 36..48.
        switch (backgroundLayout) {
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, 128, 84);
                if (frameCount % 2 == 0 && flashTimer > 0) {
                    for (byte i = 0; i < 5; i++) {
                        for (byte j = 0; j < 8; j++) {
                            g.setClip(j << 4, (i << 4) + 2, 11, 10);
                            g.drawImage(images[6], (j << 4) - 24 + 1, (i << 4) + 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    for (byte i = 0; i < 5; i++) {
                        for (byte j = 0; j < 8; j++) {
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
                    for (byte i = 0; i < 5; i++) {
                        for (byte j = 0; j < 8; j++) {
                            g.setClip(j << 4, (i << 4) + 2, 12, 11);
                            g.drawImage(images[6], (j << 4) - 12, (i << 4) + 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    for (byte i = 0; i < 5; i++) {
                        for (byte j = 0; j < 8; j++) {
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
                for (byte i = 0; i < 2; i++) {
                    for (byte j = 0; j < 8; j++) {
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
        if (flashTimer > 0) {
            flashTimer--;
        }
        g.setClip(0, 0, 128, 128);
    }

    private void loadTalk() {
        try {
            this.input = new DataInputStream(this.getClass().getResourceAsStream("/talk.txt"));
            this.input.skip(2);
            int i = 0;
            StringBuffer buffer = new StringBuffer();
            while (i < this.chatText.length) {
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
                this.chatText[i] = buffer.toString();
                ++i;
            }
            this.input.close();
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void drawPuzzle(Graphics g, String title, byte[] pool, byte result) {
        int row;
        int col;
        int shuffle;
        byte shown;
        byte letter;
        byte slot;
        byte[] digits = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9};
        byte swapA = 0;
        byte swapB = 0;
        g.setClip(0, 0, 128, 128);
        g.setColor(238, 77, 155);
        g.fillRect(0, 0, 128, 128);
        switch (result) {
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
        for (row = 0; row < this.squaresLeft; ++row) {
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
                        directGraphics.drawImage(images[5], 33 + col * 21 - 20, 19 + row * 21 - 7, 0, 16384);
                    }
                }
            }
            break;
            case 6: {
                for (row = 0; row < 3; ++row) {
                    for (col = 0; col < 3; ++col) {
                        shown = 0;
                        g.setClip(33 + col * 21, 14 + row * 21, 20, 20);
                        g.drawImage(images[5], 33 + col * 21, 14 + row * 21, 0);
                        for (letter = 0; letter < pool.length; ++letter) {
                            if (pool[letter] != col + row * 3 + 1) continue;
                            g.setClip(0, 0, 128, 128);
                            g.setColor(0);
                            g.drawString("" + title.charAt(letter), 35 + col * 21, 16 + row * 21, 0);
                            shown = 1;
                            break;
                        }
                        if (shown != 0) continue;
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
            if (this.inTutorial) {
                this.puzzleSong = 0;
            } else {
                switch (this.puzzleRound) {
                    case 0: {
                        this.puzzleSong = this.randomInt(12);
                        break;
                    }
                    case 1: {
                        this.puzzleSong = this.randomInt(22) + 12;
                        break;
                    }
                    case 2: {
                        this.puzzleSong = this.randomInt(27) + 34;
                    }
                    default: {
                        break;
                    }
                }
            }
            this.slotCount = this.puzzleSong < 12 ? 3 : (this.puzzleSong < 34 ? 4 : (this.puzzleSong < 61 ? 5 : 6));
            this.digitPool = new byte[this.slotCount];
            this.undoList = new byte[this.slotCount][2];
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
        if (result > 0) {
            ++this.animStep;
        }
        if (this.animStep == 16) {
            this.animStep = 0;
            this.matchResult = 0;
            this.inputPos = 0;
            if (!this.inTutorial) {
                ++this.puzzleRound;
            } else if (this.puzzlesSolved > 0) {
                ++this.screenStep;
                this.subState = 4;
            }
            this.inputChars = null;
            this.charOffsets = null;
        }
        if (this.puzzleRound == 3) {
            --this.screenStep;
            this.chosenOption = true;
            if (this.puzzlesSolved > 1) {
                this.singer.setAnimation(1, true);
            } else {
                this.singer.setAnimation(2, true);
            }
        }
        if (this.puzzleTicks < 10) {
            ++this.puzzleTicks;
        } else {
            this.puzzleTicks = 0;
            if (!(this.animStep != 6 || this.inTutorial)) {
                --this.squaresLeft;
            }
            if (this.squaresLeft <= 0) {
                --this.screenStep;
                this.chosenOption = true;
                if (this.puzzlesSolved > 1) {
                    this.singer.setAnimation(1, true);
                } else {
                    this.singer.setAnimation(2, true);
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
            this.undoList[this.inputPos][0] = (byte) slot;
            this.undoList[this.inputPos][1] = this.digitPool[slot - 1];
            this.digitPool[slot - 1] = 0;
            this.inputChars[this.inputPos] = this.songNames[this.puzzleSong].charAt(slot - 1);
            ++this.inputPos;
            if (this.inputPos == this.slotCount) {
                String word = "";
                for (int b = 0; b < this.inputChars.length; ++b) {
                    word = word + this.inputChars[b];
                }
                if (this.songNames[this.puzzleSong].equals(word)) {
                    this.matchResult = 1;
                    ++this.puzzlesSolved;
                } else {
                    this.matchResult = 2;
                }
            }
        }
    }

    public final void drawMap(Graphics g, int sx, int sy) {
        int startX = floorDiv(sx, this.cellWidth);
        int startY = floorDiv(sy, this.cellHeight);
        int y = startY;
        while (y <= startY + 20) {
            for (int column = startX; column <= startX + 10; ++column) {
                int px = column * this.cellWidth;
                int py = y * this.cellHeight;
                int u = this.sumCell(px, py);
                int v = this.diffCell(px, py);
                // only screen cells on the diamond grid map to a tile
                if (u >= 0 && u <= this.mapWidth - 1 && v >= 0 && v <= this.mapHeight - 1 && ((column % 2 == 0) ? (y % 2 != 0) : (y % 2 == 0))) {
                    int drawX;
                    int drawY;
                    if (this.getTile(v * this.mapWidth + u) != 63) {
                        drawX = this.isoToPixelX(u, v) - sx;
                        drawY = this.isoToPixelY(u, v) - sy;
                        if (this.cellTypes[v * this.mapWidth + u] < 16 && this.cellTypes[v * this.mapWidth + u] > 0 && this.cellTypes[v * this.mapWidth + u] != 7) {
                            g.setClip(drawX - 16, drawY - 8, this.tileWidth, this.tileHeight);
                            g.drawImage(images[3], drawX - 16 - ((this.cellTypes[v * this.mapWidth + u] % 6 != 0 ? this.cellTypes[v * this.mapWidth + u] % 6 : 6) - 1) * this.tileWidth, drawY - 8 - ((this.cellTypes[v * this.mapWidth + u] % 6 != 0 ? (this.cellTypes[v * this.mapWidth + u] / 6) : (this.cellTypes[v * this.mapWidth + u] / 6 - 1)) << 4), 20);
                        } else if (this.getTile(v * this.mapWidth + u) < 33) {
                            if (this.getTile(v * this.mapWidth + u) != 17 && this.getTile(v * this.mapWidth + u) != 19) {
                                g.setClip(drawX - 16, drawY - 8, this.tileWidth, this.tileHeight);
                                g.drawImage(images[3], drawX - 16 - ((this.getTile(v * this.mapWidth + u) % 6 != 0 ? this.getTile(v * this.mapWidth + u) % 6 : 6) - 1) * this.tileWidth, drawY - 8 - ((this.getTile(v * this.mapWidth + u) % 6 != 0 ? (this.getTile(v * this.mapWidth + u) / 6) : (this.getTile(v * this.mapWidth + u) / 6 - 1)) << 4), 20);
                            } else {
                                g.setClip(drawX - 16, drawY - 8, this.tileWidth, this.tileHeight);
                                g.drawImage(images[3], drawX - 16 - 3 * this.tileWidth, drawY - 8 - 32, 20);
                            }
                        }
                    }
                    if (this.cellTypes[v * this.mapWidth + u] >= 20) {
                        drawX = this.isoToPixelX(u, v) - sx;
                        drawY = this.isoToPixelY(u, v) - sy;
                        switch (this.cellTypes[v * this.mapWidth + u]) {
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
                this.paintWalker(g);
            }
            ++y;
        }
        g.setClip(0, 0, 128, 128);
    }
}
