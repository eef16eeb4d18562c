/*
 * Walks the menu screens (screen 15) from both the main menu and the pause menu, which menuIndex
 * tells apart as 0 and 1. It checks that each screen returns to the menu it came from. open moves
 * the cursor from 0 with DOWN presses and back uses the right soft key. helpAndAbout checks that
 * help scrolls in steps of 14 and that about turns its pages 9 lines at a time. The test ends by
 * choosing exit and waiting for the current MIDlet to change.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest
{
    /** Opens entry n of the menu shown (the cursor is at 0) and waits for screen. */
    private static void open(Phone phone, int n, int screen) throws Exception
    {
        // The cursor starts at 0, so n DOWN presses land on entry n.
        for (int k = 0; k < n; k++)
        {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitUntil("screen " + screen, () -> phone.screen() == screen);
    }

    /** The right soft key goes back to the given menu. */
    private static void back(Phone phone, int menu) throws Exception
    {
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("menu " + menu, () -> phone.screen() == 15 && phone.i("menuIndex") == menu);
    }

    /** The help panel scrolls and the about pages turn, then both go back to menu. */
    private static void helpAndAbout(Phone phone, int menu, int helpEntry) throws Exception
    {
        open(phone, helpEntry, 35);
        phone.press(Phone.DOWN, Phone.DOWN);
        // Two DOWN presses scroll help from 0 to 28, and one UP brings it back to 14.
        phone.waitUntil("the help scrolled", () -> phone.i("helpOffset") == 28);
        phone.press(Phone.UP);
        phone.waitUntil("the help scrolled back", () -> phone.i("helpOffset") == 14);
        back(phone, menu);
        // About is the entry just after help.
        open(phone, helpEntry + 1, 40);
        phone.press(Phone.DOWN);
        phone.waitUntil("about's second page", () -> phone.i("aboutFirstLine") == 9);
        phone.press(Phone.UP);
        phone.waitUntil("about's first page", () -> phone.i("aboutFirstLine") == 0);
        back(phone, menu);
    }

    @Test
    public void everyMenuScreenGoesBackWhereItCameFromAndExitEndsTheMidlet() throws Exception
    {
        Phone phone = Phone.mainMenu();
        // sound: 关闭声音, then back without a change
        open(phone, 2, 15);
        // Entry 1 of the sound screen is 关闭声音, so soundEnabled ends false.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitUntil("the main menu", () -> phone.i("menuIndex") == 0);
        assertFalse(phone.b("soundEnabled"));
        open(phone, 2, 15);
        // Leaving by back keeps the setting as it was.
        back(phone, 0);
        assertFalse(phone.b("soundEnabled"));
        helpAndAbout(phone, 0, 3);

        // the pause menu, from the name entry
        phone.startNewGame();
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("the pause menu", () -> phone.i("menuIndex") == 1);
        open(phone, 1, 15);
        back(phone, 1);
        helpAndAbout(phone, 1, 2);
        // FIRE on the pause menu's first entry goes back to the name entry.
        phone.press(Phone.FIRE);
        phone.waitUntil("the game resumed", () -> phone.screen() == 20 && phone.sub() == 4);
        // The right soft key also leaves the pause menu for the game.
        phone.press(Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        phone.waitUntil("the game resumed", () -> phone.screen() == 20);
        phone.press(Phone.LEFT_SOFT);
        // Entry 4 of the pause menu leads to the main menu.
        open(phone, 4, 15);
        phone.waitUntil("the main menu", () -> phone.i("menuIndex") == 0);

        // exit
        Object game = MIDletBridge.getCurrentMIDlet();
        // UP from the first entry reaches the last one, exit.
        phone.press(Phone.UP, Phone.FIRE);
        phone.waitUntil("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
