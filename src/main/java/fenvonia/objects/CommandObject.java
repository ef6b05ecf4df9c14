/*
 * A serializable command envelope. The constructor sets only the payload, command type and
 * asynchronous type id. The box addressing and the reply, stop and broadcast flags have getters
 * but no setters here, so they keep their defaults of null and false.
 */
package fenvonia.objects;

import java.io.Serializable;

/**
 * A command from the set-top-box proxy server: its content, the box it is for, its type
 * (1 monitoring, 2 voicemail, 3 PVR, 4 EAS, 5 messenger) and the id its reply goes back with.
 * Both sides serialize this class.
 */
public class CommandObject implements Serializable {

	/**
	 * Changing this value makes instances written with the old value fail to deserialize on the
	 * other side.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The payload's own class must be serializable on both sides for the command to cross the
	 * wire.
	 */
	private Serializable object;
	private String stbId;
	private String stbMac;
	private String stbSerial;
	private int asynchTypeId;
	private byte commandType;
	private boolean waitForReply;
	private boolean stopCommand;
	private boolean sendToAllStbs;
	private String[] stbList;

	public CommandObject(Serializable object, byte commandType, int asynchTypeId) {
		this.object = object;
		this.commandType = commandType;
		this.asynchTypeId = asynchTypeId;
	}

	public Serializable getObject() {
		return object;
	}

	public String getStbId() {
		return stbId;
	}

	public String getStbMac() {
		return stbMac;
	}

	public String getStbSerial() {
		return stbSerial;
	}

	public int getAsynchTypeId() {
		return asynchTypeId;
	}

	public byte getCommandType() {
		return commandType;
	}

	public boolean isWaitForReply() {
		return waitForReply;
	}

	public boolean isStopCommand() {
		return stopCommand;
	}

	public boolean isSendToAllStbs() {
		return sendToAllStbs;
	}

	/**
	 * An empty array counts as no list, the same as null.
	 */
	public boolean hasStbList() {
		return stbList != null && stbList.length > 0;
	}
}
