/*
 * Stand-in for Umeng's update SDK (not served by any registry): the listener that
 * UmengUpdateAgent reports to. Status 0 has update, 1 none, 2 no Wi-Fi, 3 time out.
 */
package com.umeng.update;

public interface UmengUpdateListener {

	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
