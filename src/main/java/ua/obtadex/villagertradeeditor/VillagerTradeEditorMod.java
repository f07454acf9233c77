/*
 * Registers a server-side trade editor. A player with permission level 2 selects a villager by
 * interacting with it, and every /vtrade subcommand except help and deselect reads that per-player
 * selection. Subcommands edit the villager's offer list directly and build new offers from the
 * first three hotbar slots. They notify the shared TradeLimitManager when an index is replaced,
 * removed or cleared, so its per-index limits follow the list. Users number trades from 1, and
 * each handler converts to a zero-based index only after isValidIndex has checked the range.
 */
package ua.obtadex.villagertradeeditor;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9306;

/**
 * Server-side Fabric mod for editing ordinary villager trades through commands.
 */
public final class VillagerTradeEditorMod implements ModInitializer {
    /**
     * Permission threshold checked both in the command tree's requires clause and in the selection
     * callback, so selecting and editing demand the same level.
     */
    static final int REQUIRED_PERMISSION_LEVEL = 2;
    /**
     * Serves two roles: the upper bound of the limit command's uses argument, and the maximum-uses
     * value given to every offer built from the hotbar.
     */
    static final int UNLIMITED_USES = 999_999;

    /**
     * Maps a player UUID to the UUID of the villager that player last selected. An entry is
     * replaced by a new selection, and it is removed by deselect or when the villager can no
     * longer be resolved.
     */
    private static final Map<UUID, UUID> SELECTED_VILLAGERS = new ConcurrentHashMap<>();
    /**
     * Single tracker shared by all players and villagers. Handlers that change the offer list must
     * report the change to it, or its indices drift from the list.
     */
    private static final TradeLimitManager LIMITS = new TradeLimitManager();

    @Override
    public void onInitialize() {
        registerVillagerSelection();
        registerCommands();
        // The manager is loaded once the server has started and saved while it stops. At the end
        // of each tick, the tick listener hands it the server.
        ServerLifecycleEvents.SERVER_STARTED.register(LIMITS::load);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> LIMITS.save());
        ServerTickEvents.END_SERVER_TICK.register(LIMITS::tick);
    }

    private static void registerVillagerSelection() {
        UseEntityCallback.EVENT.register((player, level, hand, entity, hitResult) -> {
            // Selection happens only for a server player interacting with a villager through the
            // listed hand, and only when the level and player checks allow it. Every other case
            // returns the first result without storing anything.
            if (level.method_8608() || hand != class_1268.field_5808 || !player.method_5715() || !(player instanceof class_3222 serverPlayer) || !(entity instanceof class_1646 villager)) {
                return class_1269.field_5811;
            }

            // Non-operators get a red message and a different result from the pass-through case,
            // and no selection is stored for them.
            if (!serverPlayer.method_64396().method_9259(REQUIRED_PERMISSION_LEVEL)) {
                serverPlayer.method_64398(class_2561.method_43470("§cOnly server operators can edit villager trades."));
                return class_1269.field_5814;
            }

            // Keyed by player UUID, so each player holds at most one selection and selecting again
            // replaces it. The villager is kept only as a UUID and looked up again by every
            // command.
            SELECTED_VILLAGERS.put(serverPlayer.method_5667(), villager.method_5667());
            serverPlayer.method_64398(class_2561.method_43470("§aVillager selected. §fUse §e/vtrade help§f."));
            return class_1269.field_52422;
        });
    }

    private static void registerCommands() {
        // Bare vtrade shows help. The replace, remove and unlimit subcommands take a number of at
        // least 1. The limit subcommand takes a number, a uses value between 1 and UNLIMITED_USES,
        // and a one-word period that setLimit parses. Brigadier rejects values below those
        // minimums before any handler runs, and the upper bound against the offer list is left to
        // isValidIndex.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
            class_2170.method_9247("vtrade")
                .requires(source -> source.method_9259(REQUIRED_PERMISSION_LEVEL))
                .executes(context -> showHelp(context.getSource()))
                .then(class_2170.method_9247("help").executes(context -> showHelp(context.getSource())))
                .then(class_2170.method_9247("list").executes(context -> listTrades(context.getSource())))
                .then(class_2170.method_9247("add").executes(context -> addTrade(context.getSource())))
                .then(class_2170.method_9247("replace")
                    .then(class_2170.method_9244("number", IntegerArgumentType.integer(1))
                        .executes(context -> replaceTrade(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "number")
                        ))))
                .then(class_2170.method_9247("remove")
                    .then(class_2170.method_9244("number", IntegerArgumentType.integer(1))
                        .executes(context -> removeTrade(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "number")
                        ))))
                .then(class_2170.method_9247("clear").executes(context -> clearTrades(context.getSource())))
                .then(class_2170.method_9247("limit")
                    .then(class_2170.method_9244("number", IntegerArgumentType.integer(1))
                        .then(class_2170.method_9244("uses", IntegerArgumentType.integer(1, UNLIMITED_USES))
                            .then(class_2170.method_9244("period", StringArgumentType.word())
                                .executes(context -> setLimit(
                                    context.getSource(),
                                    IntegerArgumentType.getInteger(context, "number"),
                                    IntegerArgumentType.getInteger(context, "uses"),
                                    StringArgumentType.getString(context, "period")
                                )))))
                )
                .then(class_2170.method_9247("unlimit")
                    .then(class_2170.method_9244("number", IntegerArgumentType.integer(1))
                        .executes(context -> removeLimit(
                            context.getSource(),
                            IntegerArgumentType.getInteger(context, "number")
                        ))))
                .then(class_2170.method_9247("limits").executes(context -> listLimits(context.getSource())))
                .then(class_2170.method_9247("deselect").executes(context -> deselect(context.getSource())))
        ));
    }

    /**
     * Returns 1 whatever the sender, so help always counts as success.
     */
    private static int showHelp(class_2168 source) {
        message(source, "§6Ordinary Villager Trade Editor");
        message(source, "§e1.§f Sneak + right-click a villager to select it.");
        message(source, "§e2.§f Slot 1: first cost; slot 2: second cost (optional); slot 3: result.");
        message(source, "§e/vtrade add§f - add a trade.");
        message(source, "§e/vtrade replace <number>§f - replace a trade.");
        message(source, "§e/vtrade remove <number>§f - remove a trade.");
        message(source, "§e/vtrade list§f - list trades.");
        message(source, "§e/vtrade clear§f - remove all trades.");
        message(source, "§e/vtrade limit <number> <uses> <period>§f - set a timed limit.");
        message(source, "§7Game-time periods: 30m, 12h, 1d, 7d.");
        message(source, "§e/vtrade unlimit <number>§f - remove a timed limit.");
        message(source, "§e/vtrade limits§f - list active limits.");
        return 1;
    }

    /**
     * Lists offers numbered from 1, appending whatever LIMITS.describe returns for each zero-based
     * index. Returns the offer count, or 1 when the list is empty, so an empty villager still
     * reports success.
     */
    private static int listTrades(class_2168 source) {
        class_1646 villager = getSelectedVillager(source);
        if (villager == null) {
            return 0;
        }

        class_1916 offers = villager.method_8264();
        if (offers.isEmpty()) {
            message(source, "§7The selected villager has no trades.");
            return 1;
        }

        message(source, "§6Selected villager trades:");
        for (int index = 0; index < offers.size(); index++) {
            class_1914 offer = offers.get(index);
            // An empty second cost is left out. For example, 5 of A with nothing for 1 of B prints
            // as "1. 5x A -> 1x B".
            String secondCost = offer.method_8247().method_7960() ? "" : " + " + describe(offer.method_8247());
            message(source, "§e" + (index + 1) + ". §f" + describe(offer.method_8246())
                + secondCost + " §7-> §f" + describe(offer.method_8250())
                + LIMITS.describe(villager.method_5667(), index));
        }
        return offers.size();
    }

    /**
     * Appends the hotbar offer at the end, so its number equals the new list size. LIMITS is not
     * told, because no existing index moves.
     */
    private static int addTrade(class_2168 source) {
        class_1646 villager = getSelectedVillager(source);
        class_3222 player = getPlayer(source);
        if (villager == null || player == null) {
            return 0;
        }

        class_1914 offer = createOfferFromHotbar(source, player);
        if (offer == null) {
            return 0;
        }

        villager.method_8264().add(offer);
        int number = villager.method_8264().size();
        message(source, "§aTrade #" + number + " added.");
        return 1;
    }

    /**
     * The range is validated before the hotbar is read, so a bad number fails without building an
     * offer. LIMITS is given the villager itself and the replaced zero-based index, after the set.
     */
    private static int replaceTrade(class_2168 source, int number) {
        class_1646 villager = getSelectedVillager(source);
        class_3222 player = getPlayer(source);
        if (villager == null || player == null) {
            return 0;
        }

        class_1916 offers = villager.method_8264();
        int index = number - 1;
        if (!isValidIndex(source, offers, number)) {
            return 0;
        }

        class_1914 offer = createOfferFromHotbar(source, player);
        if (offer == null) {
            return 0;
        }

        offers.set(index, offer);
        LIMITS.onTradeReplaced(villager, index);
        message(source, "§aTrade #" + number + " replaced.");
        return 1;
    }

    /**
     * Removing an offer shifts later offers down by one: removing #2 of 4 makes the old #3 and #4
     * become #2 and #3. onTradeRemoved receives the removed zero-based index after the list has
     * already shifted.
     */
    private static int removeTrade(class_2168 source, int number) {
        class_1646 villager = getSelectedVillager(source);
        if (villager == null) {
            return 0;
        }

        class_1916 offers = villager.method_8264();
        int index = number - 1;
        if (!isValidIndex(source, offers, number)) {
            return 0;
        }

        offers.remove(index);
        LIMITS.onTradeRemoved(villager.method_5667(), index);
        message(source, "§aTrade #" + number + " removed.");
        return 1;
    }

    /**
     * Returns the number of offers removed, which is 0 for a list that was already empty. All
     * limit data under the villager's UUID is cleared together with the offers.
     */
    private static int clearTrades(class_2168 source) {
        class_1646 villager = getSelectedVillager(source);
        if (villager == null) {
            return 0;
        }

        int count = villager.method_8264().size();
        villager.method_8264().clear();
        LIMITS.clearVillager(villager.method_5667());
        message(source, "§aRemoved trades: " + count + ".");
        return count;
    }

    /**
     * The period text is parsed only after the trade number has passed validation. Bad text
     * surfaces from parseDuration as IllegalArgumentException, which is caught and answered with
     * example formats.
     */
    private static int setLimit(class_2168 source, int number, int uses, String periodText) {
        class_1646 villager = getSelectedVillager(source);
        if (villager == null) {
            return 0;
        }

        int index = number - 1;
        if (!isValidIndex(source, villager.method_8264(), number)) {
            return 0;
        }

        long periodTicks;
        try {
            periodTicks = TradeLimitManager.parseDuration(periodText);
        } catch (IllegalArgumentException exception) {
            source.method_9213(class_2561.method_43470("Invalid period. Examples: 15m, 12h, 1d, or 7d."));
            return 0;
        }

        // Stores the number of uses per periodTicks for the zero-based index. The confirmation
        // text is built by turning the parsed tick count back into a duration string.
        LIMITS.setLimit(villager, index, uses, periodTicks);
        message(source, "§aTrade #" + number + " limit set: §e" + uses + "§a uses every §e"
            + TradeLimitManager.formatDuration(periodTicks) + "§a of game time.");
        return 1;
    }

    private static int removeLimit(class_2168 source, int number) {
        class_1646 villager = getSelectedVillager(source);
        if (villager == null) {
            return 0;
        }

        int index = number - 1;
        if (!isValidIndex(source, villager.method_8264(), number)) {
            return 0;
        }

        // The boolean from LIMITS.removeLimit separates an index that had no limit (error, result
        // 0) from a real removal.
        if (!LIMITS.removeLimit(villager, index)) {
            source.method_9213(class_2561.method_43470("Trade #" + number + " has no timed limit."));
            return 0;
        }

        message(source, "§aTimed limit removed from trade #" + number + ".");
        return 1;
    }

    private static int listLimits(class_2168 source) {
        class_1646 villager = getSelectedVillager(source);
        if (villager == null) {
            return 0;
        }

        // listTo writes the entries and returns how many it wrote. The command result is raised to
        // at least 1, so an empty listing still counts as success.
        int count = LIMITS.listTo(source, villager);
        if (count == 0) {
            message(source, "§7The selected villager has no timed limits.");
        }
        return Math.max(count, 1);
    }

    /**
     * Works even when nothing is selected, since removing an absent key changes nothing. Neither
     * the villager nor its limits are touched.
     */
    private static int deselect(class_2168 source) {
        class_3222 player = getPlayer(source);
        if (player == null) {
            return 0;
        }

        SELECTED_VILLAGERS.remove(player.method_5667());
        message(source, "§7Villager deselected.");
        return 1;
    }

    /**
     * Reads hotbar slots 0, 1 and 2 as first cost, second cost and result. Slot 1 may be empty,
     * but an empty slot 0 or 2 messages the sender and returns null, which callers treat as
     * failure.
     */
    private static class_1914 createOfferFromHotbar(class_2168 source, class_3222 player) {
        class_1799 firstCost = player.method_31548().method_5438(0);
        class_1799 secondCost = player.method_31548().method_5438(1);
        class_1799 result = player.method_31548().method_5438(2);

        if (firstCost.method_7960() || result.method_7960()) {
            source.method_9213(class_2561.method_43470("Put the first cost in slot 1 and the result item in slot 3."));
            return null;
        }

        // Each cost keeps only the item and the count taken from its stack.
        class_9306 firstBuy = new class_9306(firstCost.method_7909(), firstCost.method_7947());
        Optional<class_9306> optionalSecondBuy = secondCost.method_7960()
            ? Optional.empty()
            : Optional.of(new class_9306(secondCost.method_7909(), secondCost.method_7947()));

        // Every new offer gets UNLIMITED_USES as its maximum uses, so any timed restriction comes
        // only from LIMITS.
        return new class_1914(
            firstBuy,
            optionalSecondBuy,
            result.method_7972(),
            UNLIMITED_USES,
            0,
            0.0F
        );
    }

    /**
     * Resolves the stored UUID through the player's level on every call. If the entity is missing,
     * is not a villager, or fails the second check, the stale entry is removed and the player must
     * select again.
     */
    private static class_1646 getSelectedVillager(class_2168 source) {
        class_3222 player = getPlayer(source);
        if (player == null) {
            return null;
        }

        UUID villagerId = SELECTED_VILLAGERS.get(player.method_5667());
        if (villagerId == null) {
            source.method_9213(class_2561.method_43470("First sneak + right-click an ordinary villager."));
            return null;
        }

        class_1297 entity = player.method_51469().method_66347(villagerId);
        if (entity instanceof class_1646 villager && villager.method_5805()) {
            return villager;
        }

        SELECTED_VILLAGERS.remove(player.method_5667());
        source.method_9213(class_2561.method_43470("The selected villager was not found. Select it again."));
        return null;
    }

    /**
     * Only a server player sender qualifies. Any other source gets an error message and null.
     */
    private static class_3222 getPlayer(class_2168 source) {
        if (source.method_9228() instanceof class_3222 player) {
            return player;
        }

        source.method_9213(class_2561.method_43470("Only a player can run this command."));
        return null;
    }

    /**
     * The number is 1-based: with 3 offers, 1 to 3 pass and 4 fails with a message. Callers
     * subtract 1 themselves after this passes.
     */
    private static boolean isValidIndex(class_2168 source, class_1916 offers, int number) {
        if (number >= 1 && number <= offers.size()) {
            return true;
        }

        source.method_9213(class_2561.method_43470("There is no trade with number " + number + "."));
        return false;
    }

    /**
     * The component is given as a supplier. Colour codes written into the string are kept as
     * typed.
     */
    private static void message(class_2168 source, String text) {
        source.method_9226(() -> class_2561.method_43470(text), false);
    }

    /**
     * Formats the count, then "x ", then the stack's display text, for example "3x " followed by
     * the item name.
     */
    private static String describe(class_1799 stack) {
        return stack.method_7947() + "x " + stack.method_7964().getString();
    }
}
