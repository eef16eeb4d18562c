/*
 * Covers loading and saving through the menus, and the pause screen. The first test shows that
 * loading with no save starts a new game. It then saves a game with changed stats, songs and SMS
 * support from the pause menu, goes back to the main menu and loads the game again. The second
 * test shows that the pause screen (screen 45) holds the rhythm game's timer until the right soft
 * key is pressed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest
{
    @Test
    public void loadWithoutASaveStartsANewGameAndASavedGameLoadsAsItWas() throws Exception
    {
        Phone phone = Phone.mainMenu();
        // Entry 1 of the main menu loads; with no save it opens a new game's name entry.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitUntil("a new game's name entry", () -> phone.screen() == 20 && phone.sub() == 4);

        // newGame first leaves the name entry above by the pause menu.
        Phone game = Phone.newGame();
        game.setStats(70, 1200, 90, 60);
        game.set("smsSupport", 4);
        game.set("songProficiency", new int[] {4, 2, 0, 0, 0});
        game.roll(3);
        game.waitUntil("the shop's prompt", () -> game.sub() == 8);
        game.press(Phone.RIGHT, Phone.FIRE);
        game.waitUntil("the dice", () -> game.sub() == 0 && game.b("canSchedule") && game.b("canAct"));
        // the pause menu's last entry saves while the dice spins
        game.fast(false).press(Phone.LEFT_SOFT, Phone.UP, Phone.FIRE);
        // saveDelay goes above 0 while the message shows and counts back to 0.
        game.waitUntil("保存完毕", () -> game.i("saveDelay") > 0);
        game.fast(true).waitUntil("the message's end", () -> game.i("saveDelay") == 0);
        game.press(Phone.UP, Phone.FIRE);
        game.waitUntil("the main menu", () -> game.i("menuIndex") == 0 && game.stat(1) == 1000);

        game.press(Phone.DOWN, Phone.FIRE);
        game.waitUntil("the weekly hints", () -> game.screen() == 20 && game.sub() == 98);
        // The walker was saved on cell (23,26), heading in direction 3, after the three steps to
        // the shop.
        assertEquals("23,26", game.cell());
        assertEquals(3, game.i("direction"));
        assertArrayEquals(new int[] {70, 1200, 90, 60}, (int[]) game.get("stats"));
        assertArrayEquals(new int[] {4, 2, 0, 0, 0}, (int[]) game.get("songProficiency"));
        assertEquals(4, game.i("smsSupport"));
        // This is the default name that newGameToMap enters from the grid's first two characters.
        assertEquals("李王", game.get("playerName"));
        String[] talk = (String[]) game.get("chatText");
        assertEquals("李王在路上遇到一群歌迷。", talk[0]);
    }

    @Test
    public void thePauseScreenHoldsTheGameUntilTheRightSoftKey() throws Exception
    {
        Phone phone = Phone.newGame();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("the pause screen", () -> phone.screen() == 45);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitUntil("the map", () -> phone.screen() == 20);

        // in a mini-game nothing moves while paused
        phone.roll(1);
        phone.waitUntil("canvassing's prompt", () -> phone.sub() == 2 || phone.sub() == 52);
        phone.set("subState", (byte) 2);
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the notes", () -> phone.i("timer") > 0);
        // hideNotify is what the platform calls when the canvas is hidden; calling it directly
        // brings up the pause screen.
        phone.canvas.hideNotify();
        int timer = phone.i("timer");
        // Five frames of the game loop pass while the timer stays still.
        phone.frames(5);
        assertEquals(45, phone.screen());
        assertEquals(timer, phone.i("timer"));
        phone.press(Phone.RIGHT_SOFT);
        // The timer goes on past where it stopped, and the game is still the rhythm game.
        phone.waitUntil("the game going on", () -> phone.screen() == 20 && phone.i("timer") > timer);
        assertEquals(2, phone.sub());
    }
}
