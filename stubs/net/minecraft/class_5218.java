package net.minecraft;

/**
 * Stand-in for the game's world save path: a path relative to the world folder.
 */
public record class_5218(String relativePath) {
    public static final class_5218 field_24188 = new class_5218(".");
}
