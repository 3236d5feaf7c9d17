/*
 * Background thread that reads its stream line by line and passes each line to a LineCallback. The
 * listener can be given at construction or later through setListener, and lines read while none is
 * set are discarded.
 */
package com.norlanor.sixaxiscontroller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class LineReader extends Thread
{
	LineReader(InputStream stream)
	{
		this.stream = stream;
	}

	LineReader(InputStream stream, LineCallback listener)
	{
		this.stream = stream;
		this.listener = listener;
	}

	public void setListener(LineCallback listener)
	{
		this.listener = listener;
	}

	public void run()
	{
		try
		{
			InputStreamReader inputStreamReader = new InputStreamReader(stream);
		    BufferedReader reader = new BufferedReader(inputStreamReader);

	        String line;
		    // readLine yields null at end of stream, which ends the loop and the thread.
		    while ((line = reader.readLine()) != null)
		    {
		       if (listener != null)
		       {
		       	listener.onLine(line);
		       }
		    }
		}
		catch (IOException e)
		{
		}
	}

	InputStream stream;

	LineCallback listener = null;

	public interface LineCallback
	{
  		public void onLine(String line);
	}
}
