package com.altarel.util;

import android.telephony.PhoneNumberUtils;

/**
 * Phone number pieces for IMPUtil.formatPhoneNumber: whether a number carries a country code,
 * completing a local number from the user's own (its leading digits stand for the area), and
 * adding the country code of an ISO country.
 */
public class StringIds {

	public static boolean hasCountryCode(String number) {
		return number.trim().startsWith("+");
	}

	/** input, with as many leading digits of userNumber as it lacks to be as long as userNumber. */
	public static String completeNumber(String userNumber, String country, String input) {
		String digits = PhoneNumberUtils.stripSeparators(input);
		if (digits.startsWith("0") || digits.length() >= userNumber.length()) {
			return digits;
		}
		return userNumber.substring(0, userNumber.length() - digits.length()) + digits;
	}

	public static String addCountryCode(String country, String number) {
		String e164 = PhoneNumberUtils.formatNumberToE164(number, country.toUpperCase());
		return e164 != null ? e164 : number;
	}
}
