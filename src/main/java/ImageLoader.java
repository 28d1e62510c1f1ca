/*
 * Static helpers that load a PNG resource by its bare name, break text into lines that fit a pixel
 * width, and share one random number source.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ImageLoader {
    private static Random randomizer = new Random();

    public static Image loadImage(String name) {
        try {
            // "hero" loads /hero.png from the resource root. An IO failure prints a message and
            // returns null, so callers must check for null.
            return Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            System.out.println("missing image " + name);
            return null;
        }
    }

    // lines no wider than width; a line breaks at any character (the text is Chinese) and at '\n'
    public static String[] wrapText(String text, Font font, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A newline ends the line even when it is empty, so "a\n\nb" gives three lines with an
            // empty middle one; '\r' is dropped.
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            } else if (c != '\r') {
                // Breaks only a non-empty line, so a character wider than width still gets a line
                // of its own instead of looping.
                if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(c) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(c);
            }
        }
        // A trailing newline adds no empty line: "a\n" gives one line, and empty text gives a
        // zero-length array.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // 0 .. n-1
    public static int random(int n) {
        // n must be positive, or nextInt throws IllegalArgumentException.
        return randomizer.nextInt(n);
    }
}
