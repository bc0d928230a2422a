/*
 * Reads a whole stream line by line into a list with one array per line, split on commas. The
 * stream is closed afterwards, and I/O failures are wrapped in RuntimeException.
 */
package info.selmevia.phonemanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVFile {
    InputStream inputStream;

    public CSVFile(InputStream inputStream){
        this.inputStream = inputStream;
    }

    public List read(){
        List resultList = new ArrayList();
        // Decodes with the platform default charset. read works only once, since it closes the
        // stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            String csvLine;
            while ((csvLine = reader.readLine()) != null) {
                // String.split drops trailing empty fields, so "a,b,," yields [a, b], and an empty
                // line yields a one-element array holding "".
                String[] row = csvLine.split(",");
                resultList.add(row);
            }
        }
        catch (IOException ex) {
            throw new RuntimeException("Error in reading CSV file: "+ex);
        }
        finally {
            // A close failure throws from finally and replaces any exception thrown by the read
            // loop.
            try {
                inputStream.close();
            }
            catch (IOException e) {
                throw new RuntimeException("Error while closing input stream: "+e);
            }
        }
        return resultList;
    }
}
