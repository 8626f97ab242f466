/*
 * Base64 encoding (RFC 4648 alphabet, padded) of pictures and files sent to the server.
 */
package unnamed;

/**
 * Packs each group of three input bytes into a 24-bit number and writes four alphabet characters
 * of six bits each, highest bits first. The output is (length + 2) / 3 * 4 bytes long; a last
 * group of one byte gives two characters, then "==", once i + k - 1 reaches the length.
 */
public final class Base64 {
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        for (int i = 0, o = 0; i < data.length; i += 3, o += 4) {
            int n = (data[i] & 0xFF) << 16;
            if (i + 1 < data.length) {
                n |= (data[i + 1] & 0xFF) << 8;
            }
            if (i + 2 < data.length) {
                n |= data[i + 2] & 0xFF;
            }
            for (int k = 0; k < 4; k++) {
                out[o + k] = (byte) (i + k - 1 < data.length
                        ? ALPHABET.charAt(n >> (18 - 6 * k) & 0x3F) : '=');
            }
        }
        return out;
    }
}
