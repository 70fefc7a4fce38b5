// Stand-in for the server's side of a connection in the configuration phase.
package net.minecraft.network.protocol.configuration;

import net.minecraft.server.network.ConfigurationTask;

public interface ServerConfigurationPacketListener {

    /** Ends the running task; the next one starts, or the player goes on into the game. */
    void finishCurrentTask(ConfigurationTask.Type type);
}
