// Stand-in for Mojang's player profile: the name a player joins with.
package com.mojang.authlib;

public final class GameProfile {

    private final String name;

    public GameProfile(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
