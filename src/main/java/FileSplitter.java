/*
 * Splits one file into volumes in its own directory, each named with an archNo_volSize prefix.
 * splitFile runs the rar command line tool when rarPath leads to a Rar.exe. Otherwise it cuts the
 * file into numbered raw parts and writes a Windows batch file that checks the parts, joins them
 * with copy /b and deletes them. listParts finds every file there whose name starts with the
 * prefix and stem, and deleteParts deletes what it returns.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class FileSplitter {

	private File file;
	/**
	 * Passed to rar as -v; in the batch path it is the number of 1000-byte reads per part.
	 */
	private int volSize;
	private boolean sfx = true;
	private String rarPath;
	private int archNo;
  
	FileSplitter(String rarPath,File file, int volSize, boolean sfx, int archNo) {
		this.rarPath = rarPath;
		this.file = file;
		this.volSize = volSize;
		this.sfx = sfx;
		this.archNo = archNo;
	}

public boolean splitFile() {
		File rarExe = new File(rarPath + "Rar.exe");
		int result = -1;
		// rarPath is joined straight to Rar.exe, so it must end with a separator; the marker
		// NoWinrar, an empty path or a missing Rar.exe selects the batch fallback.
		if (rarPath.equals("NoWinrar") || rarPath.equals("") || !rarExe.exists()) {
			
			try {
				//if no winrar was found, create a windows batch file that "re-assembles" the file
				FileInputStream ifstream = new FileInputStream(file);
				byte[] data = new byte[1000];
				int count = 0;
				int bytesWritten = 0;
				int filesWritten = 0;
				int bytesRead = ifstream.read(data);
				while(bytesRead != -1) {
					// Parts are named archNo_volSize - stem.N with N counting from 0, so for
					// archNo 2 and volSize 5 the first part is "2_5 - <stem>.0".
					File splitFileName =  new File(file.getParent() + AutosendUtils.fileSeparator + archNo + "_" + volSize + " - " +
							AutosendUtils.stripExtension(file.getName()) + "." +
							filesWritten);
				    FileOutputStream ostream = new FileOutputStream(splitFileName);
					// bytesWritten counts reads, not bytes: each part takes up to volSize reads of
					// at most 1000 bytes, so volSize 5 gives parts of up to 5000 bytes.
					while(bytesRead != -1 && (bytesWritten < volSize)) {
					    ostream.write(data, 0, bytesRead);
					    bytesWritten++;
					    bytesRead = ifstream.read(data);
					}
				    ostream.close();
				    filesWritten++;
				    bytesWritten = 0;
				}
				ifstream.close();
				ifstream = null;
				StringBuffer copyLine = new StringBuffer();
				
				// The listing also returns the part files just written. It may include the .bat
				// from a previous run; the del lines skip it, and the other lines name the parts
				// 0 to filesWritten - 1.
				File[] parts = listParts();
				//now creating reassembling file
				PrintWriter saveBatch = new PrintWriter(new FileWriter(file.getParent() + AutosendUtils.fileSeparator + archNo
					 + "_" + volSize + " - " + AutosendUtils.stripExtension(file.getName()) + " - " + "reassembler.bat"));
				saveBatch.println("@echo off");
				
				// Each part gets a guard that jumps to its own endN label when that part is
				// missing, before any copying starts.
				for (int i = 0; i < filesWritten; i++) {
					saveBatch.println("if not exist \"" + archNo + "_" + volSize + " - " + AutosendUtils.stripExtension(file.getName()) + "." + i + 
							"\" goto end" + i);
				}
				
				saveBatch.println("echo Reassembling the file, please wait...");
				
				copyLine.append("copy /b ");
				// With three parts and prefix-plus-stem P this builds copy /b "P.0"+"P.1"+"P.2"
				// "name", joining the parts in index order; the names are relative, so the batch
				// must run in the parts' directory.
				for (int i = 0; i < filesWritten; i++) {
					if(i != 0) {copyLine.append("+");}
					copyLine.append("\"" + archNo + "_" + volSize + " - " + AutosendUtils.stripExtension(file.getName()) + "." + i + "\"");
				}
				copyLine.append(" \"" + file.getName() + "\"");
				
				saveBatch.println(copyLine.toString());
				
				// Every listed file not ending in .bat gets a del line, so the parts are removed
				// after the copy.
				for (int i = 0; i < parts.length; i++) {
					if (!parts[i].getAbsolutePath().endsWith(".bat")) {
					saveBatch.println("del \"" + AutosendUtils.getFileName(parts[i].getAbsolutePath()) + "\""); 
					}
				}
				
				saveBatch.println("echo Done !");
				saveBatch.println("echo You can now close this window and delete this batch file.");
				saveBatch.println("goto end");
				saveBatch.println("");
				for (int i = 0; i < filesWritten; i++) {
					saveBatch.println(":end" + i); 
					saveBatch.println("echo The file \"" + archNo + "_" + volSize + " - " + AutosendUtils.stripExtension(file.getName()) + "." + i + 
							"\" is missing, get it before running this batch file again.");
					saveBatch.println("goto end");
					saveBatch.println("");
				}
				
				saveBatch.println(":end");
				saveBatch.println("pause");
				saveBatch.println("exit");
				saveBatch.close();
				result = 0;			  
		}
		catch(IOException ioe) {
			  System.out.println("Exception : " + ioe);
			  result = -1;
		}

		} else {
		
		Process p;
		String line = "";
		String sfxOption="";
		if (sfx) {
			sfxOption=" -sfx";
		}

		BufferedReader stdout = null;
		BufferedWriter stdin = null;
		
		try
		{
		    // The archive name keeps the full file name after the prefix, so listParts, which
		    // matches prefix plus stem, also finds the rar volumes.
		    p = Runtime.getRuntime().exec( "\"" + rarPath + "Rar.exe\" a -m5" + sfxOption + " -ep -v" + volSize 
					+ " \"" + file.getParent() + AutosendUtils.fileSeparator + archNo + "_"+ volSize + " - " + file.getName() + "\" " + "\"" + file + "\"");
					
		    stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
		
			stdin = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
		
		    // Stdout is drained to the end so the process can't block on a full pipe, then the
		    // exit of the process is awaited.
		    while ( (line = stdout.readLine()) != null) {
		    }
		
		    // The exit code of rar becomes the result; only 0 makes splitFile return true.
		    result = p.waitFor();
		}
		catch(Exception ex)
		{
			AutosendUtils.logger.warning("Exception : " + ex);
			AutosendUtils.stackTraceToString(ex);
			result = -1;
		}
		finally
		{
			try
			{
				stdout.close();
				stdout = null;
				stdin.close();
				stdin = null;
			}
			catch(Exception ex)
			{
				AutosendUtils.logger.warning("Exception : " + ex);
				AutosendUtils.stackTraceToString(ex);
			}
		}
		}
		return result == 0;
	}
	
	public File[] listParts() {
		File[] parts;
		System.out.println("function listo, FileToSplit = " + file);
		File f = new File(file.getParent()+ AutosendUtils.fileSeparator );
		System.out.println("Directory : " + AutosendUtils.getParentPath(file.getAbsolutePath()));
		// \Q and \E quote the stem so dots and other regex characters in it match literally, and ^
		// anchors the prefix at the start of the name.
		String fileFilter = "^" + archNo + "_" + volSize + " - \\Q" + AutosendUtils.stripExtension(file.getName()) + "\\E";      
		parts = f.listFiles(new RegexFilenameFilter(fileFilter));
		
		for(int i = 0; i < parts.length; i++) {
			System.out.println("listo " + parts[i].getName());
		}
		System.out.println("listo " + parts.length + "found matching " + fileFilter); 
		return parts;
	}
	
public boolean deleteParts() {
		File parts[] = listParts();
		for (int i = 0; i < parts.length; i++) {
			// A listed file that no longer exists returns false at once; a failed delete is only
			// logged and the loop goes on, so an empty listing yields true.
			if (!parts[i].exists()) {
				return false;
			}
			else if (!parts[i].delete()) {
				AutosendUtils.logger.warning("Impossible to delete " + parts[i].getName());
			}
		}
		return true;
	}
}
