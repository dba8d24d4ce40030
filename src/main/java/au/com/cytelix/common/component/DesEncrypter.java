/*
 * Turns strings into Base64 ciphertext and back with DES in ECB mode with PKCS5 padding, building
 * a new Cipher for every call.
 */
package au.com.cytelix.common.component;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts local values (passwords, stamp counts) with DES under a fixed key, as Base64 text that
 * can be stored in the database. decrypt(encrypt(s)) gives s back.
 * encrypt returns "" when it fails, decrypt returns null on text it cannot read.
 */
public class DesEncrypter {

	private static final byte[] KEY = "CyteLix8".getBytes();
	private static final String ALGORITHM = "DES/ECB/PKCS5Padding";

	/**
	 * Shared by both directions, so encrypt and decrypt always use the same key and padding.
	 */
	private Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
		return cipher;
	}

	public String encrypt(String str) {
		try {
			// NO_WRAP keeps the Base64 on one line; a null input ends in the catch and gives "".
			byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes("UTF-8"));
			return Base64.encodeToString(enc, Base64.NO_WRAP);
		} catch (Exception e) {
			Client.error("encrypt " + e.getMessage());
			return "";
		}
	}

	public String decrypt(String str) {
		try {
			// Bad Base64, bad padding or a null input all end in the catch and give null.
			byte[] dec = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.NO_WRAP));
			return new String(dec, "UTF-8");
		} catch (Exception e) {
			Client.error("decrypt " + e.getMessage());
			return null;
		}
	}
}
