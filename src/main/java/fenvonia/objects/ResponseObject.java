/*
 * A plain serializable carrier: every field is set through its setter and read back unchanged,
 * none is checked, and the payload may be any Serializable, so a reader casts what getObject
 * returns.
 */
package fenvonia.objects;

import java.io.Serializable;

/**
 * A message from the box to the set-top-box proxy server: its content, the box's id, MAC and
 * serial, and the id of the command it answers. Both sides serialize this class.
 */
public class ResponseObject implements Serializable {

	/**
	 * Fixed, so a stream written by either side reads on the other while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	private Serializable object;
	private String stbId;
	private String stbMac;
	private String stbSerial;
	/**
	 * Stays 0 until set.
	 */
	private int asynchTypeId;

	public ResponseObject() {
	}

	public ResponseObject(String object) {
		this.object = object;
	}

	public Serializable getObject() {
		return object;
	}

	public void setObject(Serializable object) {
		this.object = object;
	}

	public String getStbId() {
		return stbId;
	}

	public void setStbId(String stbId) {
		this.stbId = stbId;
	}

	public String getStbMac() {
		return stbMac;
	}

	public void setStbMac(String stbMac) {
		this.stbMac = stbMac;
	}

	public String getStbSerial() {
		return stbSerial;
	}

	public void setStbSerial(String stbSerial) {
		this.stbSerial = stbSerial;
	}

	public int getAsynchTypeId() {
		return asynchTypeId;
	}

	public void setAsynchTypeId(int asynchTypeId) {
		this.asynchTypeId = asynchTypeId;
	}
}
