// Stand-in for a player: here only their profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

public class Player {

    private final GameProfile gameProfile;

    public Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }
}
