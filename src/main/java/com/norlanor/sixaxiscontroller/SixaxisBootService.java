/*
 * On boot completion, starts SixaxisService when the "general_autostart" preference is on. When
 * that preference is off and the com.android.bluetooth package is disabled, it instead re-enables
 * that package through a root shell on a background thread. Nothing happens if the application
 * already reports itself as running.
 */
package com.norlanor.sixaxiscontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.DataOutputStream;
import java.io.IOException;

public class SixaxisBootService extends BroadcastReceiver 
{ 
    @Override
	public void onReceive(Context context, Intent intent) 
    { 
    	String action = intent.getAction();
    	
    	// Any other broadcast action is ignored.
    	if (action.equals(Intent.ACTION_BOOT_COMPLETED)) 
    	{
        	SixaxisApplication app = (SixaxisApplication)context.getApplicationContext();
        	
        	if (app.isRunning())
        	{
        		return;
        	}
        	
        	SharedPreferences prefsManager = PreferenceManager.getDefaultSharedPreferences(context);
        	boolean bAutostart = prefsManager.getBoolean("general_autostart", false);
        	
        	// Read before the autostart check, but only acted on when autostart is off.
        	int state = context.getPackageManager().getApplicationEnabledSetting("com.android.bluetooth");
        	
        	if (bAutostart)
        	{
        		app.startService(new Intent(context, SixaxisService.class));
        	}
        	else if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
        	{
        		// A separate thread keeps the waitFor() in run() from blocking the receiver's
        		// thread.
        		Thread thread = new Thread(new EnableBluetoothTask(context));
        		thread.start();
        	}
    	} 
    } 
    

    //
    // Re-enables the Bluetooth package through a root shell
    //
    private class EnableBluetoothTask implements Runnable 
    {
    	Context context;
    	
    	public EnableBluetoothTask(Context context)
    	{
    		this.context = context;
    	}
    	
    	public void run()
    	{
    		final SixaxisApplication app = (SixaxisApplication)this.context.getApplicationContext();
    		
    		Process su = null;
    		
    		try 
    		{
				// If the shell cannot be started, su stays null and both later blocks are skipped.
				su = Runtime.getRuntime().exec("su");
			} 
    		catch (IOException e1) 
			{
			}
    		
    		if (su != null)
    		{
	    		try
	    		{
		    		final DataOutputStream os = new DataOutputStream(su.getOutputStream());
		    		
		    		LineReader stdoutReader = new LineReader(su.getInputStream());
		    		// Lines the shell writes to its error stream are passed to the application's
		    		// command queue; standard output gets a reader with no callback.
		    		LineReader stderrReader = new LineReader(su.getErrorStream(), new LineReader.LineCallback()
			    	{
			    		public void onLine(String line)
						{
			    			app.queueCommand(line);
						}
			    	});
		    		
		    		stdoutReader.start();
		    		stderrReader.start();
		    	
		            // Enable the Bluetooth package
		            os.writeBytes("su -c \"pm enable com.android.bluetooth\" < /dev/null &> /dev/null\n");
		            os.flush();
		            
		            // Try again with the system_app SELinux context
		            os.writeBytes("su --context u:r:system_app:s0 -c \"pm enable com.android.bluetooth\" < /dev/null &> /dev/null\n");
		            os.flush();
		            
		            // "exit" ends the root shell so that waitFor() below can return; closing the
		            // stream afterwards also ends the shell's input.
		            os.writeBytes("exit\n");
		            os.flush();
		            os.close();
		    	}
		        catch (IOException e)
		        {
		        }
    		}
    		
    		if (su != null)
    		{
    			try 
    			{
					// Blocks until the shell exits; an interrupt ends the wait early, but
					// destroy() still runs.
					su.waitFor();
				}
    			catch (InterruptedException e) 
    			{
    			}
	    		
	    		su.destroy();
    		}
    	}
    }
}
