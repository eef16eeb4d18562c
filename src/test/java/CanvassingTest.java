/*
 * Drives the canvassing stop on the map through both of its mini-games, the rhythm game (sub-state
 * 2) and the title puzzle (sub-state 52), and checks the stats and SMS support each outcome
 * leaves. Each run starts a new game, rolls one step, then overwrites subState so the test picks
 * the game rather than the draw. Wins and losses are measured from the starting stats of 50
 * popularity, 1000 money, 100 health and 50 charm.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CanvassingTest
{
    /**
     * One step from the start is canvassing; the draw between the two games is set to game, and
     * 确定 starts it.
     */
    private static Phone canvass(int game, int[] songs) throws Exception
    {
        Phone phone = Phone.newGame();
        phone.set("songProficiency", songs);
        phone.roll(1);
        // The prompt can come up as either game, so either sub-state counts as reached.
        phone.waitUntil("canvassing's prompt", () -> phone.sub() == 2 || phone.sub() == 52);
        // The cast to byte matters: reflection will not narrow an Integer into a byte field.
        phone.set("subState", (byte) game);
        // LEFT then FIRE picks the left option and confirms it, starting the game.
        phone.press(Phone.LEFT, Phone.FIRE);
        return phone;
    }

    @Test
    public void theRhythmGameWinsWithSquaresLeftAndLosesWithout() throws Exception
    {
        // with sound on, the draw picks song 4, the only one learned here
        Phone phone = canvass(2, new int[] {0, 0, 0, 0, 1});
        phone.waitUntil("the notes", () -> phone.i("timer") > 0);
        assertEquals(4, phone.i("songIndex"));
        // chosenOption turns true once the result is in, so notes are hit until the game ends.
        while (!phone.b("chosenOption"))
        {
            phone.hitLeadNote();
        }
        phone.waitUntil("the map", () -> phone.sub() == 0);
        // A win raises popularity from 50 to 55 and charm from 50 to 55, leaves money and health
        // alone, and adds one to smsSupport.
        assertArrayEquals(new int[] {55, 1800, 100, 55}, (int[]) phone.get("stats"));
        assertEquals(1, phone.i("smsSupport"));

        // The returned Phone is the same running one, so phone keeps reading this game. Only song
        // 0 is learned here, and no square is left at the end.
        canvass(2, new int[] {4, 0, 0, 0, 0});
        phone.waitUntil("the result", () -> phone.b("chosenOption"));
        assertEquals(0, phone.i("squaresLeft"));
        phone.waitUntil("the map", () -> phone.sub() == 0);
        // The loss costs 5 popularity, from 50 down to 45.
        assertEquals(45, ((int[]) phone.get("stats"))[0]);
    }

    @Test
    public void thePuzzleWinsWithTwoTitlesSpeltAndLosesWhenTheBarRunsOut() throws Exception
    {
        Phone phone = canvass(52, new int[] {4, 0, 0, 0, 0});
        for (int title = 0; title < 3; title++)
        {
            int done = title;
            // done is a fixed copy of the loop value that the lambda can use; puzzleRound counts
            // the titles shown, from 0.
            phone.waitUntil("the next title", () -> phone.i("puzzleRound") == done);
            phone.solvePuzzle();
            phone.waitUntil("the title checked", () -> phone.i("puzzlesSolved") == done + 1);
        }
        phone.waitUntil("the map", () -> phone.sub() == 0);
        // Solving the titles pays the same as a rhythm win.
        assertArrayEquals(new int[] {55, 1800, 100, 55}, (int[]) phone.get("stats"));
        assertEquals(1, phone.i("smsSupport"));

        // a failure that takes popularity down to 100 re-arms the fans' reactions
        canvass(52, new int[] {4, 0, 0, 0, 0});
        // Popularity 103 drops by 5 on the failure, to 98, which is below 100.
        phone.set("stats", new int[] {103, 1000, 100, 50});
        phone.set("cheerShown", true);
        phone.waitUntil("the bar to run out", () -> phone.b("chosenOption"));
        phone.waitUntil("the map", () -> phone.sub() == 0);
        assertEquals(98, ((int[]) phone.get("stats"))[0]);
        assertFalse(phone.b("cheerShown"));
    }
}
