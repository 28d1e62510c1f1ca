/**
 * A worker thread that takes requests from the front of a RequestQueue's shared vector under the
 * queue's lock and hands each one, with itself, to RequestQueue.performRequest. It waits on that
 * lock while the vector is empty and loops while the queue reports running. A normal-priority
 * worker leaves a type 1 request at the front and retries after 400 ms.
 */
final class QueueWorker extends Thread {
	volatile boolean cancelled;
	private RequestQueue queue;

	QueueWorker(final RequestQueue queue) {
		this.queue = queue;
		this.cancelled = false;
	}

	@Override
	public final void run() {
	poll:
		while (RequestQueue.isRunning(this.queue)) {
			HttpRequest httpRequest;
			synchronized (RequestQueue.getLock(this.queue)) {
				while (RequestQueue.getQueue(this.queue).size() == 0) {
					try {
						RequestQueue.getLock(this.queue).wait();
						continue poll;
					}
					catch (InterruptedException ex) {
						continue poll;
					}
				}
				httpRequest = (HttpRequest)RequestQueue.getQueue(this.queue).firstElement();
				// a normal-priority worker leaves type 1 requests in the queue
				if (this.getPriority() == Thread.NORM_PRIORITY && httpRequest.getType() == 1) {
					try {
						Thread.sleep(400L);
						continue poll;
					}
					catch (InterruptedException ex) {
						continue poll;
					}
				}
				RequestQueue.getQueue(this.queue).removeElement(httpRequest);
				// Cleared for each taken request; volatile, so a change made by another thread
				// during performRequest is seen here.
				this.cancelled = false;
			}
			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException ex) {
			}
			RequestQueue.performRequest(this.queue, httpRequest, this);
		}
	}
}
