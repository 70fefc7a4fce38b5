// Stand-in for the mod-bus event posted for each joining client to collect its configuration tasks.
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's event, this stub does not implement IModBusEvent.
 */
public class RegisterConfigurationTasksEvent extends Event {

    private final ServerConfigurationPacketListener listener;
    private final List<ConfigurationTask> tasks = new ArrayList<>();

    public RegisterConfigurationTasksEvent(ServerConfigurationPacketListener listener) {
        this.listener = listener;
    }

    public void register(ConfigurationTask task) {
        tasks.add(task);
    }

    public ServerConfigurationPacketListener getListener() {
        return listener;
    }

    public List<ConfigurationTask> getTasks() {
        return tasks;
    }
}
