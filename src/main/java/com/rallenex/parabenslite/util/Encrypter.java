/*
 * Reverses the password, raises each char by 10 and prepends a fixed marker; decryptPass strips
 * the marker and undoes both steps. For example, "ab" reverses to "ba" and shifts to "lk", and
 * decrypting reverses that back to "ab". Text without the marker is returned unchanged.
 */
package com.rallenex.parabenslite.util;

public class Encrypter {
	
	public static String encryptPass(String pass)
	{
		StringBuilder sb = new StringBuilder(pass);
		sb.reverse();
		String reversedPass = sb.toString();
		
		char[] charPass = reversedPass.toCharArray();
		for(int i = 0; i < charPass.length; i++)
			charPass[i] += 10;
		String encryptedPass = new String(charPass);
		
		return "зo[jh^fogh~sdfjsduз[yr"+encryptedPass;
	}
	public static String decryptPass(String encryptedPass)
	{
		String pass=encryptedPass;
		if(encryptedPass.contains("зo[jh^fogh~sdfjsduз[yr"))
		{
			encryptedPass=encryptedPass.substring("зo[jh^fogh~sdfjsduз[yr".length(), encryptedPass.length());
	
			StringBuilder sb = new StringBuilder(encryptedPass);
			sb.reverse();
			String reversedPass = sb.toString();
			char[] charPass = reversedPass.toCharArray();
	
			for(int i = 0; i < charPass.length; i++)
				charPass[i] -= 10;
			pass = new String(charPass);
		}
		return pass;
	}
}
