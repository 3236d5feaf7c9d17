/*
 * Starts or stops SixaxisService in response to the START_SERVICE and STOP_SERVICE broadcasts.
 * SixaxisApplication.isRunning is checked first, so a start is skipped when the service is running
 * and a stop when it is not; other actions are ignored.
 */
package com.norlanor.sixaxiscontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SixaxisToggleService extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SixaxisApplication app;
		
		if (intent.getAction().equals("com.norlanor.sixaxiscontroller.START_SERVICE")) {
		    app = (SixaxisApplication)context.getApplicationContext();
		    
		    if (!app.isRunning()) {
		        app.startService(new Intent(context, SixaxisService.class));
		    }
		} else if (intent.getAction().equals("com.norlanor.sixaxiscontroller.STOP_SERVICE")) {
		    app = (SixaxisApplication)context.getApplicationContext();
		    
            if (app.isRunning()) {
                app.stopService(new Intent(context, SixaxisService.class));
            }
		}
	}
}
