package com.dralato.talkcat.utils.dralato;

import java.security.SecureRandom;

public class Util {
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Six random digits: the registration SMS code and a new account's password. */
	public static String genRandomCode() {
		return String.valueOf(100000 + RANDOM.nextInt(900000));
	}
}
