package microsoft.exchange.webservices.data;

import java.net.URISyntaxException;

import se.dorvavik.visneto.common.UnifiedTrustManager;

/**
 * Web credentials that also hand the app's trust manager to each EWS request, so servers with
 * certificates from the additional trusted CA are accepted.
 */
public class WebCredentialsWithTrustManager extends ExchangeCredentials {

    private final String user;
    private final String password;
    private final UnifiedTrustManager trustManager;

    public WebCredentialsWithTrustManager(String user, String password, UnifiedTrustManager trustManager) {
        this.user = user;
        this.password = password;
        this.trustManager = trustManager;
    }

    @Override
    protected void prepareWebRequest(HttpWebRequest request) throws URISyntaxException {
        request.setCredentails("", user, password);
        try {
            request.setClientCertificates(trustManager);
        } catch (EWSHttpException e) {
            throw new URISyntaxException(request.getUrl().toString(), e.getMessage());
        }
    }
}
