/*
 * Static helpers that turn raw numbers into display text (durations, file sizes, distances), hash
 * and AES-encrypt strings, and copy text to the clipboard. The AES methods share one scheme: a
 * text key squeezed to 16 characters by createKey, a fixed IV taken from the HEX constant's bytes,
 * CBC with PKCS5 padding, and ciphertext carried as uppercase hex via the two hex converters. As a
 * result, encode and decode are inverses for the same key, and open1 and open2 are decode with a
 * built-in key and ciphertext.
 */
package com.ixsaza.app.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import com.ixsaza.app.R;

import java.security.MessageDigest;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TextUtil {
	
	/**
	 * Formats milliseconds as H:MM:SS, dropping the hour field when it is zero. For example,
	 * 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so the result is "1:02:05". An input
	 * of 65000 gives "01:05".
	 */
	public static String getReadableDuration(long duration) {
		
		final long durationInSecond = duration / 1000;
		
		final long hours = durationInSecond / 3600;
		
		final long minutes = (durationInSecond - hours * 3600) / 60;
		
		final long seconds = durationInSecond - (hours * 3600 + minutes * 60);
		
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds) :
			String.format("%02d:%02d", minutes, seconds);
	}
	
	/**
	 * Formats milliseconds as M:SS with no hour field, so minutes grow past 59. For example,
	 * 125000 ms gives "2:05" and 3725000 ms gives "62:05".
	 */
	public static String getReadableSpeakDuration(long duration) {
		final long durationInSecond = duration / 1000;
		
		final long minutes = durationInSecond / 60;
		
		final long seconds = durationInSecond - (minutes * 60);
		
		return String.format("%d:%02d", minutes, seconds);
	}
	
	/**
	 * Picks the largest unit whose value is at most 1024 and formats it with at most one decimal
	 * place. For example, 1536 bytes gives 1.5 and "1.5 KB", while 3145728 bytes gives 3072 KB,
	 * which is above 1024, so it is divided again to "3 MB".
	 */
	public static String getReadableFileSize(long size) {
		DecimalFormat dec = new DecimalFormat("###.#");
		StringBuilder sb = new StringBuilder();
		
		float fileSize = size / 1024f;
		if (size <= 1024) {
			sb.append(" KB");
		} else {
			if (fileSize <= 1024) {
				sb.append(" KB");
			} else {
				fileSize = fileSize / 1024;
				if (fileSize <= 1024) {
					sb.append(" MB");
				} else {
					fileSize = fileSize / 1024;
					sb.append(" GB");
				}
			}
		}
		// The number is prepended to the unit suffix that was chosen above.
		return sb.insert(0, dec.format(fileSize)).toString();
	}
	
	/**
	 * Buckets a distance in metres into "within N" labels, in 100 m steps up to 1 km and 500 m
	 * steps up to 5 km. Anything above 5000 is shown as kilometres with one decimal, for example
	 * 7340 becomes "7.3公里".
	 */
	public static String getReadableDistance(double distance) {
		
		String dis = "";
		
		if (distance <= 100) {
			dis = "100米以内";
		} else if (distance > 100 && distance <= 200) {			
			dis = "200米以内";
		} else if (distance > 200 && distance <= 300) {
			dis = "300米以内";
		} else if (distance > 300 && distance <= 400) {
			dis = "400米以内";
		} else if (distance > 400 && distance <= 500) {
			dis = "500米以内";
		} else if (distance > 500 && distance <= 600) {
			dis = "600米以内";
		} else if (distance > 600 && distance <= 700) {
			dis = "700米以内";
		} else if (distance > 700 && distance <= 800) {
			dis = "800米以内";
		} else if (distance > 800 && distance <= 900) {
			dis = "900米以内";
		} else if (distance > 900 && distance <= 1000) {
			dis = "1公里以内";
		} else if (distance > 1000 && distance <= 1500) {
			dis = "1.5公里以内";
		} else if (distance > 1500 && distance <= 2000) {
			dis = "2公里以内";
		} else if (distance > 2000 && distance <= 2500) {
			dis = "2.5公里以内";
		} else if (distance > 2500 && distance <= 3000) {
			dis = "3公里以内";
		} else if (distance > 3000 && distance <= 3500) {
			dis = "3.5公里以内";
		} else if (distance > 3500 && distance <= 4000) {
			dis = "4公里以内";
		} else if (distance > 4000 && distance <= 4500) {
			dis = "4.5公里以内";
		} else if (distance > 4500 && distance <= 5000) {
			dis = "5公里以内";
		} else {
            // String.format uses the default locale here, so the decimal separator can differ
            // between devices.
            dis = String.format("%.1f公里", distance / 1000);
        }
		
		return dis;
	}
	
	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset. Any failure yields an empty string.
	 */
	public static String md5(String str) {
		String md5 = "";
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("md5");
			messageDigest.update(str.getBytes());
			byte[] bytes = messageDigest.digest();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < bytes.length; ++i) {
				sb.append(String.format("%02X", bytes[i]));
			}
			
			md5 = sb.toString().toLowerCase();
		} catch (Exception e) {
		}
		
		return md5;
	}
	
	/**
	 * Decrypts a built-in hex ciphertext with a built-in key. Only the key's first 16 characters
	 * are used, because createKey truncates it.
	 */
	public static String open1() throws Exception{
		byte[] bs = TextUtil.parseHexStr2Byte("6A069EBB5CEF8A83974A303DCA443627F51625A55F8E06A6D646FC1FBD51A23D");
		IvParameterSpec ivSpec = new IvParameterSpec("0123456789ABCDEF".getBytes());
		SecretKeySpec secretKeySpec = TextUtil.createKey("02078AF02C48F3757BFEFD61355060EBAF1E31B41464D11E44D69D57B6EF227E");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
		String str = new String(cipher.doFinal(bs),"UTF-8");
		return str;
	}
	
	/**
	 * Same decryption as open1, using the same key but a different built-in ciphertext.
	 */
	public static String open2() throws Exception{
		byte[] bs = TextUtil.parseHexStr2Byte("6BB8FA4FBB43525E29BF4563611CAECB785279A9284B80E6E05F0FF6BFB3B730");
		IvParameterSpec ivSpec = new IvParameterSpec("0123456789ABCDEF".getBytes());
		SecretKeySpec secretKeySpec = TextUtil.createKey("02078AF02C48F3757BFEFD61355060EBAF1E31B41464D11E44D69D57B6EF227E");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
		String str = new String(cipher.doFinal(bs),"UTF-8");
		return str;
	}
	
	/**
	 * Expects the uppercase or lowercase hex produced by encode under the same key. Wrong keys or
	 * corrupted input surface as exceptions from doFinal.
	 */
	public static String decode(String key, String ciphertext) throws Exception {
		
		byte[] bs = TextUtil.parseHexStr2Byte(ciphertext);
		IvParameterSpec ivSpec = new IvParameterSpec(HEX.getBytes());
		
		SecretKeySpec secretKeySpec = TextUtil.createKey(key);
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
		
		return new String(cipher.doFinal(bs),"UTF-8");
	}
	
	/**
	 * The UTF-8 bytes of the cleartext are encrypted and returned as uppercase hex, two characters
	 * per byte.
	 */
	public static String encode(String key, String cleartext) throws Exception {
		
		SecretKeySpec secretKeySpec = TextUtil.createKey(key);
		IvParameterSpec ivSpec = new IvParameterSpec(HEX.getBytes());
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
		
		String result = TextUtil.parseByte2HexStr(cipher.doFinal(cleartext.getBytes("UTF-8")));
		
		return result;
	}
	
	/**
	 * Its 16 ASCII characters double as the 16-byte IV for encode and decode.
	 */
	private static final String HEX = "0123456789ABCDEF";
	
	// Pads the key with '0' or truncates it to exactly 16 characters (AES-128).
	private static SecretKeySpec createKey(String key) {
		byte[] data = null;
		if (key == null) {
			key = "";
		}
		// A null key becomes sixteen '0' characters. Only an ASCII key yields exactly 16 bytes,
		// because multibyte UTF-8 characters lengthen the key.
		StringBuffer sb = new StringBuffer(16);
		sb.append(key);
		while (sb.length() < 16) {
			sb.append("0");
		}
		if (sb.length() > 16) {
			sb.setLength(16);
		}
		
		try {
			data = sb.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return new SecretKeySpec(data, "AES");
	}
	
	/**
	 * Each byte is masked to 0–255 and zero-padded to two digits, so 0x0A becomes "0A".
	 */
	private static String parseByte2HexStr(byte buf[]) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < buf.length; i++) {
			String hex = Integer.toHexString(buf[i] & 0xFF);
			if(hex.length() == 1) {
				sb.append("0");
			}
			sb.append(hex);
		}
		return sb.toString().toUpperCase();
	}
	
	/**
	 * Reads two characters per byte, so an odd trailing character is ignored. Null or empty input
	 * returns null.
	 */
	private static byte[] parseHexStr2Byte(String hexStr) {
		if(hexStr == null || hexStr.length() ==0) {
			return null;
		}
		
		byte[] result = new byte[hexStr.length()/2];
		for(int i = 0; i < result.length; i++) {
			int high = Integer.parseInt(hexStr.substring(i*2, i*2+2), 16);
			result[i] = (byte)(high & 0xff);
		}
		
		return result;
	}

	/**
	 * Uses the older text clipboard below API 11 and a labelled plain-text ClipData from API 11
	 * on. Returns false if anything throws.
	 */
	@SuppressLint("NewApi")
	public static boolean copyToClipboard(Context context, String text) {
		boolean success = false;
		try {
			if (Build.VERSION.SDK_INT < 11) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(context.getResources().getString(R.string.message), text);
				clipboard.setPrimaryClip(clip);
			}
			success = true;
		} catch (Exception e) {
		}
		
		return success;
	}
	
}
