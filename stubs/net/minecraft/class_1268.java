package net.minecraft;

/**
 * Stand-in for the game's hand: the main hand, or the off hand.
 */
public enum class_1268 {
    field_5808,
    OFF_HAND
}
