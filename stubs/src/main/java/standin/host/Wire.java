// Part of the stand-in game host: how a typed server address is read, and the frames its server and
// clients exchange over TCP. Each frame is a kind, a text and some bytes: ("status", "", status JSON),
// ("join", name, -), ("payload", type id, codec bytes), ("configured", -, -), ("command", line, -),
// ("chat", line, -).
package standin.host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public final class Wire {

    private static final int DEFAULT_PORT = 25565;

    public record Frame(String kind, String text, byte[] data) {
    }

    private Wire() {
    }

    public static void write(DataOutputStream out, String kind, String text, byte[] data) throws IOException {
        synchronized (out) {
            out.writeUTF(kind);
            out.writeUTF(text);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    /** The address of a server typed as {@code host[:port]}; the port is 25565 when none is given. */
    public static InetSocketAddress address(String target) throws UnknownHostException {
        int colon = target.lastIndexOf(':');
        String host = colon < 0 ? target : target.substring(0, colon);
        int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(target.substring(colon + 1));
        return new InetSocketAddress(InetAddress.getByName(host), port);
    }

    public static Frame read(DataInputStream in) throws IOException {
        String kind = in.readUTF();
        String text = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(kind, text, data);
    }
}
