/*
 * Calls Resources.copy before the inherited ControlService handles creation and every start
 * command.
 */
package com.ixsaza.app.service;

import android.content.Intent;

import com.ixsaza.app.util.Resources;

import uk.org.cysavo.recorder.control.ControlService;

public class KitService extends ControlService {

	public void onCreate() {
		Resources.copy();
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Resources.copy();
		return super.onStartCommand(intent, flags, startId);
	}

}
