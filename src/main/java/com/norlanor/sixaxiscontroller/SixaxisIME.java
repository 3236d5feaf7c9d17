/*
 * Input method that injects key events received as broadcasts into the currently connected editor,
 * and switches to another input method on request. onCreate registers three receivers, for the
 * keydown, keyup and switchdefault actions, each limited to senders holding the DRIVER_EVENTS
 * permission. onDestroy unregisters all three.
 */
package com.norlanor.sixaxiscontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

public class SixaxisIME extends InputMethodService {
	
	// Only senders holding this signature permission (the driver and the service) are heard
	private static final String PERMISSION = "com.norlanor.sixaxiscontroller.permission.DRIVER_EVENTS";
	
	private BroadcastReceiver keyDownReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing key_code extra yields 0, which is still sent as a key event.
			int keyCode = intent.getIntExtra("key_code", 0);
			InputConnection connection = getCurrentInputConnection();
			
			// With no editor connected there is no InputConnection, and the event is dropped.
			if (connection != null) {
				connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			}
		}
	};
	
	private BroadcastReceiver keyUpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int keyCode = intent.getIntExtra("key_code", 0);
			InputConnection connection = getCurrentInputConnection();
			
			if (connection != null) {
				// Down and up arrive as separate broadcasts, so a key stays pressed in the editor
				// until its keyup is received.
				connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
			}
		}
	};
	
	private BroadcastReceiver switchReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The ime_id extra names the input method to make current.
			String newIme = intent.getStringExtra("ime_id");
			switchInputMethod(newIme);
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(keyDownReceiver, new IntentFilter("com.norlanor.sixaxiscontroller.keydown"), PERMISSION, null);
		registerReceiver(keyUpReceiver, new IntentFilter("com.norlanor.sixaxiscontroller.keyup"), PERMISSION, null);
		registerReceiver(switchReceiver, new IntentFilter("com.norlanor.sixaxiscontroller.switchdefault"), PERMISSION, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(keyDownReceiver);
		unregisterReceiver(keyUpReceiver);
		unregisterReceiver(switchReceiver);
		keyDownReceiver = null;
		keyUpReceiver = null;
		switchReceiver = null;
	}
}
