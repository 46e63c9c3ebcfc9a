/*
 * Turns text into a hex string and back, using a keyword-seeded linear congruential generator
 * whose output bytes are XORed with each character. Encryption derives a multiplier from the
 * keyword's digits and adds a random salt to the seed. It then emits hex digits per character and
 * appends the salt as eight hex digits. Decryption rebuilds the same generator state from the
 * keyword and that trailing salt, then reverses the XOR. The Alt pair samples different digit
 * positions for the multiplier, so output from encrypt must go to decrypt and output from
 * encryptAlt to decryptAlt.
 */
package unnamed;

import java.math.BigInteger;

public class StringCipher {
	public static String encrypt(String keyWord, String SourceString) {
		String TempKeyString = "";
		// Concatenates each character's decimal code: keyword "ab" gives "9798".
		for (int i = 0; i < keyWord.length(); i++) {
			TempKeyString = TempKeyString + Integer.toString(keyWord.charAt(i));
		}
		// Five digits are sampled at 0, step, 2·step and onward. For "9798" the step is
		// floor(4/5)=0, so index 0 is read five times and the multiplier is 99999. An empty
		// keyword leaves the sample empty, and Integer.parseInt then throws.
		int sampleStep = (int) Math.floor(TempKeyString.length() / 5.0);
		String StringSample = "";
		for (int i = 0; i < 5; i++) {
			if (sampleStep * i < TempKeyString.length()) {
				StringSample += TempKeyString.charAt(sampleStep * i);
			}
		}
		long multiplier = Integer.parseInt(StringSample);
		// ceil(n/2), so a 3-character keyword gives 2.
		long increment = (long) Math.ceil(keyWord.length() / 2f);
		// 2^31-1 bounds every generator state. The multiplier (at most 99999) times a folded seed
		// (at most ten digits) stays well inside a long.
		long modulus = (long) (Math.pow(2, 31) - 1);
		if (multiplier < 2) {
			return null;
		}
		// The salt lies in 0..99999999, so its hex form has at most seven digits and always fits
		// the eight-digit trailer written below.
		long salt = Math.round(Math.random() * 1000000000) % 100000000L;
		TempKeyString += Long.toString(salt);
		// Folds the seed to at most ten digits by adding the first ten digits to the rest.
		// Example: "9798" plus salt "12345678" is "979812345678", which becomes 9798123456+78 =
		// 9798123534.
		while (TempKeyString.length() > 10) {
			TempKeyString = new BigInteger(TempKeyString.substring(0, 10)).add(
					new BigInteger(TempKeyString.substring(10, TempKeyString.length()))).toString();
		}
		TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);
		StringBuilder res = new StringBuilder();
		for (int cid = 0; cid < SourceString.length(); cid++) {
			char CipherIndex =
					(char) (SourceString.charAt(cid) ^ ((int) Math.floor(Long.parseLong(TempKeyString) / (double) modulus * 255)));
			// Values under 16 get a leading zero so that a small code still takes two hex digits,
			// which decrypt reads in fixed pairs.
			if (CipherIndex < 16) {
				res.append("0").append(Integer.toString(CipherIndex, 16));
			} else {
				res.append(Integer.toString(CipherIndex, 16));
			}
			TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);
		}
		String saltString = Long.toString(salt, 16);
		while (saltString.length() < 8) {
			saltString = "0" + saltString;
		}
		res.append(saltString);
		return res.toString();
	}

	public static String decrypt(String keyWord, String SourceString) {
		String TempKeyString = "";
		for (int i = 0; i < keyWord.length(); i++) {
			TempKeyString = TempKeyString + Integer.toString(keyWord.charAt(i));
		}
		int sampleStep = (int) Math.floor(TempKeyString.length() / 5.0);
		String StringSample = "";
		for (int i = 0; i < 5; i++) {
			if (sampleStep * i < TempKeyString.length()) {
				StringSample += TempKeyString.charAt(sampleStep * i);
			}
		}
		long multiplier = Integer.parseInt(StringSample);
		// Math.round rounds n/2 upward on .5, so it matches encrypt's ceil for every keyword
		// length.
		long increment = Math.round(keyWord.length() / 2f);
		long modulus = (long) (Math.pow(2, 31) - 1);
		// The last eight hex digits are the salt. Appended in decimal below, it reproduces exactly
		// the seed that encrypt folded.
		long salt = Long.parseLong(SourceString.substring(SourceString.length() - 8, SourceString.length()), 16);
		SourceString = SourceString.substring(0, SourceString.length() - 8);
		TempKeyString += salt;
		while (TempKeyString.length() > 10) {
			TempKeyString = new BigInteger(TempKeyString.substring(0, 10)).add(
					new BigInteger(TempKeyString.substring(10, TempKeyString.length()))).toString();
		}
		TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);

		StringBuilder res = new StringBuilder();
		// Reads the body two hex digits at a time and applies the same XOR byte, which undoes the
		// encryption.
		for (int cid = 0; cid < SourceString.length(); cid += 2) {
			char CipherIndex = (char) (Integer.parseInt(SourceString.substring(cid, cid + 2), 16)
					^ ((int) Math.floor(Long.parseLong(TempKeyString) / (double) modulus * 255)));
			res.append(CipherIndex);
			TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);
		}
		return res.toString();
	}

	public static String encryptAlt(String keyWord, String SourceString) {
		String TempKeyString = "";
		for (int i = 0; i < keyWord.length(); i++) {
			TempKeyString = TempKeyString + Integer.toString(keyWord.charAt(i));
		}
		int sampleStep = (int) Math.floor((double) TempKeyString.length() / 5);
		String StringSample = "";
		for (int i = 0; i < 5; i++) {
			// Samples positions step, 2·step and onward up to 5·step instead. Example: keyword
			// "abc" gives "979899" with step 1, so the digits come from indices 1..5, giving
			// "79899", where encrypt would use indices 0..4, giving "97989".
			StringSample += TempKeyString.charAt(sampleStep * (i + 1));
		}
		long multiplier = Integer.parseInt(StringSample);
		long increment = (long) Math.ceil(keyWord.length() / 2f);
		long modulus = (long) (Math.pow(2, 31) - 1);
		if (multiplier < 2) {
			return null;
		}
		long salt = Math.round(Math.random() * 1000000000) % 100000000L;
		TempKeyString += Long.toString(salt);
		while (TempKeyString.length() > 10) {
			TempKeyString = new BigInteger(TempKeyString.substring(0, 10)).add(
					new BigInteger(TempKeyString.substring(10, TempKeyString.length()))).toString();
		}
		TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);
		StringBuilder res = new StringBuilder();
		for (int cid = 0; cid < SourceString.length(); ++cid) {
			char CipherIndex =
					(char) (SourceString.charAt(cid) ^ ((int) Math.floor(Long.parseLong(TempKeyString) / (double) modulus * 255)));
			if (CipherIndex < 16) {
				res.append("0").append(Integer.toString(CipherIndex, 16));
			} else {
				res.append(Integer.toString(CipherIndex, 16));
			}
			TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);
		}
		String saltString = Long.toString(salt, 16);
		while (saltString.length() < 8) {
			saltString = "0" + saltString;
		}
		res.append(saltString);
		return res.toString();
	}

	public static String decryptAlt(String keyWord, String SourceString) {
		String TempKeyString = "";
		for (int i = 0; i < keyWord.length(); i++) {
			TempKeyString = TempKeyString + Integer.toString(keyWord.charAt(i));
		}
		int sampleStep = (int) Math.floor((double) TempKeyString.length() / 5);
		String StringSample = "";
		for (int i = 0; i < 5; i++) {
			// Must sample the same positions as encryptAlt; otherwise the multiplier and every
			// keystream byte differ.
			StringSample += TempKeyString.charAt(sampleStep * (i + 1));
		}
		long multiplier = Integer.parseInt(StringSample);
		long increment = Math.round(keyWord.length() / 2f);
		long modulus = (long) (Math.pow(2, 31) - 1);
		long salt = Long.parseLong(SourceString.substring(SourceString.length() - 8, SourceString.length()), 16);
		SourceString = SourceString.substring(0, SourceString.length() - 8);
		TempKeyString += salt;
		while (TempKeyString.length() > 10) {
			TempKeyString = new BigInteger(TempKeyString.substring(0, 10)).add(
					new BigInteger(TempKeyString.substring(10, TempKeyString.length()))).toString();
		}
		TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);

		StringBuilder res = new StringBuilder();
		for (int cid = 0; cid < SourceString.length(); cid += 2) {
			char CipherIndex = (char) (Integer.parseInt(SourceString.substring(cid, cid + 2), 16)
					^ ((int) Math.floor(Long.parseLong(TempKeyString) / (double) modulus * 255)));
			res.append(CipherIndex);
			TempKeyString = Long.toString((multiplier * Long.parseLong(TempKeyString) + increment) % modulus);
		}
		return res.toString();
	}
}
