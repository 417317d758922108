/*
 * Loads the merchant private key and the PayBy public key from PEM text using the SpongyCastle
 * provider, which is registered once when the class loads. Both constructors funnel into init,
 * which parses the private key from the first reader as a key pair and the public key from the
 * third reader as a SubjectPublicKeyInfo. The path constructor checks that each file exists before
 * opening it.
 */
package com.evdatro.gateway.sdk.cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.Objects;

import org.apache.commons.lang3.exception.ContextedRuntimeException;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;

public class PemCert extends AbstractCert {

    static {
        // Registers the provider named "SC" that the converter below asks for; static blocks run
        // in textual order, so this happens before the converter field is set.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Shared by all instances; it converts parsed PEM structures into JCA key objects.
     */
    private static JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("SC");

    public PemCert(String merchantPrivatePath, String merchantPublicPath) {
        Objects.requireNonNull(merchantPrivatePath);
        Objects.requireNonNull(merchantPublicPath);
        try {
            InputStreamReader merchantPrivateReader = new InputStreamReader(new FileInputStream(checkFile(merchantPrivatePath)));
            InputStreamReader merchantPublicReader = new InputStreamReader(new FileInputStream(checkFile(merchantPublicPath)));
            InputStreamReader payByPublicReader = new InputStreamReader(new FileInputStream(checkFile(merchantPublicPath)));
            init(merchantPrivateReader, merchantPublicReader, payByPublicReader);
        } catch (FileNotFoundException e) {
            // File IO Exception, never run here
        }
    }

    public PemCert(Reader merchantPrivateReader, Reader merchantPublicReader, Reader payByPublicReader) {
        init(merchantPrivateReader, merchantPublicReader, payByPublicReader);
    }

    /**
     * The private key comes from the first reader and the PayBy public key from the third.
     */
    private void init(Reader merchantPrivateReader, Reader merchantPublicReader, Reader payByPublicReader) {
        Objects.requireNonNull(merchantPrivateReader);
        Objects.requireNonNull(merchantPublicReader);
        merchantPrivateKey = readPrivate(merchantPrivateReader);
        paybyPublicKey = readPublic(payByPublicReader);
    }

    public PrivateKey readPrivate(Reader reader) {
        // try-with-resources closes the parser, and with it the reader passed in, even when
        // parsing fails; IOException is rethrown unchecked.
        try (PEMParser pemParser = new PEMParser(reader)) {
            // The PEM must hold a full key pair, of which only the private part is kept; any other
            // object type makes this cast throw ClassCastException.
            PEMKeyPair keyPair = (PEMKeyPair) pemParser.readObject();
            return converter.getPrivateKey(keyPair.getPrivateKeyInfo());
        } catch (IOException e) {
            throw new ContextedRuntimeException(e);
        }
    }

    public PublicKey readPublic(Reader reader) {
        try (PEMParser pemParser = new PEMParser(reader)) {
            // Expects a public key block, which PEMParser returns as SubjectPublicKeyInfo; other
            // PEM types fail the cast.
            SubjectPublicKeyInfo keyInfo = (SubjectPublicKeyInfo) pemParser.readObject();
            return converter.getPublicKey(keyInfo);
        } catch (IOException e) {
            throw new ContextedRuntimeException(e);
        }
    }

    /**
     * A directory or a missing path throws IllegalArgumentException with the path in the message.
     */
    private File checkFile(String path) {
        File f = new File(path);
        if (f.exists() && f.isFile()) {
            return f;
        }
        throw new IllegalArgumentException("Not found file with path: " + path);
    }

    @Override
    public PublicKey getPaybyPublicKey() {
        return paybyPublicKey;
    }

    @Override
    public PrivateKey getMerchantPrivateKey() {
        return merchantPrivateKey;
    }
}
