/*
 * Builds the strings that describe the phone. One tag combines MIDlet-Name, MIDlet-Version and
 * microedition.platform. The rest are the screen size given at construction, a width-by-height
 * cell for each system font size, and the Gateway property.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

// What the requests tell the server about the phone, from the MIDlet's properties and fonts.
public final class DeviceInfo {
    MIDlet midlet;
    private int width;
    private int height;

    public DeviceInfo(MIDlet midlet, int width, int height) {
        this.midlet = midlet;
        this.width = width;
        this.height = height;
    }

    public final String getQUa() {
        // StringBuffer writes a missing property as "null". For example, name Game, version 1.0
        // and platform P give "Game/1.0 P".
        return new StringBuffer(String.valueOf(midlet.getAppProperty("MIDlet-Name"))).append("/").append(midlet.getAppProperty("MIDlet-Version")).append(" ").append(System.getProperty("microedition.platform")).toString();
    }

    public final String getScreen() {
        // Example: a 240 by 320 screen gives "240x320".
        return new StringBuffer().append(width).append("x").append(height).toString();
    }

    public final String getBigChar() {
        return charSize(Font.SIZE_LARGE);
    }

    public final String getMidChar() {
        return charSize(Font.SIZE_MEDIUM);
    }

    public final String getSmlChar() {
        return charSize(Font.SIZE_SMALL);
    }

    private static String charSize(int size) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        // Width is measured on one full-width CJK ideograph and height is the font's line height,
        // so the result is one character cell.
        return new StringBuffer().append(font.charWidth('\u4e2d')).append("x").append(font.getHeight()).toString();
    }

    // host:port of the operator's WAP gateway, a setting of the MIDlet
    public final String getGateway() {
        // Returns null when the property is absent.
        return midlet.getAppProperty("Gateway");
    }
}
