/*
 * Concrete Cert with no behaviour of its own, exposing AbstractCert's key-object and key-string
 * constructors.
 */
package com.evdatro.gateway.sdk.cert;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyCert extends AbstractCert {

    public KeyCert(PrivateKey merchantPrivateKey, PublicKey paybyPublicKey) {
        super(merchantPrivateKey, paybyPublicKey);
    }

    public KeyCert(String privateCert, String publicCert) {
        super(privateCert, publicCert);
    }
}
