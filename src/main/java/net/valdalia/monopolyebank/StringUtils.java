/*
 * Formatting helpers used for card ids and amounts: getHexString turns bytes into lowercase hex,
 * and abbrNum shortens a number with a K, M, B or T suffix. Both are static and share only the
 * constant hex table.
 */
package net.valdalia.monopolyebank;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class StringUtils {
	
	final static byte[] HEX_CHAR_TABLE = {
	    (byte)'0', (byte)'1', (byte)'2', (byte)'3',
	    (byte)'4', (byte)'5', (byte)'6', (byte)'7',
	    (byte)'8', (byte)'9', (byte)'a', (byte)'b',
	    (byte)'c', (byte)'d', (byte)'e', (byte)'f'
	};

	/**
	 * Each byte becomes two characters, high nibble first, so {0x0A, (byte)0xF3} gives "0af3".
	 */
	public static String getHexString(byte[] raw) {
	    byte[] hex = new byte[2 * raw.length];
	    int index = 0;
	    for (byte b : raw) {
	        // Masking stops sign extension; without it a byte such as (byte)0xF3 would be -13 and
	        // shift to a negative table index.
	        int v = b & 0xFF;
	        hex[index++] = HEX_CHAR_TABLE[v >>> 4];
	        hex[index++] = HEX_CHAR_TABLE[v & 0xF];
	    }
		
	    String result = "";
	    try {
	    	result = new String(hex, "ASCII");
	    } catch (UnsupportedEncodingException e) {
	    	e.printStackTrace();
	    }
		return result;
	}

	/**
	 * Tries units from T down to K and uses the first whose size does not exceed the magnitude,
	 * rounding to decPlaces digits; 1234567 with decPlaces 1 gives round(12.34567)/10 = 1.2, hence
	 * "1.2M".
	 */
	public static String abbrNum(double number, double decPlaces) {
	    String numStr = "";
	
	    // scale factor for the requested number of decimal places
	    double pow = Math.pow(10, decPlaces);
	
	    String[] abbrev = { "K", "M", "B", "T" };
	
	    if (number < 0) {
	        number *= -1;
	        numStr += "-";
	    }
	
	    for (int i = abbrev.length - 1; i >= 0; i--) {
	
	        double size = Math.pow(10, (i + 1) * 3);
	        
	        System.out.println("size: "+size+" Number: "+number);
	
	        if (size <= number) {
	            number = Math.round(number * pow / size) / pow;
	
	            // a value that rounds up to 1000 moves on to the next unit
	             if(number == 1000 && i < abbrev.length-1){
	
	                 number = 1;
	             
	                 i++;
	             
	             }
	
	            numStr += (number);
	
	            numStr += (abbrev[i]);
	
	            break;
	        }
	
	    }
	
	    // no abbreviation applied: write the plain number
	    if (numStr.length() == 1 && numStr.startsWith("-")) {
	        // Values below 1000 are written with six decimals, so 12.5 gives "12.500000", trimmed
	        // below to "12.5".
	        numStr += String.format(Locale.US, "%f", number);
	    } else if (numStr.length() == 0) {
	        numStr += String.format(Locale.US, "%f", number);
	    }
	    
	    // strip trailing zeros and a dangling decimal point, keeping the unit letter
	    if (numStr.contains(".")) {
	    	// Turns "100.000000" into "100" and "1.0M" into "1M"; the dot check matters because
	    	// without a dot the pattern would also eat integer zeros, turning "100" into "1".
	    	numStr = numStr.replaceAll("\\.?0*([KMBT]?)$", "$1");
	    }
	
	    return numStr;
	}
	
}
