/*
 * Stand-in for the Windows tray icon library's WindowsTrayIcon (the library is not served by any
 * registry). It hands on to java.awt.SystemTray and java.awt.TrayIcon, with the members that
 * TrayIconHolder calls, and throws TrayIconException where the desktop has no tray.
 */
package com.jeans.trayicon;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseListener;

public class WindowsTrayIcon {
	private final TrayIcon icon;
	private boolean visible = false;

	public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException, InterruptedException {
		if (!SystemTray.isSupported())
			throw new TrayIconException("no system tray on this desktop");
		icon = new TrayIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	public void setToolTipText(String text) {
		icon.setToolTip(text);
	}

	public void addMouseListener(MouseListener listener) {
		icon.addMouseListener(listener);
	}

	public void setVisible(boolean show) {
		try {
			if (show && !visible)
				SystemTray.getSystemTray().add(icon);
			else if (!show && visible)
				SystemTray.getSystemTray().remove(icon);
			visible = show;
		} catch (AWTException e) {
			visible = false;
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void cleanUp() {
		setVisible(false);
	}
}
