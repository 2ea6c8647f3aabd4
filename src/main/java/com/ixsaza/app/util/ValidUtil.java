/*
 * Validates user-entered fields such as phone number, verification code, email, password, nickname
 * and upload metadata. Each method returns null when the input is acceptable, or otherwise the
 * localized error message for the first rule it breaks, with the blank check always coming first.
 * Length limits for free text use calculateLength, where ASCII counts as half a character.
 * Arguments must be non-null, since length() is called on each.
 */
package com.ixsaza.app.util;

import android.content.Context;
import android.os.Environment;

import com.ixsaza.app.R;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidUtil {

	/**
	 * matches() requires the whole string to fit, so the value must be exactly 11 digits starting
	 * with 1.
	 */
	public static String isPhoneNumberValid(Context context, String phoneNumber) {
		Pattern pattern = java.util.regex.Pattern
				.compile("1[1|2|3|4|5|6|7|8|9][0-9]{9}");
		Matcher matcher = pattern.matcher(phoneNumber);

		return phoneNumber.length() == 0 ? context
				.getString(R.string.phone_number_blank)
				: !matcher.matches() ? context
						.getString(R.string.phone_number_invalid) : null;
	}

	/**
	 * Accepts exactly six digits.
	 */
	public static String isVerifyCodeValid(Context context, String verifyCode) {
		Pattern pattern = java.util.regex.Pattern.compile("[0-9]{6}");
		Matcher matcher = pattern.matcher(verifyCode);

		return verifyCode.length() == 0 ? context
				.getString(R.string.verify_code_blank) : !matcher.matches() ? context
				.getString(R.string.verify_code_invalid) : null;
	}
	
	/**
	 * Accepts 5 to 16 digits with no leading zero.
	 */
	public static String isQQValid(Context context, String qq) {
		Pattern pattern = java.util.regex.Pattern.compile("[1-9][0-9]{4,15}");
		Matcher matcher = pattern.matcher(qq);

		return qq.length() == 0 ? context
				.getString(R.string.verify_qq_blank) : !matcher.matches() ? context
				.getString(R.string.verify_qq_invalid) : null;
	}
	
	public static String isEmailAddressValid(Context context, String emailAddress) {
		Pattern pattern = java.util.regex.Pattern
				.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		Matcher matcher = pattern.matcher(emailAddress);

		return emailAddress.length() == 0 ? context
				.getString(R.string.email_address_blank) : !matcher.matches() ? context
				.getString(R.string.email_address_invalid) : null;
	}
	
	/**
	 * The weighted length must lie between 2 and 16, so "a" (0.5, rounded to 1) fails and "ab"
	 * passes.
	 */
	public static String isNicknameValid(Context context, String nickname) {
		long length = calculateLength(nickname);
		return nickname.length() == 0 ? context
				.getString(R.string.nickname_blank) : (length < 2 || length > 16) ? context
				.getString(R.string.nickname_too_long) : null;
	}
	
	/**
	 * Raw character count must be 6–24 before the character set is checked. The pattern allows
	 * only letters, digits and ~!@#%&_.
	 */
	public static String isPasswordValid(Context context, String password) {
		Pattern pattern = java.util.regex.Pattern
				.compile("[A-Za-z0-9\\~\\!\\@\\#\\%\\&\\_]*");
		Matcher matcher = pattern.matcher(password);

		return password.length() == 0 ? context
				.getString(R.string.password_blank) : (password.length() < 6 || password.length() > 24) ? context
				.getString(R.string.password_length) : !matcher.matches() ? context
				.getString(R.string.password_invalid) : null;
	}
	
	public static String isShareCommentValid(Context context, String comment) {
		long length = calculateLength(comment);
		return comment.length() == 0 ? context
				.getString(R.string.share_comment_blank) : length > 70 ? context
				.getString(R.string.share_comment_too_long) : null;
	}
	
	/**
	 * Checks blankness and then a weighted length of at most 24 before touching storage.
	 */
	public static String isFileNameValid(Context context, String fileName) {
		if (fileName.length() == 0) {
			return context.getString(R.string.file_name_blank);
		}
		
		long length = calculateLength(fileName);
		if (length > 24) {
			return context.getString(R.string.file_name_too_long);
		}
		
		// Probe the name by creating and deleting a file on external storage
		String str = Environment.getExternalStorageDirectory() + "/" + fileName + ".txt";
		
		try {
			File file = new File(str);
			// A name that already exists on storage is accepted without creating anything.
			if (file.exists()) {
				return null;
			}
			// A new file is created and then deleted, so a successful check leaves no trace. A
			// failed create or any exception counts as invalid.
			if (file.createNewFile()) {
				if (file.exists()) {
					file.delete();
				} else {
					return context.getString(R.string.file_name_invalid);
				}
			} else {
				return context.getString(R.string.file_name_invalid);
			}
		} catch (Exception e) {
			return context.getString(R.string.file_name_invalid);
		}
		
		return null;
	}
	
	public static String isUploadVideoTitleValid(Context context, String title) {
		long length = calculateLength(title);
		return title.length() == 0 ? context
				.getString(R.string.upload_video_title_blank) : length > 30 ? context
				.getString(R.string.upload_video_title_too_long) : null;
	}
	
	public static String isUploadVideoDescriptionValid(Context context, String title) {
		long length = calculateLength(title);
		return title.length() == 0 ? context
				.getString(R.string.upload_video_description_blank) : length > 140 ? context
				.getString(R.string.upload_video_description_too_long) : null;
	}
	
	public static String isUploadVideoTagsValid(Context context, String tags) {
		if (tags.length() == 0) {
			return context.getString(R.string.upload_video_tags_blank);
		}
		
		// Splits on ASCII or full-width commas. Because split drops trailing empty strings, "a,b,"
		// passes as two tags, while "a,,b" fails on the empty middle tag.
		String[] splits = tags.split("[,，]");
		
		if (splits.length > 5) {
			return context.getString(R.string.upload_video_tags_too_more);
		}
		
		for (int i = 0; i < splits.length; ++i) {
			String tag = splits[i];
			if (tag.length() == 0) {
				return context.getString(R.string.upload_video_tag_blank);
			}
			
			long length = calculateLength(tag);
			if (length > 7) {
				return context.getString(R.string.upload_video_tag_too_long);
			}
		}
		
		return null;
	}

	// ASCII characters count as half, all others as one; result is rounded
	public static long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}
}
