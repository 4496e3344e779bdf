/*
 * Turns hex text into bytes, refusing odd lengths and non-hex characters.
 */
package codec;

public class HexUtil {
    /**
     * Hex digits of either case, two to a byte.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex digit at " + 2 * i);
            }
            // "0aFF" gives {0x0A, (byte) 0xFF}. The error above reports the string index of the
            // pair's first digit.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }
}
