package net.minecraft;

/**
 * Stand-in for the game's traded item: what a trade asks for, an item and a count.
 */
public record class_9306(String item, int count) {
    public class_1799 toStack() {
        return new class_1799(item, count);
    }
}
