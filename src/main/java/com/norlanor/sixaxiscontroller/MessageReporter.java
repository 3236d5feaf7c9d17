package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.content.Intent;

public class MessageReporter {

    /**
     * Kept for the reporter's lifetime, because sendMessage needs it to broadcast.
     */
    private Context mContext;
    public MessageReporter(Context context) {
        mContext = context;
    }
    
    public void sendMessage(String message) {
        // Receivers must register for this exact action string and read the message from the
        // "text" extra.
        Intent intent = new Intent("com.norlanor.sixaxiscontroller.message");
        intent.putExtra("text", message);        
        mContext.sendBroadcast(intent);
    }
}
