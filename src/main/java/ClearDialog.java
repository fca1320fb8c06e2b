import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Asks whether to start from the default settings. OK resets them, stamps the setup time on a
 * first run and saves autosend.ini; Cancel changes nothing.
 */
class ClearDialog extends JDialog {
	private boolean firstRun;

	public ClearDialog(boolean firstRun, JFrame owner) {
		super(owner, AutosendUtils.getLanguagePack().getString("s423"), true);
		this.firstRun = firstRun;
	}

	public void showDialog() {
		int answer = JOptionPane.showConfirmDialog(getOwner(), AutosendUtils.getLanguagePack().getString("s414"),
			getTitle(), JOptionPane.OK_CANCEL_OPTION);
		// Any answer but OK, closing the box included, leaves the settings untouched.
		if (answer != JOptionPane.OK_OPTION)
			return;
		// Stamped after the reset so resetDefaults cannot overwrite it, and saved last so the
		// reset and the stamp reach autosend.ini together.
		MainWindow.settings.resetDefaults();
		if (firstRun)
			MainWindow.settings.setupMarker = "" + System.currentTimeMillis();
		MainWindow.settings.save();
	}
}
