/*
 * Shows toasts for broadcasts with action "android.intent.action.stoa", such as those sent by
 * ImageUpload.sendMesToActivity. Operation 2 shows desc as it is, and operation 3 first converts
 * it with AppUtil.UnicodeToGB2312.
 */
package com.jy7788.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tool.utils.DataUtil;

public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bd = intent.getExtras();
		if (bd == null) {
			return;
		}
		// A missing operation reads as -1 and matches no branch.
		int operation = bd.getInt("operation", -1);
		String desc = bd.getString("desc");

		if (intent.getAction().equals("android.intent.action.stoa")) {
			if (operation == 2) {
				if(desc != null && desc.length() > 0){
					DataUtil.showShortToast(context, desc);
				}
			}else if(operation == 3){
				if(desc != null && desc.length() > 0){
					desc = AppUtil.UnicodeToGB2312(desc);
					DataUtil.showShortToast(context, desc);
				}
			}
		}
	}
}
