// Part of the stand-in game host: the client. The main thread is the client thread and ticks 20
// times a second: it runs the queued tasks, ticks the screen, posts ClientTickEvent.Post, then
// takes the player's input. Standard input plays the player, one command a line:
//   click <label>     press the button whose label is, or starts with, <label>
//   type <text>       put <text> into the screen's text field
//   scroll up|down    turn the mouse wheel
//   esc               press escape
//   print             print the screen
//   await <text>      wait (up to 60 s) until the screen shows <text>, then print it
//   join <address>    join a server; once in the game, lines starting with / are sent as commands
//   quit              close the game
// After each command the screen is printed: one line per drawn string, filled box or widget.
package standin.host;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

final class ClientHost {

    private static final long TICK_MILLIS = 50;
    private static final long AWAIT_MILLIS = 60_000;

    private final String playerName;
    private final Minecraft minecraft = new Minecraft();
    private final Queue<String> input = new ConcurrentLinkedQueue<>();
    private String awaiting;
    private long awaitDeadline;
    private String address;
    private DataOutputStream serverOut;

    ClientHost(String playerName) {
        this.playerName = playerName;
    }

    void run() throws InterruptedException {
        Thread reader = new Thread(this::readInput, "Client input");
        reader.setDaemon(true);
        reader.start();
        minecraft.setScreen(new TitleScreen());
        print();
        while (minecraft.isRunning()) {
            long start = System.currentTimeMillis();
            minecraft.runAllTasks();
            if (minecraft.screen != null) {
                minecraft.screen.tick();
            }
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            handleInput();
            Thread.sleep(Math.max(1, TICK_MILLIS - (System.currentTimeMillis() - start)));
        }
        System.out.println("Stopping!");
    }

    private void readInput() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                input.add(line.strip());
            }
        } catch (IOException e) {
            // No more input.
        }
    }

    private void handleInput() {
        if (awaiting != null) {
            if (render().contains(awaiting)) {
                awaiting = null;
                print();
            } else if (System.currentTimeMillis() > awaitDeadline) {
                System.out.println("Still no '" + awaiting + "' on the screen after " + AWAIT_MILLIS / 1000 + " s.");
                awaiting = null;
                print();
            }
            return;
        }
        String line = input.poll();
        if (line == null || line.isEmpty()) {
            return;
        }
        String word = line.split(" ", 2)[0];
        String rest = line.length() > word.length() ? line.substring(word.length() + 1).strip() : "";
        Screen screen = minecraft.screen;
        switch (word) {
            case "click" -> click(rest);
            case "type" -> {
                EditBox field = screen == null ? null : (EditBox) screen.widgets().stream()
                        .filter(widget -> widget instanceof EditBox).findFirst().orElse(null);
                if (field == null) {
                    System.out.println("There is no text field on this screen.");
                } else {
                    field.setValue(rest);
                }
            }
            case "scroll" -> {
                if (screen != null) {
                    screen.mouseScrolled(screen.width / 2.0, screen.height / 2.0, 0, rest.equals("up") ? 1 : -1);
                }
            }
            case "esc" -> {
                if (screen != null && screen.shouldCloseOnEsc()) {
                    screen.onClose();
                }
            }
            case "await" -> {
                awaiting = rest;
                awaitDeadline = System.currentTimeMillis() + AWAIT_MILLIS;
                return;
            }
            case "join" -> join(rest);
            case "quit" -> minecraft.stop();
            case "print" -> { }
            default -> {
                if (line.startsWith("/") && minecraft.getConnection() != null) {
                    sendCommand(line);
                    return;
                }
                System.out.println("Unknown input: " + line
                        + " (click <label>, type <text>, scroll up|down, esc, print, await <text>, join <address>, quit)");
            }
        }
        if (minecraft.isRunning()) {
            print();
        }
    }

    private void click(String label) {
        Screen screen = minecraft.screen;
        List<AbstractWidget> widgets = screen == null ? List.of() : screen.widgets();
        AbstractWidget target = widgets.stream().filter(w -> w.visible && w.getMessage().getString().equalsIgnoreCase(label))
                .findFirst()
                .orElse(widgets.stream().filter(w -> w.visible && w.getMessage().getString().toLowerCase().startsWith(label.toLowerCase()))
                        .findFirst().orElse(null));
        if (target == null) {
            System.out.println("No button '" + label + "' on this screen.");
        } else if (!target.active) {
            System.out.println("'" + target.getMessage().getString() + "' is inactive.");
        } else {
            target.onClick();
        }
    }

    /** Joins a server: the configuration phase runs its tasks, then the player is in the game. */
    private void join(String target) {
        try {
            Socket socket = new Socket();
            socket.connect(Wire.address(target));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Joining skips the game's handshake and login: a single join frame with the player's
            // name is sent, and the server's frames then drive configuration.
            Wire.write(out, "join", playerName, new byte[0]);
            System.out.println("Connecting to " + target + "...");
            Thread reader = new Thread(() -> receive(in, out, target), "Client connection");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            System.out.println("Failed to connect to the server: " + e);
        }
    }

    private void receive(DataInputStream in, DataOutputStream out, String target) {
        try {
            while (true) {
                Wire.Frame frame = Wire.read(in);
                switch (frame.kind()) {
                    case "payload" -> minecraft.execute(() -> PayloadRegistrar.receive(frame.text(), frame.data(), true, () -> null));
                    case "configured" -> minecraft.execute(() -> {
                        address = target;
                        serverOut = out;
                        minecraft.setConnection(new ClientPacketListener(payload -> {
                            try {
                                Wire.write(out, "payload", payload.type().id().toString(), PayloadRegistrar.encode(payload));
                            } catch (IOException e) {
                                System.out.println("Lost connection: " + e.getMessage());
                            }
                        }));
                        minecraft.setScreen(null);
                        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
                        print();
                    });
                    case "chat" -> System.out.println("[chat] " + frame.text());
                    default -> { }
                }
            }
        } catch (IOException e) {
            System.out.println("Disconnected from " + target + ".");
        }
    }

    private void sendCommand(String line) {
        try {
            Wire.write(serverOut, "command", line, new byte[0]);
        } catch (IOException e) {
            System.out.println("Lost connection: " + e.getMessage());
        }
    }

    private String render() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            return "--- in the game on " + address + " ---";
        }
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0f);
        return "--- " + screen.getClass().getSimpleName() + " ---\n" + String.join("\n", graphics.lines());
    }

    private void print() {
        System.out.println(render());
    }
}
