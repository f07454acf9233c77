package net.fabricmc.api;

/**
 * Stand-in for the Fabric loader's ModInitializer: the main entrypoint that fabric.mod.json names.
 */
public interface ModInitializer {
    void onInitialize();
}
