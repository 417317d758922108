/*
 * Holds the merchant private key and the PayBy public key behind the Cert interface. The keys are
 * either taken directly as key objects or parsed from strings through RsaUtil, and subclasses may
 * fill the protected fields themselves after the no-argument constructor.
 */
package com.evdatro.gateway.sdk.cert;

import com.evdatro.gateway.sdk.misc.util.RsaUtil;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

public abstract class AbstractCert implements Cert {

	protected PrivateKey merchantPrivateKey;
	protected PublicKey paybyPublicKey;

	/**
	 * Leaves both keys null for subclasses that assign them later.
	 */
	public AbstractCert() { }

	public AbstractCert(PrivateKey merchantPrivateKey, PublicKey paybyPublicKey) {
		this.merchantPrivateKey = merchantPrivateKey;
		this.paybyPublicKey = paybyPublicKey;
	}

	public AbstractCert(String privateCert, String publicCert) {
		String merchantPrivateKeyStr = Objects.requireNonNull(privateCert);
		String paybyPublicKeyStr = Objects.requireNonNull(publicCert);

		// Each key is parsed in its own try so the message says which string was bad, with the
		// parser's exception kept as the cause.
		try {
			merchantPrivateKey = RsaUtil.getPrivateKey(merchantPrivateKeyStr);
		} catch (Exception e) {
		    // private key is invalid format
			throw new IllegalArgumentException("Please check privateCert", e);
		}

		try {
			paybyPublicKey = RsaUtil.getPublicKey(paybyPublicKeyStr);
		} catch (Exception e) {
			// public key is invalid format
			throw new IllegalArgumentException("Please check publicCert", e);
		}
	}

	@Override
	public PrivateKey getMerchantPrivateKey() {
		return merchantPrivateKey;
	}

	@Override
	public PublicKey getPaybyPublicKey() {
		return paybyPublicKey;
	}
}
