/*
 * Writes a master MAC address into controllers plugged in over USB. updateMaster stores the
 * address and asks UsbManager for permission on each attached device whose vendor and product ids
 * match the constants. The receiver registered in the constructor performs the write once a grant
 * arrives, and every status message goes through the application's command queue. updateMaster
 * must run before a grant arrives because the receiver reads the stored address, and destroy must
 * be called to unregister the receiver.
 */
package com.norlanor.sixaxiscontroller;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class SixaxisPair {
    private Context mContext;
    private PendingIntent mPermissionIntent;
    /**
     * Set by updateMaster and read later by the receiver, which indexes bytes 0 to 5, so it must
     * hold at least six bytes.
     */
    private byte[] mMacAddress;
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int VID = 0x054c;
    private static final int PS3_PID = 0x0268;
    private static final int PS4_PID = 0x05c4;
    private static final int NAV_PID = 0x042f;

    public SixaxisPair(Context context) {
        mContext = context;

        // The permission result comes back as a broadcast with this action, which the receiver
        // registered on the next lines filters for.
        mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        mContext.registerReceiver(mUsbReceiver, filter);
    }

    private void sendMessage(String text) {
        // Messages go to the application object, so the application context must be a
        // SixaxisApplication.
        SixaxisApplication app = (SixaxisApplication) mContext.getApplicationContext();
        app.queueCommand(text);
    }

    public void destroy() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    public void updateMaster(byte[] mac) {
        mMacAddress = mac;
        boolean found = false;

        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
        for (UsbDevice device : deviceMap.values()) {
            // Each matching device gets its own permission request, so several attached
            // controllers lead to several writes, each with the same stored address.
            if ((device.getVendorId() == VID) && (device.getProductId() == PS3_PID || device.getProductId() == PS4_PID || device.getProductId() == NAV_PID)) {
                usbManager.requestPermission(device, mPermissionIntent);
                found = true;
            }
        }

        // Reports pair_not_found when no attached device matched, so the caller still gets a
        // reply.
        if (!found) {
            sendMessage(mContext.getString(R.string.pair_not_found));
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                            // Only devices with exactly one interface are written to; any other
                            // count is reported with pair_interface.
                            if (device.getInterfaceCount() != 1) {
                                sendMessage(mContext.getString(R.string.pair_interface));
                            } else {
                                UsbInterface intf = device.getInterface(0);
                                UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                                UsbDeviceConnection connection = usbManager.openDevice(device);

                                // Passing true to claimInterface forces the kernel driver off the
                                // interface. If the device opens but the claim fails, the
                                // connection is closed and no message is sent.
                                if (connection != null && connection.claimInterface(intf, true)) {
                                    int written;
                                    // The two layouts differ: the PS4_PID branch writes the
                                    // address bytes in reverse order after a one-byte prefix,
                                    // while the other branch writes them in stored order after a
                                    // two-byte prefix, each with its own wValue.
                                    if (device.getProductId() == PS4_PID) {
                                        /* dualshock 4 */
                                        byte[] message = {
                                                (byte) 0x13,
                                                mMacAddress[5], mMacAddress[4], mMacAddress[3], mMacAddress[2], mMacAddress[1], mMacAddress[0],
                                                (byte) 0x56, (byte) 0xE8, (byte) 0x81, (byte) 0x38, (byte) 0x08,
                                                (byte) 0x06, (byte) 0x51, (byte) 0x41, (byte) 0xC0, (byte) 0x7F,
                                                (byte) 0x12, (byte) 0xAA, (byte) 0xD9, (byte) 0x66, (byte) 0x3C,
                                                (byte) 0xCE};
                                        written = connection.controlTransfer(0x21, 9, 0x0313, 0x0000, message, message.length, 0);
                                    } else {
                                        /* dualshock 3 / navigation controller */
                                        byte[] message = {
                                                (byte) 0x01, (byte) 0x00,
                                                mMacAddress[0], mMacAddress[1], mMacAddress[2], mMacAddress[3], mMacAddress[4], mMacAddress[5]};
                                        written = connection.controlTransfer(0x21, 9, 0x03F5, 0x0000, message, message.length, 0);
                                    }
                                    // The interface is released and the connection closed before
                                    // the result is reported, whether the transfer succeeded or
                                    // not.
                                    connection.releaseInterface(intf);
                                    connection.close();
                                    // A negative count from controlTransfer means nothing was written.
                                    sendMessage(mContext.getString(written < 0 ? R.string.pair_failed : R.string.pair_updated));
                                } else if (connection != null) {
                                    connection.close();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
}
