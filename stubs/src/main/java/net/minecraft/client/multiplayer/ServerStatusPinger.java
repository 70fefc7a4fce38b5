// Stand-in for the game's server pinger: it asks a stand-in server for its status over TCP, and
// fills the ServerData from the answer when ticked. An unknown host throws UnknownHostException; a
// server that cannot be reached throws UncheckedIOException.
package net.minecraft.client.multiplayer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import standin.host.Wire;

public class ServerStatusPinger {

    private final List<Ping> pings = new CopyOnWriteArrayList<>();

    private static final class Ping {
        final ServerData data;
        final Socket socket;
        final Runnable onResult;
        volatile String answer;

        Ping(ServerData data, Socket socket, Runnable onResult) {
            this.data = data;
            this.socket = socket;
            this.onResult = onResult;
        }
    }

    /**
     * onPersistentDataChange is never run here; the game's pinger runs it when a ping changes
     * stored server data such as the icon.
     */
    public void pingServer(ServerData data, Runnable onPersistentDataChange, Runnable onPingResult)
            throws UnknownHostException {
        InetSocketAddress address = Wire.address(data.ip);
        Socket socket = new Socket();
        try {
            socket.connect(address, 5_000);
            Wire.write(new DataOutputStream(socket.getOutputStream()), "status", "", new byte[0]);
        } catch (IOException e) {
            close(socket);
            throw new UncheckedIOException(e);
        }
        Ping ping = new Ping(data, socket, onPingResult);
        pings.add(ping);
        Thread reader = new Thread(() -> {
            try {
                ping.answer = new String(Wire.read(new DataInputStream(socket.getInputStream())).data(),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                close(socket);
            }
        }, "Server pinger");
        reader.setDaemon(true);
        reader.start();
    }

    /** Applies the answers that arrived since the last tick. */
    public void tick() {
        for (Ping ping : pings) {
            if (ping.answer == null) {
                continue;
            }
            JsonObject status = JsonParser.parseString(ping.answer).getAsJsonObject();
            // Only the description and player count are filled in here; the game's pinger also
            // records the version, the ping time and the player sample.
            ping.data.motd = Component.Serializer.fromJson(status.get("description").toString());
            JsonObject players = status.getAsJsonObject("players");
            ping.data.status = Component.literal(players.get("online").getAsInt() + "/" + players.get("max").getAsInt());
            pings.remove(ping);
            close(ping.socket);
            ping.onResult.run();
        }
    }

    public void removeAll() {
        pings.forEach(ping -> close(ping.socket));
        pings.clear();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
