package net.minecraft;

/**
 * Stand-in for the game's interaction result: pass to the next handler, fail, or success.
 */
public enum class_1269 {
    field_5811,
    field_5814,
    field_52422
}
