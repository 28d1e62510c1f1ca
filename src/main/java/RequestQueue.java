/*
 * Holds a bounded queue of HTTP requests for a QueueWorker thread created by start, and runs each
 * request over the MIDP HttpConnection API in performRequest. enqueue, stop and cancelAll change
 * the queue under the monitor of the lock array and wake its waiters; running, lock and queue are
 * also reachable through static accessors that take the queue. performRequest opens the
 * connection, directly or through the device gateway, sends device headers, follows redirects,
 * retries once on the other route, and reads the body up to a size limit. It then passes a result
 * to the request's handler through onError or onSuccess. The route that succeeds is kept in the
 * static useProxy for later requests.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class RequestQueue
{

	private QueueWorker worker;
	
	/**
	 * Volatile because performRequest reads it while reading the body, so a stop from another
	 * thread ends the transfer.
	 */
	private volatile boolean running;
	/**
	 * Shared by every queue; changed only after a request succeeds over the other route.
	 */
	private static boolean useProxy;
	private Vector queue;
	private final int capacity = 20;
	private DeviceInfo deviceInfo;
	/**
	 * A zero-length array used only as the monitor for queue changes and wake-ups.
	 */
	private int lock[];

	public RequestQueue(DeviceInfo deviceInfo)
	{
		running = false;
		lock = new int[0];
		queue = new Vector(capacity);
		this.deviceInfo = deviceInfo;
	}

	public final void enqueue(HttpRequest request)
	{
		synchronized(lock)
		{
			// Once 20 requests are waiting, further requests are dropped without notice.
			if(queue.size() < capacity)
			{
				queue.addElement(request);
				lock.notifyAll();
			}
		}
	}

	public final void start()
	{
		// A new worker is created only when running is false, so start after stop creates a fresh
		// thread.
		if(!running)
		{
			running = true;
			worker = new QueueWorker(this);
			worker.setPriority(Thread.NORM_PRIORITY);
			worker.start();
		}
	}

	public final void stop()
	{
		// running is cleared before the queue is emptied, so a transfer in progress sees it and
		// throws out of its read loop.
		running = false;
		synchronized(lock)
		{
			queue.removeAllElements();
			lock.notifyAll();
		}
	}

	public final void cancelAll()
	{
		synchronized(lock)
		{
			queue.removeAllElements();
			lock.notifyAll();
		}
		// Marks the current worker, so the in-flight request stops after its response code or its
		// next read, and no handler is called.
		worker.cancelled = true;
	}

	static boolean isRunning(RequestQueue workQueue)
	{
		return workQueue.running;
	}

	static int[] getLock(RequestQueue workQueue)
	{
		return workQueue.lock;
	}

	static Vector getQueue(RequestQueue workQueue)
	{
		return workQueue.queue;
	}

	static void performRequest(RequestQueue workQueue, HttpRequest activeRequest, QueueWorker callingWorker)
	{
		// A fresh request object used only to carry the response bytes or the error message to the
		// handler.
		HttpRequest result = new HttpRequest(null, null, null);
		ResponseHandler responsehandler = activeRequest.getHandler();
		HttpConnection httpconnection = null;
		DataInputStream datainputstream = null;
		OutputStream outputstream = null;
		ByteArrayOutputStream bytearrayoutputstream = null;
		boolean failed = false;
		// Local copy of the route; the retry toggles only this copy until the request succeeds.
		boolean proxy = RequestQueue.useProxy;
		boolean retried = false;
		try
		{
			int redirects = 0;
			while(true)
			{
				String url = activeRequest.getUrl();
				HttpConnection connection;
				if(proxy)
				{
					// route through the gateway, passing the real host in a header
					int hostStart = "http://".length();
					int pathStart = url.indexOf('/', hostStart);
					String host;
					String path;
					if(pathStart < 0)
					{
						host = url.substring(hostStart);
						path = "";
					} else
					{
						host = url.substring(hostStart, pathStart);
						path = url.substring(pathStart);
					}
					String proxyUrl = "http://" + workQueue.deviceInfo.getGateway() + path;
					connection = (HttpConnection) Connector.open(proxyUrl);
					connection.setRequestProperty("X-Online-Host", host);
				} else
				{
					connection = (HttpConnection) Connector.open(url);
				}
				connection.setRequestMethod(activeRequest.getMethod());
				connection.setRequestProperty("Q-UA", workQueue.deviceInfo.getQUa());
				connection.setRequestProperty("screen", workQueue.deviceInfo.getScreen());
				connection.setRequestProperty("bigchar", workQueue.deviceInfo.getBigChar());
				connection.setRequestProperty("midchar", workQueue.deviceInfo.getMidChar());
				connection.setRequestProperty("smlchar", workQueue.deviceInfo.getSmlChar());
				// Kept so the finally block closes the latest connection opened by the loop.
				httpconnection = connection;
				if(activeRequest.getMethod().equals("POST"))
				{
					byte body[] = activeRequest.getBody();
					// Content-Length is set before the output stream is opened and the body
					// written.
					httpconnection.setRequestProperty("Content-Length", String.valueOf(body.length));
					outputstream = ((OutputConnection) httpconnection).openOutputStream();
					outputstream.write(body);
				}
				int responseCode;
				try
				{
					// Sleeps three seconds when "wtk" occurs in the Q-UA value at any index after
					// 0.
					if(workQueue.deviceInfo.getQUa().indexOf("wtk") > 0)
						Thread.sleep(3000L);
					responseCode = httpconnection.getResponseCode();
					// A cancel seen here returns at once; finally still closes the streams, and no
					// handler runs.
					if(callingWorker.cancelled)
						return;
				}
				catch(Throwable throwable)
				{
					// A failure to get a response code toggles the route once and reopens through
					// continue. A second failure, or any failure after a redirect (which also sets
					// retried), is rethrown to the outer catches.
					if(!retried)
					{
						// first failure: toggle the proxy setting and try once more
						proxy = !proxy;
						retried = true;
						try
						{
							if(outputstream != null)
								outputstream.close();
							httpconnection.close();
							Thread.sleep(80L);
						}
						catch(Throwable ignored) { }
						continue;
					}
					throw throwable;
				}
				// At most 16 redirects are followed; a 17th 301 or 302 falls through to the status
				// check below and becomes an error.
				if((responseCode == 302 || responseCode == 301) && redirects < 16)
				{
					String location;
					if((location = httpconnection.getHeaderField("Location")) == null)
						throw new IOException("Redirect failed!");
					try
					{
						if(outputstream != null)
							outputstream.close();
						httpconnection.close();
						Thread.sleep(80L);
					}
					catch(Throwable ignored) { }
					// The redirect target is fetched with GET, so a POST body is not resent.
					activeRequest.setUrl(location);
					activeRequest.setMethod("GET");
					retried = true;
					redirects++;
					continue;
				}
				// Only 200 and 206 count as success; any other status sets an error and leaves the
				// loop.
				if(responseCode != 200 && responseCode != 206)
				{
					failed = true;
					new StringBuffer(String.valueOf(responseCode)).append(" ").append(httpconnection.getResponseMessage()).toString();
					result.setError("\u7f51\u7edc\u8fde\u63a5\u9047\u5230\u672a\u77e5\u9519\u8bef, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
					break;
				}
				datainputstream = ((InputConnection) httpconnection).openDataInputStream();
				boolean tooLarge = false;
				bytearrayoutputstream = new ByteArrayOutputStream();
				byte buffer[] = new byte[1024];
				int read;
				// Bytes are added to the request's running total; at 0x64000 (409,600) bytes
				// reading stops and an error is reported, and the chunk that crossed the limit is
				// not kept.
				while((read = datainputstream.read(buffer)) > 0)
				{
					activeRequest.bytesRead += read;
					if(activeRequest.bytesRead >= 0x64000L)
					{
						tooLarge = true;
						break;
					}
					// Throws to the IOException catch, which reports an error only when the worker
					// was not cancelled.
					if(!workQueue.running || callingWorker.cancelled)
						throw new IOException("HttpCommunicator closed or msg caceled!");
					bytearrayoutputstream.write(buffer, 0, read);
				}
				bytearrayoutputstream.flush();
				byte data[] = bytearrayoutputstream.toByteArray();
				if(tooLarge)
				{
					failed = true;
					result.setError("\u7f51\u7edc\u8fde\u63a5\u9047\u5230\u672a\u77e5\u9519\u8bef, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
				}
				else
					result.setResponse(data);
				break;
			}
		}
		catch(IllegalArgumentException e)
		{
			failed = true;
			new StringBuffer("IllegalArgumentException: ").append(e.getMessage()).toString();
			result.setError("\u7f51\u7edc\u8fde\u63a5\u9047\u5230\u975e\u6cd5\u9519\u8bef, \u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc\u8bbe\u7f6e\u518d\u8bd5!");
		}
		catch(ConnectionNotFoundException e)
		{
			failed = true;
			new StringBuffer("ConnectionNotFoundException: ").append(e.getMessage()).toString();
			result.setError("\u65e0\u6cd5\u627e\u5230\u6307\u5b9a\u7f51\u7edc\u8fde\u63a5, \u8bf7\u7a0d\u540e\u518d\u8bd5!");
		}
		catch(IOException e)
		{
			// A cancelled request leaves failed false, and the success branch then skips onSuccess
			// because of the cancel flag.
			if(!callingWorker.cancelled)
			{
				failed = true;
				new StringBuffer("IOException: ").append(e.getMessage()).toString();
				result.setError("\u8fde\u63a5\u8d85\u65f6,\u8bf7\u91cd\u8bd5.");
			}
		}
		catch(SecurityException e)
		{
			failed = true;
			new StringBuffer("SecurityException: ").append(e.getMessage()).toString();
			result.setError("\u8fde\u63a5\u9519\u8bef,\u8bf7\u91cd\u8bd5.");
		}
		catch(Throwable e)
		{
			failed = true;
			new StringBuffer("Throwable: ").append(e.getMessage()).toString();
			result.setError("\u7f51\u5173\u8fde\u63a5\u9047\u5230\u672a\u77e5\u9519\u8bef, \u8bf7\u786e\u8ba4\u540e\u518d\u8bd5!");
		}
		finally
		{
			// Each close has its own catch, so one failing close does not keep the rest open.
			if(bytearrayoutputstream != null)
				try
				{
					bytearrayoutputstream.close();
				}
				catch(IOException _ex) { }
			if(datainputstream != null)
				try
				{
					datainputstream.close();
				}
				catch(IOException _ex) { }
			if(outputstream != null)
				try
				{
					outputstream.close();
				}
				catch(IOException _ex) { }
			if(httpconnection != null)
				try
				{
					httpconnection.close();
				}
				catch(IOException _ex) { }
		}
		// Exceptions from the handler are printed and do not leave performRequest.
		if(failed)
			try
			{
				responsehandler.onError(result);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		else
		{
			// Only a successful result stores the route it used, whether direct or through the
			// gateway.
			if(RequestQueue.useProxy != proxy)
				RequestQueue.useProxy = proxy;
			try
			{
				if(!callingWorker.cancelled)
					responsehandler.onSuccess(result);
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
	}
}
