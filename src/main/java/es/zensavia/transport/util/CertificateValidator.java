package es.zensavia.transport.util;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public final class CertificateValidator {

    private CertificateValidator() {
    }

    /** True while the certificate is within its validity dates. */
    public static boolean isValid(final X509Certificate certificate) {
        try {
            certificate.checkValidity();
            return true;
        } catch (final CertificateExpiredException | CertificateNotYetValidException ex) {
            return false;
        }
    }
}
