// Stand-in for a server entry: its address and what its last ping answered.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {

    public enum Type {
        OTHER
    }

    public final String ip;
    /** The description the server answered, empty until it answers. */
    public Component motd = Component.empty();
    /** The player count the server answered, null until it answers. */
    public Component status;

    public ServerData(String name, String ip, Type type) {
        this.ip = ip;
    }
}
