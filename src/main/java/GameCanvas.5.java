import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    public byte mode;
    private byte currentSound;
    private boolean soundEnabled;
    private int fanCount;
    private boolean gameStarted = false;
    private boolean gameOver = false;
    private boolean hasBonus = false;
    private boolean bonusUsed = false;
    private int level;
    private int health;
    private boolean keyLocked = false;
    private boolean showHint = false;
    private int buffTurns = -1;
    private int cursorY = -1;
    private boolean eventActive = false;
    private boolean eventDone = false;
    private int[] itemCounts = {4, 0, 0, 0, 0};
    private boolean dialogOpen = false;
    private boolean dialogDone = false;
    private int speed = 1;
    private int day = 1;
    private int weekday = 0;
    private boolean exitRequested = false;
    private boolean firstRun = true;
    private String playerName = "";
    public int minX = -64;
    public int maxY = 320;
    public byte direction = -1;
    private int[] limits = {50, 1000, 100, 50};
    private byte screenState;
    private byte menuCursor;
    private Image[] cursorImages = new Image[3];
    private byte loadTicks;
    private byte loadIndex;
    private byte scrollX;
    private int[] textMargins = {7, 110};
    private int[][] layerOffsets = new int[2][16];
    private byte delay = 8;
    private Sound[] sounds;
    private DataInputStream input;
    private RecordStore recordStore;
    private byte subState2;
    private byte menuIndex;
    private byte saveDelay;
    public int playVolume;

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
            int lastIdx = cursorImages.length - 1;
            
	    if (cursorImages[0] != null)
		gra.drawImage(cursorImages[0], 0, 20, 20); 

	    // Loading is spread over frames: tick 0 and tick 10 load the splash images, and tick 20
	    // prepares the starfield and switches to state 5. Each image is drawn on the call after it
	    // loads.
	    if (0 == loadTicks) cursorImages[0] = Image.createImage("/pre0.png");
	    else
		if (loadTicks == 10) cursorImages[0] = Image.createImage("/pre1.png");
	        else
		    if (loadTicks == 20) 
			{
			    // With three slots this loads "/pre2.png".
			    cursorImages[lastIdx] = Image.createImage("/pre" + lastIdx + ".png");
			    for (int i = 0; i < 12; i++)  
				{
				    layerOffsets[0][i] = (short) randomInt(128);
				    layerOffsets[1][i] = (short) randomInt(42);
				}
			    // the last four stars are redrawn until they land in the lower band
			    for (int i = 12; i < 16; i++) 
				{
				    layerOffsets[0][i] = (short) randomInt(128);
				    layerOffsets[1][i] = (short) randomInt(84);
				    // randomInt(84) gives 0 to 83, so the retry loop ends only with y in 64 to 83.
				    if (layerOffsets[1][i] < 64) i--; 
				} 
			    // Only the last image is kept, because the starfield screen draws it.
			    for (int i = 0; i < lastIdx; i++)
				cursorImages[i] = null;
			    screenState = 5; 
			}
	    loadTicks++;
        }
        catch (Exception e) {}
    }


// STARFIELD SCREEN

    private void drawStarfield(Graphics gra)
    {
        int lastIdx = cursorImages.length - 1;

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
		gra.drawImage(cursorImages[lastIdx], textMargins[0], 42, 0);
		for (int i = 0; i < 2; i++)
		    {
			gra.setColor(255 - i * 10, 255 - i * 10, 140 - i * 30);
			gra.drawLine(scrollX + i + textMargins[0], 42, scrollX + i + textMargins[0], 67);
			gra.drawLine(scrollX - i + textMargins[0], 42, scrollX - i + textMargins[0], 67);
		    }
		gra.drawImage(cursorImages[lastIdx], textMargins[0], 12, 0);
		// scrollX is a byte, so the sweep wraps around: 120 + 24 = 144 becomes -112.
		scrollX = (byte) (scrollX + 0x18);
	    }
	// The clip must be reset before the stars, or stars outside the title band would not show.
	gra.setClip(0, 0, 128, 128);
	gra.setColor(0x00FFFFFF);
	for (byte i = 0; i < 16; i++) 
	    drawStar(gra, layerOffsets[0][i], layerOffsets[1][i], 1);
        // Each frame one randomly chosen star is redrawn larger.
        byte midIdx = (byte) randomInt(16);
	drawStar(gra, layerOffsets[0][midIdx], layerOffsets[1][midIdx], 2);
	if (delay == 0)
	    {
		gra.setColor(0x00E4DC04);
		gra.drawRoundRect(13, 113, 101, 6, 4, 4);
		gra.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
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


    private static Random random = new Random();

    private int randomInt(int max)
    {
        // Shifting left then unsigned right by one clears the sign bit, so the result is 0 to
        // max-1; a max of zero or less returns 0.
        return (max > 0)? (random.nextInt()  << 1 >>> 1) % max: 0;
    }

    private void setMenu(byte menuLabel)
    {
        menuCursor = 0; 
	menuIndex = menuLabel;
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

        int r = 0x00FCFF00;
        int  g = 0x0015218F; 
	int b = 0x00FFFFFF;
        gra.setColor(r); 
	gra.fillArc(xStart, menuCursor * height, width, 25, 0, 360);
	gra.setColor(g); 
	gra.drawArc(xStart + 1, menuCursor * height + 1, width - 2, 23, 0, 360);
	gra.setColor(b); 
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
	int i; int j, k;
	g.setClip(0, 0, 128, 128); 
	i = 0;
	// Characters per line are width / 12 and lines are height / 16. Width 120 and height 48 give 3
	// lines of 10 characters. A width below 12 makes j zero and the modulo throws.
	j = width / 12; 
	k = height / 16;
	g.setColor(colour);																                    			                                        
	for (i = 0; i < Math.min(k, (s.length() % j == 0)? s.length() / j: s.length() / j + 1); i++)								   
	    g.drawString(s.substring(i * j, Math.min(i * j + j, s.length())), x, y + i * 15, Graphics.TOP | Graphics.LEFT);								    
    }


    private void resetGame()
    {
        resetState();
        subState2 = 4;
        screenState = 20;
        updateState();
    }

    
    /**
     * Fields are read in exactly the order and types saveGame2 writes them. Both methods must
     * change together.
     */
    private void loadGame2()
    {
	try
	    {
		byte[] data = null;
		recordStore = RecordStore.openRecordStore("singerStar", false);
		data = recordStore.getRecord(1);
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		input = new DataInputStream(stream);
		level = input.readShort();	
		speed = input.readShort();	
		day = input.readShort(); 
		weekday = input.readShort();
		minX = input.readShort(); 
		maxY = input.readShort(); 
		// direction is stored as a short and narrowed back to a byte.
		direction = (byte) input.readShort();	
		for (int i = 0; i < itemCounts.length; i++) 
		    itemCounts[i] = input.readShort();			       
		for (int i = 0; i < limits.length; i++) 
		    limits[i] = input.readShort();			       		       
		cursorY = input.readShort(); 
		buffTurns = input.readShort();
		playerName = input.readUTF();
		fanCount = input.readShort();
		hasBonus = input.readBoolean();
		bonusUsed = input.readBoolean();

		stream.close(); 
		input.close();
		recordStore.closeRecordStore();
		loadTalk();
		menuCursor = 0; 
		subState2 = 98; 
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
    private void saveGame2()
    {
        try
	    { 
		openRecordStore();
		byte[] b = null;
		DataOutputStream out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		(out = new DataOutputStream(bout)).writeShort(level);
		out.writeShort(speed); 
		out.writeShort(day);
		out.writeShort(weekday); 
		out.writeShort(minX); 
		out.writeShort(maxY); 
		out.writeShort(direction);
		// The record layout depends on itemCounts having 5 entries and limits having 4.
		for (int i = 0; i < itemCounts.length; i++) 
		    out.writeShort(itemCounts[i]);
		for (int i = 0; i < limits.length; i++) 
		    out.writeShort(limits[i]);
		out.writeShort(cursorY);
		out.writeShort(buffTurns);
		out.writeUTF(playerName);
		out.writeShort(fanCount);
		out.writeBoolean(hasBonus);
		out.writeBoolean(bonusUsed);
		b = bout.toByteArray();
		bout.close(); 
		out.close(); 
		recordStore = RecordStore.openRecordStore("singerStar", false);
		recordStore.setRecord(1, b, 0, b.length);
		recordStore.closeRecordStore(); 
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
        // The array length must match the number of sequences, 6.
        sounds = new Sound[6];
        for (int i = 0; i < sounds.length; i++) 
	    { 
		// Type 1 is the tone-sequence format of the Nokia Sound class.
		sounds[i] = new Sound(sequences[i], 1); 
		sounds[i].setGain(199);
	    }
    }

}
