/*
 * Restricts a Swing file chooser to directories and to files whose lowercased names end with one
 * of a comma-separated list of suffixes, and builds the matching description text.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filter used to see only files that have specific extensions in JFileChooser.
 */
class ExtensionFileFilter extends FileFilter {
    String [] extensions;
    public ExtensionFileFilter(String ext) {
        // For "TXT,csv" the array is ["txt","csv"], and the description becomes "*.txt,*.csv";
        // spaces after commas are not trimmed.
        extensions = ext.toLowerCase().split(",");
    }

    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        if (extensions != null) {
            for (int a = 0 ; a < extensions.length ; a++) {
                if (f.getName().toLowerCase().endsWith(extensions[a]))
                    return true;
            }
        }
        return false;
    }

    public String getDescription() {
        StringBuffer desc = new StringBuffer();
        for (int a = 0 ; a < extensions.length ; a++) {
            desc.append("*."+extensions[a]);
            if (a != (extensions.length-1)) desc.append(",");
        }
        return desc.toString();
    }    
}
