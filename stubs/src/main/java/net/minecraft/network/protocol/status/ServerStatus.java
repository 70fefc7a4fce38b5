// Stand-in for the status a server answers a ping with.
package net.minecraft.network.protocol.status;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record ServerStatus(Component description, Optional<Players> players, Optional<Version> version,
                           Optional<Favicon> favicon, boolean enforcesSecureChat, boolean isModded) {

    /**
     * No profile sample list here, unlike Minecraft's Players.
     */
    public record Players(int max, int online) {
    }

    public record Version(String name, int protocol) {
    }

    public record Favicon(byte[] iconBytes) {
    }
}
