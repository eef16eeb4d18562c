/*
 * Checks the map's paid places — shop, station, music school and hospital — on a new game. Most
 * tests put the walker beside the place with putOn, roll one step and confirm its prompt. Each
 * test sets the money it needs, buys through the place's list and checks money, stats and where
 * the walker ends. Each price is traced from the money before and after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PlacesTest
{
    private static final int U_PLUS_1 = 2;

    /** Walks one step onto the place before (u, v) and enters it with 确定. */
    private static Phone enter(int u, int v, int place) throws Exception
    {
        Phone phone = Phone.newGame();
        // Starting on (u-1, v), one step with direction U_PLUS_1 reaches the place's prompt.
        phone.putOn(u - 1, v, U_PLUS_1);
        phone.roll(1);
        phone.waitUntil("the place's prompt", () -> phone.sub() == place);
        phone.press(Phone.LEFT, Phone.FIRE);
        return phone;
    }

    @Test
    public void theShopSellsWhatTheMoneyCovers() throws Exception
    {
        Phone phone = Phone.newGame();
        // 250 money covers 维生素 at 200 but not 口红 at 300.
        phone.setStats(50, 250, 50, 50);
        // Three steps from the starting cell reach the shop.
        phone.roll(3);
        phone.waitUntil("the shop's prompt", () -> phone.sub() == 8);
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the item list", () -> phone.i("screenStep") == 20);
        // 口红 costs 300: 金钱不足, and 确定 only closes the dialog
        phone.press(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the dialog closed", () -> !phone.b("buyMode"));
        // The refused purchase leaves money at 250.
        assertEquals(250, phone.stat(1));
        // 维生素: health +10 for 200
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the map", () -> phone.sub() == 0);
        // 250 - 200 leaves 50, and health goes from 50 to 60.
        assertEquals(50, phone.stat(1));
        assertEquals(60, phone.stat(2));
        // Leaving the shop moves the clock from 6 to 9.
        phone.waitUntil("the clock", () -> phone.i("hourOfDay") == 9);
    }

    @Test
    public void theStationRidesToTheChosenStopForFiftyACell() throws Exception
    {
        Phone phone = enter(22, 28, 9);
        phone.setStats(50, 200, 100, 50);
        phone.waitUntil("the stops", () -> phone.i("screenStep") == 30);
        // from (23,28) to (27,28) is five cells: 250 is too much
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        phone.waitUntil("the fare", () -> phone.b("buyMode"));
        // Five cells at 50 each make 250, more than the 200 held, so confirming only closes the
        // dialog.
        assertEquals(250, phone.i("fare"));
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the dialog closed", () -> !phone.b("buyMode"));
        // off the road is refused; (25,28) is three cells
        phone.press(Phone.UP, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the ride", () -> phone.b("rideBought"));
        // Three cells cost 150, leaving 50 of the 200.
        assertEquals(50, phone.stat(1));
        phone.waitUntil("the music school at the stop", () -> phone.sub() == 10);
        // The ride ends on (25,28), where the music school's prompt comes up as sub-state 10.
        assertEquals("25,28", phone.cell());
    }

    @Test
    public void theMusicSchoolTeachesASongForItsNextLessonsPrice() throws Exception
    {
        Phone phone = enter(25, 28, 10);
        phone.setStats(50, 300, 100, 50);
        phone.waitUntil("the song list", () -> phone.i("screenStep") == 20);
        // 叛逆's first lesson is 2000: 金钱不足
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the dialog closed", () -> !phone.b("buyMode"));
        // 花裙子's first lesson is 200
        phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the map", () -> phone.sub() == 0);
        // The 200 lesson leaves 100. Entry 1's proficiency goes from 0 to 1, while entry 3's stays
        // 0.
        assertEquals(100, phone.stat(1));
        assertEquals(1, ((int[]) phone.get("songProficiency"))[1]);
        assertEquals(0, ((int[]) phone.get("songProficiency"))[3]);
    }

    @Test
    public void theHospitalRestoresHealthForItsTiersCost() throws Exception
    {
        Phone phone = Phone.newGame();
        phone.setStats(50, 500, 65, 50);
        phone.putOn(29, 28, U_PLUS_1);
        phone.roll(1);
        phone.waitUntil("the hospital's prompt", () -> phone.sub() == 11);
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the diagnosis", () -> phone.i("screenStep") == 40);
        // With health at 65, the diagnosis puts the cursor on tier 2.
        assertEquals(2, phone.i("listCursor"));
        // 600 for tier 2: with 500, 确定 does nothing
        phone.press(Phone.LEFT, Phone.FIRE);
        // Three frames give the refused confirm time to act; screenStep staying at 40 shows
        // nothing happened.
        phone.frames(3);
        assertEquals(40, phone.i("screenStep"));
        assertFalse(phone.b("buyMode"));
        phone.set("stats", new int[] {50, 700, 65, 50});
        // With 700, FIRE buys tier 2: 700 - 600 = 100, and health is restored to 100.
        phone.press(Phone.FIRE);
        phone.waitUntil("the map", () -> phone.sub() == 0);
        assertEquals(100, phone.stat(1));
        assertEquals(100, phone.stat(2));
    }
}
