/*
 * Stand-in for the Windows tray icon library's TrayIconException (the library is not served by
 * any registry). Thrown where the desktop has no system tray.
 */
package com.jeans.trayicon;

public class TrayIconException extends Exception {
	public TrayIconException(String message) {
		super(message);
	}
}
