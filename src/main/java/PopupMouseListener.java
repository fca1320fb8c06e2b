/*
 * Shows the popup menu at the pointer when a mouse press or release is the platform's popup
 * trigger.
 */
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

/**
 * Shows its menu where the popup trigger (right click) happens.
 */
class PopupMouseListener extends MouseAdapter {
	private JPopupMenu menu;

	public PopupMouseListener(JPopupMenu menu) {
		this.menu = menu;
	}

	public void mousePressed(MouseEvent e) {
		showIfTrigger(e);
	}

	public void mouseReleased(MouseEvent e) {
		showIfTrigger(e);
	}

	private void showIfTrigger(MouseEvent e) {
		// Both press and release are checked because platforms differ on which one is the trigger.
		if (e.isPopupTrigger())
			menu.show(e.getComponent(), e.getX(), e.getY());
	}
}
