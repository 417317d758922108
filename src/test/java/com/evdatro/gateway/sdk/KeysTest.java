/*
 * Tests RSA signing with one freshly generated 2048-bit pair. A sign must verify only for the
 * exact content that was signed. KeyCert must accept Base64 DER keys and name a private key that
 * does not parse. PayByClientTest also calls newPair to get keys the gateway does not know.
 */
package com.evdatro.gateway.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdatro.gateway.sdk.cert.KeyCert;
import com.evdatro.gateway.sdk.misc.util.RsaUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class KeysTest {

    /**
     * Generated once when the class loads and shared by every test here.
     */
    private static final KeyPair PAIR = newPair();

    static KeyPair newPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, since a static field initialiser cannot
            // throw them.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void signVerifiesOnlyTheSignedContent() throws Exception {
        String sign = RsaUtil.signAsBase64("{\"a\":1}".getBytes(StandardCharsets.UTF_8), PAIR.getPrivate());
        assertTrue(RsaUtil.verifySign("{\"a\":1}", StandardCharsets.UTF_8, sign, PAIR.getPublic()));
        // A single changed character in the content makes verify return false rather than throw.
        assertFalse(RsaUtil.verifySign("{\"a\":2}", StandardCharsets.UTF_8, sign, PAIR.getPublic()));
    }

    @Test
    void keyCertParsesBase64KeysAndNamesBadOnes() throws Exception {
        Base64.Encoder encoder = Base64.getEncoder();
        // getEncoded gives X.509 DER for the public key and PKCS#8 DER for the private key, the
        // formats RsaUtil parses.
        String publicKey = encoder.encodeToString(PAIR.getPublic().getEncoded());
        KeyCert cert = new KeyCert(encoder.encodeToString(PAIR.getPrivate().getEncoded()), publicKey);
        byte[] content = "body".getBytes(StandardCharsets.UTF_8);
        String sign = RsaUtil.signAsBase64(content, cert.getMerchantPrivateKey());
        // The sign made with KeyCert's private key verifies with its public key, because both come
        // from the same pair.
        assertTrue(RsaUtil.verifySign("body", StandardCharsets.UTF_8, sign, cert.getPaybyPublicKey()));

        // A bad private key paired with a good public key throws, and the message names
        // privateCert.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new KeyCert("bm90IGEga2V5", publicKey));
        assertEquals("Please check privateCert", e.getMessage());
    }
}
