/*
 * Reads a relay switch response: decrypt replaces the inherited buffer with its XTEA decryption,
 * and the getters then read the message type and both output states at fixed offsets. 6, 7 and 8
 * are message-type values.
 */
package spel.as.smart4house;

import java.util.Arrays;

public class SwitchResponseMessage extends RelayMessage{
	public static final byte CONNECTION_NOT_VALID = 6;
	public static final byte ANOTHER_REQUEST = 7;
	public static final byte CONNECTION_LOST = 8;
 	
 	public SwitchResponseMessage(){
 	
 	}
 	
 	public byte getState1(){
 		return message[STATE1_BYTE];
 	}
 	
 	public byte getState2(){
 		return message[STATE2_BYTE];
 	}
 	
 	public byte getMessageType(){
 		return message[MESSAGE_TYPE_BYTE];
 	}
 	
 	public String getString(){
 		return Arrays.toString(message);
 	}
 	
 	public void decrypt(){
 		message = XTEA.engineCrypt(message, XTEA.DECRYPT);
 	}

	
}
