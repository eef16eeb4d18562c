/*
 * Exercises the weekly contest that opens when the week ends: qualification by the level's
 * requirement, the performance, and its outcome. weekEnd builds a new game and overwrites level,
 * stats and smsSupport, then sets weekday to 6 and waits for the contest's prompt, sub-state 7.
 * The tests read qualified, then step through screenStep 20 (requirements), 40 (song list), 50
 * (notes) and 60 (result) by key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContestTest
{
    /** A new game whose week ends now, with the given level, stats and SMS support. */
    private static Phone weekEnd(int level, int popularity, int charm, int support) throws Exception
    {
        Phone phone = Phone.newGame();
        phone.set("level", level);
        phone.setStats(popularity, 1000, 100, charm);
        phone.set("smsSupport", support);
        phone.set("weekday", 6);
        // The prompt only shows once the game loop has run with the new weekday, hence the wait.
        phone.waitUntil("the contest's prompt", () -> phone.sub() == 7);
        return phone;
    }

    @Test
    public void aContestWonPaysAndRaisesTheLevel() throws Exception
    {
        Phone phone = weekEnd(0, 50, 50, 3);
        // Level 0 asks for 3 SMS support, which a support of 3 meets.
        assertTrue(phone.b("qualified"));
        phone.press(Phone.FIRE);
        phone.waitUntil("the requirements", () -> phone.i("screenStep") == 20);
        phone.press(Phone.FIRE);
        phone.waitUntil("the song list", () -> phone.i("screenStep") == 40);
        // 花裙子 is not learned: nothing to confirm; 荡秋千 is
        phone.press(Phone.DOWN, Phone.FIRE);
        assertFalse(phone.b("buyMode"));
        // UP goes back to the song the list opened on, which does open a confirmation; LEFT then
        // FIRE confirms it.
        phone.press(Phone.UP, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the notes", () -> phone.i("screenStep") == 50);
        // screenStep leaves 50 when the performance ends, which stops the loop.
        while (phone.i("screenStep") == 50)
        {
            phone.hitLeadNote();
        }
        // The win checked below rests on at least 20 squares being left.
        assertTrue(phone.i("squaresLeft") >= 20);
        phone.press(Phone.FIRE);
        phone.waitUntil("the weekly hints", () -> phone.sub() == 98);
        // Winning at level 0 raises the level to 1, takes money from 1000 to 2000 and moves the
        // day on to 2.
        assertEquals(1, phone.i("level"));
        assertEquals(2000, phone.stat(1));
        assertEquals(2, phone.i("day"));
    }

    @Test
    public void qualificationFollowsTheLevelsRequirement() throws Exception
    {
        // level 0: SMS support of 3 万
        assertFalse(weekEnd(0, 999, 999, 2).b("qualified"));
        // level 1: popularity 80
        assertTrue(weekEnd(1, 80, 0, 0).b("qualified"));
        // level 2: charm 95, popularity does not count
        assertFalse(weekEnd(2, 999, 94, 99).b("qualified"));
        // level 9: popularity and charm 550 together, and 55 万
        assertTrue(weekEnd(9, 300, 250, 55).b("qualified"));
        Phone phone = weekEnd(9, 300, 250, 54);
        // Support 54 is one short of the 55 asked at level 9, so the same stats fail.
        assertFalse(phone.b("qualified"));
        // not qualified: fire leads to the failure screen, its left soft key to the menu
        phone.press(Phone.FIRE);
        // Under sub-state 3, screenStep 40 is where the failure screen takes the soft key.
        phone.waitUntil("the failure screen", () -> phone.sub() == 3 && phone.i("screenStep") == 40);
        phone.press(Phone.LEFT_SOFT);
        phone.waitUntil("the main menu", () -> phone.screen() == 15 && phone.i("menuIndex") == 0);
    }

    @Test
    public void theLastContestWonIsTheChampionsEnding() throws Exception
    {
        Phone phone = weekEnd(9, 300, 300, 60);
        phone.press(Phone.FIRE);
        phone.waitUntil("the requirements", () -> phone.i("screenStep") == 20);
        phone.press(Phone.FIRE, Phone.FIRE, Phone.LEFT, Phone.FIRE);
        phone.waitUntil("the notes", () -> phone.i("screenStep") == 50);
        // the result as a perfect performance leaves it
        phone.set("timer", 739);
        phone.waitUntil("the result", () -> phone.i("screenStep") == 60);
        // 40 squares left and a combo of 50 stand for a perfect run.
        phone.set("squaresLeft", 40);
        phone.set("bestCombo", 50);
        phone.press(Phone.FIRE);
        phone.waitUntil("the champion's thanks", () -> phone.i("screenStep") == 29);
        // Five frames later screenStep is still 29, so the thanks screen waits for a key. The
        // level stays at 9.
        phone.frames(5);
        assertEquals(29, phone.i("screenStep"));
        assertEquals(9, phone.i("level"));
        phone.press(Phone.FIRE);
        // Fire on the thanks screen ends the game and shows the main menu.
        phone.waitUntil("the main menu", () -> phone.screen() == 15 && phone.i("menuIndex") == 0);
    }
}
