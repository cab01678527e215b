/*
 * Application subclass whose onCreate only runs the framework's default startup.
 */
package com.jy7788.util;

import android.app.Application;

public class SysApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
