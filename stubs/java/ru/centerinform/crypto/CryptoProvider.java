/*
 * Stand-in for the crypto token's provider library (ru.centerinform.crypto), which no registry serves.
 * It encrypts for real with the JDK's AES and gives a self-signed certificate shipped beside it; no token is used.
 */
package ru.centerinform.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class CryptoProvider {

    private static final CryptoProvider INSTANCE = new CryptoProvider();

    private static final String CERTIFICATE = "token-certificate.pem";

    private final SecureRandom random = new SecureRandom();

    private CryptoProvider() {
    }

    public static CryptoProvider getInstance() {
        return INSTANCE;
    }

    /** AES-128 in CBC mode with a fresh random key and IV each call. */
    public EncryptedData encrypt(final byte[] data) throws GeneralSecurityException {
        final KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128, random);
        final SecretKey key = generator.generateKey();
        final byte[] iv = new byte[16];
        random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return new EncryptedData(key.getEncoded(), iv, cipher.doFinal(data));
    }

    public X509Certificate getCertificate() throws CertificateException {
        try (InputStream in = CryptoProvider.class.getResourceAsStream(CERTIFICATE)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (final IOException ex) {
            throw new CertificateException(ex);
        }
    }
}
