// Part of the stand-in game host: the dedicated server. The main thread is the server thread: it
// runs the queued tasks, console lines among them. Console lines are commands run as the console
// (permission 4); players run theirs at permission 0. Status pings and joins are served on a
// loopback TCP port.
package standin.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class ServerHost {

    private static final int CONSOLE_PERMISSION = 4;
    private static final int PLAYER_PERMISSION = 0;

    private final Launcher.Loaded loaded;
    private final int port;
    private final MinecraftServer server = new MinecraftServer(true, "A Minecraft Server");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private volatile boolean running = true;
    private int players;

    ServerHost(Launcher.Loaded loaded, int port) {
        this.loaded = loaded;
        this.port = port;
    }

    void run() throws Exception {
        for (Launcher.MixinHandler handler : loaded.mixins()) {
            if (Launcher.injects(handler, "buildServerStatus", "RETURN")) {
                server.addStatusInjector(handler.inject().cancellable(), cir -> {
                    try {
                        handler.method().invoke(handler.mixin(), cir);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Binds to the loopback address only, whereas a vanilla dedicated server listens on all
        // interfaces unless server-ip is set.
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon("Server connections", () -> accept(socket));
        System.out.println("Done! Serving on localhost:" + port);
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        daemon("Server console", this::readConsole);
        while (running) {
            server.nextTask().run();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent());
        socket.close();
        System.out.println("Server stopped.");
    }

    private void readConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.strip();
                // The word stop is caught here, before the dispatcher, and only ends the task
                // loop; on a vanilla server stop is a registered command that also saves the
                // worlds.
                if (command.equals("stop")) {
                    server.execute(() -> running = false);
                } else if (!command.isEmpty()) {
                    server.execute(() -> runCommand(command, CONSOLE_PERMISSION, System.out::println));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void runCommand(String line, int permission, Consumer<String> output) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line,
                    new CommandSourceStack(server, permission, output));
        } catch (CommandSyntaxException e) {
            output.accept(e.getMessage());
        }
    }

    private void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                daemon("Server connection", () -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: a status ping, or a join followed by the player's payloads and commands. */
    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            Wire.Frame first = Wire.read(in);
            if (first.kind().equals("status")) {
                // A status ping is answered in this host's own frame format, not with the
                // Minecraft handshake and status packets.
                Wire.write(out, "status", "", statusJson(server.buildServerStatus()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Player player = new Player(new GameProfile(first.text()));
            server.execute(() -> new Configuration(player, out).start());
            while (true) {
                Wire.Frame frame = Wire.read(in);
                if (frame.kind().equals("payload")) {
                    server.execute(() -> PayloadRegistrar.receive(frame.text(), frame.data(), false, () -> player));
                } else if (frame.kind().equals("command")) {
                    // Every player runs commands at permission 0 with no operator list, so the
                    // higher levels a vanilla op gets never apply.
                    server.execute(() -> runCommand(frame.text(), PLAYER_PERMISSION, line -> send(out, "chat", line, new byte[0])));
                }
            }
        } catch (IOException e) {
            // The connection closed.
        }
    }

    /** The configuration phase of one join: the tasks run one after the other, then the player is in. */
    private final class Configuration implements ServerConfigurationPacketListener {

        private final Player player;
        private final DataOutputStream out;
        private final Deque<ConfigurationTask> tasks = new ArrayDeque<>();
        private ConfigurationTask current;

        Configuration(Player player, DataOutputStream out) {
            this.player = player;
            this.out = out;
        }

        void start() {
            RegisterConfigurationTasksEvent event = new RegisterConfigurationTasksEvent(this);
            loaded.postOnModBuses(event);
            tasks.addAll(event.getTasks());
            next();
        }

        @Override
        public void finishCurrentTask(ConfigurationTask.Type type) {
            if (current == null || !current.type().equals(type)) {
                throw new IllegalStateException("Unexpected request for task finish, current task: "
                        + (current == null ? null : current.type()) + ", requested: " + type);
            }
            current = null;
            next();
        }

        private void next() {
            current = tasks.poll();
            if (current == null) {
                send(out, "configured", "", new byte[0]);
                // The count only rises: a player whose connection closes is never subtracted,
                // unlike vanilla, which lowers it on disconnect.
                server.setPlayerCount(++players);
                System.out.println(player.getGameProfile().getName() + " joined the game");
            } else if (current instanceof ICustomConfigurationTask custom) {
                custom.run(payload -> send(out, "payload", payload.type().id().toString(), PayloadRegistrar.encode(payload)));
            }
        }
    }

    private static String statusJson(ServerStatus status) {
        JsonObject json = new JsonObject();
        json.add("description", JsonParser.parseString(Component.Serializer.toJson(status.description())));
        JsonObject players = new JsonObject();
        status.players().ifPresent(p -> {
            players.addProperty("max", p.max());
            players.addProperty("online", p.online());
        });
        json.add("players", players);
        // The version goes out as a plain name string, whereas the vanilla status response holds
        // an object with name and protocol.
        status.version().ifPresent(v -> json.addProperty("version", v.name()));
        return json.toString();
    }

    private static void send(DataOutputStream out, String kind, String text, byte[] data) {
        try {
            Wire.write(out, kind, text, data);
        } catch (IOException e) {
            // The player left.
        }
    }

    private static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
