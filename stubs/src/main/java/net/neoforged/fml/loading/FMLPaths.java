// Stand-in for the loader's well-known paths, set by the launcher from the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR, MODSDIR, CONFIGDIR;

    private Path path;

    public static void loadAbsolutePaths(Path gameDir) {
        Path root = gameDir.toAbsolutePath().normalize();
        GAMEDIR.path = root;
        MODSDIR.path = root.resolve("mods");
        CONFIGDIR.path = root.resolve("config");
    }

    public Path get() {
        return path;
    }
}
