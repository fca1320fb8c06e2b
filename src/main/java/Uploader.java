/*
 * Extracts attachments from a saved .eml file into one directory. saveAttachments parses the file
 * as a MIME message with no session and walks the parts of its multipart content. It saves each
 * part whose file name passes the client-name, containment, allowed-pattern, directory and
 * no-overwrite checks. Saved and rejected names are gathered as comma-separated lists for
 * getSavedNames and getFailedNames, and the returned status sums up the outcome over all parts.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

class Uploader {
    private String emlPath;
    private String saveDir;
    /**
     * Names are joined with a comma that is added only once the buffer is non-empty.
     */
    private StringBuffer savedNames = new StringBuffer();
    private StringBuffer failedNames = new StringBuffer();
    private int status = -1; //-1 not started 0 ok 1 io exception 2 file_exists 3 dir_not_exists 4 filename_not_found 5 extension_not_allowed

    Uploader(String savedirectory, String eml) {
        this.saveDir = savedirectory;
        this.emlPath = eml;

    }

    public String getSavedNames() {
        return savedNames.toString();
    }

    public String getFailedNames() {
        return failedNames.toString();
    }

    /**
     * Once a part is saved the status stays 0 and later failures do not replace it; until then the
     * last failure wins. Saved then rejected gives 0; rejected for extension then already existing
     * gives 2.
     */
    private void updateStatus(int newstatus) {
        if (status != 0) {
            status = newstatus;
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the comparison. The separator
     * added to the base keeps a sibling such as c:\incoming2\x from passing for base c:\incoming.
     * saveDir is joined to the name with no separator, so it must end with one, as in main.
     */
    private boolean isInsideSaveDir(String fileName) throws IOException {
        String basePath = new File(saveDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String targetPath = new File(saveDir + fileName).getCanonicalPath();
        return targetPath.startsWith(basePath);
    }


    /**
     * allowedExtensions are handed to matchesAnyRegex as patterns; a null or empty
     * filenameFromClient accepts every named part, otherwise a name must equal it ignoring case.
     */
    public int saveAttachments(String[] allowedExtensions, String filenameFromClient) {

        FileInputStream in = null;

        try {
            in = new FileInputStream(emlPath);
            MimeMessage message = new MimeMessage(null, in);

            // A message whose content is not a Multipart fails this cast, and the generic catch
            // sets status 4.
            int attachmentCount = ((Multipart) message.getContent()).getCount();

            for (int count = 0; count < attachmentCount; count++) {
                String fileName = ((Multipart) message.getContent()).getBodyPart(count).getFileName();

                // The null test comes first, so isInsideSaveDir never gets a null name; parts
                // without a file name set status 4 but are not added to failedNames.
                if ((fileName != null) && isInsideSaveDir(fileName) && ((filenameFromClient == null) || (filenameFromClient.equalsIgnoreCase(fileName)) || (filenameFromClient.equals("")))) { 
                //extract the attachment if file found and if filename equals (if filenamefromclient is defined) or if filenamefromclient isnt defined        
                    if (AutosendUtils.matchesAnyRegex(fileName, allowedExtensions)) {
                        if (new File(saveDir).exists()) {
                            // Existing files are never overwritten; such names fail with status 2.
                            if (!(new File(saveDir + fileName).exists())) { //if doesnt exist

                                AutosendUtils.logger.info("Uploading " + fileName);

                                ((MimeBodyPart) ((Multipart) message.getContent()).getBodyPart(count)).saveFile(saveDir + fileName);
                                if (savedNames.length() == 0) {
                                    savedNames.append(fileName);
                                } else {
                                    savedNames.append("," + fileName);

                                }
                                updateStatus(0);

                            } else {
                                updateStatus(2);
                                AutosendUtils.logger.info("Uploading " + fileName + " failed, file already exists");
                                if (failedNames.length() == 0) {
                                    failedNames.append(fileName);
                                } else {
                                    failedNames.append("," + fileName);

                                }
                            }
                        } else {
                            updateStatus(3);
                            AutosendUtils.logger.info("Uploading " + fileName + " failed, " + saveDir + " doesnt exist");
                            if (failedNames.length() == 0) {
                                failedNames.append(fileName);
                            } else {
                                failedNames.append("," + fileName);

                            }
                        }
                    } else {
                        updateStatus(5);   //extension not allowed
                        AutosendUtils.logger.info("Uploading " + fileName + " failed, extension not allowed");
                        if (failedNames.length() == 0) {
                            failedNames.append(fileName);
                        } else {
                            failedNames.append("," + fileName);

                        }
                    }
                } else {
                    updateStatus(4);

                    AutosendUtils.logger.info("Uploading " + fileName + " failed, file not found in received mail or name does not correspond");
                    if (fileName != null) {
                        if (failedNames.length() == 0) {
                            failedNames.append(fileName);
                        } else {
                            failedNames.append("," + fileName);
                        }

                    }
                }

            }

        } catch (IOException e) {
            // An I/O error sets 1 and any other exception 4, but neither replaces an earlier 0,
            // and names handled before the error stay in the lists.
            AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(e));
            updateStatus(1);

        } catch (Exception e) {
            AutosendUtils.logger.warning(AutosendUtils.stackTraceToString(e));
            updateStatus(4);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                AutosendUtils.logger.warning("error " + e);
            }


        }
        return status;
    }

    /**
     * Demo: tries c:\incoming\0.eml to 6.eml in turn, each with a new Uploader so the lists and
     * status start fresh, and prints the status and saved names.
     */
    public static void main(String args[]) {
        for (int f = 0; f < 7; f++) {
            Uploader u = new Uploader("c:\\incoming\\", "c:\\incoming\\" + f + ".eml");
            String[] allowedExtensions = new String[1];
            allowedExtensions[0] = ".???";

            int r = u.saveAttachments(allowedExtensions, "");
            System.out.println(f + " finished, result = " + r + ":" + u.getSavedNames());

        }

    }

}
