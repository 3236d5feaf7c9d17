/*
 * Home-screen widget whose single button toggles the controller service and shows its state. A tap
 * arrives as the TOGGLE broadcast: a running service is stopped and the icon set to busy,
 * otherwise the service is started and the icon left as it is. The CHANGED broadcast and regular
 * widget updates redraw the icon from isRunning.
 */
package com.norlanor.sixaxiscontroller;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class SixaxisWidget extends AppWidgetProvider {
	
	/**
	 * Rebuilds every instance of this widget. The icon is busy when asked, else on or off by
	 * isRunning, and each instance gets a broadcast PendingIntent back to this class with the
	 * TOGGLE action. All instances share one PendingIntent, since the request code and intent are
	 * the same.
	 */
	void updateWidgets(Context context, boolean busy) {
		SixaxisApplication app = (SixaxisApplication)context.getApplicationContext();
		AppWidgetManager wm = AppWidgetManager.getInstance(context);
		int[] widgetIds = wm
				.getAppWidgetIds(new ComponentName(context, SixaxisWidget.class));
		
		for (int widgetId : widgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			
			if (busy) {
				views.setImageViewResource(R.id.sixaxis_toggle, R.drawable.widget_busy);
			} else if (app.isRunning()) {
				views.setImageViewResource(R.id.sixaxis_toggle, R.drawable.widget_on);
			} else {
				views.setImageViewResource(R.id.sixaxis_toggle, R.drawable.widget_off);
			}
			
			Intent intent = new Intent(context, SixaxisWidget.class);
			intent.setAction("com.norlanor.sixaxiscontroller.TOGGLE");
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.sixaxis_toggle, pendingIntent);
			wm.updateAppWidget(widgetId, views);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// super.onReceive dispatches the standard widget broadcasts, including the update that
		// calls onUpdate.
		super.onReceive(context, intent);
		SixaxisApplication app = (SixaxisApplication)context.getApplicationContext();
		
		// Touch from the user
		if (intent.getAction().equals("com.norlanor.sixaxiscontroller.TOGGLE")) {
			// If the controller is running, stop the service...
			if (app.isRunning()) {			
				app.stopService(new Intent(context, SixaxisService.class));
				// The busy icon stays until a CHANGED broadcast redraws it.
				updateWidgets(context, true);
			} else {
			// ...otherwise start it.
			    app.startService(new Intent(context, SixaxisService.class));
			}
		} else if (intent.getAction().equals("com.norlanor.sixaxiscontroller.CHANGED")) {
			// Update the icon to the current state
			updateWidgets(context, false);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// appWidgetIds is not needed because updateWidgets looks up every instance itself.
		updateWidgets(context, false);
	}
}
