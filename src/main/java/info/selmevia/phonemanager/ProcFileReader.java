package info.selmevia.phonemanager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a /proc style file: whitespace-separated fields, one record per line. The next* methods
 * read the fields of the current line in order and throw IOException when the line has no field
 * left or the field is not a number; finishLine drops the rest of the line. Blank lines are
 * skipped.
 */
public class ProcFileReader implements Closeable {
    private final BufferedReader reader;

    /**
     * Fields of the current line, or null when the next read starts a new line.
     */
    private String[] fields = null;
    private int fieldIndex = 0;

    public ProcFileReader(InputStream stream) {
        reader = new BufferedReader(new InputStreamReader(stream));
    }

    /**
     * Loads the next non-blank line when no line is open. False at the end of the file.
     */
    private boolean loadLine() throws IOException {
        while (fields == null) {
            String line = reader.readLine();
            if (line == null) {
                return false;
            }
            line = line.trim();
            if (!line.equals("")) {
                fields = line.split("\\s+");
                fieldIndex = 0;
            }
        }
        return true;
    }

    /**
     * True while the current line or a later line still has data.
     */
    public boolean hasMoreData() throws IOException {
        return loadLine();
    }

    public String nextString() throws IOException {
        if (!loadLine()) {
            throw new IOException("End of file, missing field");
        }
        if (fieldIndex >= fields.length) {
            throw new IOException("End of line, missing field");
        }
        return fields[fieldIndex++];
    }

    public int nextInt() throws IOException {
        String field = nextString();
        try {
            return Integer.parseInt(field);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid int: " + field);
        }
    }

    public long nextLong() throws IOException {
        String field = nextString();
        try {
            return Long.parseLong(field);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid long: " + field);
        }
    }

    /**
     * Drops what is left of the current line, so the next read starts on the following line.
     */
    public void finishLine() throws IOException {
        if (fields == null) {
            loadLine();
        }
        fields = null;
        fieldIndex = 0;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
