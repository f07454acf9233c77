package net.minecraft;

import java.util.ArrayList;

/**
 * Stand-in for the game's trade offer list.
 */
public class class_1916 extends ArrayList<class_1914> {
}
