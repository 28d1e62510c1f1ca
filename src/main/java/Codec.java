/**
 * Base64-encodes bytes with the standard alphabet and '=' padding, turning each group of three
 * bytes into four characters; an empty array gives an empty string.
 */
public final class Codec {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    // Base64
    public static String encode(byte[] data) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; i += 3) {
            // Packs up to three bytes big-endian into 24 bits, and missing bytes stay zero.
            // Example: 'M','a' gives n = 0x4D6100, which becomes "TWE=".
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xff) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xff;
            }
            out.append(ALPHABET.charAt(n >> 18 & 63));
            out.append(ALPHABET.charAt(n >> 12 & 63));
            // The third and fourth characters become '=' when the group ran out of bytes.
            out.append(i + 1 < data.length ? ALPHABET.charAt(n >> 6 & 63) : '=');
            out.append(i + 2 < data.length ? ALPHABET.charAt(n & 63) : '=');
        }
        return out.toString();
    }
}
