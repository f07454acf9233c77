/*
 * Plain Consumers stand in for Fabric's ServerStarted and ServerStopping listener interfaces.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for the Fabric API's ServerLifecycleEvents: a server has started, or is stopping.
 */
public final class ServerLifecycleEvents {
    public static final Event<Consumer<MinecraftServer>> SERVER_STARTED = new Event<>(ServerLifecycleEvents::callAll);
    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPING = new Event<>(ServerLifecycleEvents::callAll);

    private ServerLifecycleEvents() {
    }

    static Consumer<MinecraftServer> callAll(List<Consumer<MinecraftServer>> listeners) {
        return server -> listeners.forEach(listener -> listener.accept(server));
    }
}
