/*
 * Builds one-line log strings for command and response objects by joining their payload,
 * identifiers and flags; payloads go through objToStr, which shortens long text, and command type
 * ids go through commandTypeToString.
 */
package fenvonia.objects;

public class Utils {
	/**
	 * Limits how many payload characters objToStr keeps; the remainder is reported only as a
	 * count.
	 */
	private static final int MAX_MESSAGE_LENGTH = 250;

	/**
	 * The prefix is [R] when the command waits for a reply and [-] otherwise.
	 */
	public static final String prettyCommand(CommandObject aCommand) {
		return new StringBuffer()
				.append( (aCommand.isWaitForReply()) ? "[R]" : "[-]" )
				.append(" COMMAND: `").append( objToStr(aCommand.getObject()) ).append("`")
				.append(", {STBID/MAC/SERIAL=")
				.append(aCommand.getStbId()).append("/").append(aCommand.getStbMac()).append("/")
				.append(aCommand.getStbSerial()).append("}")
				.append(", Type:").append( commandTypeToString(aCommand.getCommandType()) )
				.append(", Async:").append( aCommand.getAsynchTypeId() )
				.append(", STOP:").append( aCommand.isStopCommand() )
				.append(", SentToAll:").append( aCommand.isSendToAllStbs() )
				.append(", HasStbList:").append( aCommand.hasStbList() )
				.toString();
	}
	public static final String prettyResponse(ResponseObject aResponse) {
		return new StringBuffer()
				.append("RESPONSE: `").append( objToStr(aResponse.getObject()) ).append("`")
				.append(" {STBID/MAC/SERIAL=")
				.append(aResponse.getStbId()).append("/").append(aResponse.getStbMac()).append("/")
				.append(aResponse.getStbSerial()).append("}")
				.toString();
	}
	private static final String objToStr (final Object aObj) {
		String lResult;
		if (aObj == null) {
			lResult = "__null_obj__";
		} else if (aObj instanceof String) {
			String lTmp = (String) aObj;
			int lLen = lTmp.length();
			if (lLen == 0) {
				lResult = "len_0";
			} else if (lLen > MAX_MESSAGE_LENGTH) {
				lResult = new StringBuffer()
					.append( lTmp.substring(0, MAX_MESSAGE_LENGTH) )
					.append(" ... (")
					.append(lLen - MAX_MESSAGE_LENGTH)
					.append(" more)")
					.toString()
					.replace('\r', '@')
					.replace('\n', '@')
					;
			} else {
				lResult = lTmp;
			}
			// Trimming comes after the length checks, so a whitespace-only string ends up empty
			// rather than len_0.
			lResult = lResult.trim();
		} else {
			// Other payloads are shown only by class name.
			lResult = new StringBuffer()
					.append("OBJECT CLASS: ")
					.append(aObj.getClass().getName())
					.toString();
		}
		return lResult;
	}
	private static final String commandTypeToString(byte aCommandTypeId) {
		switch (aCommandTypeId) {
			case 1	: return "MONITORING";
			case 2	: return "VOICEMAIL";
			case 3	: return "PVR";
			case 4	: return "EAS";
			case 5	: return "MESSENGER";
			// Unmapped ids, including negative bytes, are shown as a number, for example
			// UNKNOWN(7).
			default : return new StringBuffer()
											.append("UNKNOWN(")
											.append(aCommandTypeId)
											.append(")")
											.toString();
		}
	}
}
