/*
 * Derives a key of a requested length by XORing, byte by byte, a hash of the key name, a hash of
 * the length written in decimal, and the license bytes; whenever one of these streams runs out, it
 * is replaced by a hash of itself.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.log.CBLogger;

public class CBLicenseUtil {
    /**
     * 由证书数据与密钥名派生密钥<br/>
     * keyName 可以 "|长度" 结尾指定密钥长度，默认24字节
     * @param license 作为派生密钥的License参数
     * @param keyName 密钥名
     * @return 返回派生的密钥，出错时返回null
     */
    public static byte[] getKey(byte[] license, String keyName){
        try{
            int len= 24;
            // "pin|16" gives len 16 and name "pin"; for "pin|x" parsing fails and is logged, len
            // stays 24, and the name is kept as "pin|x".
            int index= keyName.lastIndexOf("|");
            if(index!=-1){
                try {
                    len= Integer.parseInt(keyName.substring(index+1));
                    keyName= keyName.substring(0,index);
                }catch(Exception e){
                    CBLogger.t(e);
                }
            }


            byte[] name= CBHash.getHashByString(2,keyName);
            byte[] mask= CBHash.getHashByString(2,len+"");
            byte[] data= license;
            byte[] ret= new byte[len];
            for(int i=0;i< len;){
                byte m= mask[i%mask.length];
                byte n= name[i%name.length];
                // An empty license makes i%data.length divide by zero, which throws an
                // ArithmeticException that the catch below does not handle.
                byte d= data[i%data.length];
                ret[i]= (byte)(m^n^d);
                i++;
                if(i%name.length==0){
                    name= CBHash.getHashByBytes(2,name);
                }
                if(i%mask.length==0){
                    mask= CBHash.getHashByBytes(2,mask);
                }
                if(i%data.length==0){
                    data= CBHash.getHashByBytes(2,data);
                }
            }
            return ret;
        }catch(CBException e){
            e.printStackTrace();
            return null;
        }
    }
}
