/**
 * Returns a string of length asterisks, so mask(3) is "***"; zero or a negative length gives an
 * empty string.
 */
public final class TextGen {
    public static String mask(int length) {
        StringBuffer masked = new StringBuffer();
        for (int i = 0; i < length; i++) {
            masked.append('*');
        }
        return masked.toString();
    }
}
