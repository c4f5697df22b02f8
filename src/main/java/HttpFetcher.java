import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP GET on its own thread. The caller polls isAlive() and then reads isFailed() and
 * getResult().
 */
public final class HttpFetcher extends Thread
{
	private final String url;
	// Written by this thread and read by the game thread.
	private volatile boolean failed = true;
	private volatile String result = null;

	HttpFetcher(String url)
	{
		this.url = url;
	}

	public void run()
	{
		HttpConnection connection = null;
		InputStream in = null;

		try
		{
			connection = (HttpConnection)Connector.open(this.url);
			connection.setRequestMethod(HttpConnection.GET);

			// Anything but 200 counts as a failure.
			if(connection.getResponseCode() == HttpConnection.HTTP_OK)
			{
				in = connection.openInputStream();
				InputStreamReader reader = new InputStreamReader(in, "UTF-8");
				StringBuffer body = new StringBuffer();
				char[] buffer = new char[256];
				int n;

				while((n = reader.read(buffer, 0, buffer.length)) != -1)
					body.append(buffer, 0, n);

				this.result = body.toString();
				this.failed = false;
			}
		}

		catch(Exception e)
		{
			this.failed = true;
		}

		finally
		{
			try
			{
				if(in != null)
					in.close();

				if(connection != null)
					connection.close();
			}

			catch(Exception e)
			{
			}
		}
	}

	boolean isFailed()
	{
		return this.failed;
	}

	String getResult()
	{
		return this.result;
	}
}
