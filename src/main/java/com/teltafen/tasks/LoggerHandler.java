/*
 * Runs a background looper thread that writes java.util.logging records for the app and can stream
 * them to a remote log server over a socket. Callers enqueue level-and-text messages through log,
 * info, fine and severe, and the looper's Handler writes them to the shared LOGGER, so the writing
 * happens on this thread. startSocketHandler and stopSocketHandler post commands that open or
 * close a SocketHandler attached to LOGGER. When that socket fails on open, flush or write, its
 * ErrorManager detaches it and schedules a reconnect one minute later. start() must run before
 * prepareHandler(), and messages sent before prepareHandler are dropped.
 */
package com.teltafen.tasks;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.teltafen.tvepg.config.Config;
import com.teltafen.ui.MainTVActivity;
import com.teltafen.ui.R;
import com.teltafen.utils.LogMessageFormatter;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SocketHandler;

public class LoggerHandler extends HandlerThread {
	/**
	 * Named after MainTVActivity, so any code logging under that name shares the handlers added
	 * here.
	 */
	private final static Logger LOGGER = Logger.getLogger(MainTVActivity.class.getName());
	/**
	 * Values of Message.what read by the handler in prepareHandler: MSG_POST carries a log record,
	 * and MSG_SET_SOCKET_HANDLER opens the socket when arg1 is 0 and closes it otherwise.
	 */
	public static int MSG_POST = 0;
	public static int MSG_SET_SOCKET_HANDLER = 1;
	public static int INFO = 0;
	public static int FINE = 1;
	public static int SEVERE = 2;
	/**
	 * Bundle keys under which the queued Level and message text travel from the public log methods
	 * to handleMessage.
	 */
	public static String LEVEL = "level";
	public static String MESSAGE = "message";
	private ConsoleHandler mconsoleHandler;
	private String mLogServer = null;
	/**
	 * Only a fallback; initializeSocketHandler overwrites it from Config or from the
	 * logserver_port string resource before connecting.
	 */
	private int mLogServerPort = 8080;
	private SocketHandler mSocketHandler = null;
	boolean connectedToLogServer = false;
	Runnable reconnectTimeoutRunnableCode = null;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates this object. That thread must have a Looper, and the reconnect runnable runs
	 * there rather than on this HandlerThread.
	 */
	private Handler reconnectTimeoutHandler = new Handler();
	private Handler handler;
	Context context = null;
	private String deviceCookie;
	private String deviceName;
	private String lastName;
	
	
	/**
	 * The context is kept for reading string resources when the socket handler is set up; the
	 * device cookie and name stay null until startSocketHandler supplies them.
	 */
	public LoggerHandler(Context context, String name) {
		super(name);
		initializeLogger();
		this.context = context;
	}
	
	public LoggerHandler(Context context, String name, String deviceCookie, String deviceName) {
		super(name);
		initializeLogger();
		this.context = context;
		this.deviceCookie = deviceCookie;
		this.deviceName = deviceName;
	}
	
	/**
	 * LOGGER is static, so each new instance sets the same logger to Level.ALL; the socket handler
	 * later filters at FINER.
	 */
	private void initializeLogger() {
	    try {
	    	LOGGER.setLevel(Level.ALL);
	    	LOGGER.log(Level.INFO, "****************  Logger Started ");
	    	LOGGER.log(Level.FINE, "****************  Logger Level Fine");
	    } catch (Exception e) {
	           LOGGER.log(Level.SEVERE, "****************  Thread Exception: " + e.getMessage());
	    } catch (Throwable e) {
	            LOGGER.log(Level.SEVERE, "****************  Thread Exception: " + e.getMessage());
	    }
	}

	private void initializeSocketHandler() {
	    try {
			String logServerIP = Config.getInstance().getLogServerIP();
			// Config takes precedence. Only when it returns no IP are host and port read from the
			// logserver and logserver_port string resources, and a port string that is not a
			// number throws NumberFormatException into the generic catch below.
			if (logServerIP != null) {
				this.mLogServer = logServerIP;
				this.mLogServerPort = Config.getInstance().getLogServerPort();
				LOGGER.log(Level.INFO, "****************  Logger Socket from Config IP: " + logServerIP +":" +  mLogServerPort);
			} else {
				LOGGER.log(Level.INFO, "****************  Logger Socket from XML IP: " + logServerIP +":" +  mLogServerPort);
				this.mLogServer = context.getResources().getString(R.string.logserver);
				this.mLogServerPort = new Integer(context.getResources().getString(R.string.logserver_port));
			}

			LOGGER.log(Level.INFO, "Init Logger Connect to : " + mLogServer + " port: " + this.mLogServerPort);
            // SocketHandler connects in its constructor, so an unreachable host surfaces as one of
            // the exceptions caught below; on that path the handler is not attached and no
            // reconnect is scheduled.
            this.mSocketHandler = new SocketHandler(mLogServer, mLogServerPort);
            System.out.println("Init Socket done");
            // Set before the handler is added to LOGGER, so later publish failures come here.
            // Open, flush and write failures detach the handler and retry after a minute, while
            // any other error code detaches it and posts a close without retrying.
            this.mSocketHandler.setErrorManager(new ErrorManager() {
                        @Override
                        public synchronized void error(String msg, Exception ex, int errorCode) {
                              super.error(msg, ex, errorCode);
                              if(errorCode == ErrorManager.OPEN_FAILURE) {
                                    LOGGER.log(Level.INFO, "Open Socket Error: " + msg + ", " + ex + ", " + errorCode);
                                    System.out.println("Open Socket Error: " + msg + ", " + ex + ", " + errorCode);
                                    LOGGER.removeHandler(mSocketHandler);
                                    connectedToLogServer = false;
                                    reconnectLogServer();
                              } else if((errorCode == ErrorManager.FLUSH_FAILURE) || (errorCode == ErrorManager.WRITE_FAILURE)) {
                                    System.out.println("Write Socket Error: " + msg + ", " + ex + ", " + errorCode);
                                    LOGGER.removeHandler(mSocketHandler);
                                    connectedToLogServer = false;
                                    reconnectLogServer();
                              }
                              else {
                                    System.out.println("Other Socket Error: " + msg + ", " + ex + ", " + errorCode);
                                    LOGGER.removeHandler(mSocketHandler);
                                    stopSocketHandler();
                                    connectedToLogServer = false;
                              }
                        }
            });
            LogMessageFormatter formatter = new LogMessageFormatter();
            this.mSocketHandler.setFormatter(formatter);
            // With LOGGER at ALL, this level lets INFO, FINE and SEVERE records through to the
            // server but keeps FINEST records off the socket.
            this.mSocketHandler.setLevel(Level.FINER);
            LOGGER.addHandler(this.mSocketHandler);
            
            // Logged after the handler is added, so these identification lines are sent to the log
            // server on every successful connection as well as to LOGGER's other handlers.
            LOGGER.info(deviceName);
            LOGGER.info("Cookie: " + deviceCookie);
            
            LOGGER.log(Level.INFO, "Brand : " + android.os.Build.BRAND + ", Device: " + Build.DEVICE + ", Model: " + Build.MODEL);
            LOGGER.log(Level.INFO, "Build ID : " + android.os.Build.ID + ", Product: " + Build.PRODUCT);
            LOGGER.log(Level.INFO, "SDK: " + android.os.Build.VERSION.SDK_INT + ", Release: " + Build.VERSION.RELEASE);
            
            String mac = getMacAddr(getActiveNetworkInterface());
            LOGGER.log(Level.INFO, "MAC: " + mac + ", Serial No: " + Build.SERIAL);
            LOGGER.log(Level.INFO, "App Name: " + context.getResources().getString(R.string.app_name) + " Version: " + context.getResources().getString(R.string.app_version));
		} catch (UnknownHostException ex) {
            LOGGER.log(Level.SEVERE, "Unknown Host Exception: " + ex.getMessage());
            System.out.println("Unknown Host Exception: " + ex.getMessage());
		}	catch (ConnectException ex) {
            LOGGER.log(Level.SEVERE, "ConnectException: " + ex.getMessage());
            ex.printStackTrace();
            System.out.println("ConnectException: " + ex.getMessage());
		} catch (SocketTimeoutException ex) {
	            LOGGER.log(Level.SEVERE, "SocketTimeoutException: " + ex.getMessage());
	            System.out.println("SocketTimeoutException: " + ex.getMessage());
	            ex.printStackTrace();
		} catch (IOException ioe) {
            LOGGER.log(Level.SEVERE, "I/O Error: " + ioe.getMessage());
            ioe.printStackTrace();
		} catch (Exception ex) {
	            LOGGER.log(Level.SEVERE, "Thread Exception: " + ex.getMessage());
	            ex.printStackTrace();
	    } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Thread Throwable: " + t.getMessage());
            t.printStackTrace();
	    }
	}

	
	/**
	 * Returns the colon-separated uppercase hex hardware address of the interface whose name
	 * matches, ignoring case. For bytes 0x0A and 0xB1 the loop builds 0A:B1: and the trailing
	 * colon is dropped to give 0A:B1. A matching interface with no hardware address returns an
	 * empty string.
	 */
	public String getMacAddr(String interfaceName) {
	    String macAddress = "02:00:00:00:00:00";
	    StringBuilder buf = new StringBuilder();
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            if (intf.getName().equalsIgnoreCase(interfaceName)) {
	                byte[] mac = intf.getHardwareAddress();
	                if (mac==null){
	                    return "";
	                }
		            for (byte aMac : mac) {
		                buf.append(String.format("%02X:", aMac));
		            }
	                if (buf.length()>0) {
	                    buf.deleteCharAt(buf.length() - 1);
	                }
	            }
	            // Runs for every interface, not only a match, so once any interface is listed the
	            // result is the buffer's content. That is the formatted address if a match was
	            // found, and otherwise empty, including when interfaceName is null. The
	            // 02:00:00:00:00:00 default survives only if no interface is listed or listing
	            // throws.
	            macAddress = buf.toString();
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    System.out.println("ACTIVE MAC: " + macAddress);

	    return macAddress;
	}

	public String getActiveNetworkInterface() {
	    String interfaceName = null;
	    try {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface intf : interfaces) {
	            // There is no break, so when both wlan0 and eth0 have an address the one listed
	            // later wins; null is returned when neither has one.
	            if (intf.getName().equalsIgnoreCase("wlan0") || (intf.getName().equalsIgnoreCase("eth0"))) {
	                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
	                if (addrs.size() > 0) {
	                	interfaceName = intf.getName();
	                }
	            }
	        }
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }
	    System.out.println("ACTIVE INTERFACE: " + interfaceName);

	    return interfaceName;
	}
	
	/**
	 * Removing the handler first keeps LOGGER from publishing to a closing handler. removeHandler
	 * returns quietly on null, and mSocketHandler keeps its reference after close.
	 */
	private void closeSocketHandler () {
        try {
            this.LOGGER.info ("Closing the socketHandler");
            LOGGER.removeHandler(mSocketHandler);
            if (this.mSocketHandler != null) {
                this.mSocketHandler.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Runs on the caller's thread and only enqueues the message; when prepareHandler has not run,
	 * the message is dropped without notice.
	 */
	public synchronized void log (Level level, String msg) {
		try {
            Message message = new Message();
            message.what = MSG_POST;
            Bundle b = new Bundle();
            b.putSerializable(LEVEL, level);
            b.putString(MESSAGE, msg);
            message.obj = b;
            if(handler != null) {
                handler.sendMessage(message);
            }
		} catch  (Throwable t) {
            LOGGER.log(Level.SEVERE, "sendLog Exception: " + t.getMessage());
		}	
	}
	
	public synchronized void info (String msg) {
		try {
            Message message = new Message();
            message.what = MSG_POST;
            Bundle b = new Bundle();
            b.putSerializable(LEVEL, Level.INFO);
            b.putString(MESSAGE, msg);
            message.obj = b;
            if(handler != null) {
                handler.sendMessage(message);
            }
		} catch  (Throwable t) {
            LOGGER.log(Level.SEVERE, "sendLog Exception: " + t.getMessage());
		}	
	}
	
	public synchronized void fine (String msg) {
		try {
            Message message = new Message();
            message.what = MSG_POST;
            Bundle b = new Bundle();
            b.putSerializable(LEVEL, Level.FINE);
            b.putString(MESSAGE, msg);
            message.obj = b;
            if(handler != null) {
                handler.sendMessage(message);
            }
		} catch  (Throwable t) {
            LOGGER.log(Level.SEVERE, "sendLog Exception: " + t.getMessage());
		}	
	}
	
	public synchronized void severe (String msg) {
		try {
            Message message = new Message();
            message.what = MSG_POST;
            Bundle b = new Bundle();
            b.putSerializable(LEVEL, Level.SEVERE);
            b.putString(MESSAGE, msg);
            message.obj = b;
            if(handler != null) {
                handler.sendMessage(message);
            }
		} catch  (Throwable t) {
            LOGGER.log(Level.SEVERE, "sendLog Exception: " + t.getMessage());
		}	
	}
	
	/**
	 * Closes the current socket handler at once on the calling thread, then queues arg1 0 so the
	 * new connection is opened on the looper thread. The cookie and name are kept for reconnects
	 * and for the identification lines.
	 */
	public synchronized void startSocketHandler (String cookie, String device) {
		try {
            Message message = new Message();
            message.arg1 = 0;
            message.what = LoggerHandler.MSG_SET_SOCKET_HANDLER;
            this.deviceCookie = cookie;
            this.deviceName = device;
            this.closeSocketHandler();
            if (handler != null) {
                handler.sendMessage(message);
            }
		} catch  (Throwable t) {
            LOGGER.log(Level.SEVERE, "sendLog Exception: " + t.getMessage());
		}	
	}
	
	/**
	 * Queues arg1 1, so the close happens on the looper thread after any messages already queued.
	 */
	public synchronized void stopSocketHandler () {
		try {
            Message message = new Message();
            message.arg1 = 1;
            message.what = LoggerHandler.MSG_SET_SOCKET_HANDLER;
            if(handler != null) {
                handler.sendMessage(message);
            }
		} catch  (Throwable t) {
            LOGGER.log(Level.SEVERE, "sendLog Exception: " + t.getMessage());
		}	
	}
	
	/**
	 * Any pending retry is cancelled before a new one is posted, so repeated failures leave a
	 * single retry 60 seconds after the latest one.
	 */
	private void reconnectLogServer() {
		try {
	    	LOGGER.log(Level.INFO, "reconnectLogServer starting timer");

			if (reconnectTimeoutHandler != null)
	        {
	            this.reconnectTimeoutHandler.removeCallbacks(reconnectTimeoutRunnableCode);
	        }
	        reconnectTimeoutRunnableCode = new Runnable() {
				
				@Override
				public void run() {
					try {

						LOGGER.log(Level.INFO, "Reconnecting LogServer...");
						// startSocketHandler only queues the reopen on the looper thread; if that
						// attempt fails again on open, flush or write, the ErrorManager schedules
						// the next retry.
						startSocketHandler (deviceCookie, deviceName);
			            reconnectTimeoutHandler.removeCallbacks (reconnectTimeoutRunnableCode);	
					} catch (Exception ex) {
			            ex.printStackTrace();
			            LOGGER.log(Level.SEVERE, "\"Reconnecting LogServer... Exception: " + ex.getMessage());
					}
				}
			};
			// Retry after one minute
			this.reconnectTimeoutHandler.postDelayed(this.reconnectTimeoutRunnableCode, 60000L);

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Reconnecting LogServer... Exception: " + ex.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
			LOGGER.log(Level.SEVERE, "tuneTimer Throwable Exception: " + t.getMessage());
		}
	}

    /**
     * Must be called after start(), because getLooper returns null for a thread that is not
     * running and creating the Handler then fails. Calling it again closes the socket handler and
     * replaces the Handler, so later messages go to the new one.
     */
    public void prepareHandler() {
        this.LOGGER.info("onLooperPrepared in: ");
        
        if (this.handler != null) {
        	this.closeSocketHandler();
        	handler = null;
        }

        this.handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
            	try {
	                if (msg.what == MSG_SET_SOCKET_HANDLER) {
	                	if (msg.arg1 == 0) {
	                		initializeSocketHandler();
	                	} else {
	                		closeSocketHandler();
	                	}
	                	LOGGER.info("onLooperPrepared 1: " + msg.what + " arg: " + msg.arg1);
	                } else if (msg.what == MSG_POST) {
	                	Bundle data = (Bundle)msg.obj;
	                	Level level = (Level)data.getSerializable(LEVEL);
	                	String message = data.getString(MESSAGE);
	                	// Levels are compared by identity with the three Level constants, so a
	                	// message queued with any other level, such as WARNING, is taken off the
	                	// queue but not written.
	                	if (level == Level.INFO){
	                		LOGGER.info(message);
	                	} else if (level == Level.FINE) {
	                		LOGGER.fine(message);	
	                	} else if (level == Level.SEVERE) {
	                		LOGGER.severe(message);
	                	}
	                }
            	} catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "handleMessage Exception: " + t.getMessage());
            	}
            }
        };
    }

}
