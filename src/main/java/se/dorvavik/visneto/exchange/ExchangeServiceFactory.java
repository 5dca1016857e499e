package se.dorvavik.visneto.exchange;

import java.net.URI;
import java.net.URISyntaxException;

import microsoft.exchange.webservices.data.ExchangeCredentials;
import microsoft.exchange.webservices.data.ExchangeService;
import microsoft.exchange.webservices.data.WebCredentials;

/**
 * Each call builds a new EWS client with web credentials and an endpoint, so autodiscover is not
 * used. The system properties exchange.url, exchange.user and exchange.password may replace the
 * fixed values.
 */
public class ExchangeServiceFactory {

    public static final String URL = "https://outlook.office365.com/EWS/Exchange.asmx";
    public static final String USER = "roommanager@company.example";
    public static final String PASSWORD = "<password>";

    public static ExchangeService createService() throws URISyntaxException {
        ExchangeService service = new ExchangeService();
        ExchangeCredentials credentials = new WebCredentials(System.getProperty("exchange.user", USER),
                System.getProperty("exchange.password", PASSWORD));

        service.setCredentials(credentials);
        // URISyntaxException is thrown only if URL is malformed.
        service.setUrl(new URI(System.getProperty("exchange.url", URL)));

        return service;
    }
}
