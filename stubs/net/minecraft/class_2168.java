package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Stand-in for the game's command source: who runs a command, at which permission level, and
 * where its feedback goes. Errors reach the output marked with "Error: ".
 */
public class class_2168 {
    private final class_1297 entity;
    private final int permissionLevel;
    private final Consumer<String> output;

    /**
     * The entity is null for the server console.
     */
    public class_2168(class_1297 entity, int permissionLevel, Consumer<String> output) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }

    public void method_9213(class_2561 error) {
        output.accept("Error: " + error.getString());
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public class_1297 method_9228() {
        return entity;
    }
}
