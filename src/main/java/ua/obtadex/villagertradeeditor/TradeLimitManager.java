/*
 * Enforces per-trade use limits on villagers that reset after a period of game time, and keeps
 * them in a JSON file in the world folder. load must run first, since it sets the server, save
 * path and starting day time that tick and save rely on. tick then, on every twentieth call,
 * advances each limit's timer by the day time that has passed and writes the stored use count and
 * maximum back onto any loaded villager's offer. The command-facing methods change the shared
 * limits map and save at once, while parseDuration and formatDuration convert between text and
 * game ticks.
 */
package ua.obtadex.villagertradeeditor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

final class TradeLimitManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Accepts a whole number followed by one unit letter, in either case, such as "3d" or "2H".
     */
    private static final Pattern DURATION = Pattern.compile("^(\\d+)([mhd])$", Pattern.CASE_INSENSITIVE);
    private static final long TICKS_PER_DAY = 24_000L;
    private static final long TICKS_PER_HOUR = 1_000L;
    /**
     * 17 is 1000/60 rounded up, so "60m" parses to 1020 ticks rather than the 1000 of "1h".
     */
    private static final long TICKS_PER_MINUTE = 17L;
    /**
     * 3650 days of 24,000 ticks each.
     */
    private static final long MAX_PERIOD_TICKS = 87_600_000L;

    private final Map<LimitKey, LimitData> limits = new HashMap<>();
    private MinecraftServer server;
    private Path savePath;
    /**
     * Counts tick calls so that the timers and offers are only processed on every twentieth call.
     */
    private int ticks;
    /**
     * Set whenever a timer or use count changes, and cleared only after a save succeeds, so a
     * failed write is retried on the next pass.
     */
    private boolean dirty;
    private long lastObservedDayTime;

    void load(MinecraftServer loadedServer) {
        server = loadedServer;
        savePath = loadedServer.method_27050(class_5218.field_24188).resolve("villager-trade-limits.json");
        lastObservedDayTime = loadedServer.method_30002().method_8532();
        // Clearing first means that a missing or empty file leaves no limits from a previous
        // world.
        limits.clear();
        if (!Files.exists(savePath)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(savePath)) {
            SaveFile saveFile = GSON.fromJson(reader, SaveFile.class);
            if (saveFile == null || saveFile.limits == null) {
                return;
            }
            for (SavedLimit saved : saveFile.limits) {
                // Entries with missing or out-of-range fields are skipped; a malformed UUID throws
                // instead, which ends the loop, although entries loaded before it are kept.
                if (saved == null || saved.villagerId == null || saved.tradeIndex < 0
                        || saved.maxUses < 1 || saved.periodTicks < 1L) {
                    continue;
                }
                limits.put(
                        new LimitKey(UUID.fromString(saved.villagerId), saved.tradeIndex),
                        new LimitData(saved.maxUses, saved.periodTicks, saved.remainingTicks,
                                saved.lastKnownUses, saved.needsOfferReset)
                );
            }
        } catch (Exception exception) {
            System.err.println("[Villager Trade Editor] Failed to load trade limits: " + exception.getMessage());
        }
    }

    void save() {
        if (savePath == null) {
            return;
        }
        try {
            Path parent = savePath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            List<SavedLimit> savedLimits = new ArrayList<>();
            for (Map.Entry<LimitKey, LimitData> entry : limits.entrySet()) {
                LimitKey key = entry.getKey();
                LimitData data = entry.getValue();
                savedLimits.add(new SavedLimit(
                        key.villagerId.toString(), key.tradeIndex, data.maxUses, data.periodTicks,
                        data.remainingTicks, data.lastKnownUses, data.needsOfferReset
                ));
            }
            // Writing to a sibling .tmp file and then moving it over the target means a failed
            // write leaves the previous save file intact.
            Path temporary = savePath.resolveSibling(savePath.getFileName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temporary)) {
                GSON.toJson(new SaveFile(savedLimits), writer);
            }
            Files.move(temporary, savePath, StandardCopyOption.REPLACE_EXISTING);
            dirty = false;
        } catch (IOException exception) {
            System.err.println("[Villager Trade Editor] Failed to save trade limits: " + exception.getMessage());
        }
    }

    void tick(MinecraftServer currentServer) {
        if (++ticks < 20) {
            return;
        }
        ticks = 0;
        long currentDayTime = currentServer.method_30002().method_8532();
        // A day time that moved backwards counts as zero elapsed ticks, so timers never run
        // backwards; a forward jump counts in full.
        long elapsedGameTicks = Math.max(0L, currentDayTime - lastObservedDayTime);
        lastObservedDayTime = currentDayTime;

        for (Map.Entry<LimitKey, LimitData> entry : limits.entrySet()) {
            LimitKey key = entry.getKey();
            LimitData data = entry.getValue();

            // Timers advance even for villagers that are not loaded, so a period can expire while
            // the villager is away.
            if (elapsedGameTicks > 0L) {
                advanceTimer(data, elapsedGameTicks);
            }

            class_1646 villager = findLoadedVillager(currentServer, key.villagerId);
            if (villager == null) {
                continue;
            }

            class_1916 offers = villager.method_8264();
            if (key.tradeIndex >= offers.size()) {
                continue;
            }

            class_1914 offer = offers.get(key.tradeIndex);
            // A reset that is due is applied as soon as the villager is loaded: the offer gets
            // zero uses and the limit's maximum, and the usual sync is skipped for this pass.
            if (data.needsOfferReset) {
                data.lastKnownUses = 0;
                offers.set(key.tradeIndex, copyWithUsesAndMaximum(offer, 0, data.maxUses));
                data.needsOfferReset = false;
                dirty = true;
                continue;
            }

            int observedUses = offer.method_8249();
            // The stored count only rises here, capped at maxUses; for example, with maxUses 5 an
            // observed 7 is stored as 5.
            if (observedUses > data.lastKnownUses) {
                data.lastKnownUses = Math.min(observedUses, data.maxUses);
                dirty = true;
            }
            // The offer is rewritten when its maximum differs or its count fell below the stored
            // one, so uses can be lowered only by the timer.
            if (offer.method_8248() != data.maxUses || observedUses < data.lastKnownUses) {
                offers.set(key.tradeIndex, copyWithUsesAndMaximum(offer, data.lastKnownUses, data.maxUses));
            }
        }

        // advanceTimer marks the map dirty whenever time passed, so the file is written on most
        // passes while the day time is advancing.
        if (dirty) {
            save();
        }
    }

    /**
     * tradeIndex must be within the villager's offer list, because get is called without a check;
     * the new limit starts with zero uses and a full period.
     */
    void setLimit(class_1646 villager, int tradeIndex, int maxUses, long periodTicks) {
        class_1914 current = villager.method_8264().get(tradeIndex);
        villager.method_8264().set(tradeIndex, copyWithUsesAndMaximum(current, 0, maxUses));
        limits.put(new LimitKey(villager.method_5667(), tradeIndex),
                new LimitData(maxUses, periodTicks, periodTicks, 0, false));
        dirty = true;
        save();
    }

    /**
     * Returns false and leaves the offer untouched when no limit exists for this trade.
     */
    boolean removeLimit(class_1646 villager, int tradeIndex) {
        LimitData removed = limits.remove(new LimitKey(villager.method_5667(), tradeIndex));
        if (removed == null) {
            return false;
        }
        class_1914 current = villager.method_8264().get(tradeIndex);
        // With the limit gone, the offer is given zero uses and the maximum of an unlimited offer.
        villager.method_8264().set(tradeIndex, copyWithUsesAndMaximum(current, 0, VillagerTradeEditorMod.UNLIMITED_USES));
        dirty = true;
        save();
        return true;
    }

    /**
     * The limit is kept but starts over, with zero uses and a full period, for the new trade at
     * the same index.
     */
    void onTradeReplaced(class_1646 villager, int tradeIndex) {
        LimitData data = limits.get(new LimitKey(villager.method_5667(), tradeIndex));
        if (data == null) {
            return;
        }
        class_1914 current = villager.method_8264().get(tradeIndex);
        villager.method_8264().set(tradeIndex, copyWithUsesAndMaximum(current, 0, data.maxUses));
        data.lastKnownUses = 0;
        data.remainingTicks = data.periodTicks;
        data.needsOfferReset = false;
        dirty = true;
        save();
    }

    /**
     * Limits on later trades move down by one, the removed trade's limit is dropped, and earlier
     * ones stay; for example, removing index 1 from limits at 1, 2 and 3 leaves limits at 1 and 2.
     */
    void onTradeRemoved(UUID villagerId, int removedIndex) {
        // Re-keyed entries are collected apart and added after iteration, because putting into
        // limits while iterating over it would break the iterator.
        Map<LimitKey, LimitData> shifted = new HashMap<>();
        Iterator<Map.Entry<LimitKey, LimitData>> iterator = limits.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<LimitKey, LimitData> entry = iterator.next();
            LimitKey key = entry.getKey();
            if (!key.villagerId.equals(villagerId)) {
                continue;
            }
            iterator.remove();
            if (key.tradeIndex > removedIndex) {
                shifted.put(new LimitKey(villagerId, key.tradeIndex - 1), entry.getValue());
            } else if (key.tradeIndex < removedIndex) {
                shifted.put(key, entry.getValue());
            }
        }
        limits.putAll(shifted);
        dirty = true;
        save();
    }

    void clearVillager(UUID villagerId) {
        limits.keySet().removeIf(key -> key.villagerId.equals(villagerId));
        dirty = true;
        save();
    }

    String describe(UUID villagerId, int tradeIndex) {
        LimitData data = limits.get(new LimitKey(villagerId, tradeIndex));
        if (data == null) {
            return "";
        }
        // Uses left is the maximum minus the stored count; for example, maxUses 5 with 2 used
        // shows "3/5".
        int remaining = Math.max(0, data.maxUses - data.lastKnownUses);
        return " \u00a78[\u00a7b" + remaining + "/" + data.maxUses
                + "\u00a78, resets in \u00a7b" + formatDuration(data.remainingTicks) + "\u00a78 of game time]";
    }

    /**
     * Only indices inside the villager's current offer list are checked, and trades are numbered
     * from 1; returns the number of lines sent.
     */
    int listTo(class_2168 source, class_1646 villager) {
        int count = 0;
        for (int index = 0; index < villager.method_8264().size(); index++) {
            LimitData data = limits.get(new LimitKey(villager.method_5667(), index));
            if (data == null) {
                continue;
            }
            count++;
            int number = index + 1;
            int remaining = Math.max(0, data.maxUses - data.lastKnownUses);
            String text = "\u00a7eTrade #" + number + ": \u00a7f" + remaining + "/" + data.maxUses
                    + " remaining, resets in " + formatDuration(data.remainingTicks)
                    + " of game time (period " + formatDuration(data.periodTicks) + ").";
            source.method_9226(() -> class_2561.method_43470(text), false);
        }
        return count;
    }

    static long parseDuration(String text) {
        Matcher matcher = DURATION.matcher(text.trim());
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid duration");
        }
        // Very long digit strings make parseLong throw NumberFormatException, which is itself an
        // IllegalArgumentException.
        long amount = Long.parseLong(matcher.group(1));
        long unitTicks = switch (matcher.group(2).toLowerCase()) {
            case "m" -> TICKS_PER_MINUTE;
            case "h" -> TICKS_PER_HOUR;
            case "d" -> TICKS_PER_DAY;
            default -> throw new IllegalArgumentException("Invalid unit");
        };
        long gameTicks;
        try {
            gameTicks = Math.multiplyExact(amount, unitTicks);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Duration is too large", exception);
        }
        // Rejects zero, such as "0h", as well as anything above MAX_PERIOD_TICKS; "3d" gives
        // 72,000 and "90m" gives 1,530.
        if (gameTicks < 1L || gameTicks > MAX_PERIOD_TICKS) {
            throw new IllegalArgumentException("Duration is outside the supported range");
        }
        return gameTicks;
    }

    /**
     * Ticks left over after whole minutes are printed as "s"; for example, 1,520 gives "1h 30m"
     * and 40 gives "2m 6s".
     */
    static String formatDuration(long gameTicks) {
        long remaining = Math.max(0L, gameTicks);
        long days = remaining / TICKS_PER_DAY;
        long hours = (remaining % TICKS_PER_DAY) / TICKS_PER_HOUR;
        long minutes = (remaining % TICKS_PER_HOUR) / TICKS_PER_MINUTE;
        long seconds = remaining % TICKS_PER_MINUTE;
        if (days > 0L) {
            return hours > 0L ? days + "d " + hours + "h" : days + "d";
        }
        if (hours > 0L) {
            return minutes > 0L ? hours + "h " + minutes + "m" : hours + "h";
        }
        if (minutes > 0L) {
            return seconds > 0L ? minutes + "m " + seconds + "s" : minutes + "m";
        }
        return seconds + "s";
    }

    private void advanceTimer(LimitData data, long elapsedGameTicks) {
        // A timer that is not yet used up only counts down; reaching exactly zero counts as a
        // reset.
        if (elapsedGameTicks < data.remainingTicks) {
            data.remainingTicks -= elapsedGameTicks;
            dirty = true;
            return;
        }

        // At least one reset happened: align the timer to the next period boundary and clear the uses.
        long ticksAfterFirstReset = elapsedGameTicks - data.remainingTicks;
        // For example, with remainingTicks 100, a period of 1,000 and 2,350 elapsed, 2,250 ticks
        // are left after the first reset, remainder 250, so 750 remain; a remainder of 0 gives a
        // full period.
        long remainder = ticksAfterFirstReset % data.periodTicks;
        data.remainingTicks = remainder == 0L ? data.periodTicks : data.periodTicks - remainder;
        data.lastKnownUses = 0;
        // The offer itself can only be changed once the villager is loaded, so tick applies this
        // flag later.
        data.needsOfferReset = true;
        dirty = true;
    }

    /**
     * Builds a new offer from the source's other constructor values, replacing only the uses and
     * the maximum, and passes the third value through method_7972.
     */
    private static class_1914 copyWithUsesAndMaximum(class_1914 source, int uses, int maxUses) {
        class_1914 copy = new class_1914(
                source.method_57556(), source.method_57557(), source.method_8250().method_7972(),
                uses, maxUses, source.method_19279(), source.method_19278(), source.method_21725()
        );
        // Carries the source's method_19277 value over to the copy, since the constructor call
        // does not set it.
        copy.method_19273(source.method_19277());
        return copy;
    }

    /**
     * Searches each level for the UUID and returns null unless it finds a class_1646 for which
     * method_5805 holds, so tick skips that limit.
     */
    private static class_1646 findLoadedVillager(MinecraftServer currentServer, UUID villagerId) {
        for (class_3218 level : currentServer.method_3738()) {
            class_1297 entity = level.method_66347(villagerId);
            if (entity instanceof class_1646 villager && villager.method_5805()) {
                return villager;
            }
        }
        return null;
    }

    /**
     * As a record, a key compares by UUID and index, so a key built fresh for a lookup finds the
     * stored entry.
     */
    private record LimitKey(UUID villagerId, int tradeIndex) {
    }

    private static final class LimitData {
        private final int maxUses;
        private final long periodTicks;
        private long remainingTicks;
        private int lastKnownUses;
        private boolean needsOfferReset;

        private LimitData(int maxUses, long periodTicks, long remainingTicks, int lastKnownUses,
                          boolean needsOfferReset) {
            this.maxUses = maxUses;
            this.periodTicks = periodTicks;
            // Loaded or given values are clamped: remainingTicks into 1..periodTicks and
            // lastKnownUses into 0..maxUses.
            this.remainingTicks = Math.max(1L, Math.min(remainingTicks, periodTicks));
            this.lastKnownUses = Math.max(0, Math.min(lastKnownUses, maxUses));
            this.needsOfferReset = needsOfferReset;
        }
    }

    /**
     * This is the JSON shape Gson reads and writes; the villager UUID is stored as a string.
     */
    private record SaveFile(List<SavedLimit> limits) {
    }

    private record SavedLimit(String villagerId, int tradeIndex, int maxUses, long periodTicks,
                              long remainingTicks, int lastKnownUses, boolean needsOfferReset) {
    }
}
