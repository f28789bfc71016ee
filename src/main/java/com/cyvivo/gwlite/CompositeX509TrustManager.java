/*
 * Decides whether a server certificate chain is accepted by combining the platform's default trust
 * store with a pinned-certificate trust manager. The constructor builds both delegates but skips
 * the pinned one for analytics connections. checkServerTrusted then picks one of three paths.
 * Analytics uses only the platform check. A pinned certificate reported by CertificateManager uses
 * only the pinned check. Otherwise the platform check runs first and the pinned check is the
 * fallback. getAcceptedIssuers merges the issuers of whichever delegates exist.
 */
package com.cyvivo.gwlite;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeX509TrustManager implements X509TrustManager {
    /**
     * Null when the platform trust manager could not be obtained; each use below checks for that.
     */
    private X509TrustManager systemTrustManager;
    /**
     * Stays null for analytics instances and when building PinCertTrustManager throws.
     */
    private PinCertTrustManager pinTrustManager;
    private Boolean usingAnalyticsConnection;

    static String TAG = "CompositeX509TrustManager";

    public CompositeX509TrustManager(Boolean isAnalytics) {
        GPLog.d(TAG, "constructor");
        usingAnalyticsConnection = isAnalytics;

        TrustManagerFactory trustManagerFactory = null;
            try {
                // Calling init with a null KeyStore makes the factory load the platform's default
                // trusted CA certificates.
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
            }

        // Only the first trust manager the factory returns is used, cast to X509TrustManager; if
        // getInstance failed, the field stays null.
        if (null != trustManagerFactory) {
            systemTrustManager = (X509TrustManager)trustManagerFactory.getTrustManagers()[0];
        }
        GPLog.d(TAG, "default cert trust manager created");

        // Analytics instances return here, so they never get a pinned trust manager.
        if (isAnalytics) {
            return;
        }

        // A failure here is only logged and leaves pinTrustManager null, so the unpinned path
        // below has no fallback and rejects any chain the platform check refuses.
        try {
            pinTrustManager = new PinCertTrustManager();
        } catch (GeneralSecurityException e) {
            GPLog.d(TAG, "failed to load PinCertTrustManager");
        }

    }
    /**
     * Client certificate checks are not supported: every call throws
     * UnsupportedOperationException, not CertificateException.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        throw new UnsupportedOperationException();
    }

    /**
     * Splits the DN on commas and returns the trimmed value of the first component that contains
     * attType, or "" if none does. For example, "CN=host, O=Org" with "CN=" gives "host".
     */
    private String getValByAttributeTypeFromIssuerDN(String dn, String attType) {
        String  issuerCNVal= "";
        String[] dnSplits = dn.split(",");
        for ( String comp : dnSplits ){
            if (comp.contains(attType)){
                String[] keyValue = comp.trim().split("=");
                if (keyValue[1] != null) {
                    issuerCNVal=keyValue[1];
                    break;
                }
            }
        }
        return issuerCNVal.trim();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
        GPLog.d(TAG, "checkServerTrusted - "+ authType);

        if (usingAnalyticsConnection) {
            // Analytics connection is checked against the system trust store only
            if (systemTrustManager == null) {
                throw new CertificateException("no system trust manager available");
            }
            systemTrustManager.checkServerTrusted(chain, authType);
            return;
        }
        // With a pinned certificate configured, only the pinned manager decides and the platform
        // trust store is not consulted.
        if (CertificateManager.getInstance().hasPinnedCertificate()) {
            pinTrustManager.checkServerTrusted(chain, authType);
        } else {

            // Without a pin the platform store is tried first; if no platform manager exists,
            // control goes straight to the pinned fallback below.
            if (systemTrustManager != null) {
                Date currentDate = new Date(); //current date
                String certificateIssuer;
                try {
                    systemTrustManager.checkServerTrusted(chain, authType);
                    // Expiry of the leaf certificate chain[0] is only logged; acceptance was
                    // already decided by the platform check above.
                    X509Certificate cert = chain[0];
                    Date expInDate = cert.getNotAfter(); //certificate expiry date
                    if (expInDate.before(currentDate)){
                        GPLog.d(TAG, "expired certificate: "+expInDate);
                    }
                    // The leaf's subject DN, not its issuer DN, goes to the helper, and only its
                    // CN value is logged.
                    certificateIssuer = cert.getSubjectDN().getName();
                    certificateIssuer = getValByAttributeTypeFromIssuerDN( certificateIssuer, "CN=");
                    GPLog.d(TAG, certificateIssuer );
                    return;
                } catch (CertificateException e) {
                    // If System TrustManager failed, try with pinned to fallback to accepted certificate
                    GPLog.d(TAG, "failed with system trust manager");
                }
            }

            // Reached when the platform check threw or there is no platform manager; with no
            // pinned manager either, the chain is rejected.
            if (pinTrustManager != null) {
                pinTrustManager.checkServerTrusted(chain, authType);
            } else {
                throw new CertificateException("certificate not trusted");
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        GPLog.d(TAG, "getAcceptedIssuers");
        List<X509Certificate> allIssuers = new LinkedList<>();
        // Platform issuers come first, then the pinned ones; analytics instances have no pin manager.
        if (systemTrustManager != null) {
            Collections.addAll(allIssuers, systemTrustManager.getAcceptedIssuers());
        }
        if (pinTrustManager != null) {
            Collections.addAll(allIssuers, pinTrustManager.getAcceptedIssuers());
        }
        return allIssuers.toArray(new X509Certificate[allIssuers.size()]);
    }

}
