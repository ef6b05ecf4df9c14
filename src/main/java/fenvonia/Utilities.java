/*
 * Static helpers for the framing used by the reader and the Writer: Java serialization to and from
 * byte arrays, four-byte big-endian length words, joining a header to a body, and one-line log
 * text for commands and responses. Deserialization refuses any class not named in
 * PROTOCOL_CLASSES.
 */
package fenvonia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import fenvonia.objects.CommandObject;
import fenvonia.objects.ResponseObject;

public class Utilities {
	/** What a command or a response holds: the objects, their text and the box list. */
	static final List<String> PROTOCOL_CLASSES = Arrays.asList(CommandObject.class.getName(),
			ResponseObject.class.getName(), String.class.getName(), String[].class.getName());

	/**
	 * Uses a fresh ObjectOutputStream per object, so each frame carries its own stream header and
	 * transformBytesIntoObject can read it alone; close errors in finally are swallowed.
	 */
	public static final byte[] transformObjectIntoBytes(Object response)throws Throwable{
		ObjectOutputStream oos = null;
		ByteArrayOutputStream bos = null;

		try {
			bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(response);
			return bos.toByteArray();
		} finally{
			Utilities.closeOutputStream(oos);
			Utilities.closeOutputStream(bos);
		}
	}

	public static final  Object transformBytesIntoObject(byte [] bytes) 
	       throws OptionalDataException, ClassNotFoundException, IOException{
		ObjectInputStream in = null;
		ByteArrayInputStream bin = null;

		try {
			bin = new ByteArrayInputStream(bytes);
			in = new ObjectInputStream(bin) {
				// Called for each class descriptor read from the stream, so a name not on the list
				// ends readObject with InvalidClassException before such a class is loaded.
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// only the protocol's own classes: a peer's bytes build no other object
					if (!PROTOCOL_CLASSES.contains(desc.getName()))
						throw new InvalidClassException(desc.getName(), "not a protocol class");
					return super.resolveClass(desc);
				}
			};
			return in.readObject();
		} finally {
			Utilities.closeInputStream(in);
			Utilities.closeInputStream(bin);
		}

	}

	public static final void closeInputStream(InputStream is){
		if(is != null){
			try{
				is.close();
			}catch (Throwable t) {
			}
		}
	}

	public static final void closeOutputStream(OutputStream os){
		if(os != null){
			try{
				os.close();
			}catch (Throwable t) {
			}
		}
	}
	
	public static String prettyCommand(CommandObject cmd)
	{
		
		StringBuffer sb = new StringBuffer();
		
		sb.append(cmd.isWaitForReply() ? "[R]" : "[-]");
		
		sb.append(" COMMAND: '" + cmd.getObject() + "'");
		sb.append(", {STBID/MAC/SERIAL=" + cmd.getStbId() + 
				  "/" + cmd.getStbMac() + "/" + cmd.getStbSerial() + "}");
		sb.append(", Type:" + commandTypeToString(cmd.getCommandType()));
		sb.append(", Async:" + cmd.getAsynchTypeId());
		sb.append(", STOP:" + cmd.isStopCommand());
		sb.append(", SentToAll:" + cmd.isSendToAllStbs());
		sb.append(", HasStbList:" + cmd.hasStbList());
		
		return sb.toString();
	}
	
	public static String prettyResponse(ResponseObject r)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(" RESPONSE: " + r.getObject());
		sb.append(" {STBID/MAC/SERIAL=" + r.getStbId() + "/" + r.getStbMac() + "/" + r.getStbSerial() + "}");			
		
		return sb.toString();
	}
	
	/**
	 * Big-endian order, most significant byte first: 300 becomes {0, 0, 1, 44}, and bytesToInt32
	 * reverses it.
	 */
	public static byte[] getIntToBytes(int length){
		return new byte [] {(byte)(length >> 24), 
							(byte)(length >> 16),
							(byte)(length >> 8),
							(byte)length};
	}

	public static int bytesToInt32(byte[] data) 
	{
		// Masking with 0xFF stops sign extension; without it a byte like (byte)0xFB would set
		// every higher bit and {-1,-1,-1,-5} would not decode to -5.
		return	(	(data[0] & 0xFF) << 24 | 
					(data[1] & 0xFF) << 16 | 
					(data[2] & 0xFF) << 8 |
					(data[3] & 0xFF)
				);
	}
	
	public static byte[] mergeByteArrays(byte [] arr1, byte [] arr2){
		byte result [] = new byte [arr1.length + arr2.length];

		System.arraycopy(arr1, 0, result, 0, arr1.length);
		System.arraycopy(arr2, 0, result, arr1.length, arr2.length);

		return result;
	}
	
	/**
	 * Codes outside 1 to 5 give "UNKNOWN".
	 */
	public static final String commandTypeToString(byte commandType)
	{
		String res = "UNKNOWN"; 
		
		switch(commandType)
		{
			case 1:
				res = "MONITORING"; break;
			case 2:
				res = "VOICEMAIL"; break;
			case 3:
				res = "PVR"; break;
			case 4:
				res = "EAS"; break;
			case 5:
				res = "MESSENGER"; break;
		}
		
		return res;
	}
}
