/*
 * Keeps one offer's costs, result and counts; uses and specialPrice are the only fields that
 * change after construction.
 */
package net.minecraft;

import java.util.Optional;

/**
 * Stand-in for the game's trade offer: one or two costs, a result, and how often it can be used
 * before the villager restocks.
 */
public class class_1914 {
    private final class_9306 firstBuy;
    private final Optional<class_9306> secondBuy;
    private final class_1799 sell;
    private int uses;
    private final int maxUses;
    private final int merchantExperience;
    private final float priceMultiplier;
    private final int demandBonus;
    private int specialPrice;

    public class_1914(class_9306 firstBuy, Optional<class_9306> secondBuy, class_1799 sell, int maxUses,
                      int merchantExperience, float priceMultiplier) {
        this(firstBuy, secondBuy, sell, 0, maxUses, merchantExperience, priceMultiplier, 0);
    }

    public class_1914(class_9306 firstBuy, Optional<class_9306> secondBuy, class_1799 sell, int uses,
                      int maxUses, int merchantExperience, float priceMultiplier, int demandBonus) {
        this.firstBuy = firstBuy;
        this.secondBuy = secondBuy;
        this.sell = sell;
        this.uses = uses;
        this.maxUses = maxUses;
        this.merchantExperience = merchantExperience;
        this.priceMultiplier = priceMultiplier;
        this.demandBonus = demandBonus;
    }

    public int method_8249() {
        return uses;
    }

    public int method_8248() {
        return maxUses;
    }

    public class_9306 method_57556() {
        return firstBuy;
    }

    public Optional<class_9306> method_57557() {
        return secondBuy;
    }

    public class_1799 method_8250() {
        return sell;
    }

    public class_1799 method_8246() {
        return firstBuy.toStack();
    }

    public class_1799 method_8247() {
        return secondBuy.map(class_9306::toStack).orElse(class_1799.EMPTY);
    }

    public int method_19279() {
        return merchantExperience;
    }

    public float method_19278() {
        return priceMultiplier;
    }

    public int method_21725() {
        return demandBonus;
    }

    public int method_19277() {
        return specialPrice;
    }

    public void method_19273(int specialPrice) {
        this.specialPrice = specialPrice;
    }

    /**
     * A player trades once. Returns false, changing nothing, when the offer is out of stock.
     */
    public boolean trade() {
        // The game's own offer has no such method: its use only counts up, and being out of stock
        // is checked separately.
        if (uses >= maxUses) {
            return false;
        }
        uses++;
        return true;
    }

    public void restock() {
        uses = 0;
    }
}
