/*
 * Implements an X509TrustManager that accepts a server only when its leaf certificate matches the
 * one pinned in CertificateManager. Any other outcome stores the leaf as the pending certificate
 * and throws a CertificateException. The exception message encodes the case, the subject CN and
 * the issuer O, separated by semicolons, so the code that catches it can parse them. Client checks
 * are unsupported and no accepted issuers are advertised.
 */
package com.cyvivo.gwlite;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class PinCertTrustManager implements X509TrustManager {

    static String TAG = "PinCertTrustManager";
    public PinCertTrustManager() throws GeneralSecurityException {}

    public void checkClientTrusted(
            X509Certificate[] chain, String authType) throws CertificateException {
        throw new UnsupportedOperationException();
    }

    public void checkServerTrusted(
            X509Certificate[] chain, String authType) throws CertificateException {

        // With nothing pinned, the connection is always refused, but the leaf is kept as pending.
        // The message prefix is EXPIRE: followed by the notAfter date when the certificate is
        // expired, and BAD: otherwise.
        if (!CertificateManager.getInstance().hasPinnedCertificate()) {

            try {
                GPLog.d(TAG, "setting pending certificate");

                X509Certificate cert509 = chain[0];

                GPLog.d(TAG, cert509.getIssuerDN().getName());
                GPLog.d(TAG, cert509.getSubjectDN().getName());

                String name = getValByAttributeTypeFromIssuerDN(cert509.getSubjectDN().getName(), "CN=");
                String server = getValByAttributeTypeFromIssuerDN(cert509.getIssuerDN().getName(), "O=");

                // The pending certificate is set before either throw, so it is already stored when
                // the exception reaches its handler.
                CertificateManager.getInstance().setPendingCertificate(chain[0]);
                if (CertificateManager.getInstance().isExpired(chain[0])) {
                    GPLog.d(TAG, "expired certificate: " + cert509.getNotAfter());
                    throw new CertificateException("EXPIRE:" + cert509.getNotAfter() + ";" + name + ";" + server);
                }
                throw new CertificateException("BAD:" + name + ";" + server);
            } catch (CertificateEncodingException e) {
                // An encoding failure raised inside the try becomes a CertificateException with no
                // message, so none of the prefixed cases apply.
                throw new CertificateException();
            }
        }

        GPLog.d(TAG, "comparing certificate");
        // Only chain[0], the leaf, is compared; the rest of the chain is not examined.
        if (CertificateManager.getInstance().matchesPinnedCertificate(chain[0])) {
            GPLog.d(TAG, "certificate matched pinned certificate");
            return;
        }

        X509Certificate cert509 = chain[0];
        GPLog.d(TAG, "issuer: " + cert509.getIssuerDN().getName());
        GPLog.d(TAG, "name: " + cert509.getSubjectDN().getName());
        String name = getValByAttributeTypeFromIssuerDN(cert509.getSubjectDN().getName(), "CN=");
        String server = getValByAttributeTypeFromIssuerDN(cert509.getIssuerDN().getName(), "O=");

        // A mismatch against an existing pin follows the same pattern, but uses the prefixes
        // PINMISMATCHEXPIRE: and PINMISMATCHBAD:. These let the caller tell a changed certificate
        // apart from a first contact.
        CertificateManager.getInstance().setPendingCertificate(chain[0]);
        if (CertificateManager.getInstance().isExpired(chain[0])) {
            GPLog.d(TAG, "expired certificate: " + cert509.getNotAfter());
            throw new CertificateException("PINMISMATCHEXPIRE:" + cert509.getNotAfter() + ";" + name + ";" + server);
        }

        throw new CertificateException("PINMISMATCHBAD:" + name + ";" + server);
    }

    /**
     * Splits the DN on commas and returns the trimmed text after the '=' in the first part that
     * contains attType, or an empty string if no part does. For example, "CN=host.example,
     * O=Example Org" with "O=" gives "Example Org". A value that itself contains a comma or '=' is
     * cut at that character.
     */
    private String getValByAttributeTypeFromIssuerDN(String dn, String attType) {
        String[] dnSplits = dn.split(",");
        for(String item : dnSplits){
            if (item.contains(attType)) {
                String[] keyValue = item.trim().split("=");
                if (keyValue[1] != null) {
                    return keyValue[1].trim();
                }
            }
        }
        return "";
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
