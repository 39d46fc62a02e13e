/*
 * Makes a short device id and turns strings into hex-encoded AES ciphertext and back. encrypt
 * hashes a seed string with MD5 into a 16-byte key, encrypts the text's bytes with the provider's
 * default AES transformation and hex-encodes the result. decrypt reverses each step with the same
 * seed. AdManager uses this pair to store ids in files.
 */
package com.ralrodex.admanager;

import android.content.Context;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {
	
	/**
	 *  Generate unique device ID. 
	 * @param context App Context
	 * @return  Unique device ID
	 */
	public static String getDeviceId(Context context) {
		
		String deviceId = null;
		  
	    // Uses the Android id when present and otherwise a random 130-bit number in decimal. Only
	    // the first six characters are kept, upper-cased, so "a1b2c3d4" becomes "A1B2C3".
	    String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		  
		 if (android_id == null) {
			 android_id = "";
		 }
		 
		 SecureRandom random = new SecureRandom();
		 
		   // Fall back to a random id when no Android id is available
		   if (android_id.equals(""))
		   {
		        android_id =  new BigInteger(130, random).toString();
		    }
		   
			   deviceId = android_id;

		   if (deviceId.length() > 6){
			   deviceId = deviceId.substring(0, 6);
		   }
		   
		   deviceId = deviceId.toUpperCase();
		   
			return deviceId;
	}
	
    
  
    public static String encrypt(String seed, String cleartext)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // getBytes uses the platform default charset, and decrypt rebuilds the text with the same
        // default.
        byte[] rawKey = md5Key(seed.getBytes());
        byte[] result = encryptAes(rawKey, cleartext.getBytes());
        return toHex(result);
    }


	public static String toHex(byte[] buf) {
  		String result = "";
        if (buf != null) {

            // Two hex characters per byte; a null array gives an empty string.
            StringBuffer result2 = new StringBuffer(2 * buf.length);
            for (int i = 0; i < buf.length; i++) {
            	appendHexByte(result2, buf[i]);
            }
            result = result2.toString();
        }
        return result;
        
  	}
    
    
	
    private final static String HEX = "0123456789ABCDEF";
    private static void appendHexByte(StringBuffer result, byte b) {
         
         // The 0x0f mask after the shift keeps negative bytes correct, so byte -1 (0xFF) gives
         // "FF".
         result.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    public static byte[] fromHex(String hexString) {
    	// Expects an even-length hex string: a trailing odd character is ignored, and a non-hex
    	// pair throws NumberFormatException. "FF" parses as 255, which byteValue folds to -1.
    	byte[] result = new byte[hexString.length() / 2];
    	for (int i = 0; i < result.length; i++) {
    		    int offset = i * 2;
    		    result[i] = Integer.valueOf(hexString.substring(offset, offset + 2),
    		            16).byteValue();
    	}
    	return result;
    }
    
	
	  private static byte[] encryptAes(byte[] raw, byte[] clear)
	            throws InvalidKeyException, NoSuchAlgorithmException,
	            BadPaddingException, IllegalBlockSizeException,
	            NoSuchPaddingException {
	        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	        // Requesting plain "AES" uses the provider's default mode and padding; decryptAes
	        // requests the same name, so the two stay in step.
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
	        byte[] encrypted = cipher.doFinal(clear);
	        return encrypted;
	    }

	  
	    public static String decrypt(String seed, String encrypted)
	            throws InvalidKeyException, NoSuchAlgorithmException,
	            BadPaddingException, IllegalBlockSizeException,
	            NoSuchPaddingException {
	        byte[] rawKey = md5Key(seed.getBytes());
	        byte[] bytez = fromHex(encrypted);
	        byte[] enc = decryptAes(rawKey, bytez);
	        String result = new String(enc);
	        return result;
	    }
	  
	private static byte[] md5Key(byte[] k) throws NoSuchAlgorithmException{
	   	     // An MD5 digest is always 16 bytes, which gives an AES-128 key for a seed of any
	   	     // length.
	   	     MessageDigest md5 = MessageDigest.getInstance("MD5");
	   	     byte[] md5key = md5.digest(k);
	   	     SecretKeySpec skeySpec = new SecretKeySpec(md5key, "AES");
		     byte[] raw = skeySpec.getEncoded();
		     return raw;
		 
	}
	
	private static byte[] decryptAes(byte[] raw, byte[] encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }
}
