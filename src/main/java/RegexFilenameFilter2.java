import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * mark a filename as selected corresponding to the filenamefilter specified
 */
class RegexFilenameFilter2 implements FilenameFilter{

	String pattern ="";

	public RegexFilenameFilter2(String pattern){
		this.pattern = pattern ;
	}


	int mode = 0;
	/**
	 *
	 * @param pattern
	 * @param mode : 0 and 2 : matched files, 1 : no file
	 */
	public RegexFilenameFilter2(String pattern, int mode){
		this(pattern);
		this.mode = mode;
	}

	/**
	 * test if the file is selected with the filenamefilter
	 */
	public boolean accept(java.io.File dir, String name){
		// An empty pattern rejects every name. Modes 0 and 2 behave the same, and mode 1 and
		// unknown modes reject. find() matches anywhere in the name, and the pattern is recompiled
		// on each call.
		if (!pattern.equals("")){
			Pattern regex;
			Matcher m = null;

			switch(mode){
			case 1: return false;
			case 0: regex = Pattern.compile(pattern);
			m=regex.matcher(name);
			if (m.find()) return true; else return false;
			case 2: regex = Pattern.compile(pattern);
			m=regex.matcher(name);
			if (m.find()) return true; else return false;
			}
		}
		return false;
	}
}
