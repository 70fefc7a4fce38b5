// Stand-in for a server entry: its address and what its last ping answered.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {

    public enum Type {
        LAN, REALM, OTHER
    }

    public final String name;
    public final String ip;
    public final Type type;
    /** The description the server answered, empty until it answers. */
    public Component motd = Component.empty();
    /** The player count the server answered, null until it answers. */
    public Component status;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }
}
