/*
 * Launches a native controller daemon as root and relays its events into the app. run() first
 * takes a process-wide lock socket, installs the native binaries from assets, and writes the key,
 * profile, settings and controller-map files. It then puts the Bluetooth adapter into the state
 * the current method needs and starts StartDriverTask on its own thread, which launches the daemon
 * through su. The main loop accepts one local-socket connection and reads one-byte event codes
 * with their arguments, turning them into status messages, broadcasts, wake-lock changes and
 * profile switches. Once stop() clears mIsRunning, run() releases the sockets, process, wake lock
 * and Bluetooth state, and stops the service.
 */
package com.norlanor.sixaxiscontroller;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;

public class SixaxisDriver implements Runnable
{
    /**
     * Screen-bright lock, held while at least one controller is connected: acquired on the first
     * connect event, released when the count returns to zero or at shutdown.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Both readers drain the su process's streams so it does not block on full pipes; only stderr
     * lines are forwarded as status messages.
     */
    private LineReader mOutGobbler;
    private LineReader mErrGobbler;
    
    /**
     * Volatile because StartDriverTask's thread can call stop() while run() is looping on this
     * flag.
     */
    protected volatile boolean mIsRunning = true;
    
    /**
     * Assigned by StartDriverTask on its own thread; run() waits for it and destroys it during
     * shutdown.
     */
    private Process mProcess;
    /**
     * Sampled in run() before setupBluetooth changes the adapter, so restoreBluetooth knows which
     * state to return to.
     */
    private boolean wasBluetoothEnabled = false;
    
    /**
     * A new server socket is bound for each accept; a non-null mCommandSocket also tells
     * StartDriverTask that the daemon has connected.
     */
    private LocalServerSocket mServerSocket;
    private LocalSocket mCommandSocket;
    
    private Service mService;
    /**
     * Connect events minus disconnect events; the wake lock depends on it reaching zero.
     */
    private int controllerCount = 0;
    
    /**
     * Abstract local socket name shared by the daemon's connection and by the dummy connect that
     * unblocks accept().
     */
    private static final String PIPE_NAME = "com.norlanor.sixaxiscontroller";
    
    /**
     * First byte of each message from the daemon; the number of argument bytes that follow depends
     * on the code, as read in run().
     */
    private static final int EVT_DEV_ALIVE = 1;
    private static final int EVT_DEV_CONNECT = 2;
    private static final int EVT_DEV_DISCONNECT = 3;
    private static final int EVT_DEV_BATTERY = 4;
    private static final int EVT_KEY_DOWN = 5;
    private static final int EVT_KEY_UP = 6;
    private static final int EVT_PROFILE = 7;
    
    /**
     * Profiles matched to the current foreground package, with the index of the one last applied;
     * EVT_PROFILE cycles the index.
     */
    private List<Profile> mActiveProfileList;
    private int mActiveProfileIndex;
    
    /**
     * Null until the first foreground check, so that check always loads profiles.
     */
    private String mLastApplication;
    
    /**
     * Static method index that selects how setupBluetooth treats the adapter and is passed to the
     * daemon; loaded from preferences in run() and advanced after a failed attempt.
     */
    private static int mBluetoothMethod = 0;
    /**
     * Cached adapter shared by all instances; filled once by getDefaultAdapter().
     */
    private static BluetoothAdapter sAdapter;
    
    /**
     * Only creates the wake lock; nothing is acquired until a controller connects.
     */
    public SixaxisDriver(Service service) 
    {
        mService = service;
        PowerManager pm = (PowerManager) mService.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ON_AFTER_RELEASE, "Sixaxis Screen Lock");
    }
    
    /**
     * Status text goes through the application's command queue, so the service's application
     * context must be a SixaxisApplication.
     */
    private void sendMessage(String message)
    {
        SixaxisApplication app = (SixaxisApplication)mService.getApplicationContext();
        app.queueCommand(message);
    }
    
    /**
     * Blocks the calling thread, polling once a second with no timeout. Methods 0, 1 and 3 drive
     * the adapter to STATE_OFF and method 2 drives it to STATE_ON; the status message shows the
     * method plus one, e.g. method 2 reports 3.
     */
    private void setupBluetooth()
    {
        BluetoothAdapter bluetoothAdapter = getDefaultAdapter();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        
        // The real address can only be read while the adapter is on; it is stored once and later
        // passed to the daemon on its command line.
        if(!prefs.contains("real_bluetooth_address"))
        {
            // Turn Bluetooth on so that we can read the real MAC address
            sendMessage(mService.getString(R.string.driver_address));
            bluetoothAdapter.enable();
            // An interrupt ends this wait early, and whatever getAddress() returns at that moment
            // is stored.
            while(bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
            {
                try 
                {
                    Thread.sleep(1000);
                } 
                catch (InterruptedException e) 
                {
                    break;
                }
            }
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("real_bluetooth_address", bluetoothAdapter.getAddress());
            prefEditor.commit();
        }
        
        if(mBluetoothMethod == 0)
        { 
            // Make sure Bluetooth is disabled
            sendMessage(String.format(mService.getString(R.string.driver_type), 1));
            
            try
            {
                while(true)
                {
                    // disable() is called again on each pass until STATE_OFF is seen; a
                    // SecurityException or an interrupt ends the wait with the adapter in whatever
                    // state it has reached.
                    if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) 
                    {
                        break;
                    }
                    else 
                    {
                        // Must be turning on or turning off, so disable and wait
                        bluetoothAdapter.disable();
                        Thread.sleep(1000);
                    }
                }
            }
            catch(SecurityException e) { }
            catch(InterruptedException e) { }
        }
        else if(mBluetoothMethod == 1)
        {
            // Make sure Bluetooth is disabled
            sendMessage(String.format(mService.getString(R.string.driver_type), 2));
            
            try
            {
                while(true)
                {
                    // Same off-wait as method 0; only the reported method number differs.
                    if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) 
                    {
                        break;
                    }
                    else 
                    {
                        // Must be turning on or turning off, so disable and wait
                        bluetoothAdapter.disable();
                        Thread.sleep(1000);
                    }
                }
            }
            catch(SecurityException e) { }
            catch(InterruptedException e) { }
        }
        else if(mBluetoothMethod == 2)
        {
            // Make sure Bluetooth is enabled
            sendMessage(String.format(mService.getString(R.string.driver_type), 3));
            try
            {
                // Only interrupts are caught here, so a SecurityException from enable() propagates
                // out of setupBluetooth and run().
                while(bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) 
                {
                    // Enable and wait for done.
                    bluetoothAdapter.enable();
                    Thread.sleep(1000);
                }
            }
            catch(InterruptedException e) { }
        }
        else if(mBluetoothMethod == 3)
        {
            // Make sure Bluetooth is disabled
            sendMessage(String.format(mService.getString(R.string.driver_type), 4));
            
            try
            {
                while(true)
                {
                    // Same off-wait as methods 0 and 1.
                    if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) 
                    {
                        break;
                    }
                    else 
                    {
                        // Must be turning on or turning off, so disable and wait
                        bluetoothAdapter.disable();
                        Thread.sleep(1000);
                    }
                }
            }
            catch(SecurityException e) { }
            catch(InterruptedException e) { }
        }
    }
    
    /**
     * If the adapter was off before the driver started, it gets one disable() call with no wait.
     * If it was on, it is cycled fully off and then on again. Interrupts are swallowed, so both
     * loops keep polling until the target state is reached.
     */
    private void restoreBluetooth()
    {
        sendMessage(mService.getString(R.string.driver_restoring));
        
        BluetoothAdapter bluetoothAdapter = getDefaultAdapter();
        
        if(!wasBluetoothEnabled && bluetoothAdapter.isEnabled())
        { 
            bluetoothAdapter.disable();
        } 
        else if(wasBluetoothEnabled)
        {
            // Get the state to STATE_OFF, then enable and wait for done.
            while(bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF) 
            {
                try
                {
                    bluetoothAdapter.disable();
                    Thread.sleep(1000);
                }
                catch(InterruptedException e) { }
            }
            
            while(bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) 
            {
                try
                {
                    bluetoothAdapter.enable();
                    Thread.sleep(1000);
                }
                catch(InterruptedException e) { }
            }
        }
    }
    
    /**
     * Chooses the asset folder from the first three letters of the CPU ABI, e.g. "x86_64" gives
     * "X86", so on API 21+ bin/x86/sixaxis_driver-pie is read. Any other prefix, such as "ARM"
     * from "arm64-v8a", falls back to armeabi. The -pie variant is written under the plain name,
     * so StartDriverTask finds it by name alone.
     */
    private void installExecutable(String name)
    {
        InputStream is;
        
        try
        {
            String arch = Build.CPU_ABI.substring(0, 3).toUpperCase();
            
            String sourceName = name;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                sourceName += "-pie";
            }
            
            if(arch.equals("MIP"))
            {
                is = mService.getAssets().open("bin/mips/"+sourceName);
            }
            else if(arch.equals("X86"))
            {
                is = mService.getAssets().open("bin/x86/"+sourceName);
            }
            else 
            {
                is = mService.getAssets().open("bin/armeabi/"+sourceName);
            }
            
            File f = mService.getFileStreamPath(name);
            OutputStream out = new FileOutputStream(f);
            
            // Copy the binary out of the assets
            byte[] buf = new byte[1024];
            int len;
            // read() returns -1 at end of asset, which ends the copy loop.
            while((len = is.read(buf)) > 0) 
            {
                out.write(buf, 0, len);
            }
            
            out.close();
            is.close();
            
            // Owner execute permission lets the su shell run the copied binary.
            Runtime.getRuntime().exec("chmod 744 "+f.getAbsolutePath());
        } 
        catch(FileNotFoundException e) 
        {
            // A missing asset or an unwritable target is reported and this binary is skipped; any
            // other IOException becomes unchecked and ends run().
            sendMessage(String.format(mService.getString(R.string.driver_overwrite), name));
        } 
        catch (IOException e) 
        {
            throw new RuntimeException(e);
        }
    }
        
    /**
     * Runs on its own thread because StartDriverTask blocks while polling the process, and run()
     * must meanwhile reach accept().
     */
    private void startDriver()
    {
        Thread thread = new Thread(new StartDriverTask());
        thread.start();
    } 
    
    /**
     * Maps the daemon's level byte to text: 2 gives low, 3 medium, 4 high, 5 full. Any value at or
     * below 1 (including -1 from end of stream) gives critical, and anything above 5 gives
     * charging.
     */
    private String formatBatteryStatus(int battery)
    {
        String str = "";
        if(battery <= 1)
        {
            str = mService.getString(R.string.battery_critical);
        }
        else if(battery == 2)
        {
            str = mService.getString(R.string.battery_low);
        }
        else if(battery == 3)
        {
            str = mService.getString(R.string.battery_medium);
        }
        else if(battery == 4)
        {
            str = mService.getString(R.string.battery_high);
        }
        else if(battery == 5)
        {
            str = mService.getString(R.string.battery_full);
        }
        else 
        {
            str = mService.getString(R.string.battery_charging);
        }
        
        return str;
    }
    
    /**
     * The whole driver lifetime runs on this thread: setup, launch, event loop, then teardown.
     * Teardown runs only after the loop ends through stop().
     */
    public void run()
    {
    	// Stop compatibility checker if it is running
        Intent stopIntent = new Intent("com.norlanor.sixaxiscompatibilitychecker.SixaxisService");
        stopIntent.setAction("com.norlanor.sixaxiscompatibilitychecker.STOP_SERVICE");
        mService.getApplicationContext().sendBroadcast(stopIntent);
        
        LocalServerSocket lock = null;
        // Binding a server socket to a name that is already bound fails, so this loop waits in 500
        // ms steps until any earlier holder releases it. An interrupt ends the wait and run
        // continues with lock still null.
        while(lock == null)
        {
            try
            {
                lock = new LocalServerSocket("com.norlanor.sixaxis.LOCK");
            }
            catch(IOException e)
            {
                try
                {
                    Thread.sleep(500);
                } 
                catch (InterruptedException e1)
                {
                    break;
                }
            }
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
        // This preference is written when the daemon reports a valid address, so a later start
        // begins with the method that last worked.
        mBluetoothMethod = prefs.getInt("bluetooth_method", 0);
        
        // The binaries must be copied before startDriver, which runs the driver by its file path.
        installExecutable("sixaxis_driver");
        installExecutable("brcm_patchram_plus");

        // Load settings
        FileUtils.loadKeyCodes(mService);
        FileUtils.loadProfiles(mService);
        FileUtils.writeSettingsFile(mService);

        // Setup input map
        FileUtils.exportControllerMap(mService, 1);
        // One controller map is exported for each slot, 1 through 4.
        FileUtils.exportControllerMap(mService, 2);
        FileUtils.exportControllerMap(mService, 3);
        FileUtils.exportControllerMap(mService, 4);
        FileUtils.writeGamepadFile(mService);
        
        // Setup the Bluetooth adapters
        wasBluetoothEnabled = getDefaultAdapter().isEnabled();
        setupBluetooth();
        
        // Launch the daemon
        startDriver();
        
        Display display = ((WindowManager)mService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        SixaxisApplication app = (SixaxisApplication)mService.getApplicationContext();
        
        Intent stateIntent = new Intent("com.norlanor.sixaxiscontroller.state");
        
        // The state broadcast carries no extras; the running flag is set on the application before
        // it goes out.
        app.setRunning(true);
        mService.getApplicationContext().sendBroadcast(stateIntent);
        
        // Starting at 0 makes the first loop pass check the foreground app immediately.
        long profileUpdateTimer = 0;
        
        // Start listening for messages
        while(mIsRunning)
        {
            // accept() blocks until the daemon, or StartDriverTask's dummy connect, connects. A
            // SocketException stops the driver; any other IOException retries after 500 ms.
            if(mCommandSocket == null)
            {
                try 
                {
                    mServerSocket = new LocalServerSocket(PIPE_NAME);
                    
                    mCommandSocket = mServerSocket.accept();
                }
                catch(SocketException e)
                {
                    stop();
                    continue;
                }
                catch(IOException e) 
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e1) { }
                    mCommandSocket = null;
                    continue;
                }
            }
            
            long time = System.currentTimeMillis();
            // The check runs at most every 2000 ms: a check at 10000 ms means the next one happens
            // no earlier than 12001 ms. Because read() blocks, it only happens between messages.
            if(time > (profileUpdateTimer + 2000))
            {
                profileUpdateTimer = time;
                
                String packageName = "";
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    UsageStatsManager mUsageStatsManager = (UsageStatsManager) 
                            mService.getSystemService("usagestats");
                    // Among the stats from the last five seconds, the package with the latest
                    // last-used time is taken as foreground; with no entries packageName stays "".
                    List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - (1000 * 5), time);
                    if(stats != null) 
                    {
                        Long mostRecent = 0L;
                        for(UsageStats usageStats : stats)
                        {
                            if(usageStats.getLastTimeUsed() > mostRecent)
                            {
                                mostRecent = usageStats.getLastTimeUsed();
                                packageName = usageStats.getPackageName();
                            }
                        }
                    }
                }
                else 
                {
                    packageName = ((ActivityManager)mService.getApplicationContext()
                            .getSystemService(Context.ACTIVITY_SERVICE))
                            .getRunningTasks(1).get(0).topActivity.getPackageName();
                }
                
                // Profiles are reloaded only when the package changes; the first one is applied
                // and the index resets to 0, and a package with no profiles applies nothing.
                if(mLastApplication == null || !mLastApplication.equals(packageName))
                {
                    mActiveProfileList = FileUtils.getProfilesForApplication(packageName);
                    mActiveProfileIndex = 0;
                    
                    if(mActiveProfileList.size() > 0)
                    {
                        mActiveProfileList.get(0).apply(mService.getApplicationContext());
                    }
                    
                    mLastApplication = packageName;
                }
            }
            
            // The settings file is rewritten whenever the display rotation differs from the value
            // held in FileUtils.rotation.
            if(display.getRotation() != FileUtils.rotation) 
            {
                FileUtils.writeSettingsFile(mService);
            }
                        
            try 
            {
                // Each message is one command byte followed by a fixed number of argument bytes
                // that depends on the command. read() returns -1 at end of stream, when the daemon
                // has ended: that stops the driver as a read error does.
                int command = mCommandSocket.getInputStream().read();
                if(command == -1)
                {
                    throw new IOException();
                }
                switch(command)
                {   
                case EVT_DEV_BATTERY:
                {
                    // Arguments are the slot byte and the level byte; the slot is shown one-based,
                    // so slot 0 appears as controller 1.
                    int cSlot = mCommandSocket.getInputStream().read();
                    int battery = mCommandSocket.getInputStream().read();
                    sendMessage(String.format(mService.getString(R.string.driver_client_battery), cSlot+1, formatBatteryStatus(battery)));
                    mService.getApplicationContext().sendBroadcast(new Intent("com.norlanor.sixaxiscontroller.battery").putExtra("client", cSlot).putExtra("level", battery));
                    break;
                }
                case EVT_DEV_DISCONNECT:
                {
                    // Argument is the slot byte only. Example: two connects give a count of 2 with
                    // the lock acquired once; the first disconnect leaves 1 and keeps the lock,
                    // and the second releases it.
                    int cSlot = mCommandSocket.getInputStream().read();
                    controllerCount--;
                    if(controllerCount == 0 && mWakeLock.isHeld()) 
                    {
                        mWakeLock.release();
                    }
                    sendMessage(String.format(mService.getString(R.string.driver_client_disconnect), cSlot+1));
                    break;
                }
                case EVT_DEV_CONNECT:
                {
                    // Arguments are the slot byte and the battery level; the lock is acquired only
                    // when it is not already held.
                    int cSlot = mCommandSocket.getInputStream().read();
                    int battery = mCommandSocket.getInputStream().read();
                    controllerCount++;
                    if(!mWakeLock.isHeld()) 
                    {
                        mWakeLock.acquire();
                    }
                    sendMessage(String.format(mService.getString(R.string.driver_client_connect), cSlot+1, formatBatteryStatus(battery)));
                    mService.getApplicationContext().sendBroadcast(new Intent("com.norlanor.sixaxiscontroller.battery").putExtra("client", cSlot).putExtra("level", battery));
                    break;
                }
                case EVT_DEV_ALIVE:
                {
                    // Argument is six address bytes. Each is formatted as two uppercase hex digits
                    // joined by colons, e.g. bytes 1,2,3,10,11,255 give "01:02:03:0A:0B:FF"; the
                    // attempt counts as a success only if some byte is non-zero.
                    int[] parts = new int[6];
                    boolean validAddress = false;
                    for(int i = 0; i < 6; i++)
                    {
                        parts[i] = mCommandSocket.getInputStream().read();
                        if(parts[i] != 0) 
                        {
                            validAddress = true;
                        }
                    }
                    
                    String address = String.format("%02X", parts[0]) + ":" + 
                            String.format("%02X", parts[1]) + ":" + 
                            String.format("%02X", parts[2]) + ":" + 
                            String.format("%02X", parts[3]) + ":" + 
                            String.format("%02X", parts[4]) + ":" + 
                            String.format("%02X", parts[5]);
                    
                    if(validAddress)
                    {
                        // Saving the method together with the address lets the next run start
                        // directly with the method that worked.
                        SharedPreferences.Editor prefEditor = prefs.edit();
                        prefEditor.putString("bluetooth_address", address);
                        prefEditor.putInt("bluetooth_method", mBluetoothMethod);
                        prefEditor.commit();
    
                        Intent i = new Intent("com.norlanor.sixaxiscontroller.address");
                        i.putExtra("address", address);
                        mService.getApplicationContext().sendBroadcast(i);
    
                        sendMessage(mService.getString(R.string.driver_success));
                        sendMessage(mService.getString(R.string.driver_listening));
                    } 
                    else 
                    {
                        sendMessage(mService.getString(R.string.driver_fail));
                        
                        // Clears mIsRunning, which ends the loop unless the retry below sets it
                        // true again.
                        stop();
                        
                        // If we have success before, clear and try again...
                        if(prefs.getInt("bluetooth_method", 0) > 0)
                        {
                            SharedPreferences.Editor prefEditor = prefs.edit();
                            prefEditor.putInt("bluetooth_method", 0);
                            prefEditor.commit();
                            // Set to -1 so the increment below lands on 0. Example: a saved method
                            // 2 fails, the preference becomes 0, and the retry starts over from
                            // method 0.
                            mBluetoothMethod = -1;
                        }
                        
                        // Methods are tried in the order 0, 1, 2, 3. When method 3 fails there is
                        // no retry, so the loop ends and shutdown runs; when method 1 fails, the
                        // code waits 2 s, closes both sockets, moves to 2 and relaunches.
                        if(mBluetoothMethod < 3)
                        {
                            try 
                            {
                                Thread.sleep(2000);
                            } 
                            catch (InterruptedException e) { }
                            
                            mIsRunning = true;
                            
                            mCommandSocket.close();
                            mServerSocket.close();
                            
                            // Nulling before startDriver matters: the top of the loop binds a
                            // fresh server socket for the relaunched daemon, and the new
                            // StartDriverTask polls for mCommandSocket to become non-null.
                            mCommandSocket = null;
                            mServerSocket = null;
                            
                            mBluetoothMethod ++;
                            
                            setupBluetooth();
                            startDriver();
                        }
                    }
                    break;
                } 
                case EVT_KEY_DOWN:
                {
                    // The first argument byte is read and discarded; the second is the key code.
                    mCommandSocket.getInputStream().read();
                    
                    int keyCode = mCommandSocket.getInputStream().read();
                    
                    Intent i = new Intent("com.norlanor.sixaxiscontroller.keydown");
                    i.putExtra("key_code", keyCode);
                    mService.getApplicationContext().sendBroadcast(i);
                    break;
                }
                case EVT_KEY_UP:
                {
                    // Same two-byte layout as key down.
                    mCommandSocket.getInputStream().read();
                    
                    int keyCode = mCommandSocket.getInputStream().read();
                    
                    Intent i = new Intent("com.norlanor.sixaxiscontroller.keyup");
                    i.putExtra("key_code", keyCode);
                    mService.getApplicationContext().sendBroadcast(i);
                    break;
                }
                case EVT_PROFILE:
                {   
                    // Takes no argument bytes. The list is always set on the first loop pass
                    // before any read. Example: with three profiles, index 2 wraps to (2+1)%3 = 0;
                    // with one profile nothing changes.
                    if(mActiveProfileList.size() > 1)
                    {
                        mActiveProfileIndex = (mActiveProfileIndex + 1) % mActiveProfileList.size();
                        mActiveProfileList.get(mActiveProfileIndex).apply(mService.getApplicationContext());
                    }
                    break;
                }
                } 
            } 
            catch (IOException e1) 
            {
                // A read error or end of stream reports the pipe failure and ends the loop.
                sendMessage(mService.getString(R.string.driver_read_pipe));
                stop();
            }
        }
        
        try 
        {
            // Runs once the loop has ended for any reason; each socket is closed only if it was
            // opened, then both fields are cleared.
            if(mCommandSocket != null) 
            {
                mCommandSocket.shutdownInput();
                mCommandSocket.shutdownOutput();
                mCommandSocket.close();
            }
            if(mServerSocket != null)
            {
                mServerSocket.close();
            }
            mCommandSocket = null;
            mServerSocket = null;
        }
        catch(IOException e)
        {
            sendMessage(mService.getString(R.string.driver_close_pipe));
        }
        
        if(mProcess != null)
        {
            sendMessage(mService.getString(R.string.driver_closing));
            try 
            {
                // Waits until the su process has ended before destroying it, so teardown does not
                // continue while the daemon still runs.
                mProcess.waitFor();
            } 
            catch (InterruptedException e) { }
            
            mProcess.destroy();
        }
        
        if(mWakeLock.isHeld())
        { 
            mWakeLock.release(); 
        }
        
        // Runs after the daemon has ended, so the adapter is not changed underneath it.
        restoreBluetooth();

        sendMessage(mService.getString(R.string.driver_disconnected));
        
        app.setRunning(false);
        mService.getApplicationContext().sendBroadcast(stateIntent);
        
        if(lock != null)
        {
            try
            {
                // Closing the lock socket frees its name for the next run() waiting to bind it.
                lock.close();
            } 
            catch(IOException e) { }
        }
        
        // The service shuts itself down once the driver has finished.
        mService.stopSelf();
    }

    /**
     * Only clears the flag; the loop sees it on its next pass, which can wait behind a blocking
     * accept() or read().
     */
    public void stop() 
    {
        mIsRunning = false;
    }

    /**
     * Opens a root shell, feeds it the driver command line, then watches for either a daemon
     * connection or process exit. If the process ends without connecting, it stops the driver and
     * wakes run() from accept().
     */
    private class StartDriverTask implements Runnable
    {
        public void run()
        {
            try
            {   
                sendMessage(mService.getString(R.string.driver_starting));
                
                File driverFile = mService.getFileStreamPath("sixaxis_driver");
                File bluetoothPath = mService.getFilesDir();
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
                String address = prefs.getString("real_bluetooth_address", "");
                
                // A single su shell receives all commands on stdin; both stream readers start
                // before anything is written, so output is drained from the beginning.
                mProcess = Runtime.getRuntime().exec("su");
                DataOutputStream stdin = new DataOutputStream(mProcess.getOutputStream());
                
                mOutGobbler = new LineReader(mProcess.getInputStream());
                mErrGobbler = new LineReader(mProcess.getErrorStream(), new LineReader.LineCallback()
                {
                    public void onLine(String line)
                    {
                        sendMessage(line);
                    }
                });
                
                mOutGobbler.start();
                mErrGobbler.start();
                
                if (mBluetoothMethod == 0)
                {
                    // Disable the Bluetooth package, with plain root and with the system_app context
                    stdin.writeBytes("su -c \"pm disable com.android.bluetooth\" < /dev/null &> /dev/null\n");
                    stdin.flush();
                    stdin.writeBytes("su --context u:r:system_app:s0 -c \"pm disable com.android.bluetooth\" < /dev/null &> /dev/null\n");
                    stdin.flush();

                    // Re-enable the Bluetooth package the same two ways
                    stdin.writeBytes("su -c \"pm enable com.android.bluetooth\" < /dev/null &> /dev/null\n");
                    stdin.flush();
                    stdin.writeBytes("su --context u:r:system_app:s0 -c \"pm enable com.android.bluetooth\" < /dev/null &> /dev/null\n");
                    stdin.flush();
                }
                
                // The command line passes the driver path, the app files directory, the method
                // number and the real adapter address saved by setupBluetooth.
                stdin.writeBytes(driverFile.getAbsolutePath() + " " + 
                        bluetoothPath.getAbsolutePath() + " " + 
                        mBluetoothMethod + " " +
                        address + "\n");
                stdin.flush();
                
                // The shell exits once the daemon command returns, so the su process's end tracks
                // the daemon's end.
                stdin.writeBytes("exit\n");
                stdin.flush();
                stdin.close();
            }
            catch(IOException e)
            {
                // Reached when su cannot be started or written to; the polling below still runs.
                sendMessage(mService.getString(R.string.driver_not_rooted));
            }
            
            int exitValue = 0;
            
            // Loops until run() has accepted a connection or the process has ended. exitValue()
            // throws IllegalThreadStateException while the process runs, which triggers a 500 ms
            // sleep and another check; a returned value, or no process at all, leaves the loop.
            while(mCommandSocket == null)
            {
                try 
                {
                    if(mProcess != null)
                    {
                        exitValue = mProcess.exitValue();
                    }
                } 
                catch (IllegalThreadStateException e) 
                {
                    try 
                    {
                        Thread.sleep(500);
                    } 
                    catch (InterruptedException e1) { }
                    
                    continue;
                }
                break;
            }
            
            try
            {
                // Grace period, so a connection accepted just as the process ended is still seen.
                Thread.sleep(500);
            }
            catch(InterruptedException e) { }
            
            if(mCommandSocket == null)
            {
                // Without a connection, stop() alone would not return run() from accept(). The
                // dummy connection is accepted and closed at once, so the next read hits end of
                // stream, follows the read-error path and ends the loop.
                stop();
                
                // Connect once to unblock the pending accept()
                try 
                {
                    if(mServerSocket != null)
                    {
                        LocalSocket dummy = new LocalSocket();
                        dummy.connect(new LocalSocketAddress(PIPE_NAME));
                        dummy.close();
                    }
                } 
                catch (IOException e) { } 

                // Exit values 1 and 255 are reported as a permission failure; any other value
                // reports nothing further.
                if(exitValue == 1 || exitValue == 255)
                {
                    sendMessage(mService.getString(R.string.driver_permission));
                }
            }
        }
    }
    
    /**
     * Synchronized so only one caller creates the adapter. The adapter is created on a new thread
     * that prepares a Looper, and the caller blocks until that thread has stored it.
     */
    public static synchronized BluetoothAdapter getDefaultAdapter() 
    {
        if(sAdapter != null)
        {
            return sAdapter;
        }
        else 
        {
            // The one-element array is both the monitor and the done flag. The flag is set under
            // the lock before notify(), so if the helper thread finishes first, the caller skips
            // wait() instead of missing the signal.
            final boolean[] ok = new boolean[] { false };
            Thread t = new Thread()
            {
                public void run() 
                {
                    Looper.prepare();
                    sAdapter = BluetoothAdapter.getDefaultAdapter();
                    synchronized(ok) 
                    {
                        ok[0] = true;
                        ok.notify();
                    }
                    // loop() runs until the looper is told to quit, which nothing here requests,
                    // so the helper thread stays alive after storing the adapter.
                    Looper.loop();
                }
            };
            t.start();
            synchronized(ok) 
            {
                if (!ok[0]) 
                {
                    try 
                    {
                        ok.wait();
                    } 
                    catch (InterruptedException ignored) { }
                }
            }
            
            return sAdapter;
        }
    }
}
