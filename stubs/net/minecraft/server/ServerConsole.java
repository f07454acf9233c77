package net.minecraft.server;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9306;

/**
 * Stand-in for the game's dedicated server, with the Fabric loader's part: it initialises the mod
 * that fabric.mod.json names, opens one world with one operator and two villagers, and reads what
 * the player does from standard input, one line at a time.
 */
public final class ServerConsole {
    private static boolean modsLoaded;

    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    public final class_3218 world = new class_3218();
    public final MinecraftServer server;
    public final class_3222 player;
    public final List<class_1646> villagers = List.of(new class_1646(), new class_1646());
    private final List<String> output = new ArrayList<>();

    public ServerConsole(Path worldFolder) throws IOException, ReflectiveOperationException {
        loadMods();
        server = new MinecraftServer(worldFolder, world);
        player = new class_3222(world, 4, this::print);
        world.entities.add(player);
        world.entities.addAll(villagers);
        villagers.get(0).method_8264().add(new class_1914(new class_9306("emerald", 1), Optional.empty(), new class_1799("bread", 6), 16, 1, 0.05F));
        villagers.get(0).method_8264().add(new class_1914(new class_9306("wheat", 20), Optional.empty(), new class_1799("emerald", 1), 16, 2, 0.05F));
        // Registry access and environment are passed as null, where Fabric passes real ones.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, null);
        // SERVER_STARTING never fires in this stub, unlike Fabric, which fires it before
        // SERVER_STARTED.
        ServerLifecycleEvents.SERVER_STARTED.invoker().accept(server);
    }

    public static void main(String[] args) throws Exception {
        Path worldFolder = Path.of(args.length > 0 ? args[0] : "world");
        ServerConsole console = new ServerConsole(worldFolder);
        System.out.println("Server started on world folder " + worldFolder + ". Type stop to stop.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            console.run(line).forEach(System.out::println);
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoker().accept(console.server);
    }

    /**
     * Creates the class that each main entrypoint of fabric.mod.json names and initialises it, once,
     * as the loader does.
     */
    private static synchronized void loadMods() throws IOException, ReflectiveOperationException {
        if (modsLoaded) {
            return;
        }
        // Only main entrypoints given as plain class-name strings are run, while Fabric's loader
        // on a dedicated server also runs server entrypoints and accepts entrypoint objects with
        // an adapter.
        try (Reader reader = new InputStreamReader(ServerConsole.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (var entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitialize();
            }
        }
        modsLoaded = true;
    }

    /**
     * Does what one line says and returns what it printed.
     */
    public List<String> run(String line) {
        output.clear();
        String typed = line.trim();
        String[] words = typed.split("\\s+");
        try {
            if (typed.startsWith("/")) {
                dispatcher.execute(typed.substring(1), player.method_64396());
            } else if (words[0].equals("slot")) {
                class_1799 stack = words[2].equals("empty") ? class_1799.EMPTY : new class_1799(words[2], Integer.parseInt(words[3]));
                player.method_31548().setStack(Integer.parseInt(words[1]) - 1, stack);
            } else if (words[0].equals("use")) {
                player.sneaking = words.length > 2 && words[2].equals("sneak");
                // The callback's result is ignored, so a pass never goes on to the villager's own
                // trade screen as it does in the game.
                UseEntityCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, villager(words[1]), null);
            } else if (words[0].equals("trade")) {
                class_1914 offer = villager(words[1]).method_8264().get(Integer.parseInt(words[2]) - 1);
                print(offer.trade() ? "Traded: uses " + offer.method_8249() + " of " + offer.method_8248() + "." : "This offer is out of stock.");
            } else if (words[0].equals("restock")) {
                villager(words[1]).method_8264().forEach(class_1914::restock);
            } else if (words[0].equals("wait")) {
                for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                    world.timeOfDay++;
                    // Only the end-of-tick event fires, while Fabric also fires START_SERVER_TICK
                    // each tick.
                    ServerTickEvents.END_SERVER_TICK.invoker().accept(server);
                }
            } else if (words[0].equals("restart")) {
                // SERVER_STOPPED and SERVER_STARTING are skipped in between.
                ServerLifecycleEvents.SERVER_STOPPING.invoker().accept(server);
                ServerLifecycleEvents.SERVER_STARTED.invoker().accept(server);
            } else {
                print("Unknown line. Lines: /<command>, slot <1-9> <item> <count>|empty, use <villager> [sneak], trade <villager> <number>, restock <villager>, wait <ticks>, restart, stop.");
            }
        } catch (CommandSyntaxException exception) {
            print("Error: " + exception.getMessage());
        } catch (RuntimeException exception) {
            print("Cannot do that: " + exception.getMessage());
        }
        return new ArrayList<>(output);
    }

    private class_1646 villager(String number) {
        return villagers.get(Integer.parseInt(number) - 1);
    }

    /**
     * Colour codes are left out, as a console without colours shows them.
     */
    private void print(String text) {
        output.add(text.replaceAll("\u00a7.", ""));
    }
}
