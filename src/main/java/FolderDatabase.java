/*
 * Keeps a plain-text table in folder_monitoring.txt, one record per line as
 * first::second::mode::path::time fields. getEntry reads a single line by position. updateFolders
 * and updateEntry rewrite the whole table into a temporary file and then swap it in with a delete
 * and rename. Every method is static synchronized and also locks monitoringFile, so only one read
 * or rewrite runs at a time inside this JVM. Callers walk records by index, so a rewrite that
 * reorders lines changes which record a given index returns.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

/**
 * Database used for folder monitoring.
 */
class FolderDatabase {
    /**
     * The path is relative, so the table lives in the directory the process was started from. The
     * same object is the lock shared by all three methods.
     */
    static File monitoringFile = new File("folder_monitoring.txt");
    
    /** Creates a new instance of FolderDatabase */
    public FolderDatabase() {
    }
    
    /**
     * Returns the zero-based index-th line, or "" when the file has fewer lines or any read error
     * occurs. For index 2 the loop reads two more lines after the first, which leaves line on the
     * third.
     */
    synchronized static String getEntry(int index) {
        String result = "";
        int record = 0;
        synchronized (monitoringFile) {
            try {                
                // A missing file is created empty, so the read below returns "" instead of
                // failing.
                if (!monitoringFile.exists()) {
                    PrintWriter pw = new PrintWriter(new FileWriter(monitoringFile,true));
                    pw.close();
                }             
                FileInputStream fis = new FileInputStream(monitoringFile);      
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));  
                String line = br.readLine();
                while (line != null && record!=index) {
                    line = br.readLine();
                    record++;
                }
                if (line == null) result = "";
                else result = line;
                fis.close();
                br.close();                
            }
            catch (Exception e) {                
                AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(e));
            }
        }
        AutosendUtils.logger.info("filemon ask result "+result);
        return result;
    }
    
    /**
     * Replaces the folders recorded for user with folders, where folderPaths.get(n) is the path
     * for folders.get(n) and must hold at least as many items. A kept folder keeps its check time
     * but takes the new path, a dropped folder disappears, and a new folder starts at the current
     * time. Example: stored A and B with folders B and C gives B with its old time and C with now.
     */
    synchronized static void updateFolders(String user, Vector folders, String mode, Vector folderPaths) {
        synchronized (monitoringFile) {
            // Both rewriting methods use this same temporary name in the working directory, and
            // the class-level lock keeps them from running at once.
            File temp = new File("$$$$$$.tmp");
            FileInputStream fis = null;
            FileOutputStream fos = null;
            if (temp.exists()) temp.delete();
            try {
                // Creating an empty table here means a first call writes only the given folders.
                if (!monitoringFile.exists()) monitoringFile.createNewFile();
                fis=new FileInputStream(monitoringFile);
                BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                fos = new FileOutputStream(temp);
                PrintWriter pw = new PrintWriter(fos);
                String line = "";
                // Other users' records are held in parallel vectors so they can be written back
                // with only the mode field changed.
                Vector otherUsers = new Vector();
                Vector otherFolders = new Vector();
                Vector otherModes = new Vector();
                Vector otherFolderPaths = new Vector();
                Vector otherCheckTimes = new Vector();                
                // The four this-user vectors stay index-aligned, and every add and remove below
                // touches all four together.
                Vector thisUserFolders = new Vector();
                Vector thisUserModes = new Vector();
                Vector thisUserFolderPaths = new Vector();
                Vector thisUserCheckTimes = new Vector();                
                while((line = r.readLine())!= null) {
                    // Records are first::second::mode::path::time. A line with fewer fields, which
                    // no reader of this file can use, is left out.
                    String[] monRecord = line.split("::");
                    if (monRecord.length < 5) continue;
                    if (!monRecord[0].equals(user)) {
                        otherUsers.add(monRecord[0]);
                        otherFolders.add(monRecord[1]);
                        otherModes.add(monRecord[2]);
                        otherFolderPaths.add(monRecord[3]);
                        otherCheckTimes.add(monRecord[4]);
                        continue;
                    }
                    thisUserFolders.add(monRecord[1]);
                    thisUserModes.add(monRecord[2]);
                    thisUserFolderPaths.add(monRecord[3]);
                    thisUserCheckTimes.add(monRecord[4]);
                }
                // These are the folders stored for this user that are absent from the new list.
                // removeAll drops every copy of each folder that is kept.
                Vector folderNotToMonitor = new Vector();
                folderNotToMonitor.addAll(thisUserFolders);
                folderNotToMonitor.removeAll(folders); // remove the one which will still be here
                for (int n = 0 ; n<folderNotToMonitor.size() ; n++) {
                    int index = thisUserFolders.indexOf(folderNotToMonitor.get(n));
                    if (index != -1) { // it should always be the case
                        thisUserFolders.remove(index);
                        thisUserModes.remove(index);
                        thisUserFolderPaths.remove(index);
                        thisUserCheckTimes.remove(index);                        
                    }                    
                }               
                // now fill the holes    
                for (int n=0 ; n<folders.size() ; n++) {
                    // indexOf finds the first matching stored folder, so for a duplicated folder
                    // only that entry gets the new path.
                    int index = thisUserFolders.indexOf(folders.get(n));
                    if (index != -1) {
                        thisUserFolderPaths.set(index,folderPaths.get(n));
                    }
                    else {
                        thisUserFolders.add(folders.get(n));
                        thisUserModes.add("list");
                        thisUserFolderPaths.add(folderPaths.get(n));
                        // A newly monitored folder gets the current epoch milliseconds as its
                        // check time.
                        thisUserCheckTimes.add((new Date()).getTime()+""); 
                    }
                }
                // This user's records are written first and then everyone else's, each with the
                // mode list whatever it was before.
                for (int n = 0 ; n < thisUserFolders.size() ; n++) {
                    String s = user+"::"+thisUserFolders.get(n)+"::"+"list"+"::"+thisUserFolderPaths.get(n)+"::"+thisUserCheckTimes.get(n);
                    AutosendUtils.logger.info("FoldeMonDB update: "+s);
                    pw.println(s);
                }
                for (int n = 0 ; n < otherFolders.size() ; n++) {
                    String s = otherUsers.get(n)+"::"+otherFolders.get(n)+"::"+"list"+"::"+otherFolderPaths.get(n)+"::"+otherCheckTimes.get(n);
                    AutosendUtils.logger.info("FoldeMonDB update: "+s);
                    pw.println(s);
                }
                pw.flush();
                pw.close();
                r.close();
                // The temp file replaces the table only after the writer has been flushed and
                // closed. An exception while reading or writing therefore leaves the old table in
                // place.
                monitoringFile.delete();
                temp.renameTo(monitoringFile);
            }
            catch (Exception e) {AutosendUtils.logger.warning("error in FoldeMonDB "+e); AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(e));}
            finally{try {fis.close(); fos.close(); fis = null; fos = null;}catch (Exception ex){ AutosendUtils.logger.warning("error in finally FoldeMonDB "+ex); AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(ex));}}
        }
    }
    
    /**
     * Rewrites each line starting with user::folder into a full record with the given mode, path
     * and check time, and copies all other lines unchanged. No record is added when none matches.
     * Unlike updateFolders, a missing table is not created, so the read fails and the error is
     * logged. FolderMonitor calls this after a successful send to move the check time forward.
     */
    synchronized static void updateEntry(String user, String folder, String mode, String folderPath, long checkTime) {
        synchronized (monitoringFile) {
            File temp = new File("$$$$$$.tmp");
            FileInputStream fis = null;
            FileOutputStream fos = null;
            if (temp.exists()) temp.delete();
            try {
                fis=new FileInputStream(monitoringFile);
                BufferedReader r = new BufferedReader(new InputStreamReader(fis));
                fos = new FileOutputStream(temp);
                PrintWriter pw = new PrintWriter(fos);
                String line = "";
                while((line = r.readLine())!= null) {
                    if (line.startsWith(user+"::"+folder)) {
                        String s = user+"::"+folder+"::"+mode+"::"+folderPath+"::"+checkTime;                        
                        AutosendUtils.logger.info("FoldeMonDB update: "+s);
                        pw.println(s);
                    }
                    else pw.println(line);
                }
                pw.flush();
                pw.close();
                r.close();
                monitoringFile.delete();
                temp.renameTo(monitoringFile);
            }
            catch (Exception e) {AutosendUtils.logger.warning("error in FoldeMonDB "+e); AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(e));}
            finally{try {fis.close(); fos.close(); fis = null; fos = null;}catch (Exception ex){ AutosendUtils.logger.warning("error in finally FoldeMonDB "+ex); AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(ex));}}
        }
    }    
    
}
