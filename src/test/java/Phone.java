import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game headless in MicroEmulator, presses keys the way the emulator's
 * keypad does, and reads or sets the canvas's fields.
 */
final class Phone
{
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            POUND = 35;

    final GameCanvas canvas;
    private final DisplayAccess display;
    private volatile boolean fast;

    private Phone(GameCanvas canvas)
    {
        this.canvas = canvas;
        this.display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // While fast is set, the frame wait in run() is cut short, so the game steps faster.
        Thread pump = new Thread(() -> {
            while (true)
            {
                if (fast)
                {
                    synchronized (canvas)
                    {
                        canvas.notifyAll();
                    }
                }
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    private static Phone running;

    /**
     * The main menu: the first call starts the MIDlet and goes through the start screens, later
     * ones (in the same test class) leave the game by the pause menu's 主菜单.
     */
    static Phone mainMenu() throws Exception
    {
        if (running == null)
        {
            start().fast(true).toMainMenu();
        }
        else if (running.screen() != 15 || running.i("menuIndex") != 0)
        {
            running.fast(true);
            if (running.sub() == 6)
            {
                // an event takes no soft key: see it through first
                running.press(FIRE);
                running.waitUntil("the event's end", () -> running.sub() != 6);
            }
            running.waitUntil("the failure screen's end", () -> running.sub() != 3 || running.i("screenStep") == 40);
            running.press(LEFT_SOFT);
            running.waitUntil("the pause menu", () -> running.screen() == 15);
            if (running.i("menuIndex") == 1)
            {
                running.press(DOWN, DOWN, DOWN, DOWN, FIRE);
                running.waitUntil("the main menu", () -> running.i("menuIndex") == 0);
            }
        }
        return running.fast(true);
    }

    /** A new game at the map, from the main menu. */
    static Phone newGame() throws Exception
    {
        mainMenu().newGameToMap();
        return running;
    }

    /** Starts the MIDlet as `Headless --rms memory --appclassloader system Game` does. */
    static Phone start() throws Exception
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof Game && Display.getDisplay((Game) midlet).getCurrent() instanceof GameCanvas)
            {
                running = new Phone((GameCanvas) Display.getDisplay((Game) midlet).getCurrent());
                return running;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    Phone fast(boolean on)
    {
        fast = on;
        return this;
    }

    void press(int... keys) throws InterruptedException
    {
        for (int key : keys)
        {
            display.keyPressed(key);
            display.keyReleased(key);
            Thread.sleep(10);
        }
    }

    static int digit(int d)
    {
        return '0' + d;
    }

    int i(String name)
    {
        return ((Number) get(name)).intValue();
    }

    boolean b(String name)
    {
        return ((Boolean) get(name)).booleanValue();
    }

    Object get(String name)
    {
        try
        {
            return field(name).get(canvas);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value)
    {
        try
        {
            field(name).set(canvas, value);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name)
    {
        try
        {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        }
        catch (NoSuchFieldException e)
        {
            throw new AssertionError(e);
        }
    }

    interface Condition
    {
        boolean holds();
    }

    void waitUntil(String what, Condition condition) throws InterruptedException
    {
        waitUntil(what, condition, 60000);
    }

    void waitUntil(String what, Condition condition, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out placeDeclined for " + what);
            }
            Thread.sleep(2);
        }
    }

    /** Waits for one whole frame of the game loop. */
    void frames(int n) throws InterruptedException
    {
        for (int k = 0; k < n; k++)
        {
            int start = i("frameCount");
            waitUntil("a frame", () -> i("frameCount") != start);
        }
    }

    int screen()
    {
        return i("screenState");
    }

    int sub()
    {
        return i("subState");
    }

    /** From the start: the sound prompt (left soft key: on), the title, then the main menu. */
    void toMainMenu() throws InterruptedException
    {
        waitUntil("the sound prompt", () -> screen() == 11);
        press(LEFT_SOFT);
        waitUntil("the title", () -> screen() == 10);
        press(LEFT_SOFT);
        waitUntil("the main menu", () -> screen() == 15);
    }

    /**
     * From the main menu: a new game named by the grid's first two characters, the tutorial played
     * by keys, and the weekly hints paged by fire, up to the map with the dice spinning.
     */
    void newGameToMap() throws InterruptedException
    {
        startNewGame();
        press(FIRE, RIGHT, FIRE, UP, LEFT, FIRE);
        playTutorial();
    }

    /** From the main menu: entry 0 opens the name entry. */
    void startNewGame() throws InterruptedException
    {
        press(FIRE);
        waitUntil("the name entry", () -> screen() == 20 && sub() == 4);
    }

    /** After the name is confirmed: the tutorial and the weekly hints, up to the map. */
    void playTutorial() throws InterruptedException
    {
        waitUntil("the tutorial's puzzle", () -> sub() == 52);
        solvePuzzle();
        waitUntil("the practice", () -> sub() == 2);
        while (sub() == 2)
        {
            hitLeadNote();
        }
        waitUntil("the weekly hints", () -> sub() == 98 && i("screenStep") == 9);
        press(FIRE, FIRE, FIRE, FIRE);
        waitUntil("the map", () -> sub() == 0 && b("canSchedule"));
    }

    /** Spells the shown title: for each of its characters, the digit it stands under. */
    void solvePuzzle() throws InterruptedException
    {
        waitUntil("the puzzle's letters", () -> i("animStep") == 6 && get("digitPool") != null);
        byte[] pool = ((byte[]) get("digitPool")).clone();
        for (byte d : pool)
        {
            press(digit(d));
        }
    }

    /** Presses the key of the lead note once it is at the circle. */
    void hitLeadNote() throws InterruptedException
    {
        int[][] noteSlots = (int[][]) get("noteSlots");
        if (noteSlots[0][1] >= 104 && noteSlots[0][1] <= 112 && !b("noteHit"))
        {
            int key = noteSlots[0][0] == 1 ? '1' : noteSlots[0][0] == 33 ? '5' : noteSlots[0][0] == 65 ? '3'
                    : noteSlots[0][0] == 17 ? '4' : noteSlots[0][0] == 49 ? '6' : 0;
            if (key != 0)
            {
                // at the player's pace while the note is at the circle
                boolean wasFast = fast;
                fast = false;
                press(key);
                long end = System.currentTimeMillis() + 300;
                while (!b("noteHit") && System.currentTimeMillis() < end)
                {
                    Thread.sleep(2);
                }
                fast = wasFast;
            }
        }
        Thread.sleep(2);
    }

    /** On the map: fire stops the dice, which then shows steps (set while it slows down). */
    void roll(int steps) throws InterruptedException
    {
        boolean wasFast = fast;
        fast(false);
        waitUntil("the dice", () -> sub() == 0 && b("canSchedule") && b("canAct"));
        press(FIRE);
        waitUntil("the dice to stop", () -> !b("canAct"));
        set("dice", steps);
        waitUntil("the walk", () -> i("stepsLeft") == steps);
        fast(wasFast);
    }

    /** The map cell under the walker, as updatePosition works it out. */
    String cell()
    {
        return i("cellX") + "," + i("cellY");
    }

    /** Puts the walker on map cell (u, v) heading in direction, as updatePosition reads them. */
    void putOn(int u, int v, int direction)
    {
        set("walkerX", (u - v - 4) * 16);
        set("walkerY", (u + v - 12) * 8);
        set("direction", (byte) direction);
    }

    int stat(int index)
    {
        return ((int[]) get("stats"))[index];
    }

    void setStats(int popularity, int money, int health, int charm)
    {
        set("stats", new int[] {popularity, money, health, charm});
    }
}
