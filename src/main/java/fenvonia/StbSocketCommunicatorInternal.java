/*
 * Keeps one TCP link to a server alive from a reader thread, retrying every five seconds when it
 * drops, and hands each received command to its own Exec thread. Every message is a four-byte
 * big-endian length followed by Java-serialized bytes, except bare four-byte ping and pong words.
 * On each connect the reader writes initResponse straight to the socket, sends a ping and waits
 * for the pong, and only then gives the output stream to the Writer, which sends everything after
 * that. A PingThread asks the Writer for periodic pings, and the shared stop flag set by
 * terminate() ends the reader, pinger and writer loops.
 */
package fenvonia;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;
import fenvonia.objects.Utils;

public class StbSocketCommunicatorInternal extends Thread{
	/**
	 * Largest body the reader will allocate (262144 bytes); a negative or larger length word is
	 * logged and skipped.
	 */
	private final static int MAX_INCOMING_BYTES = 256 * 1024;
	/**
	 * In this class the reader sets 2 and 3, writerProblem() sets 4, and 1 is only the starting
	 * value.
	 */
	public static final byte STATE_DISCONNECTED = 1;
	public static final byte STATE_CONNECTED    = 2;
	public static final byte STATE_ESTABLISHING_CONNECTION = 3;
	public static final byte STATE_WRITER_HAS_PROBLEM      = 4;
	private Socket sock = null;
	private String ip = null;
	private int port = 0;

	private DataInputStream dataIn = null;
	private DataOutputStream out = null;

	private CommandObject lastCommand = null;

	private ResponseObject initResponse = null;

	private boolean stop = false;

	private boolean isConnectionActive = false;
	// read timeout on socket or do not wait forever on read
	private int rTimeout = 10 * 60 * 1000; //10 min
	
	/**
	 * Pings at half the read timeout (300000 ms here), so a ping goes out before an idle read
	 * times out; setReadTimeOut and setPingTimeout both keep this 1:2 ratio.
	 */
	private PingThread ping = new PingThread(rTimeout / 2);
	
	public byte state = STATE_DISCONNECTED;
	
	private Writer    writerThread = null;
	private CommanderIface commanderIface = null;
	
	/**
	 * Guards countExecthreads, which the reader raises before starting an Exec thread and
	 * notifyExecThreadExited lowers.
	 */
	private Object execThreadsCounterLock = new Object();
	private int    countExecthreads = 0;
	
	/**
	 * execCounter names Exec threads from _Exec_1 upward; reconnections counts retries in
	 * connect(); the Writer prints both in its debug log.
	 */
	long execCounter =1;
	long reconnections = 0;
	
	Log log;
	/**
	 * initResponse must also be non-null, as it is changed at once; its object becomes "connInit"
	 * so the first frame on each connection carries that marker. The Writer gets a 1000-entry
	 * queue and a 30000 ms wait, but its thread starts only in run().
	 */
	public StbSocketCommunicatorInternal(String ip, int port, ResponseObject initResponse, CommanderIface commanderIface, LoggerIface logger){
		if(commanderIface == null)
			throw new IllegalArgumentException("CommanderIface argument can not be null");
		
		this.ip = ip;
		this.port = port;
		this.initResponse = initResponse;
		this.initResponse.setObject("connInit");
		this.setName("_STBPROXY_reader");
		
		log = new Log(commanderIface, logger, this);
		
		writerThread = new Writer(1000, 30000, log);
		this.commanderIface = commanderIface;
	}
	
	public synchronized void setStbId(String boxId){
		log.info("called setStbId() : " + boxId);
		this.initResponse.setStbId(boxId);
	}

	/**
	 * Only queues the response for the Writer thread; any failure, such as a null response, is
	 * logged and never reaches the caller.
	 */
	public synchronized void sendResponse(ResponseObject response, int asynchTypeId){
		try{
			writerThread.addToQueue(response, asynchTypeId);
		}catch (Throwable t) {
			log.error("sendResponse() adding to queue ", t);
		}
	}

	/*
	 * Writes the response directly to the current socket, bypassing the writer queue.
	 * Returns false if writing failed.
	 * */
	private boolean sendResponseFresh(ResponseObject response, int asynchTypeId){
		try{
			response.setAsynchTypeId(asynchTypeId);
			
			//if we are only initiating and ready to receive commands then send this message CONN_INIT.
			Serializable o = response.getObject();
			log.info("connecting with ResponseObject: " + response.hashCode() + " getObject(): " + o  + " I am: " + this.hashCode());

			// A response with no object is sent as "connInit" instead, so the server still gets
			// the init marker.
			if(o == null){
				log.info("Setting connInit because getObject() returns null");
				response.setObject("connInit");
			}

			final byte[] data = Utilities.transformObjectIntoBytes(response);
			// Frame is the body length as four big-endian bytes, then the body; a 300-byte body
			// gets the prefix 00 00 01 2C.
			byte[] messageContent = Utilities.mergeByteArrays(Utilities.getIntToBytes(data.length), data);

			//send it to the server	for initialization
			synchronized (out) {
				// The Writer locks the same stream, so a frame written here never interleaves with
				// one of its frames.
				out.write(messageContent);
				out.flush();
			}
		}catch(Throwable e){
			log.error("Sending response with fresh socket : " + e );
			return false;
		}
		return true;
	}
	
	/**
	 * Proves a new link works: sends initResponse, then a bare ping word, and blocks up to
	 * rTimeout for a four-byte reply that must read as -5. The round-trip time seeds the
	 * PingThread. Any exception yields false, logged only when not stopping, because terminate()
	 * closing dataIn also makes this read throw.
	 */
	private boolean initialPingPong()
	{
		try
		{
			if (! sendResponseFresh(this.initResponse, -1))
			{
				log.debug("Failed to initialize");
				return false;
			}
			
			log.debug("In initial Ping-Pong for  " + getName() + 
				      " after sending STB ID initResponse: " + 
				      this.initResponse.getObject());
			
			// Same four bytes as Writer.writePing; no length prefix or body follows a ping word.
			byte pingBytes[] = new byte[]{(byte) -1, (byte) -1, (byte) -1, (byte) -4};
			long sendTime = System.currentTimeMillis();
			out.write(pingBytes);
			out.flush();
			
			byte msgRead[] =new byte[4];
			log.debug("In initial Ping-Pong for  " + getName() + 
				      " waiting for PONG local port: " + sock.getLocalPort() + " timeout: "
				      + sock.getSoTimeout());
			
			dataIn.readFully(msgRead);
			int reply = Utilities.bytesToInt32(msgRead);
			// -5 as an int is 0xFFFFFFFB, the pong word the reader loop also checks for.
			if(reply == -5)
			{
				long responseTime = System.currentTimeMillis() - sendTime;
				ping.weHaveInitialPong(responseTime);
				return true;
			}
			else
			{
				log.error("==> Got invalid pong in initial Ping-Pong");
				return false;
			}
		}
		catch(Throwable e)
		{
			if(!stop)
			{
				log.error("sending initial Ping Pong : " + e);
			}
		}
		
		return false;
	}

	
	/**
	 * Each attempt opens a new socket and replaces out and dataIn. A failed ping-pong closes
	 * everything through closeConnections(), which also calls commanderIface.handleStop. Returns
	 * true only after a valid pong.
	 */
	private boolean establishConnection()
	{
		try
		{
			sock = new Socket(ip, port);

			sock.setKeepAlive(true);
			
			// dont wait forever on read
			sock.setSoTimeout(rTimeout);
			log.debug("Socket Initialized " + getName());

			out = new DataOutputStream(sock.getOutputStream());
			dataIn = new DataInputStream (sock.getInputStream());

			// See if its working OK
			
			if (! initialPingPong())
			{
				closeConnections();
				return false;
			}
		}
		catch(Throwable t)
		{
			// IOExceptions such as a refused connection are expected while the server is down, so
			// only their text is logged; anything else gets a stack trace.
			if (t instanceof IOException){
				log.error("Error in establishConnection : " + t );
			}
			else{
				log.error("Error in establishConnection : " + t.getMessage(), t);
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Loops until a connection works or stop is set, pausing 5000 ms between attempts. Only
	 * success sets STATE_CONNECTED and hands the new out to the Writer; when stopped it returns
	 * with the state still STATE_ESTABLISHING_CONNECTION and the Writer not notified.
	 */
	private void connect()
	{
		this.state = STATE_ESTABLISHING_CONNECTION;
		log.info("Connecting ... " + reconnections);
		
		while (true)
		{
			isConnectionActive = establishConnection();
			if (isConnectionActive)
			{
				break;
			}
			
			// terminate() interrupts this thread, which cuts the wait short; stop is then checked
			// again after the next failed attempt.
			synchronized (this)
			{
				if (stop)
				{
					log.error("{CLIENT} in connect() : I AM STOPPED! " + getName());
					return;
				}
	
				try
				{
					this.wait(5000);
				}
				catch(InterruptedException e)
				{
					log.error("Interrupted while reconnecting " + e + " " + Thread.currentThread());
				}
			}
			
			log.info("Retrying to connect... ");
			this.reconnections++;
		}
		
		this.state = STATE_CONNECTED;
		// wake up writer
		writerThread.notifyConnectionOk(this.out);
	}
	
	/**
	 * Starts the writer thread before the first connect so it is already waiting for
	 * notifyConnectionOk; the pinger starts only after that connect returns. Each pass reads one
	 * frame: a pong word goes to the PingThread, a few control commands are handled here, and
	 * every other command runs in a new Exec thread so a slow command never blocks reading. An
	 * IOException on the socket is rethrown as ReadException, which closes the link and
	 * reconnects.
	 */
	public void run()
	{	
		this.writerThread.setParent(this);

		Thread wt = new Thread(writerThread);
		wt.setName("_STBPROXY_writer");
		wt.start();

		// Initial connect of reader
		log.info("Connecting for the first time...");
		connect();
		
		log.info("Starting Ping thread");
		
		Thread pt = new Thread(ping);
		pt.setName("_STBPROXY_pinger_thread");
		pt.start();
		
		while(true)
		{
			if(stop)
			{
				break;
			}
			try
			{
				if (commanderIface.isDebugEnabled())
				{
					log.debug("{READER} Before read.");
				}
				//read the size of the incoming message.
			
				int messageLength = 0;
				try
				{
					byte[] lengthBuf = new byte [4];
					// Blocks up to rTimeout; a timeout throws SocketTimeoutException, an
					// IOException, so a silent server also leads to a reconnect.
					dataIn.readFully(lengthBuf);
					messageLength = Utilities.bytesToInt32(lengthBuf);
				}
				catch(IOException e)
				{
					//this makes the Reader reconnect.
					throw new ReadException("{READER} Reading head " + e);
				}
				catch(Throwable t)
				{
					log.error("{READER} Reading head (unexpected) " + t);
					continue;
				}
				
				// 0xFFFFFFFB is -5 as an int, the pong word, which carries no body.
				if (messageLength == 0xFFFFFFFB)
				{
					ping.weHavePong();
					continue;
				}
				
				if (messageLength < 0 || messageLength > MAX_INCOMING_BYTES)
				{
					log.error("{READER} PROTOCOL ERROR. Incoming data length " + messageLength);
					continue;
				}
				
				byte[] data = null;
				try
				{
					// A very large length can still fail here, for example with OutOfMemoryError,
					// which is caught so the reader keeps running.
					data = new byte[messageLength];
				} catch(Throwable e)
				{
					log.error("{READER} Failed to allocate " + 
							   messageLength + " bytes: " + e);
					continue;
				}
				
				try
				{	
					dataIn.readFully(data);
				}
				catch(IOException e)
				{	
					// this makes the Reader reconnect.
					throw new ReadException("{READER} Reading BODY " + e);
				}
				catch(Throwable t)
				{
					log.error("{READER} Reading BODY (unexpected) " + t);
					continue;
				}

				CommandObject commandObj = null;
				
				try 
				{ 
					// Deserializing uses the class list in Utilities, so a body naming any other
					// class fails here and is skipped; a top object that is not a CommandObject
					// fails the cast the same way.
					commandObj =  (CommandObject) Utilities.transformBytesIntoObject(data); 
				} 
				catch(Throwable e) 
				{
					log.error("{READER} Transforming to CommandObject: " + e);
					continue;
				}
				
				if(commandObj==null)
				{
					log.error("{READER} Unexpected null command.");
					continue;
				}

				// closeConnections passes this command's asynch type id to handleStop when the
				// link is closed.
				lastCommand = commandObj;
				Serializable thisCommand = commandObj.getObject();
				
				if(thisCommand==null)
				{
					if (isConnectionActive)
					{
						log.error("{READER} GOT NULL COMMAND");
					}
					continue;
				}
				
				String strCmd = thisCommand.toString().trim();
				if (commanderIface.isDebugEnabled())
				{
					log.debug("{READER} <--- Reading command  " + Utils.prettyCommand(commandObj));
				}
				
				// Matching is case-insensitive after trimming, so " PING " counts; ping is
				// answered at once with a pong that echoes the box id, MAC, serial and asynch id.
				if (strCmd.equalsIgnoreCase("ping"))
				{
					//prepare a response
					ResponseObject response = new ResponseObject();
					response.setObject("pong");
					response.setStbId(commandObj.getStbId());
					response.setStbMac(commandObj.getStbMac());
					response.setStbSerial(commandObj.getStbSerial());
					//put the message for sending on the queue
					sendResponse(response, commandObj.getAsynchTypeId());
					
					continue;
				}
				else if (strCmd.equalsIgnoreCase("remoteout_on"))
				{
					log.setStateForInternalLogging(true);
				}
				else if (strCmd.equalsIgnoreCase("remoteout_off"))
				{
					log.setStateForInternalLogging(false);
				}
				else if (strCmd.equalsIgnoreCase("triggerStop"))
				{
					commanderIface.handleStop(commandObj.getAsynchTypeId());
					log.setStateForInternalLogging(false);
					continue;
				}
				else if (strCmd.equalsIgnoreCase("killStreamReader"))
				{
					sendResponse(new ResponseObject(), 
							     -5000);
					continue;
				}
				
				// Counted before the thread starts, so its exit can never lower the count first.
				notifyExecthreadStarted();
				Thread execThread = new Thread(new Exec(commanderIface, 
									   writerThread, commandObj, 
									   log, this));
				execThread.setName("_Exec_" + execCounter++);
				execThread.start();
			}
			catch(ReadException rx) 
			{
				log.error(rx.getMessage());
				
				log.error ("{READER} will try to reconnect - STATE_WRITER_HAS_PROBLEM (4) is " +
						   state);
				// Closing also calls handleStop for the last command; connect() then loops until
				// the link is back or stop is set.
				this.state = STATE_ESTABLISHING_CONNECTION;
				this.isConnectionActive = false;
				closeConnections();
				if (!stop)
				{
					connect();
				}
			}
			catch(Throwable t)
			{
				// Any other error is logged and the loop keeps reading from the same connection.
				log.error("{READER} unexpected problem : " + t, t);
			}
		}

		// a connection made while terminate() ran is closed with the reader
		closeConnections();
		log.error("{READER} is EXITING! " + getName());
	}
	
	
	/**
	 * The new timeout reaches the socket only at the next connection; the ping interval becomes
	 * half of it, so 60000 gives 30000.
	 */
	public void setReadTimeOut(int timeInMillis)
	{
		this.rTimeout = timeInMillis;
		ping.setPingTimeout(this.rTimeout / 2);
	}

	/**
	 * Inverse of setReadTimeOut: a 30000 ms ping interval gives a 60000 ms read timeout.
	 */
	public void setPingTimeout(long timeInMillis)
	{
		ping.setPingTimeout(timeInMillis);
		this.rTimeout = (int)(2 * timeInMillis);
	}
	
	/**
	 * Waits pingTimeout in one-second steps, asks the Writer for a ping when connected, then waits
	 * up to 5000 ms for weHavePong's notify before starting the next interval, whether or not a
	 * pong came. The response times are used only for logging.
	 */
	class PingThread implements Runnable
	{
		
		long timeLastPong = -1;
		long lastResponseTime = 0L;
		long tPingStarted = 0;
		long pingTimeout;
		
		PingThread(long msToPing)
		{
			this.pingTimeout = msToPing;
		}
		
		void setPingTimeout(long msToPing)
		{
			this.pingTimeout = msToPing;
		}

		void weHaveInitialPong(long responseTime)
		{
			log.info("{PING} got initial pong " + responseTime);
			this.lastResponseTime = responseTime;
		}
		
		void weHavePong()
		{
			synchronized (this)
			{
				this.notify();
			}
			
			// Measured from tPingStarted, set when this pinger last asked for a ping.
			this.lastResponseTime = System.currentTimeMillis() - tPingStarted;
			log.info("{PING} got pong " + this.lastResponseTime);
			timeLastPong = System.currentTimeMillis();
		}
		
		public void run()
		{
			while(!stop)
			{
				// sleep for pingTimeout ms
				long waited = 0;
				while (true)
				{
					try
					{
						// With stop set, the pass skips the rest of its sleep; terminate()'s
						// notify on this object also ends the 5000 ms wait.
						if (waited >= pingTimeout || stop)
						{
							//send out the ping
							tPingStarted = System.currentTimeMillis();
							if (isConnectionActive)
							{
								writerThread.addPing();
							}
							
							synchronized (this)
							{
								this.wait(5000);
							}
							
							log.info("ping finished (unblocked) " + 
									   (System.currentTimeMillis() - tPingStarted));
							break;
						}
						
						Thread.sleep(1000);
						// pingTimeout is checked each second, so a change applies to the interval
						// in progress and the interval rounds up to whole seconds: 2500 ms waits
						// 3000.
						waited += 1000;
					}
					catch (Throwable t)
					{
						log.error("unexpected in ping thread : " + t );
						break;
					}
				}
			}
			
			log.error("PING thread is exiting");
		}
	}
	
	/**
	 * Tells commanderIface to stop with the last command's asynch type id, or -1 if none has
	 * arrived, turns remote logging off and closes every stream, ignoring errors so a half-open
	 * link still closes. Runs on the reader thread and, through writerProblem, on the Writer
	 * thread.
	 */
	private void closeConnections(){
		log.info("Closing Connection " + getName());
		CommandObject cmd = lastCommand;
		if(cmd != null){
			commanderIface.handleStop(cmd.getAsynchTypeId());
		}else{
			commanderIface.handleStop(-1);
		}
		
		//shut down remote output
		log.setStateForInternalLogging(false);
			
		try {out.close();} catch (Throwable t){}
		try {dataIn.close();} catch (Throwable t){}
		try {sock.close();} catch (Throwable t){}

		isConnectionActive = false;
	}
	/**
	 * Closing the socket makes the reader's blocked read fail with an IOException, which starts
	 * its reconnect and resets state to STATE_ESTABLISHING_CONNECTION.
	 */
	void writerProblem()
	{
		//writer encountered problem while writing; close the connection so the reader reconnects
		log.info("Writer has problem. Will close try to reconnect...");
		closeConnections();
		this.state  = STATE_WRITER_HAS_PROBLEM;
	}

	/**
	 * Tags the message with the current initResponse's box id, MAC and serial, like the
	 * connection's init message.
	 */
	void addToQueueInternal(String message)
	{
		if (writerThread != null)
		{
			ResponseObject response = new ResponseObject();
			response.setStbId(initResponse.getStbId());
			response.setStbMac(initResponse.getStbMac());
			response.setStbSerial(initResponse.getStbSerial());
			response.setObject(message);
			writerThread.addToQueueInternal(response, -1);				
		}
	}

	void notifyExecThreadExited()
	{
		synchronized(execThreadsCounterLock)
		{
			this.countExecthreads--;
		}
	}

	void notifyExecthreadStarted()
	{
		synchronized(execThreadsCounterLock)
		{
			this.countExecthreads++;
		}
		log.info("NEW Exec thread, number of execution threads: " + countExecthreads);
	}
	
	/**
	 * Sets stop for all three loops, wakes the pinger, closes dataIn so a blocked read fails,
	 * interrupts the reader in case it waits between attempts, and sets the Writer's flag under
	 * its monitor before waking it.
	 */
	public void terminate()
	{
		this.stop = true;
		synchronized (ping)
		{
			ping.notify();
		}
		try
		{
			if(dataIn != null)
			{
				dataIn.close();
			}
			
		} catch(IOException e)
		{
			e.printStackTrace();
		}
		
		this.interrupt();
		
		synchronized(writerThread.monitor)
		{
			writerThread.stop = true;
			writerThread.monitor.notify();
		}
	}
	
	/**
	 * The new identity, marked "connInit", is sent on the next connection, which reconnect()
	 * forces by closing the socket.
	 */
	void setBoxData(ResponseObject newInitResponse){
		log.info("called setBoxData() " + Utilities.prettyResponse(newInitResponse));
		this.initResponse = newInitResponse;
		this.initResponse.setObject("connInit");
		this.reconnect();
	}
	
	public ResponseObject getInitResponse(){
		return this.initResponse;
	}
	
	/**
	 * Only closes the socket; the reader's read then fails and its ReadException path closes the
	 * rest and connects again.
	 */
	public void reconnect(){
		try{
			try {sock.close();} catch (Throwable ignore){}
			isConnectionActive = false;
		}catch (Exception e) {
			log.error("error while reconnecting " + e);
		}
	}
	
	public static String getStatus()
	{
		return "_not_implemented_yet_"; //TODO implement
	}
}
