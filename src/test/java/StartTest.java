/*
 * Starts the MIDlet from scratch and checks that the starting screens lead to the main menu with
 * sound on. It then checks what was loaded: every image, a single sprite sheet, the song names,
 * the map tables, the hospital image and the talk text.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class StartTest
{
    @Test
    public void startsThroughTheSplashAndLoadingToTheMainMenu() throws Exception
    {
        Phone phone = Phone.start();
        // Screen 5 comes before toMainMenu's sound prompt.
        phone.waitUntil("the starfield with the loading bar", () -> phone.screen() == 5);
        phone.toMainMenu();
        assertTrue(phone.b("soundEnabled"));
        assertEquals(0, phone.i("menuIndex"));

        Object[] images = GameCanvas.images;
        for (Object image : images)
        {
            assertNotNull(image);
        }
        assertEquals(1, GameCanvas.spriteSheets.length);
        // the sprite loads the same from a stream that hands over one byte a read
        DataInputStream bytewise = new DataInputStream(new FilterInputStream(GameCanvas.class.getResourceAsStream("/face.bin"))
        {
            public int read(byte[] b, int off, int len) throws IOException
            {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        // The leading unsigned short is read off first, ahead of the sheet data.
        bytewise.readUnsignedShort();
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(bytewise);
        assertArrayEquals(GameCanvas.spriteSheets[0].partFlipData, sheet.partFlipData);
        assertArrayEquals(GameCanvas.spriteSheets[0].sequenceFrames, sheet.sequenceFrames);
        assertArrayEquals(GameCanvas.spriteSheets[0].sequenceOffsets, sheet.sequenceOffsets);
        String[] titles = (String[]) phone.get("songNames");
        // Song 0's title has three characters and song 77's has six.
        assertEquals(3, titles[0].length());
        assertEquals(6, titles[77].length());
        byte[] cells = (byte[]) phone.get("cellTypes");
        byte[] tiles = (byte[]) phone.get("mapTiles");
        // The map tables are indexed as a*58+b, and & 63 keeps a tile's low six bits.
        assertEquals(15, tiles[26 * 58 + 26] & 63);
        assertEquals(12, cells[26 * 58 + 23]);
        assertNotNull(phone.get("hospitalImage"));

        // talk.txt is read when a game starts; read it the same way here
        java.lang.reflect.Method loadTalk = GameCanvas.class.getDeclaredMethod("loadTalk");
        loadTalk.setAccessible(true);
        loadTalk.invoke(phone.canvas);
        String[] talk = (String[]) phone.get("chatText");
        // Entries 0 and 128 are both non-empty, so at least 129 entries were read.
        assertTrue(talk[0].length() > 0);
        assertTrue(talk[128].length() > 0);
    }
}
