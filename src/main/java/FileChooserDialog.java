import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Lets the user pick a folder; the path given is kept when the choice is cancelled.
 */
class FileChooserDialog extends JDialog {
	private String path;

	public FileChooserDialog(String path, JDialog owner, String title) {
		super(owner, title, true);
		this.path = path;
	}

	public String choosePath() {
		// The same path is given both as the starting place and as the value kept on cancel.
		return AutosendUtils.chooseFile(path, JFileChooser.DIRECTORIES_ONLY, path, "*", getOwner());
	}
}
