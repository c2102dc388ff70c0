/*
 * Computes SM3 digests of strings, byte arrays or streams. String and stream inputs are encoded as
 * UTF-8 and passed to getHashByBytes, the only method that calls Digest.sm3. Null input raises
 * CBInvalidParameterException, while digest failures print a trace and return null instead of
 * throwing.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBIOException;
import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;
import com.lsy.baselib.crypto.algorithm.Digest;
import com.lsy.baselib.crypto.exception.DigestException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * SM3摘要计算工具类
 */
public class CBSM3
{
    private static final int READBUF_SIZE = 1024;

    public static byte[] getHashByString (String str) throws CBInvalidParameterException
    {
        if (str==null) 
        {
            throw new CBInvalidParameterException("MPCM005");  
        }
        
        try
        {
            return getHashByBytes(str.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Callers get null here, not an exception, so they must check the result.
            return null;
        }
    }
    
    /**
     * Synchronized on the class, so concurrent hashing calls run one at a time.
     */
    public static synchronized byte[] getHashByBytes (byte[] data) throws CBInvalidParameterException
    {
        if (data==null) 
        {
            throw new CBInvalidParameterException("MPCM005");  
        }
        try
        {
            return Digest.sm3(data);
        }
        catch (DigestException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] getHashByInputStream (InputStream in) throws CBInvalidParameterException,CBIOException
    {
        if (in==null) 
        {
            throw new CBInvalidParameterException("MPCM012");  
        }
        
        // 逐行读取全部内容(不含换行符)后计算摘要
        StringBuffer buffer = new StringBuffer();
        BufferedReader bufReader = null;
        InputStreamReader inputReader = null;
        inputReader = new InputStreamReader(in, Charset.forName("UTF-8"));
        bufReader = new BufferedReader(inputReader);
        String line = "";
        try
        {
            // readLine drops the line terminators, so "a\nb" and "ab" give the same digest.
            while ((line = bufReader.readLine()) != null)
            {
                buffer.append(line);
            }
        }
        catch (IOException e)
        {
            // A read failure becomes CBIOException; the finally block still closes both readers.
            throw new CBIOException(e, "MPCM013");
        }
        finally
        {
            CBStreamOperator.close(bufReader);
            CBStreamOperator.close(inputReader);
        }
        // The joined text is re-encoded as UTF-8 by getHashByString.
        return getHashByString(buffer.toString());
    }
}
