/*
 * Helpers for request signing: a random 32-character nonce drawn from SecureRandom, MD5 and
 * HMAC-SHA256 digests of UTF-8 text rendered as uppercase hex, and the current Unix time in
 * seconds or milliseconds.
 */
package com.daldavel.module.inapp.lebi.wechat;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WXPayUtil {
	
    public static String generateNonceStr() {
        // Each of the 32 characters is picked independently from the 62 symbols, so the result is
        // always 32 letters or digits.
        char[] nonceChars = new char[32];
        for (int index = 0; index < nonceChars.length; ++index) {
            nonceChars[index] = SYMBOLS.charAt(RANDOM.nextInt(SYMBOLS.length()));
        }
        return new String(nonceChars);
    }
    
    public static String MD5(String data) throws Exception { 
	    java.security.MessageDigest md = MessageDigest.getInstance("MD5"); 
	    byte[] array = md.digest(data.getBytes("UTF-8")); 
	    StringBuilder sb = new StringBuilder(); 
	    for (byte item : array) { 
	       // OR-ing with 0x100 forces three hex digits so a leading zero survives: byte 0x0A
	       // becomes "10a", and substring(1,3) keeps "0a". The 16-byte digest gives 32 characters.
	       sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1,3)); 
	    } 
	    return sb.toString().toUpperCase(); 
    } 
    
    public static String HMACSHA256(String data, String key) throws Exception  
    {  
        Mac sha256_HMAC = Mac.getInstance("HmacSHA256");  
        SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");  
        sha256_HMAC.init(secret_key);  
  
        byte[] array = sha256_HMAC.doFinal(data.getBytes("UTF-8"));  
  
        StringBuilder sb = new StringBuilder();  
        for (byte item : array)  
        {  
            // Uses the same hex rendering as MD5, so the 32-byte MAC becomes 64 uppercase hex
            // characters.
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));  
        }  
        return sb.toString().toUpperCase();  
    }
    
    private static final Random RANDOM = new SecureRandom();
    private static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    
    public static long getCurrentTimestamp() {
        // Integer division truncates, so 5999 ms gives 5 seconds.
        return System.currentTimeMillis() / 1000;
    }

    public static long getCurrentTimestampMs() {
        return System.currentTimeMillis();
    }
}
