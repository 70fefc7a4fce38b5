// Stand-in for the server lifecycle event posted when the server is stopping.
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
