/*
 * Runs each /vtrade subcommand as the operator player through the console and checks the printed
 * lines and the first villager's offers. run gathers the output of each line in order.
 * selectAndRun first selects villager 1 with a sneaking use, whose own output is not gathered.
 * Trade numbers count from 1 over offers list indexes from 0.
 */
package ua.obtadex.villagertradeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.ServerConsole;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each /vtrade job, run as a player through the stand-in server that loads the mod.
 */
class VillagerTradeEditorModTest {
    /**
     * Printed by subcommands run with no villager selected.
     */
    static final String NOT_SELECTED = "Error: First sneak + right-click an ordinary villager.";

    @TempDir
    Path world;
    private ServerConsole console;
    /**
     * The villager's own offers list, which the mod edits in place, so the checks see each change.
     */
    private class_1916 offers;

    @BeforeEach
    void start() throws Exception {
        console = new ServerConsole(world);
        offers = console.villagers.get(0).method_8264();
    }

    private List<String> run(String... lines) {
        List<String> printed = new ArrayList<>();
        for (String line : lines) {
            printed.addAll(console.run(line));
        }
        return printed;
    }

    private List<String> selectAndRun(String... lines) {
        console.run("use 1 sneak");
        return run(lines);
    }

    private class_1269 use(class_1297 player, class_1268 hand, class_1297 entity) {
        return UseEntityCallback.EVENT.invoker().interact(player, console.world, hand, entity, null);
    }

    @Test
    void sneakRightClickSelectsForOperatorsOnly() {
        class_1297 villager = console.villagers.get(0);
        // Without sneaking, with the off hand, or on an entity that is not a villager, the mod
        // passes and selects nothing.
        assertEquals(class_1269.field_5811, use(console.player, class_1268.field_5808, villager));
        console.player.sneaking = true;
        assertEquals(class_1269.field_5811, use(console.player, class_1268.OFF_HAND, villager));
        assertEquals(class_1269.field_5811, use(console.player, class_1268.field_5808, new class_1297()));
        assertEquals(List.of(NOT_SELECTED), run("/vtrade list"));

        List<String> told = new ArrayList<>();
        // Permission level 1 is below what selection needs, so the click fails and the refusal
        // goes to this guest's output.
        class_3222 guest = new class_3222(console.world, 1, told::add);
        guest.sneaking = true;
        assertEquals(class_1269.field_5814, use(guest, class_1268.field_5808, villager));
        assertEquals(List.of("\u00a7cOnly server operators can edit villager trades."), told);

        // An operator's sneaking main-hand use succeeds and selects the villager; index 1 of the
        // list skips its header.
        assertEquals(class_1269.field_52422, use(console.player, class_1268.field_5808, villager));
        assertEquals("1. 1x emerald -> 6x bread", run("/vtrade list").get(1));
    }

    @Test
    void helpListsTheCommands() {
        List<String> help = run("/vtrade");
        assertEquals(12, help.size());
        assertEquals("/vtrade limits - list active limits.", help.get(11));
        assertEquals(help, run("/vtrade help"));
    }

    @Test
    void listNumbersTheTradesWithTheirLimits() {
        assertEquals(List.of(NOT_SELECTED), run("/vtrade list"));
        // subList(1, 4) skips the limit command's reply. A limited trade shows remaining/max and
        // the time left until it resets.
        assertEquals(List.of("Selected villager trades:", "1. 1x emerald -> 6x bread",
                "2. 20x wheat -> 1x emerald [2/2, resets in 1h of game time]"),
            selectAndRun("/vtrade limit 2 2 1h", "/vtrade list").subList(1, 4));
    }

    @Test
    void addAppendsTheHotbarTrade() {
        // Slots 1 to 3 hold the first cost, second cost and result. The slot lines print nothing,
        // so add's reply is at index 0 and the new trade's list line is at index 4.
        List<String> printed = selectAndRun("slot 1 emerald 3", "slot 2 book 1", "slot 3 bread 2", "/vtrade add", "/vtrade list");
        assertEquals(List.of("Trade #3 added.", "3. 3x emerald + 1x book -> 2x bread"), List.of(printed.get(0), printed.get(4)));
        assertEquals(VillagerTradeEditorMod.UNLIMITED_USES, offers.get(2).method_8248());
        // An empty second slot still makes a one-cost trade. An empty result slot is refused,
        // which leaves 4 offers.
        assertEquals(List.of("Trade #4 added."), run("slot 2 empty", "/vtrade add"));
        assertEquals(List.of("Error: Put the first cost in slot 1 and the result item in slot 3."), run("slot 3 empty", "/vtrade add"));
        assertEquals(4, offers.size());
    }

    @Test
    void replacePutsTheHotbarTradeAndRestartsItsLimit() {
        // One of the 2 uses is spent before the replace. The new offer starts at 0 uses and keeps
        // the limit's maximum of 2, and its period restarts at a full hour despite the 40 ticks
        // waited.
        selectAndRun("/vtrade limit 1 2 1h", "trade 1 1", "wait 40", "slot 1 wheat 5", "slot 3 apple 1");
        assertEquals(List.of("Trade #1 replaced."), run("/vtrade replace 1"));
        class_1914 offer = offers.get(0);
        assertEquals(List.of(0, 2, "apple"), List.of(offer.method_8249(), offer.method_8248(), offer.method_8250().method_7909()));
        assertEquals(List.of("Trade #1: 2/2 remaining, resets in 1h of game time (period 1h)."), run("/vtrade limits"));
        assertEquals(List.of("Error: There is no trade with number 3."), run("/vtrade replace 3"));
    }

    @Test
    void removeMovesTheLaterLimitsDown() {
        // The limit on trade 2 moves with it to number 1 when trade 1 is removed.
        selectAndRun("/vtrade limit 2 3 1d");
        assertEquals(List.of("Trade #1 removed."), run("/vtrade remove 1"));
        assertEquals(List.of("1. 20x wheat -> 1x emerald [3/3, resets in 1d of game time]"), run("/vtrade list").subList(1, 2));
    }

    @Test
    void clearRemovesAllTradesAndTheirLimits() {
        selectAndRun("/vtrade limit 1 2 1h");
        // Both trades go, and the new trade #1 inherits no limit from the old one.
        assertEquals(List.of("Removed trades: 2."), run("/vtrade clear"));
        assertEquals(List.of("Trade #1 added.", "The selected villager has no timed limits."),
            run("slot 1 emerald 1", "slot 3 bread 1", "/vtrade add", "/vtrade limits"));
    }

    @Test
    void limitSetsTheMaximumAndZeroUses() {
        selectAndRun("trade 1 1");
        assertEquals(List.of("Trade #1 limit set: 2 uses every 1h of game time."), run("/vtrade limit 1 2 1h"));
        // Setting a limit zeroes the use already made and sets the maximum to 2.
        assertEquals(List.of(0, 2), List.of(offers.get(0).method_8249(), offers.get(0).method_8248()));
        assertEquals(List.of("Error: Invalid period. Examples: 15m, 12h, 1d, or 7d."), run("/vtrade limit 1 2 5x"));
    }

    @Test
    void unlimitPutsTheUnlimitedMaximumBack() {
        assertEquals(List.of("Error: Trade #1 has no timed limit."), selectAndRun("/vtrade unlimit 1"));
        // Index 2 is the unlimit reply, after the replies of limit and trade. Unlimit zeroes the
        // use made and restores the UNLIMITED_USES maximum.
        assertEquals(List.of("Timed limit removed from trade #1."), run("/vtrade limit 1 2 1h", "trade 1 1", "/vtrade unlimit 1").subList(2, 3));
        assertEquals(List.of(0, VillagerTradeEditorMod.UNLIMITED_USES), List.of(offers.get(0).method_8249(), offers.get(0).method_8248()));
    }

    @Test
    void limitsListsOnlyLimitedTrades() {
        assertEquals(List.of("The selected villager has no timed limits."), selectAndRun("/vtrade limits"));
        // subList(1, 2) skips the limit reply, and trade 1 has no limit, so it is not listed.
        assertEquals(List.of("Trade #2: 2/2 remaining, resets in 12h of game time (period 12h)."), run("/vtrade limit 2 2 12h", "/vtrade limits").subList(1, 2));
    }

    @Test
    void deselectForgetsTheSelection() {
        assertEquals(List.of("Villager deselected.", NOT_SELECTED), selectAndRun("/vtrade deselect", "/vtrade list"));
    }

    @Test
    void commandsNeedAnOperatorPlayerAndALiveSelection() throws CommandSyntaxException {
        List<String> told = new ArrayList<>();
        // A source with no entity, as the server console has, gets the not-a-player error even at
        // level 4.
        console.dispatcher.execute("vtrade list", new class_2168(null, 4, told::add));
        assertEquals(List.of("Error: Only a player can run this command."), told);
        // At level 1 the vtrade root's requirement fails, so the dispatcher cannot see it and
        // throws.
        assertThrows(CommandSyntaxException.class, () -> console.dispatcher.execute("vtrade", new class_2168(console.player, 1, told::add)));

        selectAndRun();
        // Once the villager is out of the world, the first list reports it missing and drops the
        // selection, so the second says nothing is selected.
        console.world.entities.remove(console.villagers.get(0));
        assertEquals(List.of("Error: The selected villager was not found. Select it again.", NOT_SELECTED), run("/vtrade list", "/vtrade list"));
    }
}
