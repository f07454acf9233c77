package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_3218;
import net.minecraft.class_5218;

/**
 * Stand-in for the game's server: one world, the overworld, saved in one world folder.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final class_3218 overworld;

    public MinecraftServer(Path worldFolder, class_3218 overworld) {
        this.worldFolder = worldFolder;
        this.overworld = overworld;
    }

    public Path method_27050(class_5218 savePath) {
        return worldFolder.resolve(savePath.relativePath()).normalize();
    }

    public class_3218 method_30002() {
        return overworld;
    }

    /**
     * Gives only the overworld, where the game's server also lists the nether and the end.
     */
    public Iterable<class_3218> method_3738() {
        return List.of(overworld);
    }
}
