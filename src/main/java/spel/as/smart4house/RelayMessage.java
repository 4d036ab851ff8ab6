/*
 * Holds a fixed 16-byte message with named offsets: the message type at byte 8 and two state bytes
 * at 9 and 11.
 */
package spel.as.smart4house;

public class RelayMessage {
	protected final static int LENGTH 					= 16;
	
	protected final static int MESSAGE_TYPE_BYTE 		= 8;
	protected final static int STATE1_BYTE 				= 9;
	protected final static int STATE2_BYTE 				= 11;
	
	protected byte[] message 							= new byte[LENGTH];
	
	public byte[] getMessage() {
		// Returns the array itself, so writes by callers change this object's message.
		return message;
	}
}
