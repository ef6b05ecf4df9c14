package fenvonia;

import fenvonia.objects.ResponseObject;

/**
 * Facade whose state lives in static fields. Every facade in the same class loader shares one
 * StbSocketCommunicatorInternal and one started flag.
 */
public class StbSocketCommunicator {
    private static Object                     lock             = new Object();
    private static boolean                    isStarted        = false;
    private static StbSocketCommunicatorInternal instance = null;
    
    /**
     * Library constructor.
     * The library is done as a singleton (in a classloader context); a later construction only updates the box data.
     * @param remoteHost      Remote IP or host name.
     * @param remotePort      Remote port. 
     * @param boxDataInfo The actual operating system, proxy application version and Stb Id information.
     * @param iface       Will be used for asking for information that is necessary for the working of the internal logic (like knowledge about how to handle the STB proxy commands and whether some logging levels are active or not).
     * @param loggerIface Optional, can be null. This will be used for logging the actual internal library's logic. If this interface object is not defined, then the logging will be done to standard error.
     */
    public StbSocketCommunicator(String remoteHost, int remotePort, ResponseObject boxDataInfo, CommanderIface iface, LoggerIface loggerIface) {
        // Only the first construction uses the host, port, iface and loggerIface. Later
        // constructions ignore them and just replace the box data.
        synchronized (lock) {
            if (instance == null) {
                instance = new StbSocketCommunicatorInternal(remoteHost, remotePort, boxDataInfo, iface, loggerIface);
            } else {
                instance.setBoxData(boxDataInfo);
            }
        }
    }
    /**
     * {EXT API} This is to send the response non-synchronously.
     * This way any library's external component can send a "custom" response to the receiving end.
     * @param contentObj The content to send.
     * @param asyncTypeId The type id to add.
     */
    public void sendResponse(ResponseObject contentObj, int asyncTypeId) {
        // Reads the static field once, without taking the lock. Null means no constructor has run
        // yet, and that case throws a RuntimeException.
        StbSocketCommunicatorInternal myInstance = instance;
        if (myInstance == null) {
            throw new RuntimeException("STBPROXY error in sendResponse(): Internal instance is null???");
        }
        myInstance.sendResponse(contentObj, asyncTypeId);
    }
    /**
     * {EXT API} Sets the time in milliseconds how much time to wait in blocking mode in socket read.
     * @param milliSecs Time in milliseconds.
     */
    public void setReadTimeOut(int milliSecs) {
        StbSocketCommunicatorInternal myInstance = null;
        // Does nothing if no facade has been constructed yet. This method, unlike the other
        // setters, runs without the lock.
        if ( (myInstance = instance) != null) {
            myInstance.setReadTimeOut(milliSecs);
        }
    }
    /**
     * {EXT API} Used to set the STB ID information.
     * @param stbId The stb id.
     */
    public void setStbId(String stbId) {
        StbSocketCommunicatorInternal myInstance = null;
        synchronized (lock) {
            if ( (myInstance = instance) != null) {
                myInstance.setStbId(stbId);
            }
        }
    }
    /**
     * {EXT API} Can be used to dynamically set new STB asynchronous information.
     * @param boxDataInfo The actual operating system, proxy application version and Stb Id information.
     */
    public void setBoxData(ResponseObject boxDataInfo) {
        synchronized (lock) {
            if (instance != null) {
                instance.setBoxData(boxDataInfo);
            }
        }
    }
    /**
     * The start of the communication. Only the first call starts the internal instance.
     */   
    public void start() {
        // isStarted is static and reset only by terminate(), so across all facades the internal
        // instance is started at most once. It throws if no facade has been constructed yet.
        synchronized (lock) {
            if (instance == null) {
                throw new RuntimeException("STBPROXY error in start(): Internal instance is null???");
            }
            if (!isStarted) {
                instance.start();
                isStarted = true;
            }
        }
    }        

    /**
     * The end of the communication: the link's threads stop and its socket closes. A later
     * construction and start() open a new link.
     */
    public void terminate() {
        synchronized (lock) {
            if (instance != null) {
                instance.terminate();
            }
            instance = null;
            isStarted = false;
        }
    }
}
