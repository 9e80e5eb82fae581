package me.jalrarex.locatorbar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class MarkyBadlysLocatorBarTest
{
    private static final String PREFIX = "[ExampleDev's Locator Bar] ";
    // Alice's offline-mode UUID.
    private static final String ALICE = "10920508-d5d8-3eed-93d2-92f193afe7d7";
    /**
     * The bar when someone counts but nobody fits: the grey code and all 30 slots as dashes.
     */
    private static final String DASHES = "\u00a78" + "-".repeat(30);

    @TempDir
    Path folder;

    private final List<String> output = new ArrayList<>();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception
    {
        // Loads the plug-in through plugin.yml on the test classpath, as the stand-in server loads the jar.
        this.server = new StandInServer(this.output::add);
        this.server.enable(this.getClass().getClassLoader(), this.folder.toFile());
    }

    /**
     * Runs the console lines and answers what they printed.
     */
    private List<String> run(String... lines)
    {
        // Clearing first limits the answer to these lines, and the copy stays fixed when the next
        // call clears the shared list.
        this.output.clear();
        for (String line : lines)
        {
            this.server.run(line);
        }
        return List.copyOf(this.output);
    }

    /**
     * Alice's action bar with only Bob, who is always yellow, in the slot.
     */
    private static String bobAt(int slot, char marker)
    {
        // Slots run 0 to 29: bobAt(25, 'O') gives 25 dashes, the yellow O, then 4 dashes.
        return "[Alice action bar] \u00a78" + "-".repeat(slot) + "\u00a7e" + marker + "\u00a78" + "-".repeat(29 - slot);
    }

    private String preferences() throws IOException
    {
        // The data folder is the temporary folder plus the name from plugin.yml, and each choice
        // is stored as the player's UUID set to true or false.
        return Files.readString(this.folder.resolve("LocatorBar/players.properties"));
    }

    @Test
    void enableRegistersTheCommandAndUpdatesFromTickOneThenEveryFiveTicks()
    {
        this.run("join Alice world 0 64 0 0", "join Bob world -10 64 10 0", "as Alice /mblocatorbar on");
        // An update at tick 1, none through tick 5 and the next at tick 6: the first run comes
        // after one tick, then one every five.
        assertEquals(List.of(bobAt(25, 'O')), this.run("tick 1"));
        assertEquals(List.of(), this.run("tick 4"));
        assertEquals(List.of(bobAt(25, 'O')), this.run("tick 1"));
    }

    @Test
    void onShowsTheBarAtOnceAndSavesTheChoice() throws IOException
    {
        this.run("join Alice world 0 64 0 0", "join Bob world -10 64 10 0");
        // Bob at x -10, z 10 lies 45° right of Alice's yaw 0, ten slots right of centre.
        assertEquals(List.of("[Alice] " + PREFIX + "Enabled.", bobAt(25, 'O')), this.run("as Alice /mblocatorbar on"));
        assertTrue(this.preferences().contains(ALICE + "=true"));
    }

    @Test
    void offClearsTheBarStopsUpdatesAndSavesTheChoice() throws IOException
    {
        this.run("join Alice world 0 64 0 0", "join Bob world -10 64 10 0", "as Alice /mblocatorbar on");
        // OFF is accepted in capitals; a single-space bar blanks the display before the reply, and
        // ten more ticks print nothing.
        assertEquals(List.of("[Alice action bar]  ", "[Alice] " + PREFIX + "Disabled."), this.run("as Alice /mblocatorbar OFF", "tick 10"));
        assertTrue(this.preferences().contains(ALICE + "=false"));
    }

    @Test
    void noOrAnotherArgumentShowsTheStatusAndTheUsage()
    {
        List<String> status = List.of("[Alice] " + PREFIX + "Your locator bar is currently OFF.", "[Alice] " + PREFIX + "Use /mblocatorbar on or /mblocatorbar off.");
        this.run("join Alice world 0 64 0 0");
        assertEquals(status, this.run("as Alice /mblocatorbar"));
        // Two arguments count as a wrong argument, not as on.
        assertEquals(status, this.run("as Alice /mblocatorbar on off"));
    }

    @Test
    void theConsoleIsRefused()
    {
        assertEquals(List.of("[console] " + PREFIX + "This command can only be used by a player."), this.run("as console /mblocatorbar on"));
    }

    @Test
    void tabCompletesOnAndOff()
    {
        this.run("join Alice world 0 64 0 0");
        // Matching ignores case, and a second argument completes to nothing.
        assertEquals(List.of("[on, off]", "[on, off]", "[off]", "[]"),
                this.run("tab Alice /mblocatorbar ", "tab Alice /mblocatorbar O", "tab Alice /mblocatorbar of", "tab Alice /mblocatorbar on "));
    }

    @Test
    void theBarShowsEachPlayerBySlotAndDistanceInTheirColourNearestFirst()
    {
        // Bob is high up, Dave and Carol share the centre slot, and Frank is off to the left.
        this.run("join Alice world 1000 64 1000 0", "as Alice /mblocatorbar on", "join Bob world 990 300 1010 0",
                "join Dave world 1000 64 1020 0", "join Carol world 1000 64 1050 0", "join Frank world 1050 64 1050 0");
        // Frank, 45° left and about 71 blocks off, gets the small o at slot 4; Bob's 236 blocks of
        // height still leave him the near O at slot 25; the centre slot shows one purple O, which
        // fits Dave at 20 blocks rather than Carol at 50.
        assertEquals(List.of("[Alice action bar] \u00a78----\u00a79o\u00a78----------\u00a75O\u00a78---------\u00a7eO\u00a78----"), this.run("tick 1"));
    }

    @Test
    void thePreferenceSurvivesARestart() throws Exception
    {
        this.run("join Alice world 0 64 0 0", "as Alice /mblocatorbar on");
        this.server.disable();
        // A second server over the same folder must read the saved choice back; Alice joins again
        // because the new server starts with no players.
        this.start();
        assertEquals("[Alice] " + PREFIX + "Your locator bar is currently ON.", this.run("join Alice world 0 64 0 0", "as Alice /mblocatorbar").get(0));
    }

    @Test
    void hiddenPlayersLeaveABlankAndPlayersOutOfRangeLeaveDashes()
    {
        this.run("join Alice world 0 64 0 0", "as Alice /mblocatorbar on");
        Map<String, String> bars = new LinkedHashMap<>();
        // Each join moves the same Bob and resets his flags, so the cases do not affect each
        // other; a Bob who cannot be shown at all gives a single-space bar, while one who lies out
        // of range or out of view gives the dashes.
        bars.put("join Bob nether -10 64 10 0", "[Alice action bar]  ");
        for (String flag : List.of("sneaking", "invisible", "SPECTATOR", "CARVED_PUMPKIN", "PIGLIN_HEAD"))
        {
            bars.put("join Bob world -10 64 10 0 " + flag, "[Alice action bar]  ");
        }
        bars.put("join Bob world -10 64 10 0 IRON_HELMET", bobAt(25, 'O'));
        // At 256 blocks straight ahead he is still shown, as the far '.', while 257 is out of
        // range.
        bars.put("join Bob world 0 64 256 0", bobAt(15, '.'));
        bars.put("join Bob world 0 64 257 0", "[Alice action bar] " + DASHES);
        // At x ∓10, z 5 Bob is about 63° to either side, beyond the shown arc.
        bars.put("join Bob world -10 64 5 0", "[Alice action bar] " + DASHES);
        bars.put("join Bob world 10 64 5 0", "[Alice action bar] " + DASHES);
        // The join line doubles as the failure message.
        bars.forEach((line, bar) -> assertEquals(List.of(bar), this.run(line, "tick 5"), line));
        // Facing yaw 170, Bob at yaw -174 stands across the seam, right of centre.
        assertEquals(List.of(bobAt(18, 'O')), this.run("join Bob world 1 64 -10 0", "join Alice world 0 64 0 170", "tick 5"));
        assertEquals(List.of("[Alice action bar]  "), this.run("hide Alice Bob", "tick 5"));
    }
}
