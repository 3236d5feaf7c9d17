/*
 * Foreground service that runs a SixaxisDriver on its own thread and keeps a notification showing
 * battery warnings for up to four clients. The first onStartCommand creates the driver, the
 * notification builder, the battery receiver and the level array; later starts find the static
 * worker set and do nothing. Battery broadcasts update one client's level and rebuild the
 * notification. onDestroy stops the driver, cancels the notification, unregisters the receiver and
 * broadcasts a switch back to the stored default IME.
 */
package com.norlanor.sixaxiscontroller;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

public class SixaxisService extends Service {
	
	/**
	 * Static and shared by all instances; it is non-null from the first onStartCommand until
	 * onDestroy stops it.
	 */
	private static SixaxisDriver worker = null;
	private static NotificationCompat.Builder notificationBuilder = null;
	/**
	 * Last level reported per client, with -1 meaning none yet; levels 0 to 2 count as warnings, 2
	 * shown as Low and 0 or 1 as Critical.
	 */
	private static int[] batteryLevels = null;
	
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean showBatteryWarning = PreferenceManager.getDefaultSharedPreferences(SixaxisService.this).getBoolean("general_battery_notification", false);
			int client = intent.getIntExtra("client", 0);
			int level = intent.getIntExtra("level", -1);
			// The client index must be 0 to 3 to fit the four slots; missing extras give client 0
			// and level -1.
			batteryLevels[client] = level;
			String contentText = getString(R.string.app_open);
			int priority = NotificationCompat.PRIORITY_DEFAULT;
			int ongoing = 0;
			NotificationCompat.InboxStyle style = null;
			
			// Every client in warning range adds a line to the expanded inbox view. Only the
			// client that just reported can raise the priority, make the notification ongoing and
			// replace the main text, and only while general_battery_notification is on. Example:
			// client 1 at level 2 gives a line for client 2 marked Low.
			for (int i = 0; i < batteryLevels.length; i++) {
				if (batteryLevels[i] >= 0 && batteryLevels[i] <= 2) {
					if (style == null)
						style = new NotificationCompat.InboxStyle();
					
					String warningText = String.format(getString(R.string.driver_client_battery),
							i + 1, batteryLevels[i] == 2 ?
							"Low" : "Critical");
					
					style.addLine(warningText);
					
					if (i == client && showBatteryWarning) {
						priority = NotificationCompat.PRIORITY_HIGH;
						ongoing = 1;
						contentText = warningText;
					}
				}
			}
			
			// Reusing the builder from onStartCommand keeps the title, icon and tap action. With
			// no client in warning range, style stays null and earlier inbox lines are removed.
			Notification notification = notificationBuilder.setTicker(null).setContentText(contentText)
					.setPriority(priority).setOngoing(ongoing != 0).setStyle(style).build();
			// Uses the same id as startForeground, so this replaces the service's foreground
			// notification.
			NotificationManagerCompat.from(SixaxisService.this).notify(394857, notification);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop the worker and remove the notification
		if (worker != null) {
			worker.stop();
			worker = null;
			NotificationManagerCompat.from(this).cancel(394857);
			// The receiver is unregistered only inside this check because it is registered only
			// together with the worker.
			unregisterReceiver(batteryReceiver);
		}
		
		// Reset the default IME if necessary
		String defaultIme = PreferenceManager.getDefaultSharedPreferences(this).getString("default_ime", "-1");
		
		// "-1" is the not-set default of default_ime; any other value is sent to the IME's
		// switchdefault receiver.
		if (!defaultIme.equals("-1")) {
			Intent intent = new Intent("com.norlanor.sixaxiscontroller.switchdefault");
			intent.putExtra("ime_id", defaultIme);
			getApplicationContext().sendBroadcast(intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The static worker guard makes repeated start requests do nothing once the driver is
		// running.
		if (worker == null) {
			worker = new SixaxisDriver(this);
			new Thread(worker).start();
			String text = getString(R.string.app_running);
			long time = System.currentTimeMillis();
			String name = getString(R.string.app_name);
			String openMessage = getString(R.string.app_open);
			Intent appIntent = new Intent(getApplicationContext(), SixaxisActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, appIntent, 0);
			
			notificationBuilder = new NotificationCompat.Builder(this);
			Notification notification = notificationBuilder.
					setContentIntent(pendingIntent).
					setSmallIcon(R.drawable.icon).setTicker(text).
					setWhen(time).setContentTitle(name).setContentText(openMessage).setOngoing(true).build();
			startForeground(394857, notification);
			
			registerReceiver(batteryReceiver, new IntentFilter("com.norlanor.sixaxiscontroller.battery"));
			batteryLevels = new int[] {-1, -1, -1, -1};
		}
		
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
}
