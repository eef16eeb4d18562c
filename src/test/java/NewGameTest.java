/*
 * Plays a new game from the name entry through the tutorial to the map. It then takes one turn and
 * a failed canvassing, goes back to the main menu and starts a second game to check nothing
 * carries over. Keys drive the name grid and the mini-games, while reflection sets dice and
 * subState to fix the walk and the game picked. assertStartingState checks that both games reach
 * the same map state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void nameEntryAndTutorialLeadToTheMapAndASecondGameStartsClean() throws Exception
    {
        Phone phone = Phone.start().fast(true);
        phone.toMainMenu();
        phone.startNewGame();
        // a fourth character replaces the third; 取消 clears the name
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        phone.waitUntil("three characters", () -> new String((char[]) phone.get("nameChars")).equals("李王刘"));
        // UP then RIGHT reaches 取消.
        phone.press(Phone.UP, Phone.RIGHT, Phone.FIRE);
        phone.waitUntil("the name cleared", () -> phone.i("nameLength") == 0);
        // These presses spell 刘张 and confirm it, as the check on playerName below shows.
        phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.UP, Phone.LEFT, Phone.FIRE);
        phone.playTutorial();
        assertEquals("刘张", phone.get("playerName"));
        assertStartingState(phone);
        String[] talk = (String[]) phone.get("chatText");
        // The talk text has the player's name put into it.
        assertEquals("刘张在路上遇到一群歌迷。", talk[0]);

        // play one turn: three steps to the shop, which is declined, so the clock moves
        phone.press(Phone.FIRE);
        // canAct goes false once the dice stops; setting dice in that window fixes the number of
        // steps.
        phone.waitUntil("the dice to stop", () -> !phone.b("canAct"));
        phone.set("dice", 3);
        phone.waitUntil("the shop's prompt", () -> phone.sub() == 8);
        phone.press(Phone.RIGHT, Phone.FIRE);
        // Declining the shop moves the clock from 6 to 9.
        phone.waitUntil("the clock", () -> phone.i("hourOfDay") == 9);
        // This support of 3 must not survive into the second game.
        phone.set("smsSupport", 3);

        // one step on, canvassing: the puzzle's bar runs out with one character entered
        phone.roll(1);
        phone.waitUntil("canvassing's prompt", () -> phone.sub() == 2 || phone.sub() == 52);
        phone.set("subState", (byte) 52);
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the puzzle's letters", () -> phone.i("animStep") == 6 && phone.get("digitPool") != null);
        // Only the first digit of the pool is entered, so the title stays unsolved.
        phone.press(Phone.digit(((byte[]) phone.get("digitPool"))[0]));
        phone.waitUntil("one character entered", () -> phone.i("inputPos") == 1);
        phone.waitUntil("the bar to run out", () -> phone.b("chosenOption"));
        // The failed puzzle moves the clock on to 12.
        phone.waitUntil("the clock", () -> phone.i("hourOfDay") == 12);

        // pause menu, main menu, new game
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("the pause menu", () -> phone.screen() == 15 && phone.i("menuIndex") == 1);
        // Entry 4 of the pause menu leads to the main menu.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitUntil("the main menu", () -> phone.i("menuIndex") == 0);
        phone.startNewGame();
        phone.press(Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.LEFT, Phone.FIRE);
        // the tutorial's puzzle is song 0 with nothing entered
        phone.waitUntil("the tutorial's letters", () -> phone.sub() == 52 && phone.i("animStep") == 6);
        // An empty input here shows that the first game's partial entry was cleared.
        assertEquals(0, phone.i("puzzleSong"));
        assertEquals(0, phone.i("inputPos"));
        assertEquals("\0\0\0", new String((char[]) phone.get("inputChars")));
        phone.playTutorial();
        assertStartingState(phone);
    }

    /**
     * A new game's state on the map after the tutorial: day 1, hour 6, stats 50/1000/100/50 and no
     * SMS support. The walker is at (-64, 320), which by putOn's formula is cell (26, 26).
     */
    private static void assertStartingState(Phone phone)
    {
        assertEquals(0, phone.sub());
        assertArrayEquals(new int[] {50, 1000, 100, 50}, (int[]) phone.get("stats"));
        assertEquals(1, phone.i("day"));
        assertEquals(6, phone.i("hourOfDay"));
        assertEquals(-64, phone.i("walkerX"));
        assertEquals(320, phone.i("walkerY"));
        assertEquals(0, phone.i("smsSupport"));
    }
}
