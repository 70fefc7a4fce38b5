// Part of the stand-in game host: the frames its server and clients exchange over TCP. Each frame is
// a kind, a text and some bytes: ("status", "", status JSON), ("join", name, -),
// ("payload", type id, codec bytes), ("configured", -, -), ("command", line, -), ("chat", line, -).
package standin.host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Wire {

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

    public static Frame read(DataInputStream in) throws IOException {
        String kind = in.readUTF();
        String text = in.readUTF();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Frame(kind, text, data);
    }
}
