/*
 * Writes a host address into a USB-attached controller in two stages. pairWith stores the address
 * and asks the USB manager for permission on each matching device. The receiver registered in the
 * constructor then sends the address to each device whose permission is granted. Because the
 * stored address is shared, every later grant uses the address from the most recent pairWith call.
 * Results reach the user only as status strings handed to the application object, and unregister
 * must be called once the connection is no longer needed.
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
import java.util.Iterator;

public class SixaxisConnection
{
	private Context context;
  private PendingIntent permissionIntent;
  /**
   * Set by pairWith and read only by the receiver; it must hold at least six bytes, since indices
   * 0 to 5 are read.
   */
  private byte address[];

  public SixaxisConnection(Context context)
 	{
 		this.context = context;
    permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(ACTION_USB_PERMISSION), 0);
    this.context.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION));  		
 	}
  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

  private final BroadcastReceiver receiver = new BroadcastReceiver()
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (ACTION_USB_PERMISSION.equals(action))
 			{
 				synchronized (this)
 				{
 					UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

 					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
 					{
 						if(device != null)
 						{
      		  	// Only devices exposing exactly one interface are written to; any other device
      		  	// gets a status message and nothing is sent.
      		  	if(device.getInterfaceCount() != 1)
    	    		{
    	    			showStatus(SixaxisConnection.this.context.getString(R.string.pair_interface));
    	    		}
    	    		else
    	    		{
      					UsbInterface intf = device.getInterface(0);
      					UsbDeviceConnection connection = ((UsbManager) SixaxisConnection.this.context.getSystemService(Context.USB_SERVICE)).openDevice(device);
				        if (connection != null) 
				        {
      						// Passing true forces a kernel driver off the interface if one holds
      						// it; if the claim fails, the connection is closed with no status
      						// shown.
      						if (connection.claimInterface(intf,true)) 
				        	{
				        		int written;
				        		if(device.getProductId() == 0x5c4 || device.getProductId() == 0x9cc) // DualShock 4
				        		{
				        			// Host address is sent in reverse byte order
				        			byte[] val = new byte[] {
				        				0x13, address[5], address[4], address[3], address[2], address[1], address[0],
				        				0x56, (byte)0xe8, (byte)0x81, (byte)0x38, 0x08, 0x06, 0x51, 0x41, (byte)0xc0,
				        				0x7f, 0x12, (byte)0xaa, (byte)0xd9, 0x66, 0x3c, (byte)0xce };						
				        			
					        		// Example: for address 00 11 22 33 44 55 the buffer starts 13
					        		// 55 44 33 22 11 00, followed by the fixed trailing bytes.
					        		written = connection.controlTransfer(0x21, 9, 0x0313, 0, val, val.length, 0);
					        	}
					        	else
					        	{
					        		// Other matching products get the address in its given order
					        		// after two leading bytes, so the same example becomes 01 00
					        		// 00 11 22 33 44 55.
					        		byte[] val = new byte[] {
					        			0x01, 0x00, address[0], address[1], address[2], address[3], address[4], address[5] };						
					        			
					        		written = connection.controlTransfer(0x21, 9, 0x03f5, 0, val, val.length, 0);
							    }
					      		connection.releaseInterface(intf);
				      			connection.close();

				      			// controlTransfer returns a negative value on failure, so only a
				      			// negative count reports failure; any other count, even one short
				      			// of the buffer length, reports success.
				      			showStatus(SixaxisConnection.this.context.getString(written < 0 ? R.string.pair_failed : R.string.pair_updated));
				      		}
				      		else
				      		{
				      			connection.close();
				      		}
				      	}
			      	}
 						}
 					}
 				}
 			}
    }
  };

  private void showStatus(String str)
  {
  	((SixaxisApplication)context.getApplicationContext()).queueCommand(str);
  }

	public void unregister()
	{
  	context.unregisterReceiver(receiver);
	}

	public void pairWith(byte[] address)
	{
		this.address = address;

		UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		HashMap<String,UsbDevice> deviceList = manager.getDeviceList();
  	Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

 		boolean found = false;

 		while(deviceIterator.hasNext())
		{
			UsbDevice device = deviceIterator.next();

			// Product IDs 0x0268 and 0x042f take the eight-byte branch in the receiver, while
			// 0x05c4 and 0x09cc take the reversed-address branch.
			if(device.getVendorId() == 0x054c && 
				(device.getProductId() == 0x0268 || device.getProductId() == 0x05c4 || device.getProductId() == 0x09cc || device.getProductId() == 0x042f))
			{
				manager.requestPermission(device, permissionIntent);
				found = true;
			}
		}

		if(found == false)
		{
			showStatus(context.getString(R.string.pair_not_found));
		}
	}  
}
