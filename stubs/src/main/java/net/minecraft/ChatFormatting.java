// Stand-in for Minecraft's text colours; only the ones the mod uses.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY, GRAY, GREEN, AQUA, RED, GOLD, YELLOW, WHITE
}
