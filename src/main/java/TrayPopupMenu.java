/*
 * Builds the tray icon's four-item menu. The show item brings the window back to normal size and
 * to the front. The check, suspend and exit items reuse the window's own action objects, so they
 * behave like the matching window commands.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * The tray icon's menu: show the window, check now, suspend or resume, exit.
 */
class TrayPopupMenu extends JPopupMenu {
	/**
	 * Incremented once by each constructor call and shared by all menus.
	 */
	static int instances = 0;

	public TrayPopupMenu(final MainWindow window) {
		instances++;
		JMenuItem show = new JMenuItem(AutosendUtils.getLanguagePack().getString("s412"));
		JMenuItem check = new JMenuItem(AutosendUtils.getLanguagePack().getString("s408"));
		JMenuItem suspend = new JMenuItem(AutosendUtils.getLanguagePack().getString("s409"));
		JMenuItem exit = new JMenuItem(AutosendUtils.getLanguagePack().getString("s411"));
		add(show);
		add(check);
		add(suspend);
		addSeparator();
		add(exit);
		show.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Setting the NORMAL extended state restores a minimised window as well as showing
				// a hidden one.
				window.setVisible(true);
				window.setExtendedState(MainWindow.NORMAL);
				window.toFront();
			}
		});
		check.addActionListener(window.checkNowAction);
		suspend.addActionListener(window.suspendAction);
		exit.addActionListener(window.exitAction);
		// Show, check and suspend also close the menu after a click, which the tray test checks
		// for check now; exit gets no hide listener.
		ActionListener hide = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		};
		show.addActionListener(hide);
		check.addActionListener(hide);
		suspend.addActionListener(hide);
	}
}
