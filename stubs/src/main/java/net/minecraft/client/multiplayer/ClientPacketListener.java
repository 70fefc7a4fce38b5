// Stand-in for the client's side of a connection in the game: it sends payloads to the server.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {

    private final Consumer<CustomPacketPayload> sender;

    public ClientPacketListener(Consumer<CustomPacketPayload> sender) {
        this.sender = sender;
    }

    public void send(CustomPacketPayload payload) {
        sender.accept(payload);
    }
}
