package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;

import java.util.Locale;

/**
 * HEX字符串与byte[]之间进行转换
 */
public class CBHex {

    /**
     * 把 byte[] 转为 String
     * @param abyte0
     * @return
     * @throws CBInvalidParameterException 
     */
	public static String encode( byte[] abyte0 ) throws CBInvalidParameterException {
        if( abyte0 == null ){
        	throw new CBInvalidParameterException("MPCM014");
        }
        StringBuilder stringbuilder = new StringBuilder();
        for( int i = 0; i < abyte0.length; i++ ){
            // Masking with 0xff maps a negative byte into 0..255, so -1 becomes "ff" and not
            // "ffffffff".
            String s = Integer.toHexString( 0xff & abyte0[i] );
            // A leading zero keeps every byte at two characters; 10 gives "0a", not "a".
            if( s.length() == 1 ){
                stringbuilder.append( "0" );
            }
            stringbuilder.append( s );
        }
        return stringbuilder.toString().toUpperCase(Locale.CHINA);
    }

    /**
     * 把 String 转为 byte[]
     * @param s
     * @return
     * @throws CBInvalidParameterException
     */
	public static byte[] decode( String s ) throws CBInvalidParameterException {
		if( s == null ){
			throw new CBInvalidParameterException("MPCM015");
		}
		int i = s.length();
		// Odd-length input is padded on the left, so "abc" decodes as "0abc" into two bytes.
		if( i % 2 != 0 ){
			s = "0" + s;
			i++;
        }
		byte[] abyte0 = new byte[i / 2];
		for( int j = 0; j < abyte0.length; j++ ){
			String s1 = s.substring( j * 2, j * 2 + 2 );
			// The parsed value 0..255 is narrowed to a byte, so "ff" gives -1.
			abyte0[j] = ( byte )Integer.parseInt( s1, 16 );
        }
		return abyte0;
    }
}
