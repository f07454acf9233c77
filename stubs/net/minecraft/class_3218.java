package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the game's server world: its time of day and the entities loaded in it.
 */
public class class_3218 {
    public final List<class_1297> entities = new ArrayList<>();
    public long timeOfDay;

    public long method_8532() {
        return timeOfDay;
    }

    public class_1297 method_66347(UUID uuid) {
        for (class_1297 entity : entities) {
            if (entity.method_5667().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Whether this is a client's world: never, on the server.
     */
    public boolean method_8608() {
        return false;
    }
}
