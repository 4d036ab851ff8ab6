/*
 * Device type codes as strings, matched against a cursor's type column.
 */
package spel.as.smart4house;

public class DeviceType {
	
	static String Undefined = "0";
	static String WaterLeakDetector = "1";
	static String DigitalInputs = "2";
	static String Thermometer = "3";
	static String Relay = "4";
	
}
