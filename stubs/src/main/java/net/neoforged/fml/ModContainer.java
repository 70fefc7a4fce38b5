// Stand-in for NeoForge's loaded-mod handle, handed to a mod's constructor; the mod uses none of it.
package net.neoforged.fml;

public class ModContainer {
}
