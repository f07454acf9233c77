package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for the game's entity: its id, whether it is alive, and whether it is sneaking.
 */
public class class_1297 {
    private final UUID uuid = UUID.randomUUID();
    public boolean sneaking;

    public UUID method_5667() {
        return uuid;
    }

    /**
     * An entity here is alive while it is in a world; one that dies is taken out of the world.
     */
    public boolean method_5805() {
        return true;
    }

    public boolean method_5715() {
        return sneaking;
    }
}
