/*
 * Turns the log file autosend.log into delimited rows appended to results.csv. A block begins with
 * a line starting with dashes whose next line holds the s286 marker. The three lines after it give
 * the client, the result and an optional note. Private helpers map each line to a field by looking
 * for language-pack strings, so matching depends on the log using the same strings as the current
 * language pack. Each block yields one row of seven fields joined by separator.
 */
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Extract a CSV file from autosend.log
 */
class ResultsLogExtractor {
    /**
     * Placed between the seven fields of each output row.
     */
    String separator = "";
    public ResultsLogExtractor(String sep) {separator = sep;}
    /**
     * Returns the space-delimited word around the first "@". When the line has no "@" or no word is
     * found, the s31 string is returned instead.
     */
    private String extractEmail(String bigString) {
        String result = "";
        if (bigString == null) return "";
        int at = bigString.indexOf("@");
        int start = bigString.lastIndexOf(' ', at) + 1;
        int end = bigString.indexOf(" ", at);
        if (at != -1 && start < end) result = bigString.substring(start, end);
        else result = AutosendUtils.getLanguagePack().getString("s31");
        return result;
    }
    
    /**
     * Starts from s244 and checks four markers in order, and a later match overwrites an earlier
     * one. When s85 and s88 both appear, the result is s59. A null line gives "".
     */
    private String statusOf(String bigString) {
        String result = AutosendUtils.getLanguagePack().getString("s244");
        if (bigString == null) return "";        
        if ((bigString.indexOf(AutosendUtils.getLanguagePack().getString("s85")) != -1)) result=AutosendUtils.getLanguagePack().getString("s101");
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s86")) != -1) result=AutosendUtils.getLanguagePack().getString("s102");
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s87")) != -1) result=AutosendUtils.getLanguagePack().getString("s58");
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s88")) != -1) result=AutosendUtils.getLanguagePack().getString("s59");        
        return result;
    }

    /**
     * Tries markers s61, s60 and s100 in turn and returns the text after the first one found. If
     * none is present, the result is "".
     */
    private String extractAfterMarker(String bigString) {
        String result = "";
        String marker = AutosendUtils.getLanguagePack().getString("s61");
        if (bigString == null) return "";
        int start = bigString.indexOf(marker);
        if (start == -1) {
            marker = AutosendUtils.getLanguagePack().getString("s60");
            start = bigString.indexOf(marker);
        }
        if (start == -1) {
            marker = AutosendUtils.getLanguagePack().getString("s100");
            start = bigString.indexOf(marker);
        }
        // The marker itself is skipped, so only the text after it is returned.
        if (start != -1) result = bigString.substring(start+marker.length());
        return result;
    }
    
    /**
     * Maps a result line to one label. The checks run in order and the last match wins, mixing
     * prefix tests for s103, s90, s133, s131, s132 and s89 with contains tests for the rest. An
     * unmatched or null line gives "", and s334 maps to itself.
     */
    private String resultOf(String bigString) {
        String result = "";
        if (bigString == null) return "";
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s128")) != -1) result=AutosendUtils.getLanguagePack().getString("s249");        
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s130")) != -1) result=AutosendUtils.getLanguagePack().getString("s250");                
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s103"))) result=AutosendUtils.getLanguagePack().getString("s251");
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s90"))) result=AutosendUtils.getLanguagePack().getString("s252");
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s133"))) result=AutosendUtils.getLanguagePack().getString("s253");
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s131"))) result=AutosendUtils.getLanguagePack().getString("s254");
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s132"))) result=AutosendUtils.getLanguagePack().getString("s255");
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s89"))) result=AutosendUtils.getLanguagePack().getString("s256");        
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s113")) != -1) result=AutosendUtils.getLanguagePack().getString("s257");
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s114")) != -1) result=AutosendUtils.getLanguagePack().getString("s258");
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s118")) != -1) result=AutosendUtils.getLanguagePack().getString("s259");
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s121")) != -1) result=AutosendUtils.getLanguagePack().getString("s260");        
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s92")) != -1) result=AutosendUtils.getLanguagePack().getString("s261");
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s57")) != -1) result=AutosendUtils.getLanguagePack().getString("s262");        
        if (bigString.indexOf(AutosendUtils.getLanguagePack().getString("s334")) != -1) result=AutosendUtils.getLanguagePack().getString("s334");                
        return result;
    }
    /**
     * Prefix s137 gives s245, prefix s134 or four dashes gives s246, and anything else gives "".
     */
    private String noteOf(String bigString) {
        String result = "";
        if (bigString == null) return "";
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s137"))) result=AutosendUtils.getLanguagePack().getString("s245");
        if (bigString.startsWith(AutosendUtils.getLanguagePack().getString("s134"))) result=AutosendUtils.getLanguagePack().getString("s246");
        if (bigString.startsWith("----")) result=AutosendUtils.getLanguagePack().getString("s246");
        return result;
    }
    /**
     * Returns the text before the s286 marker and also drops the character just before it, or
     * returns the whole line when the marker is absent. With the marker at position 8, the result
     * is the characters at positions 0 through 6.
     */
    private String truncateAtMarker(String bigString) {
        String result = bigString;
        if (bigString == null) return "";
        int pos = bigString.indexOf(AutosendUtils.getLanguagePack().getString("s286"));
        if (pos != -1) result = bigString.substring(0,pos-1);
        return result;        
    } 
    /**
     * Returns the text from just after the s286 marker up to the next space or the end of the
     * line. With the marker at position p and of length m, that is the text from p+m to the first
     * space at or after p+m. Without the marker the result is "".
     */
    private String extractIdAfterMarker(String bigString) {
        String result = "";
        if (bigString == null) return "";
        int start = bigString.indexOf(AutosendUtils.getLanguagePack().getString("s286"));
        int end = bigString.indexOf(" ", start+AutosendUtils.getLanguagePack().getString("s286").length());
        if (end == -1) end = bigString.length();
        if (start != -1) result = bigString.substring(start+AutosendUtils.getLanguagePack().getString("s286").length(),end);
        return result;        
    }
    
    /**
     * Appends one row per block to results.csv and returns true unless an IOException stops a file
     * from being opened or read.
     */
    boolean extractFromLog() {
        String line = "";
        String item = "";
        BufferedReader br = null;
        PrintWriter log = null;
        FileInputStream fis = null;
        boolean error = true;
        try {
            fis = new FileInputStream("autosend.log");
            br = new BufferedReader(new InputStreamReader(fis));
            // FileWriter is opened in append mode, so rows from earlier runs stay ahead of the new
            // ones.
            log = new PrintWriter(new FileWriter("results.csv",true));
            line = br.readLine();
            while (line != null) {
                String note = "";
                if (line.startsWith("---")) {
                    line = br.readLine();
                    // A separator that no request line follows is a status line, not a block.
                    if (line == null || line.indexOf(AutosendUtils.getLanguagePack().getString("s286")) == -1) continue;
                    // The request line gives the item name before the marker and the identifier
                    // after it.
                    item = truncateAtMarker(line);
                    String itemIdentifier = extractIdAfterMarker(line);
                    line = br.readLine();
                    // The client line supplies the address, the reception status, and the text
                    // after the first of the markers s61, s60 and s100.
                    String client = extractEmail(line);
                    String receptionFlag = statusOf(line);
                    String messageIdentifier = extractAfterMarker(line);
                    line = br.readLine();
                    String status = resultOf(line);
                    // When the log ends after the result line, note stays "" and the row is still
                    // written.
                    line = br.readLine();
                    if (line != null) { 
                        note = noteOf(line);
                    }
                    // Row order: item, client, reception flag, message identifier, status, note,
                    // item identifier.
                    log.println(item+separator+client+separator+receptionFlag+separator+messageIdentifier+separator+status+separator+note+separator+itemIdentifier);
                    // Flushing after each row keeps the rows already written if a later read
                    // fails.
                    log.flush();
                }
                // After a block, line holds its note line. If that line is itself a separator it
                // is not skipped, so the next pass starts a block from it; any other line is
                // stepped over here.
                if (line == null) ; // about to finish
                else if (!line.startsWith("---")) line = br.readLine();
            } // while          
        }
        catch (IOException e) {
            AutosendUtils.logger.warning("Impossible to create results.txt or read autosend.log");
            // The returned flag becomes false only here; every other path returns true.
            error = false;
        }
        finally {
            try {
                br.close();
                fis.close();
                log.close();
            }
            catch (Exception e) {AutosendUtils.logger.warning("exception in extractfrom log "+e);}
        }
           return error;              
    }    
}
