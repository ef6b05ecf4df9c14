/*
 * Sends every outgoing frame of the connection from one thread, so responses from many Exec
 * threads leave in queue order. Callers add to messageQueue and notify monitor; the loop waits on
 * monitor while not connected or idle, then writes a pending ping first and drains the queue. The
 * parent hands over each new stream through notifyConnectionOk; a write error marks the writer
 * disconnected and calls parent.writerProblem(), whose closed socket makes the reader reconnect
 * and pass a new stream.
 */
package fenvonia;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import fenvonia.objects.ResponseObject;

public class Writer implements Runnable{
	private StbSocketCommunicatorInternal parent;

	private DataOutputStream out;
	
	
	//monitor stuff
	Object monitor = new Object();
	private int maxQueueSize = 1000;
	private long waitTimeout = 20000;
	boolean stop = false;

	//state stuff
	private static final byte STATE_DISCONECTED = 1;
	private static final byte STATE_PARENT_CONNECTING = 3;
	private static final byte STATE_CONNECTION_OK = 2;
	private byte state = STATE_DISCONECTED;
	
	private volatile boolean hasPing = false;
	
	//statistics stuff
	private long timesAddCalled = 0;
	private long timesWriteNext = 0;
	private long timesMaxReached = 0;
	
	private Object messageQueueLock = new Object();
	private Log logger;
	
	private Vector messageQueue;
	
	public Writer(final int maxQueueSize, final long waitTimeout, final Log logger){
		this.logger = logger;
		this.maxQueueSize = maxQueueSize;
		this.messageQueue = new Vector (this.maxQueueSize);
		this.waitTimeout = waitTimeout;
	}
	
	public void run(){
		
		// stop is read only between passes, so after terminate() the current pass finishes first,
		// possibly including a wait of up to waitTimeout.
		while(!this.stop){
			try {
				this.logger.debug("{WRITER} before wait()"  + 
						" addCalled = " + timesAddCalled + 
						" writeNext = " + timesWriteNext + 
						" maxReached = " + timesMaxReached + 
						" queue: " + messageQueue.size() + 
						" initResponse: " + this.parent.getInitResponse().getObject() + 
						" execCounter: " + parent.execCounter + 
						" reconn: " + parent.reconnections);				

				synchronized(monitor){
					try {
						// what was queued while the last pass ran goes out without a wait: its
						// notify came before this wait
						if (state != STATE_CONNECTION_OK || (messageQueue.isEmpty() && !hasPing)) {
							// The wait also ends after waitTimeout with no notify, so an idle or
							// disconnected writer wakes every 20000 ms by default and rechecks.
							monitor.wait(waitTimeout);
						}
					}catch (InterruptedException e) {
						logger.error("{WRITER} Interrupted on wait()");
					}
				}

				// While not connected, queued messages stay queued until notifyConnectionOk wakes
				// the loop.
				if(state == STATE_DISCONECTED || state == STATE_PARENT_CONNECTING){
					logger.info("{WRITER} DISCONNECTED");
					continue;
				}

				//first send the pings
				if(hasPing) {
					writePing();
					logger.debug("{WRITER} ping written");
					hasPing = false;
				}
				
				//send out other stuff
				synchronized (messageQueueLock) {
					while(!messageQueue.isEmpty()){
						writeNext();
					}
				}
				
			}catch (Throwable t) {
				// IOException is the usual sign of a dropped link, so it skips the stack trace and
				// is logged once below.
				if ( ! (t instanceof IOException) )
					logger.error("{WRITER} : " + t, t);
				
				// STATE_PARENT_CONNECTING comes only from notifyConnectionLost; an error in that
				// state just waits for the next connection instead of calling writerProblem.
				if(state == STATE_PARENT_CONNECTING){
					state = STATE_DISCONECTED;
					logger.info("{WRITER} waiting for connection " + "(throwable was: " + t.getClass().getName() + ")");
					continue;
				}
				
				logger.error("{WRITER} error : " + t);
				this.state = STATE_DISCONECTED;
				this.parent.writerProblem();
			}
		}
		
		logger.error("{WRITER} is EXITING because stop == " + stop);
	}
		
	//must be called while holding messageQueueLock
	private void writeNext() throws Throwable{
		timesWriteNext++;
		// Removes from the front, so messages leave first in, first out; a message removed here is
		// not requeued if the write fails.
		final ResponseObject obj = (ResponseObject)messageQueue.remove(0);
		final byte data [] = Utilities.transformObjectIntoBytes(obj);
		final byte messageContent [] = Utilities.mergeByteArrays(Utilities.getIntToBytes(data.length), data);
				
		synchronized(out){
			out.write(messageContent);
			out.flush();
		}
	}

	public void addToQueue(ResponseObject response, int asynchTypeId){
		timesAddCalled++;
		response.setAsynchTypeId(asynchTypeId);
		//messages are sent in chronological order
		
		synchronized (messageQueueLock) {
			//queue is full: drop the new message
			if(messageQueue.size() > maxQueueSize){
				// The caller is not told of the drop, only timesMaxReached counts it; a message is
				// dropped only when the queue already holds more than maxQueueSize entries.
				timesMaxReached++;
				return;
			}
			
			messageQueue.add(response);
		}
		
		synchronized(monitor){
			monitor.notifyAll();
		}		
	}

	void addToQueueInternal(ResponseObject response, int asynchTypeId){
		timesAddCalled++;
		response.setAsynchTypeId(10);
		//messages are sent in chronological order
		
		synchronized (messageQueueLock) {
			//queue is full: drop the new message
			if(messageQueue.size() > maxQueueSize){
				return;
			}
			
			messageQueue.add(response);
		}
		
		synchronized(monitor){
			monitor.notifyAll();
		}		
	}
	
	/**
	 * Stores the new stream before switching state, then wakes the loop, which sends whatever was
	 * queued while disconnected.
	 */
	void notifyConnectionOk(DataOutputStream out){
		this.out = out;
		this.state = STATE_CONNECTION_OK;		
		synchronized(monitor){
			monitor.notifyAll();
		}
	}
	
	void notifyConnectionLost(){
		this.state = STATE_PARENT_CONNECTING;
	}
	
	public void setParent(final StbSocketCommunicatorInternal parent){
		this.parent = parent;
	}

	private void writePing() throws Throwable{
		final byte data [] = new byte [] {(byte )0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFC};
		
		synchronized (out) 
		{
			out.write(data);
			out.flush();
		}
	}
	
	/**
	 * hasPing is volatile, so the loop sees it without a lock; several calls before the next write
	 * still send one ping.
	 */
	public void addPing(){
		hasPing = true;
		synchronized(monitor){
			monitor.notifyAll();
		}		
	}
}
