/*
 * Encrypts and decrypts whole files with an AES key that deriveKey builds from the password and
 * the current salt. Order matters: setupEncrypt or setupDecrypt must run first to fill salt and
 * initVec and initialise ecipher or dcipher. Only then can WriteEncryptedFile or ReadEncryptedFile
 * use the cipher. Both file methods go through copy, which streams in 1024-byte chunks through the
 * shared buffer and closes both streams.
 */
package uk.co.cyravan.assessoroffline.evidence.encryption;

import org.apache.commons.codec.binary.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based file encryption: an AES key is derived from the password and a salt with PBKDF2,
 * and files are written with AES/CBC/PKCS5Padding. setupEncrypt makes a new salt and IV, which the
 * callers store as hex; setupDecrypt rebuilds the cipher from them.
 */
public class Crypto {
	private static final int ITERATIONS = 1000;
	/**
	 * In bits, as PBEKeySpec takes it, so the derived key is 32 bytes.
	 */
	private static final int KEY_LENGTH = 256;
	private static final int SALT_LENGTH = 8;
	/**
	 * AES works on 16-byte blocks, and CBC needs an IV one block long.
	 */
	private static final int IV_LENGTH = 16;

	private String password;
	private byte[] salt;
	private byte[] initVec;
	private Cipher ecipher;
	private Cipher dcipher;

	/**
	 * Every copy on this instance shares this buffer, so one instance must not copy two files at
	 * once.
	 */
	byte[] buf = new byte[1024];

	public Crypto(String password) {
		this.password = password;
	}

	public void setupEncrypt() throws Exception {
		SecureRandom random = new SecureRandom();
		salt = new byte[SALT_LENGTH];
		random.nextBytes(salt);
		initVec = new byte[IV_LENGTH];
		random.nextBytes(initVec);

		ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The salt is set above before deriveKey runs, since the key depends on it.
		ecipher.init(Cipher.ENCRYPT_MODE, deriveKey(), new IvParameterSpec(initVec));
	}

	public void setupDecrypt(String initVecHex, String saltHex) throws Exception {
		// These must be the hex of the salt and IV used for encryption, together with the same
		// password, or the output will not match the original.
		initVec = Hex.decodeHex(initVecHex.toCharArray());
		salt = Hex.decodeHex(saltHex.toCharArray());

		dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		dcipher.init(Cipher.DECRYPT_MODE, deriveKey(), new IvParameterSpec(initVec));
	}

	public byte[] getInitVec() {
		return initVec;
	}

	public byte[] getSalt() {
		return salt;
	}

	public void WriteEncryptedFile(File input, File output) throws Exception {
		// PKCS5 padding rounds the output up to the next whole block and always adds at least one
		// byte. A 100-byte file becomes 112 bytes, and a 96-byte file also becomes 112.
		copy(new FileInputStream(input), new CipherOutputStream(new FileOutputStream(output), ecipher));
	}

	public void ReadEncryptedFile(File input, File output) throws Exception {
		copy(new CipherInputStream(new FileInputStream(input), dcipher), new FileOutputStream(output));
	}

	private SecretKey deriveKey() throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
		return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
	}

	private void copy(InputStream in, OutputStream out) throws Exception {
		try {
			int numRead = 0;
			while ((numRead = in.read(buf)) >= 0) {
				out.write(buf, 0, numRead);
			}
		} finally {
			in.close();
			// Closing the CipherOutputStream is what writes the final padded block; output written
			// without this close would be cut short.
			out.close();
		}
	}
}
