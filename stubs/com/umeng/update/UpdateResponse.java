/*
 * Stand-in for Umeng's update SDK (not served by any registry): the update record that
 * UmengUpdateAgent hands to its listener. The app only passes it on, so it holds nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
