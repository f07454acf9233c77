package net.minecraft;

/**
 * Stand-in for the game's item stack. An item is its plain id, such as "emerald", which is also its
 * name.
 */
public class class_1799 {
    public static final class_1799 EMPTY = new class_1799("air", 0);

    private final String item;
    private final int count;

    public class_1799(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return item.equals("air") || count <= 0;
    }

    public int method_7947() {
        return count;
    }

    public class_2561 method_7964() {
        return class_2561.method_43470(item);
    }

    public String method_7909() {
        return item;
    }

    public class_1799 method_7972() {
        return new class_1799(item, count);
    }
}
