/*
 * Drives the mod through console lines and reads the use count of villager 1's first offer. Trades
 * add to that count and a restock clears it, while the mod's 20-tick pass sets it back or zeroes
 * it by the limit's periods. Each test starts in a fresh temp world with villager 1 selected and
 * trade 1 limited to 2 uses per 1h.
 */
package ua.obtadex.villagertradeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ua.obtadex.villagertradeeditor.TradeLimitManager.formatDuration;
import static ua.obtadex.villagertradeeditor.TradeLimitManager.parseDuration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1646;
import net.minecraft.server.ServerConsole;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Timed limits over game time, and their save file. Trade 1 of villager 1 gets 2 uses an hour at
 * time 0, so its periods end at 1000, 2000, 3000 and so on. The mod's work runs once in 20 ticks.
 */
class TradeLimitManagerTest {
    @TempDir
    Path world;
    private ServerConsole console;
    private class_1646 villager;

    @BeforeEach
    void start() throws Exception {
        console = new ServerConsole(world);
        villager = console.villagers.get(0);
        console.run("use 1 sneak");
        console.run("/vtrade limit 1 2 1h");
    }

    private int usesAfter(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        return villager.method_8264().get(0).method_8249();
    }

    @Test
    void tradesAreCountedAndCappedAndARestockIsUndone() {
        assertEquals(2, usesAfter("trade 1 1", "trade 1 1", "wait 20"));
        assertEquals(List.of("This offer is out of stock."), console.run("trade 1 1"));
        // A restock clears the uses at once, but the next pass counts them back to 2, so the cap
        // still holds and 0/2 remain.
        assertEquals(0, usesAfter("restock 1"));
        assertEquals(2, usesAfter("wait 20"));
        assertTrue(console.run("/vtrade limits").get(0).startsWith("Trade #1: 0/2 remaining"));
    }

    @Test
    void usesResetAtThePeriodBoundariesOfGameTime() {
        // The jump to 2350 passes the period ends at 1000 and 2000, so the first pass zeroes both
        // trades. Ends stay on the 1000 grid, so the uses hold at about 2970 and are cleared once
        // 3000 is passed.
        console.world.timeOfDay = 2350;
        assertEquals(0, usesAfter("trade 1 1", "trade 1 1", "wait 20"));
        assertEquals(2, usesAfter("trade 1 1", "trade 1 1", "wait 600"));
        assertEquals(0, usesAfter("wait 60"));

        // Setting the clock back ends no period, so the new trades stay counted.
        console.world.timeOfDay -= 2500;
        assertEquals(2, usesAfter("trade 1 1", "trade 1 1", "wait 20"));

        // A 1000-tick wait spans a whole period, yet nothing changes while the villager is
        // unloaded; the reset that fell due lands in the first pass after it returns.
        console.world.entities.remove(villager);
        assertEquals(2, usesAfter("wait 1000"));
        console.world.entities.add(villager);
        assertEquals(0, usesAfter("wait 20"));
    }

    @Test
    void limitsAreSavedInTheWorldFolderAndReadBack() throws Exception {
        console.run("restart");
        Path saved = world.resolve("villager-trade-limits.json");
        String id = villager.method_5667().toString();
        assertTrue(Files.readString(saved).contains(id));
        assertEquals(List.of("Trade #1: 2/2 remaining, resets in 1h of game time (period 1h)."), console.run("/vtrade limits"));

        // The entry with maxUses 0 gives no limit. tradeIndex counts from 0, so index 1 is Trade
        // #2, and 24000 ticks read as 1d.
        Files.writeString(saved, "{\"limits\": [{\"villagerId\": \"" + id + "\", \"tradeIndex\": 0, \"maxUses\": 0, \"periodTicks\": 1000},"
            + " {\"villagerId\": \"" + id + "\", \"tradeIndex\": 1, \"maxUses\": 3, \"periodTicks\": 24000, \"remainingTicks\": 24000}]}");
        ServerLifecycleEvents.SERVER_STARTED.invoker().accept(console.server);
        assertEquals(List.of("Trade #2: 3/3 remaining, resets in 1d of game time (period 1d)."), console.run("/vtrade limits"));
    }

    @Test
    void durationsParseAndFormatInGameTicks() {
        // These cases fix 17 ticks a minute and 1000 an hour (90 × 17 = 1530), and they accept
        // units in either case.
        assertEquals(1530L, parseDuration("90m"));
        assertEquals(2000L, parseDuration("2H"));
        assertEquals(87_600_000L, parseDuration("3650d"));
        for (String wrong : List.of("0m", "3651d", "99999999999999999999d", "5x", "1 h", "h")) {
            assertThrows(IllegalArgumentException.class, () -> parseDuration(wrong), wrong);
        }
        // 25,500 is 24,000 plus 1,500, and only 1h of the rest shows; 500 alone is 29 × 17 + 7.
        assertEquals("1d 1h", formatDuration(25_500L));
        assertEquals("29m 7s", formatDuration(500L));
    }
}
