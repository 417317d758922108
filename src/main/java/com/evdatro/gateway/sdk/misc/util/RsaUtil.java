/*
 * Turns Base64 DER key text into RSA key objects, and signs or verifies bytes with SHA256withRSA,
 * carrying signatures as Base64. Each sign or verify call gets a fresh Signature from
 * newSignature, so calls share no Signature state. Keys are decoded with the MIME decoder, but
 * signs with the basic one.
 */
package com.evdatro.gateway.sdk.misc.util;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * RSA keys from Base64 DER text, and SHA256withRSA signs in Base64.
 */
public final class RsaUtil {

	/**
	 * Holds static helpers only, so no instance is made.
	 */
	private RsaUtil() { }

	/**
	 * Base64 PKCS#8 DER; line breaks are ignored.
	 */
	public static PrivateKey getPrivateKey(String key) throws GeneralSecurityException {
		// A key that does not parse raises InvalidKeySpecException, a GeneralSecurityException;
		// KeyCert reports it as "Please check privateCert".
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
	}

	/**
	 * Base64 X.509 DER; line breaks are ignored.
	 */
	public static PublicKey getPublicKey(String key) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
	}

	/**
	 * Signs the bytes exactly as given, so the caller chooses the charset.
	 */
	public static String signAsBase64(byte[] content, PrivateKey key) throws InvalidKeyException, SignatureException {
		Signature signature = newSignature();
		signature.initSign(key);
		signature.update(content);
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * The content is encoded with this charset before checking, so it must match the bytes that
	 * were signed. A sign that is not valid Base64 throws IllegalArgumentException rather than
	 * returning false.
	 */
	public static boolean verifySign(String content, Charset charset, String sign, PublicKey key)
			throws InvalidKeyException, SignatureException {
		Signature signature = newSignature();
		signature.initVerify(key);
		signature.update(content.getBytes(charset));
		return signature.verify(Base64.getDecoder().decode(sign));
	}

	private static Signature newSignature() {
		try {
			// SHA256withRSA is a required algorithm on Java platforms, so the checked exception is
			// rethrown unchecked.
			return Signature.getInstance("SHA256withRSA");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
