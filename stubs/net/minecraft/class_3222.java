package net.minecraft;

import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Stand-in for the game's server player: a world, a permission level, an inventory, and where the
 * messages it is sent go.
 */
public class class_3222 extends class_1297 {
    private final class_3218 world;
    private final int permissionLevel;
    private final Consumer<String> output;
    private final Inventory inventory = new Inventory();

    public class_3222(class_3218 world, int permissionLevel, Consumer<String> output) {
        this.world = world;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public Inventory method_31548() {
        return inventory;
    }

    public class_3218 method_51469() {
        return world;
    }

    public class_2168 method_64396() {
        return new class_2168(this, permissionLevel, output);
    }

    public void method_64398(class_2561 message) {
        output.accept(message.getString());
    }

    /**
     * The player's 36 inventory slots; slots 0 to 8 are the hotbar.
     */
    public static final class Inventory {
        private final class_1799[] stacks = new class_1799[36];

        private Inventory() {
            Arrays.fill(stacks, class_1799.EMPTY);
        }

        public class_1799 method_5438(int slot) {
            return stacks[slot];
        }

        public void setStack(int slot, class_1799 stack) {
            stacks[slot] = stack;
        }
    }
}
