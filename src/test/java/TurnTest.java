import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnTest
{
    /**
     * Six steps from the start: passing the shop asks, and 取消 walks on; the corner at (20,26)
     * turns the walk from u-1 to v+1, and its event always happens.
     */
    private static void toTheCornersEvent(Phone phone) throws Exception
    {
        phone.roll(6);
        phone.waitUntil("the shop passed on the way", () -> phone.sub() == 8);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitUntil("the event on the corner", () -> phone.sub() == 6);
    }

    @Test
    public void aTurnWalksTheDiceRoundTheCornerAndTheActivityMovesTheClock() throws Exception
    {
        Phone phone = Phone.newGame();
        // the map is drawn from the column under walkerX, -64 at the start
        assertEquals(-4, phone.canvas.floorDiv(phone.i("walkerX"), phone.i("cellWidth")));
        assertEquals(-5, phone.canvas.floorDiv(phone.i("walkerX") - 1, phone.i("cellWidth")));
        phone.set("hourOfDay", 15);
        toTheCornersEvent(phone);
        assertEquals("20,26", phone.cell());
        assertEquals(1, phone.i("direction"));
        assertEquals(1, phone.i("eventSlot"));
        phone.press(Phone.FIRE);
        phone.waitUntil("the next day", () -> phone.i("day") == 2);
        assertEquals(6, phone.i("hourOfDay"));
        assertEquals(1, phone.i("weekday"));
        phone.waitUntil("the dice", () -> phone.b("canSchedule"));

        phone.press(Phone.POUND);
        phone.waitUntil("the stats", () -> phone.sub() == 5);
        phone.press(Phone.POUND);
        phone.waitUntil("the map", () -> phone.sub() == 0);
    }

    @Test
    public void anEventAppliesItsChangesAndItsWalkOnFollowUp() throws Exception
    {
        Phone phone = Phone.newGame();
        toTheCornersEvent(phone);
        // slot 0's variant 13, as run() sets it: popularity -5, then walk on to a cell of type 9
        phone.set("eventSlot", 0);
        phone.set("eventVariant", 13);
        phone.set("eventCode", 5);
        phone.press(Phone.FIRE);
        phone.waitUntil("the walk on", () -> phone.b("warping"));
        assertArrayEquals(new int[] {45, 1000, 100, 50}, (int[]) phone.get("stats"));
        // (20,27) is canvassing, (20,28) the first cell of type 9, whose event follows
        phone.waitUntil("the next event", () -> phone.sub() == 6);
        assertEquals("20,28", phone.cell());
        assertEquals(2, phone.i("eventSlot"));

        // slot 0's variant 8 walks on to the cell of type 33, where the move ends
        phone.set("eventSlot", 0);
        phone.set("eventVariant", 8);
        phone.set("eventCode", 3);
        phone.press(Phone.FIRE);
        phone.waitUntil("the dice after the walk", () -> phone.sub() == 0 && phone.b("canSchedule"));
        assertEquals("36,28", phone.cell());

        // slot 0's variant 17 takes a fifth of the money (code -3) and 10 health
        phone.setStats(45, 1000, 100, 50);
        phone.roll(3);
        phone.waitUntil("the event at (39,28)", () -> phone.sub() == 6);
        phone.set("eventSlot", 0);
        phone.set("eventVariant", 17);
        phone.set("eventCode", 0);
        phone.press(Phone.FIRE);
        phone.waitUntil("the dice after the event", () -> phone.sub() == 0 && phone.b("canSchedule"));
        assertArrayEquals(new int[] {45, 800, 90, 50}, (int[]) phone.get("stats"));
    }

    @Test
    public void theLostDayLeavesTheWalkerOnTheRoadHeadingOn() throws Exception
    {
        Phone phone = Phone.newGame();
        phone.set("stats", new int[] {50, 1000, 20, 50});
        toTheCornersEvent(phone);
        phone.set("eventSlot", 2);
        phone.set("eventVariant", 1);
        phone.press(Phone.FIRE);
        phone.waitUntil("the dice", () -> phone.sub() == 0 && phone.b("canSchedule"));
        assertEquals(2, phone.i("day"));
        assertEquals(40, ((int[]) phone.get("stats"))[2]);
        // the dice shows in run() before paint() works out the cell the walker was moved to
        phone.frames(1);
        assertEquals("38,28", phone.cell());
        phone.roll(1);
        phone.waitUntil("the next cell's event", () -> phone.sub() == 6);
        assertEquals("39,28", phone.cell());
    }

    @Test
    public void popularityOrHealthAtZeroEndsTheGame() throws Exception
    {
        Phone phone = Phone.newGame();
        phone.set("stats", new int[] {50, 1000, 0, 50});
        phone.waitUntil("the failure screen", () -> phone.sub() == 3 && phone.i("screenStep") == 40);
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("the main menu", () -> phone.screen() == 15 && phone.i("menuIndex") == 0);
        assertTrue(((int[]) phone.get("stats"))[2] == 100);
        phone.newGameToMap();
        phone.set("stats", new int[] {0, 1000, 100, 50});
        phone.waitUntil("the failure screen", () -> phone.sub() == 3);

        // a failed canvassing at popularity 5 ends the game; its spent turn is not the next game's
        Phone.newGame().set("stats", new int[] {5, 1000, 100, 50});
        phone.roll(1);
        phone.waitUntil("canvassing's prompt", () -> phone.sub() == 2 || phone.sub() == 52);
        phone.set("subState", (byte) 2);
        phone.press(Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the failure screen", () -> phone.sub() == 3);
        Phone.newGame().frames(3);
        assertEquals(6, phone.i("hourOfDay"));
    }

    @Test
    public void theFansReactOnceAbove100AndOnceAbove200() throws Exception
    {
        Phone phone = Phone.newGame();
        phone.setStats(150, 1000, 100, 50);
        phone.roll(1);
        phone.waitUntil("canvassing's prompt", () -> phone.sub() == 2 || phone.sub() == 52);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitUntil("the fans", () -> phone.sub() == 53);
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitUntil("the dice", () -> phone.sub() == 0 && phone.b("canSchedule"));

        phone.setStats(250, 1000, 100, 50);
        phone.roll(2);
        phone.waitUntil("the shop's prompt", () -> phone.sub() == 8);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitUntil("the fans again", () -> phone.sub() == 53);
        assertTrue(phone.b("frenzyShown"));
        phone.press(Phone.FIRE, Phone.FIRE);
        phone.waitUntil("the dice", () -> phone.sub() == 0 && phone.b("canSchedule"));

        // no third time
        phone.roll(1);
        phone.waitUntil("canvassing's prompt", () -> phone.sub() == 2 || phone.sub() == 52);
        phone.press(Phone.RIGHT, Phone.FIRE);
        phone.waitUntil("the clock", () -> phone.i("hourOfDay") == 15);
        phone.frames(3);
        assertEquals(0, phone.sub());
    }
}
