package com.teltafen.utils;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sends text lines to a server over a TCP socket. connect(), send() and close() each do their
 * network work on a new thread, so callers never block on the network.
 */
public class SocketClient {

    private String ip = null;
    private int port = -1;

    Socket clientSocket          = null;
    PrintWriter outStream        = null;
    // the thread of the last connect(), which send() and close() wait for
    volatile Thread connecting   = null;




    TextView     logTextBox		= null;

    Context context				= null;


    String cookie			= null;
    String lastName			= null;
    String deviceName	    = null;
    /**
     * Constructs a new SocketClient.
     * Note that it still needs to be connected with a call to connect().
     *
     * @param	ip
     * 				The IP address as a string to use when creating the socket.
     * @param	port
     * 				The port number to use when creating the socket.
     */
    public SocketClient(String ip, int port, Context context, TextView logTextBox, String cookie, String lastName, String deviceName) {
        this.ip         = ip;
        this.port       = port;
        this.context 	= context;
        this.cookie		= cookie;
        this.logTextBox	= logTextBox;

        this.lastName   = lastName;
        this.deviceName = deviceName;

    }

    public boolean isConnected() {
		// The null check comes first because clientSocket stays null until the thread started by
		// connect() creates it, and close() sets it back to null.
		return(clientSocket != null && clientSocket.isConnected());
    }

    /**
     * Initiates a socket connection to the IP address and port on a background thread.
     *
     * @return
     *   boolean	true if the connection thread was started.
     */
    public boolean connect() {
        // Stays true once the thread is started. The outcome of the connection attempt inside the
        // thread is only logged, never returned.
        boolean success = true;
        try {

            Log.d("SOCKET", "Connect clientSocket ip: " + ip + " Port: " + port);

            (connecting = new Thread( new Runnable(){

                public void run(){
                    try {
                        clientSocket = new Socket(ip, port);

                        clientSocket.setKeepAlive (true);
                        // Blocking reads on this socket give up after 20000 ms, which is 20 s.
                        clientSocket.setSoTimeout(20000);
                        // Autoflush is on, so each println also flushes.
                        outStream    = new PrintWriter(clientSocket.getOutputStream(), true);

                        // The start line is written before the cookie line, so the server always
                        // receives them in this order.
                        outStream.println("Start Logging, Last Name: "+ lastName +" Device Name: "+deviceName);
                        outStream.flush();
                        System.out.println("Start Logging, Last Name: "+ lastName +" Device Name: "+deviceName);


                        outStream.println("Cookie: "+cookie);
                        outStream.flush();

                    } catch (UnknownHostException e) {
                        System.err.println("**************** Unknown Host: " + ip);
                    } catch (IOException e) {
                        System.err
                                .println("**************** Couldn't get I/O for the connection to: "
                                        + ip);

                    } catch(Exception e) {
                        e.printStackTrace();
                        Log.d("connect","****************  Thread Exception connection: " + e.getMessage());
                    } catch(Throwable t) {
                        t.printStackTrace();
                        Log.d("connect","****************  Throwable Exception connection: " + t.getMessage());
                    }



                }

            })).start(); /// end of Thread


        } catch (Exception e) {
            e.printStackTrace();
            Log.d("connect","****************  Exception connection: " + e.getMessage());
            success = false;
        }
        return(success);
    }

    /**
     * Sends the message to the server
     *
     * @param	theMsg
     * 				The text to be sent.
     */
    public void send(final String theMsg) {
        try {

            new Thread( new Runnable(){

                public void run(){


                    // the writer this message goes to
                    PrintWriter out = null;
                    try  {
                        // A missing or disconnected socket triggers a new connect(), which the
                        // message waits for, as for a connect() still running; one send at a
                        // time reconnects. The old writer is closed first when there is one.
                        synchronized (SocketClient.this) {
                            if (connecting != null) {
                                connecting.join();
                            }
                            if (!isConnected()) {
                                System.out.println("send::Reconnecting...");
                                if (outStream != null) {
                                    outStream.close();
                                }
                                connect();
                                connecting.join();
                            }
                            out = outStream;
                        }

                        out.println(theMsg);
                        out.flush();
                        // the writer hides a dropped connection; it shows in its error flag
                        if (out.checkError()) {
                            throw new IOException("write failed");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.e("connect","Socket::send->  Thread Exception connection: " + e.getMessage());
                        // Any failure while sending starts another connection attempt, unless a
                        // send or close() has replaced the writer since; the failed writer is
                        // closed. The failed message is not resent.
                        synchronized (SocketClient.this) {
                            if (outStream == out) {
                                if (out != null) {
                                    out.close();
                                }
                                connect();
                                try {
                                    connecting.join();
                                } catch (InterruptedException interrupted) {
                                    Log.e("connect", "Socket::send-> reconnect interrupted");
                                }
                            }
                        }
                    }


                }

            }).start(); /// end of Thread


        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("send::Exception : " + e.getMessage());

        }
    }

    /**
     * Closes the socket and its streams.
     */
    public void close() {
        try {

            Log.d("SOCKET", "close clientSocket ip: " + ip + " Port: " + port);

            new Thread( new Runnable(){

                public void run(){
                    // one thread at a time changes the connection
                    synchronized (SocketClient.this) {
                        try {
                            // a connection still being made is closed once it is made
                            if (connecting != null) {
                                connecting.join();
                            }

                            // The writer and socket are closed only while the socket still reports
                            // connected. After a normal pass clientSocket is null either way, so
                            // isConnected() then returns false.
                            if (isConnected()) {
                                if (outStream != null)
                                    outStream.close();


                                if(clientSocket != null && clientSocket.isConnected()){
                                    clientSocket.close();
                                }
                            }
                            clientSocket = null;
                            outStream = null;
                        } catch (UnknownHostException e) {
                            Log.e("Close Socket","****************  Unknown Host: " + ip);
                        } catch (IOException e) {
                            Log.e("Close Socket","**************** Couldn't get I/O for the connection to: "
                                    + ip);

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("Close Socket","****************  Thread Exception connection: " + e.getMessage());
                        }
                    }


                }

            }).start(); /// end of Thread


        } catch (Exception e) {
            System.err
                    .println("send::Exception onClose: " + ip);
        }

    }

}
