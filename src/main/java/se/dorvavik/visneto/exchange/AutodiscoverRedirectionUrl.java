/*
 * Checks EWS autodiscover redirections, accepting a redirection URL only when it starts with the
 * fixed Office 365 autodiscover prefix and otherwise throwing the library's blocked-redirect
 * exception.
 */
package se.dorvavik.visneto.exchange;

import microsoft.exchange.webservices.data.AutodiscoverLocalException;
import microsoft.exchange.webservices.data.IAutodiscoverRedirectionUrl;
import microsoft.exchange.webservices.data.Strings;

public class AutodiscoverRedirectionUrl implements IAutodiscoverRedirectionUrl {

    @Override
    public boolean autodiscoverRedirectionUrlValidationCallback(String redirectionUrl) throws AutodiscoverLocalException {
        // Only redirections to the Office 365 autodiscover host are accepted.
        if (!redirectionUrl.startsWith("https://autodiscover-s.outlook.com")) {
            throw new AutodiscoverLocalException(String.format(
                    Strings.AutodiscoverRedirectBlocked, redirectionUrl));
        }
        // Reached only for accepted URLs; the method never returns false.
        return true;
    }
}
