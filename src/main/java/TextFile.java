/*
 * Holds a numeric code with its text, and loads text from a UTF-16LE resource. loadText reads byte
 * pairs until the stream ends, and rethrow turns an IOException into an undeclared throw, so
 * callers need no throws clause.
 */
import java.io.IOException;
import java.io.InputStream;

public class TextFile {
    private int code;
    private String text;

    public TextFile(int code, int index, String text) {
        this.code = code;
        this.text = text;
    }

    public final int getCode() {
        return code;
    }

    public final String getText() {
        return text;
    }

    public TextFile() {
    }

    // Reads a UTF-16LE resource that starts with a byte order mark; returns null for anything else.
    public static String loadText(String path) {
        try {
            if (path == null) {
                return null;
            }
            InputStream in = path.getClass().getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            try {
                int b1 = in.read();
                int b2 = in.read();
                // Any stream whose first two bytes are not FF FE, including one shorter than two
                // bytes, gives null.
                if (b1 != 0xff || b2 != 0xfe) {
                    return null;
                }
                while (true) {
                    b1 = in.read();
                    b2 = in.read();
                    // read returns -1 at end of stream, so a lone trailing byte also ends the loop
                    // and is dropped.
                    if ((b1 | b2) < 0) {
                        break;
                    }
                    // Low byte comes first: bytes 0x41, 0x00 give 0x0041, which is 'A'.
                    sb.append((char) (b1 | (b2 << 8)));
                }
                return sb.toString();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // rethrow never returns; the throw keyword only satisfies the compiler's check that
            // every path ends.
            throw TextFile.<RuntimeException>rethrow(e);
        }
    }

    // Passes a checked exception on without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
