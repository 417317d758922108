/*
 * Supplies two keys: the merchant private key and the PayBy public key.
 */
package com.evdatro.gateway.sdk.cert;

import java.security.PrivateKey;
import java.security.PublicKey;

public interface Cert {

    PublicKey getPaybyPublicKey();

    PrivateKey getMerchantPrivateKey();
}
