/*
 * Stand-in for Umeng's feedback SDK (not served by any registry): how new replies would be
 * announced.
 */
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
