import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public byte mode;

    private byte phase;
    
    private int timer;

    private boolean autoRoll = false;

    private boolean waiting = false;

    private boolean aiming = false;

    private boolean hasBonus = false;

    private boolean bonusUsed = false;

    private Image arrowImage;
    
    // 从 /songName.txt 读入的 78 行文本
    private String[] helpLines = new String[78];

    private int flashTimer = 3;
    
    private int pixelX;
    private int level;
    
    private int bestCombo;

    private int[] playerMoney = new int[5];
    
    private int cameraX;

    private boolean animating = false;
 
    private boolean effectShown = false;

    private int buffTurns = -1;
   
    private int cursorY = -1;
    
    private int cursorX;
    
    private int bonus;
    
    private int eventCode;
    
    private boolean ended = false;
    
    private boolean inShop = false;
    
    private int[] itemCounts = {4,0,0,0,0};
    
    private boolean buyMode = false;

    private boolean chosenOption = false;
    
    private int speed = 1;
    
    private int day = 1;
    
    private int weekday = 0;
    
    private int hourOfDay = 6;

    public int activeIndex = -1;

    private boolean dirty = false;

    private int animFrame;
        
    private boolean hasSave = false;

    private boolean answerReady = false;

    private char[] codeBuffer = new char[3];
    
    private String playerName = "";
    
    private byte codeLength;
    
    private byte cursorRow;
    
    private byte colIndex;
    
    private boolean active = true;

	public AnimatedSprite renderer;
	
    public static SpriteSheet[] songs;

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
    public int mapHeight = 58;
    public byte direction = -1;
    private Image logoImage; 
    private int[] limits = {50,1000,100,50};
    public Game game;
    private Thread gameThread;
    
    private byte screenState;
    
    public static Image[] images;
    
    private byte loadIndex;
  
	private byte delay = 8;
	private DataInputStream input;
    
    private byte previousState;

    private static final String[] helpText = {"游戏介绍：","唱响女生新时代选秀","节目又开始了，一星","期一场比赛，共１０","场。历年的比赛让主","角了解到，不光要唱","的好，人气也非常重","要，所以主角要在不","参加比赛的时间奔走","各地为自己拉票，以","便在每个星期的比赛","中取得更好的成绩成","为冠军，拉票的路上","有惊喜也有险恶。","","游戏中有商店，可以","购买补给物品，学校","可以花钱学习新的歌","曲，医院可以花钱恢","复健康，车站可以花","钱到地图上任意点，","","按键设置","５键或中间键掷筛子","根据点数自动走格子","左软键：呼出主菜单","数字５键或中间键：","决定选项。","右软键：返回上级菜","单。","方向键：选择选项。","＃号键查看当前状态","游戏采用回合制，","一天行动4次。","游戏只能在本方行动","未掷出骰子前保存。","","音乐游戏操作说明：","拉票和比赛均为音乐","游戏。","拉票３个键：蓝色　","黄色　紫色 对应","1，５，3键。","比赛５个键：蓝色　","黄色　紫色　红色　","绿色分别对应1，","５，3，4，6键。","当下落的物体和圆圈","重合时按键有效。","","拼字游戏说明：","按下对应的数字键，","拼出正确的歌名。","0键取消上一次选择","示例无线代理发行","发行商网站:","http://www.publ","isher.example","客服电话:","000-00000000","客服email:","support@publish","er.example","内容提供：","示例软件有限","公司","官方网站：","www.developer.","example","版本号： 1.0.0"};
   
    private byte direction1;

    public int playVolume;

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
	 * the map and songs, 7 the remaining data. The method ends by setting screen state 11.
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
                            this.songData[i * this.mapWidth + j] = this.input.readByte();
                        }
                    }
                    this.input.close();
                    this.logoImage = Image.createImage("/t0.png");
                    loadSongs(new DataInputStream(this.getClass().getResourceAsStream("/face.bin")));
                }
                else if(this.loadIndex == 7)
                {
                    // Shifting left by 5 multiplies by 32; for example, a value of 3 gives 96.
                    this.ballX = this.randomInt(4) << 5;
                    this.ballY = this.randomInt(4) << 5;
                    this.ghostX = this.randomInt(4) << 5;
                    this.dragDelta = this.randomInt(4) << 5;
                    this.dotX = this.randomInt(8) << 5;
                    this.dotY = this.randomInt(8) << 5;
                    this.renderer = new AnimatedSprite(0);
                    this.renderer.setAnimation(0,true);

                    // 读入文件，跳过开头的字节序标记
                    this.input = new DataInputStream(this.getClass().getResourceAsStream("/songName.txt"));
                    // readChar reads two bytes big-endian, so the file must be UTF-16 big-endian
                    // after its 2-byte header, with lines ending in "\r\n".
                    this.input.skip(2L);

                    StringBuffer sb = new StringBuffer();
                    i = 0;
                    // Exactly 78 lines are read. A missing line, or a last line without '\r',
                    // makes readChar throw an EOFException out of this method.
                    while(i < 78)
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
                        this.helpLines[i] = sb.toString();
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
        this.songData = new byte[3364];
        this.cellTypes = new byte[3364];
    }
    
    /**
     * 重置游戏状态。
     */
    private final void resetState()
    {
        this.waiting = false;
        this.timer = 0;   
        this.autoRoll = false;
        // A new array is created, and slot 0 starts at 4, as in the field initializer.
        this.itemCounts= new int[5];
        this.itemCounts[0] =4;
        this.hasBonus = false; 
        this.bonusUsed = false;
        this.cursorRow = 0;
        this.colIndex = 0;
        this.minX = -64;
        this.maxY = 320;  
        this.hasSave = false; 
        this.answerReady = false; 
        this.codeBuffer = new char[3];
        this.playerName = ""; 
        this.codeLength = 0; 
        this.direction = (byte)-1; 
        this.dirty = false;
        this.animFrame = 0;
        this.activeIndex = -1; 
        // The same values as the limits field initializer.
        this.limits[0] = 50;
        this.limits[1] = 1000;
        this.limits[2] = 100;
        this.limits[3] = 50;
        this.speed = 1; 
        this.day = 1; 
        this.weekday = 0;
        this.inShop = false; 
        this.cursorY = -1;
        this.buffTurns = -1;
        this.bonus = 0; this.eventCode = 0; 
        this.ended = false;
        this.cursorX = 0; 
        this.animating = false; 
        this.effectShown = false; 
        this.cameraX = 0;
        this.bestCombo = 0; 
        this.playerMoney = new int[5]; 
        this.level = 0; 
        this.hourOfDay = 6;
        this.flashTimer = 3;
        this.pixelX = 0;
        this.active = true;
    }
    
    /**
     * 从输入流读取精灵数据。
     *
     * @param input 输入流。
     */
    public final void loadSongs(DataInputStream input)
    {
        int count = 0;
        try
        {
        	 // The count is an unsigned 16-bit value, 0 to 65535.
        	 GameCanvas.songs = new SpriteSheet[count = input.readUnsignedShort()];
            for(int i = 0; i < count; ++i)
            {
            	GameCanvas.songs[i] = new SpriteSheet();
            	GameCanvas.songs[i].load(input);
            }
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
}
