/*
 * Process-wide state shared through the application object: a bounded queue of output lines and a
 * driver-running flag. Producers call queueCommand, and SixaxisActivity drains the queue with
 * hasPendingCommands and takeCommand. setRunning updates the flag and sends a CHANGED broadcast to
 * SixaxisWidget.
 */
package com.norlanor.sixaxiscontroller;

import android.app.Application;
import android.content.Intent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class SixaxisApplication extends Application
{
    /**
     * Holds up to 1024 lines. put blocks when the queue is full, until a consumer takes one.
     */
    private final BlockingQueue<String> commandQueue = new ArrayBlockingQueue<String>(1024);
    private boolean running = false;

    public void queueCommand(String command)
    {
        try {
            commandQueue.put(command);
        }
        catch (InterruptedException e) {
        }
    }

    public void setRunning(boolean state)
    {
        running = state;

        Intent update = new Intent(this, SixaxisWidget.class);
        update.setAction("com.norlanor.sixaxiscontroller.CHANGED");
        sendBroadcast(update);
    }

    public boolean isRunning()
    {
        return running;
    }

    public boolean hasPendingCommands()
    {
        return commandQueue.size() > 0;
    }

    public String takeCommand()
    {
        String command = "";

        try {
            // take blocks while the queue is empty. If the thread is interrupted, the empty string
            // is returned instead.
            command = commandQueue.take();
        }
        catch (InterruptedException e) {
        }

        return command;
    }
}
