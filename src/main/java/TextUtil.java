/*
 * Reads UTF-8 resources and breaks them into pieces. loadTable turns a named .txt resource into
 * rows split at newlines and cells split at tabs. splitLines splits text at newlines and can also
 * wrap each line at spaces, using a GameFont's widths. Both use split, which removes a trailing
 * carriage return from each piece, so CRLF files parse the same as LF ones.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

// Loads the game's texts and tables and splits texts into lines.
public final class TextUtil {

    public String loadText(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                out.write(b);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a missing resource, gives empty text. split then returns one
            // empty piece, and loadTable turns that into a table with no rows.
            return "";
        }
    }

    // A row a line, cells split by tabs; an empty line is a row with no cells.
    public String[][] loadTable(String name) {
        String[] lines = split(loadText(new StringBuffer().append("/").append(name).append(".txt").toString()), '\n');
        int count = lines.length;
        // A final newline leaves an empty last piece; dropping it makes "a\tb\n" give one row, not
        // two.
        if (count > 0 && lines[count - 1].length() == 0) {
            count--;
        }
        String[][] table = new String[count][];
        for (int i = 0; i < count; i++) {
            table[i] = lines[i].length() == 0 ? new String[0] : split(lines[i], '\t');
        }
        return table;
    }

    // Lines split at line breaks, then wrapped at spaces to fit the width.
    public String[] splitLines(String text, GameFont font, int width, boolean wrap) {
        String[] lines = split(text, '\n');
        Vector result = new Vector();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            while (wrap && font.stringWidth(line) > width) {
                int cut = line.lastIndexOf(' ');
                // Steps back to the rightmost space whose prefix fits the width. For "aa bb cc"
                // where only "aa" fits, the cut moves from the second space to the first.
                while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width) {
                    cut = line.lastIndexOf(' ', cut - 1);
                }
                // If no space gives a prefix that fits, the rest of the line is kept whole even
                // though it is too wide. A cut at index 0 (a leading space) is also treated this
                // way.
                if (cut <= 0) {
                    break;
                }
                result.addElement(line.substring(0, cut));
                // The space at the cut belongs to neither line.
                line = line.substring(cut + 1);
            }
            result.addElement(line);
        }
        String[] out = new String[result.size()];
        result.copyInto(out);
        return out;
    }

    private static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(strip(s.substring(start, end)));
            start = end + 1;
        }
        parts.addElement(strip(s.substring(start)));
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    private static String strip(String s) {
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }
}
