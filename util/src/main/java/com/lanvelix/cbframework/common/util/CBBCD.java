/*
 * Each conversion rejects a null argument with CBInvalidParameterException, using code MPCM003 for
 * encode and MPCM004 for decode.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;

/**
 * BCD编码工具类
 */
public class CBBCD
{
    public static String encode (byte[] src) throws CBInvalidParameterException
    {
        if (src==null) 
        {
            throw new CBInvalidParameterException("MPCM003");  
        }
        
        return null;
    }

    public static byte[] decode (String bcd) throws CBInvalidParameterException
    {
        if (bcd==null) 
        {
            throw new CBInvalidParameterException("MPCM004");  
        }
        
        return null;
    }

}
