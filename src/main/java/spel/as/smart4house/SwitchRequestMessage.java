/*
 * Fills the inherited message buffer with a relay switch request, then encrypts it in place with
 * XTEA. encrypt must follow setData.
 */
package spel.as.smart4house;

public class SwitchRequestMessage extends RelayMessage {
	private final byte MAC_LENGTH = 6;
	
 	private final byte VERSION_BYTE = 0;
 	private final byte SWITCHED_BYTE = 14;

 	private final byte VERSION_VALUE = (byte)0xD1;
 
 	private final byte ON = 0xC;
 	private final byte OFF = 0xD;
 	
 	public static final byte SWITCHED_FIRST = 1;
 	public static final byte SWITCHED_SECOND = 2;

 	private final byte SWITCH_REQUEST_TYPE_OF_MESSAGE = 5;
 	
 	public SwitchRequestMessage(){
 
 	}
 	
 	/**
 	 * Only the output named by switched is toggled. For example, switched=1 with settingState1=ON
 	 * (0xC) gives state1=OFF (0xD), and any value other than ON becomes ON. Any other switched
 	 * value sends both states unchanged.
 	 */
 	public void setData(byte[] address, byte settingState1, byte settingState2, byte switched){
 		byte state1 = settingState1;
 		byte state2 = settingState2;
 		
 		if (switched == SWITCHED_FIRST){
 			if(settingState1 == ON){
 				state1 = OFF;
 			}else{
 				state1 = ON;
 			}
 		}else if (switched == SWITCHED_SECOND){
 			if(settingState2 == ON){
 				state2 = OFF;
 			}else{
 				state2 = ON;
 			}
 		}
 		
 		message[VERSION_BYTE] = VERSION_VALUE;
 		message[MESSAGE_TYPE_BYTE] = SWITCH_REQUEST_TYPE_OF_MESSAGE;
 		message[STATE1_BYTE] = state1;
 		message[STATE2_BYTE] = state2;
 		message[SWITCHED_BYTE] = switched;
 		// Copies the 6-byte address to offsets 1 to 6, after the version byte.
 		System.arraycopy(address, 0, message, 1, MAC_LENGTH);
 		
 	}
 	
 	public void encrypt(){
 		message = XTEA.engineCrypt(message, XTEA.ENCRYPT);
 	}

	
}
