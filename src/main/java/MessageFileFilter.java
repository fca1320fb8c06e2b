import java.io.File;
import java.io.FileFilter;

/**
 * Mode 0 accepts files whose name ends with one of the comma-separated extensions and, when both
 * dates (ms) are set, whose last change is after dateFrom and not after dateTo. Mode 1 accepts
 * directories.
 */
class MessageFileFilter implements FileFilter {
	private String[] extensions;
	private int mode;
	private String dateFrom = "";
	private String dateTo = "";

	public MessageFileFilter(String extensions, int mode) {
		// Entries are not trimmed: "eml, txt" gives " txt" as typed.
		this.extensions = extensions.split(",");
		this.mode = mode;
	}

	public MessageFileFilter(String extensions, int mode, String dateFrom, String dateTo) {
		this(extensions, mode);
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}

	public boolean accept(File f) {
		if (mode == 1)
			return f.isDirectory();
		if (f.isDirectory() || !AutosendUtils.matchesAnySuffix(f.getName(), extensions))
			return false;
		// Both bounds or none: one bound alone turns the date test off.
		if (dateFrom.equals("") || dateTo.equals(""))
			return true;
		// The window is (dateFrom, dateTo]: from 1000 to 2000 accepts 1001 to 2000 ms. A
		// non-numeric bound throws.
		return f.lastModified() > Long.parseLong(dateFrom) && f.lastModified() <= Long.parseLong(dateTo);
	}
}
