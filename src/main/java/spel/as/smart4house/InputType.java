/*
 * Holds string codes for extra probe and input kinds as package-level static fields.
 */
package spel.as.smart4house;

public class InputType {

    //ALL TYPES OF INPUTS
    static String secobndaryProbeWLD="2wld",
            secondInputTherm="2therm",
            thirdInputTherm="3therm",
            fourthInputTherm="4themr";
   

}
