/*
 * Lets TLS accept a certificate chain trusted by either the platform's default trust store or a
 * supplied local KeyStore. Each check asks the default manager first and asks the local one only
 * on CertificateException; the local manager's own exception then propagates. The accepted issuers
 * are the two lists concatenated, and toArray wraps the instance for APIs that take a TrustManager
 * array.
 */
package se.dorvavik.visneto.common;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UnifiedTrustManager implements X509TrustManager {
	private X509TrustManager defaultTrustManager;
	private X509TrustManager localTrustManager;
	
	public UnifiedTrustManager(KeyStore localTrustStore) throws KeyStoreException {
		try {
			// A null KeyStore makes TrustManagerFactory use the system default trust store.
			this.defaultTrustManager = createTrustManager(null);
			this.localTrustManager = createTrustManager(localTrustStore);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
    private X509TrustManager createTrustManager(KeyStore store) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(store);
        TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
        // Casts the first manager the factory returns, which for the default algorithm is expected
        // to be an X509TrustManager.
        return (X509TrustManager) trustManagers[0];
    }

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
        	defaultTrustManager.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            localTrustManager.checkServerTrusted(chain, authType);
        }
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
        	defaultTrustManager.checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            localTrustManager.checkClientTrusted(chain, authType);
        }
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
        X509Certificate[] first = defaultTrustManager.getAcceptedIssuers();
        X509Certificate[] second = localTrustManager.getAcceptedIssuers();
        // Default issuers come first, then local ones, so lists of 3 and 2 give a five-element
        // array.
        X509Certificate[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
	}
	
	public TrustManager[] toArray() {
		return new TrustManager[] {this};
	}
}
