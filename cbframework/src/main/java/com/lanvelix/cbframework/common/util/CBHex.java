/*
 * Converts byte arrays to upper-case hex text with two digits per byte and converts such text
 * back, throwing a parameter exception when either input is null.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;

import java.util.Locale;

/**
 * HEX字符串与byte[]之间进行转换
 */
public class CBHex {

    /**
     * 把 byte[] 转为 String
     * @param bytes
     * @return
     * @throws CBInvalidParameterException 
     */
	public static String encode( byte[] bytes ) throws CBInvalidParameterException {
        if( bytes == null ){
        	throw new CBInvalidParameterException("MPCM014");
        }
        StringBuilder sb = new StringBuilder();
        for( int i = 0; i < bytes.length; i++ ){
            // Masking with 0xff maps a negative byte to 0..255, so -1 gives "ff" rather than a
            // sign-extended value; a single digit such as 5 is padded to "05" below.
            String hexByte = Integer.toHexString( 0xff & bytes[i] );
            if( hexByte.length() == 1 ){
                sb.append( "0" );
            }
            sb.append( hexByte );
        }
        return sb.toString().toUpperCase(Locale.CHINA);
    }

    /**
     * 把 String 转为 byte[]
     * @param hex
     * @return
     * @throws CBInvalidParameterException
     */
	public static byte[] decode( String hex ) throws CBInvalidParameterException {
		if( hex == null ){
			throw new CBInvalidParameterException("MPCM015");
		}
		int length = hex.length();
		if( length % 2 != 0 ){
			// Odd-length input is padded on the left, so "ABC" decodes to 0x0A, 0xBC; a pair that
			// is not hex makes parseInt throw.
			hex = "0" + hex;
			length++;
        }
		byte[] result = new byte[length / 2];
		for( int j = 0; j < result.length; j++ ){
			String pair = hex.substring( j * 2, j * 2 + 2 );
			result[j] = ( byte )Integer.parseInt( pair, 16 );
        }
		return result;
    }
}
