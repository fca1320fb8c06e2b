/*
 * Accepts a name when, in mode 0 or 2, the pattern is found anywhere in it (find, so a leading ^
 * is needed to anchor); mode 1, other modes and an empty pattern accept nothing.
 */
import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class RegexFilenameFilter implements FilenameFilter {
	String pattern = "";
	int mode = 0;
	
	public RegexFilenameFilter(String pattern) {
		this.pattern = pattern;
	}
	
	public RegexFilenameFilter(String pattern, int Mode) {
		this(pattern);
		mode = Mode;
	}
	
	public boolean accept(File dir, String name) {
		if (!pattern.equals("")) {
			switch (mode) {
				case 0:
				case 2: if (Pattern.compile(pattern).matcher(name).find()) { return true; } 
							else { return false; }
				case 1: return false;
				default : return false;
			}
		}
		return false;
	}
}
