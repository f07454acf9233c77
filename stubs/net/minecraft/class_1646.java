package net.minecraft;

/**
 * Stand-in for the game's ordinary villager: an entity with a list of trade offers.
 */
public class class_1646 extends class_1297 {
    private final class_1916 offers = new class_1916();

    public class_1916 method_8264() {
        return offers;
    }
}
