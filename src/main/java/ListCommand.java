/*
 * Builds the body of a reply that lists the files, or only the folders, below one or more
 * comma-separated incoming folders, as plain text or as HTML with mailto links. makeList writes
 * the optional logo, the header, not-found and footer texts, then calls buildEntries. buildEntries
 * fills the shared fileList through collectFiles, or through findDirectory and then collectFiles
 * when a subfolder is requested, removes duplicates and renders one row per entry. Logo and
 * preview images are attached to the passed Mailer under content IDs, and totalAttachedBytes sums
 * their sizes across those calls so that later previews are dropped once the limit is reached.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;

class ListCommand {

    /**
     * Set by findDirectory to the matching directory's absolute path plus a trailing separator, or
     * to "" for a null or empty term; it keeps its old value when nothing matches, which is why
     * buildEntries resets it to "" before searching.
     */
    private String foundPath;
    /**
     * Absolute paths gathered by collectFiles; buildEntries clears it at the start of each call,
     * so entries never carry over between lists.
     */
    private ArrayList fileList = new ArrayList();
    /**
     * Sum of logo and preview sizes attached so far, compared with maxFileSize * 1000 before each
     * preview; nothing resets it, so a reused instance keeps counting from earlier lists.
     */
    private long totalAttachedBytes = 0;

    public ListCommand() {
    }

    /**
     * Depth-first search for the first directory whose absolute path contains what, ignoring case,
     * so f itself is tested before any child and the loop stops at the first subtree that matches.
     * Because the whole path is tested, a term already in f's path matches f at once: with f =
     * c:\incoming\mp3 and what = mp3, foundPath becomes c:\incoming\mp3 plus the separator without
     * descending.
     */
    private boolean findDirectory(File f, String what) {
        boolean found = false;
        // An empty term would otherwise match every directory, since indexOf("") is 0.
        if (what == null) {
            foundPath = "";
            return false;
        }
        if (what.equals("")) {
            foundPath = "";
            return false;
        }

        if (f.isDirectory()) {
            if (f.getAbsolutePath().toLowerCase().indexOf(what.toLowerCase()) != -1) {
                foundPath = f.getAbsolutePath() + AutosendUtils.fileSeparator;
                return true;
            }
            String[] subNames = f.list();
            if (subNames != null) {
                for (int i = 0; (!found) && (i < subNames.length); i++) {
                    File ff = new File(f, subNames[i]);
                    found = findDirectory(ff, what);

                }
            }
        }
        return found;
    }

    /**
     * Appends absolute paths below indirectory depth first: in each directory, first the files the
     * filter built from extensions and the date range accepts, then each subfolder followed by its
     * own contents. With directoriesonly no files are added and each subfolder path is added just
     * before recursing into it. A folder that is not a directory only prints a message.
     */
    private void collectFiles(String indirectory, String extensions, String datefrom, String dateto, boolean directoriesonly) {

        if (indirectory.indexOf(",") != -1) { //could be multiple folders
            // String.split drops trailing empty pieces, so "c:\incoming\mp3," yields one folder;
            // an empty piece at the front or middle becomes a File that is not a directory and
            // only prints the warning.
            String[] folders = indirectory.split(",");
            for (int i = 0; i < folders.length; i++) {
                collectFiles(folders[i], extensions, datefrom, dateto, directoriesonly);
            }
        } else {
            File dir;
            File f, fileNames[] = new File[0], subfolders[] = new File[0];
            dir = new File(indirectory);
            if (dir.isDirectory()) {
                if (!directoriesonly) {
                    fileNames = dir.listFiles(new MessageFileFilter(extensions, 0, datefrom, dateto)); //cover file extensions first
                }
                subfolders = dir.listFiles(new MessageFileFilter("", 1));

                // listFiles returns null on an I/O error; the empty arrays keep both loops valid.
                if (subfolders == null) {
                    subfolders = new File[0];
                }
                if (fileNames == null) {
                    fileNames = new File[0];
                }

                for (int i = 0; i < fileNames.length; i++) {
                    f = fileNames[i];
                    fileList.add(f.getAbsolutePath());
                }

                for (int i = 0; (i < subfolders.length); i++) {
                    f = subfolders[i];
                    if (directoriesonly) { //insert all directories in the resultset of this directory and its subdirectories
                        fileList.add(f.getAbsolutePath());

                    }
                    // Recursion happens in both modes, so entries at any depth are listed, and a
                    // directory's own files always precede its subfolders' entries.
                    collectFiles(f.getAbsolutePath(), extensions, datefrom, dateto, directoriesonly);
                }
            } else {
                System.out.println(indirectory + " is NOT a valid directory, change your configuration");
            }

        }

    }

    /**
     * Assembles the whole body: optional HTML logo, the header unless isIndividualHeader,
     * textNotFound when addTextNotFound, the footer, then the entries. Returns "" when no
     * entries were found and keepWhenEmpty is false, so an empty listing yields no body at all.
     */
    public String makeList(String indirectory, Mailer m, String subfolder, boolean directoriesonly, boolean addTextNotFound, Settings settings, boolean isIndividualHeader, String datefrom, String dateTo, boolean keepWhenEmpty) {

        AutosendUtils.logger.info("makeList, indirectory " + indirectory + " subfolder " + subfolder + " dironly ? " + directoriesonly + " addtextnotfound " + addTextNotFound + " datefrom=" + datefrom + " date_end=" + dateTo);

        StringBuffer buffer = new StringBuffer();

        if (settings.html) {
            buffer.append("<html><body>");
            // A logo needs a Mailer to attach it to, and then either a configured logo (neither
            // "None" nor empty) or a false LicenseCheck.checkCredentials(), in which case the
            // bundled image below replaces the configured one.
            if ((m != null) && (((!settings.logo.equals("None")) && (!settings.logo.equals(""))) || (!LicenseCheck.checkCredentials()))) {
                if (LicenseCheck.checkCredentials()) {
                    File ff = new File(settings.logo);
                    if (ff.exists()) {
                        // The limit is maxFileSize times 1000 bytes, so maxFileSize = 50 admits a logo
                        // of up to 49,999 bytes.
                        if (ff.length() < settings.maxFileSize * 1000L) {
                            // The img tag and the attachment share the content ID cidlogo; the
                            // size is counted before the attach is tried, so a failed attach still
                            // uses up part of the limit.
                            buffer.append("<center><IMG src=\"cid:cidlogo\"></center>");
                            totalAttachedBytes += ff.length();
                            try {
                                m.addAttachment(ff, "cidlogo");
                            } catch (IOException e) {
                                AutosendUtils.logger.warning("Problem in attaching logo " + e);
                                AutosendUtils.stackTraceToString(e);
                            }
                        }
                    }
                } else {    //write the image from aut.class to temp.gif
                    // Copies the system resource aut.class byte for byte into Icons/temp.gif,
                    // first deleting a writable earlier copy, then attaches that file under
                    // cidlogo inside a link to AutosendUtils.websiteUrl.
                    InputStream is = null;
                    FileOutputStream fos = null;
                    File ff = new File("Icons" + AutosendUtils.fileSeparator + "temp.gif");
                    if (ff.exists() && ff.canWrite()) {
                        ff.delete();

                    }

                    try {
                        is = ClassLoader.getSystemResourceAsStream("aut.class");
                        fos = new FileOutputStream("Icons" + AutosendUtils.fileSeparator + "temp.gif");
                        byte[] buf = new byte[1024];
                        int i = 0;
                        while ((i = is.read(buf)) != -1) {
                            fos.write(buf, 0, i);
                        }
                    } catch (Exception e) {
                        AutosendUtils.logger.warning("File not found temp.gif " + e);
                        AutosendUtils.stackTraceToString(e);
                    } finally {
                        try {
                            is.close();
                            fos.close();
                            is = null;
                            fos = null;
                        } catch (Exception e) {
                            AutosendUtils.stackTraceToString(e);
                        }
                    }
                    // A fresh File is used so that exists and length reflect what was just
                    // written.
                    ff = new File("Icons" + AutosendUtils.fileSeparator + "temp.gif");

                    if (ff.exists()) {
                        if (ff.length() < settings.maxFileSize * 1000L) {
                            buffer.append("<center><a href=\"" + AutosendUtils.websiteUrl + "\" target=\"_blank\"><IMG src=\"cid:cidlogo\"></a></center>");
                            totalAttachedBytes += ff.length();
                            try {
                                m.addAttachment(ff, "cidlogo");
                            } catch (IOException e) {
                                AutosendUtils.logger.warning("Problem in attaching logo " + e);
                                AutosendUtils.stackTraceToString(e);
                            }
                        }
                    }
                }
            }

        }

        // With isIndividualHeader the caller provides its own header, so textList is left out;
        // each text gets a leading newline before linkifyText handles it for the chosen format.
        if (!isIndividualHeader) {
            buffer.append(AutosendUtils.linkifyText("\n" + settings.textList, settings.html));

        }

        if (addTextNotFound) {
            buffer.append(AutosendUtils.linkifyText("\n" + settings.textNotFound, settings.html));
        }
        buffer.append(AutosendUtils.linkifyText("\n" + settings.footerText + "\n", settings.html));

        if (settings.html) {
            buffer.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"2\">");
        }

        // fileList and the preview content IDs are rebuilt by this call; the result is "" when no
        // entry produced a row, including when a requested subfolder was not found.
        String s = buildEntries(indirectory, subfolder, directoriesonly, settings, datefrom, dateTo, m);
        // With keepWhenEmpty set, header and footer are sent even when no entries were found.
        if (s.equals("") && (!keepWhenEmpty)) {
            return "";
        } else {
            buffer.append(s);
        }
        if (settings.html) {
            buffer.append("</table><br><br><br></BODY></HTML>");
        } else {
            buffer.append("\n\n\n");
        }

        return buffer.toString();
    }

    /**
     * Collects, dedupes and renders the entries. Each entry is matched to the first incoming
     * folder whose path occurs in it, and its relative name is cut at that folder's length. File
     * mode writes a heading whenever the folder title changes, then the name, size or padding and
     * an optional preview cell. Directory mode writes one line per folder.
     */
    private String buildEntries(String incomingdirectory, String subfolder, boolean directoriesonly, Settings settings, String datefrom, String dateTo, Mailer m) {
        StringBuffer buffer = new StringBuffer();
        boolean found = false;
        String path = "", lastTitle = "";
        File ff;
        long l = 0;

        // incomingFolders always comes from the full incoming list, so relative names stay
        // relative to the incoming folder even when a subfolder was searched for.
        String[] incomingFolders = incomingdirectory.split(",");
        String[] previewExtensions = settings.previewExt.split(",");

        fileList.clear();
        // An empty subfolder lists all incoming folders; otherwise only the first directory
        // findDirectory finds is listed, and when none matches fileList stays empty.
        if (subfolder.equals("")) {
            collectFiles(incomingdirectory, settings.extensions, datefrom, dateTo, directoriesonly);
        } else {
            foundPath = "";

            // A directory's absolute path never ends with a separator, so a term such as rock\
            // would only match deeper paths; trimming it to rock lets the folder itself match.
            if (subfolder.endsWith("" + AutosendUtils.fileSeparator)) {
                subfolder = subfolder.substring(0, subfolder.length() - 1); //find without the ending separator
            }

            // Folders are tried in the order given, so an earlier folder wins when several contain
            // the term.
            for (int j = 0; (foundPath.equals("")) && (j < incomingFolders.length); j++) {
                findDirectory(new File(incomingFolders[j]), subfolder);
            }

            if (!foundPath.equals("")) {
                collectFiles(foundPath, settings.extensions, datefrom, dateTo, directoriesonly);
            }
        }

        //remove duplicates!!
        LinkedHashSet hs = new LinkedHashSet(fileList);
        // LinkedHashSet keeps the first occurrence of each path in its original order, so a file
        // reached through overlapping incoming folders is listed once.
        fileList.clear();
        fileList.addAll(hs);

        // Headings below are written whenever the title changes between consecutive entries, so
        // their number depends on the order fileList has after this call.
        AutosendUtils.groupByFolder(fileList);
        for (int p = 0; p < fileList.size(); p++) {
            found = false;
            path = "";
            int folderfound = 0;
            String workable = (String) fileList.get(p);

            // find the first incoming folder that contains this entry
            while ((!found) && (folderfound < incomingFolders.length)) {
                // indexOf is case-sensitive and matches anywhere in the entry, not only as a
                // prefix; when no folder occurs, path stays "" and the substrings below keep the
                // whole absolute path.
                int inside = workable.indexOf(incomingFolders[folderfound]);
                if (inside != -1) {
                    path = incomingFolders[folderfound];
                    found = true;
                } else {
                    folderfound = folderfound + 1;

                }
            }

            if (!directoriesonly) { //we need files, including filenames

                // In preview mode 1 files ending with a preview extension are the previews
                // themselves and get no row; the trailing-separator test keeps directories out of
                // file mode.
                if (!((settings.previewMode == 1) && AutosendUtils.matchesAnySuffix(workable, previewExtensions))) {
                    if (!(new File(workable + AutosendUtils.fileSeparator).isDirectory())) {
                        //display every single file & path
                        ff = new File(workable);
                        // A vanished file is only logged; its row is still written and
                        // File.length() reports 0 bytes for it.
                        if (!ff.exists()) {
                            AutosendUtils.logger.warning("File " + workable + " doesnt exist");
                        }

                        // get the current file's relative path, starting with an optional SUBDIRECTORY!
                        String parentPath = AutosendUtils.getParentPath(workable);
                        // The title is the parent path with the incoming-folder prefix and its
                        // last character cut off; entries directly in the incoming folder, given
                        // with or without its trailing separator, get a
                        // fixed language-pack title. A heading is written only when it differs
                        // from the previous entry's, so one folder gets a single heading only
                        // while its entries stay adjacent in fileList.
                        String curTitle = "";
                        // For example, with path c:\incoming\mp3 (15 characters) and parentPath
                        // c:\incoming\mp3\rock\ (21), the title is the substring from 15 to 20,
                        // \rock, printed as \ROCK.
                        if (!parentPath.equals(path) && !parentPath.equals(path + AutosendUtils.fileSeparator)) {
                            curTitle = parentPath.substring(path.length(), parentPath.length() - 1);
                        } else {
                            curTitle = AutosendUtils.getLanguagePack().getString("s327");

                        }
                        //display a title if this is a different folder than previous one and always first time)
                        if (!curTitle.equals(lastTitle)) {
                            // lastTitle starts as "", so the first entry gets a heading whenever
                            // its title is non-empty.
                            lastTitle = curTitle;
                            if (settings.html) {
                                buffer.append("<tr><td><br><br><b>");
                                buffer.append(lastTitle.toUpperCase());
                                buffer.append("</b></td><td></td><td></td></tr>");
                            } else {
                                buffer.append("\n");
                                buffer.append(lastTitle.toUpperCase());
                                buffer.append("\n");
                            }
                        }

                        if (settings.html) {
                            buffer.append("<tr><td width=\"50%\">");
                        }

                        if (!settings.html) {
                            buffer.append("   ");
                        } else {
                            buffer.append("&nbsp;&nbsp;");
                        }

                        if (settings.html) { //in html format write a mailto: link with the file name as subject
                            buffer.append("<A HREF=\"mailto:");
                            buffer.append(settings.email);
                            buffer.append("?subject=");

                            if (settings.addPathInList) {
                                // With addPathInList the subject carries the path relative to
                                // the incoming folder, otherwise just the file name.
                                buffer.append(AutosendUtils.encodeUrlSpaces(workable.substring(path.length(), workable.length()), settings.html));
                            } else {
                                buffer.append(AutosendUtils.encodeUrlSpaces(workable.substring(workable.lastIndexOf(AutosendUtils.fileSeparator) + 1, workable.length()), settings.html));
                            }
                            buffer.append("\">");
                        }
                        // The visible link text is only the file name, whatever the subject
                        // carries.
                        buffer.append(workable.substring(workable.lastIndexOf(AutosendUtils.fileSeparator) + 1));
                        if (settings.html) {
                            buffer.append("</A></td>");
                        }

                        // Sizes use binary units with strict greater-than tests: 1024 prints as
                        // 1024 bytes, 1536 as 1 kB by integer division, 1,048,576 as 1024 kB and
                        // 1,572,864 as 1.5 MB.
                        if (settings.displaySize) {

                            if (!settings.html) {
                                buffer.append("      ->       ");
                            } else {
                                buffer.append("<td width=\"20%\">->&nbsp;&nbsp;");
                            }
                            l = ff.length();
                            if (l > 1024 * 1024) {
                                // The quotient is rounded half-up to one decimal and printed as a
                                // double, so exactly 2 MiB shows as 2.0.
                                buffer.append(new BigDecimal((double) l / (1024 * 1024)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());

                                if (!settings.html) {
                                    buffer.append(" ");
                                } else {
                                    buffer.append("&nbsp;");
                                }
                                buffer.append("MB");
                            } else {
                                if (l > 1024) {
                                    buffer.append(l / 1024);
                                    if (!settings.html) {
                                        buffer.append(" ");
                                    } else {
                                        buffer.append("&nbsp;");
                                    }
                                    buffer.append("kB");
                                } else {
                                    buffer.append(l);
                                    if (!settings.html) {
                                        buffer.append(" ");
                                    } else {
                                        buffer.append("&nbsp;");
                                    }
                                    buffer.append("bytes");
                                }
                            }

                        } else {
                            if (!settings.html) {
                                // Fifteen spaces match the width of the arrow separator, so
                                // columns line up when sizes are off.
                                buffer.append("               ");
                            } else {
                                buffer.append("<td width=\"20%\">&nbsp;");
                            }

                        }

                        if (settings.html) { //add optional preview images
                            switch (settings.previewMode) {
                                case 0: // Preview disabled
                                    buffer.append("</td><td></td></tr>");
                                    break;
                                // Tries each preview extension in turn on the entry's base name
                                // beside it and stops at the first file that exists.
                                case 1: {// preview image with the same base name at the same level as requested file
                                    buffer.append("</td><td width=\"30%\">");
                                    boolean previewIsAvailable = false;
                                    int extIndex = 0;
                                    File previewFile = null;
                                    for (extIndex = 0; (extIndex < previewExtensions.length) && (!previewIsAvailable); extIndex++) {
                                        // The dot is added in the shared previewExtensions array
                                        // itself, so it holds for all later entries and for the
                                        // skip test at the start of the loop.
                                        if (!previewExtensions[extIndex].startsWith(".")) {
                                            previewExtensions[extIndex] = "." + previewExtensions[extIndex];

                                        }
                                        previewFile = new File(AutosendUtils.stripExtension(workable) + previewExtensions[extIndex]);

                                        if (previewFile.exists()) {
                                            previewIsAvailable = true;
                                        }
                                    }
                                    // The total is checked before this preview is added, so the
                                    // sum can end above the limit by at most one preview;
                                    // previewFile is the last candidate tried and is used only
                                    // when previewIsAvailable.
                                    if ((m != null) && previewIsAvailable && (totalAttachedBytes < settings.maxFileSize * 1000L) && (previewFile.length() < settings.maxFileSize * 1000L)) {
                                        buffer.append("            <IMG src=\"cid:cid" + p + "\">");
                                        // The list index p makes each content ID distinct within
                                        // one message and different from cidlogo.
                                        String cidName = "cid" + p; //add a UNIQUE ID
                                        totalAttachedBytes += previewFile.length();
                                        try {
                                            if (m != null) {
                                                m.addAttachment(previewFile, cidName);
                                            }
                                        } catch (Exception e) {
                                            AutosendUtils.logger.warning("Problem in attaching preview pictures " + e);
                                            AutosendUtils.stackTraceToString(e);
                                        }
                                    }
                                    buffer.append("</td></tr>");
                                }
                                break;

                                // Looks in the preview folder under the entry's parent; unlike
                                // mode 1 the extensions are appended exactly as configured, so
                                // they need their own leading dots.
                                case 2: {
                                    buffer.append("</td><td width=\"300\">");
                                //  preview image with the same base name in the preview subdirectory
                                    boolean previewIsAvailable = false;
                                    int extIndex = 0;
                                    File previewFile = null;
                                    for (extIndex = 0; (extIndex < previewExtensions.length) && (!previewIsAvailable); extIndex++) {
                                        previewFile = new File(AutosendUtils.getParentPath(workable) + "preview" + AutosendUtils.fileSeparator + AutosendUtils.stripExtension(AutosendUtils.getFileName(workable)) + previewExtensions[extIndex]);
                                        if (previewFile.exists()) {
                                            previewIsAvailable = true;
                                        }
                                    }
                                    if ((m != null) && previewIsAvailable && (totalAttachedBytes < settings.maxFileSize * 1000L) && (previewFile.length() < settings.maxFileSize * 1000L)) {
                                        buffer.append("            <IMG src=\"cid:cid" + p + "\">");
                                        totalAttachedBytes += previewFile.length();

                                        try {
                                            if (m != null) {
                                                m.addAttachment(previewFile, "cid" + p);
                                            }
                                        } catch (IOException e) {
                                            AutosendUtils.logger.warning("Problem in attaching preview pictures2 " + e);
                                            AutosendUtils.stackTraceToString(e);
                                        }
                                    }
                                    buffer.append("</td></tr>");

                                }
                                break;
                            }
                        }
                        if (!settings.html) {
                            buffer.append("\n");
                        }
                    }
                }
            } else { //get directories .. without file names!

                // endsWith tests the whole path, so in mode 2 any folder whose path ends in
                // preview is omitted, such as one named mypreview.
                if ((new File(workable + AutosendUtils.fileSeparator).isDirectory()) && (!((settings.previewMode == 2) && (workable.endsWith("preview"))))) {
                    //display every single path. If PREVIEWMODE==2 i.e. PREVIEW images are contained in the preview subdir, dont include the preview subdir!
                    //path here is cut at the first matching incoming folder
                    if (settings.html) {
                        buffer.append("<br><A HREF=\"mailto:");
                        buffer.append(settings.email);
                        // The subject is ?list followed by the folder path relative to its
                        // incoming folder.
                        buffer.append(AutosendUtils.encodeUrlSpaces("?subject=?list ", settings.html));
                        buffer.append(AutosendUtils.encodeUrlSpaces(workable.substring(path.length()), settings.html));
                        buffer.append("\">");
                    }
                    buffer.append(workable.substring(path.length()));
                    if (settings.html) {
                        buffer.append("</A>");
                    }
                    if (!settings.html) {
                        buffer.append("\n");
                    }
                }
            }
        }

        return buffer.toString();

    }

    /**
     * Demo run: appends a listing of c:\incoming\mp3 to shared.html with no Mailer, so no logo or
     * preview is attached. isIndividualHeader leaves textList out, and keepWhenEmpty writes the
     * texts even with no entries.
     */
    public static void main(String args[]) {
        PrintWriter rec = null;
        try {
            rec = new PrintWriter(new FileWriter("shared.html", true));
            rec.write((new ListCommand()).makeList("c:\\incoming\\mp3,", null, "", false, false, new Settings("autosend.ini"), true, "", "", true));
            rec.close();

        } catch (IOException e) {
            System.out.println(e + "");
        }
    }
}
