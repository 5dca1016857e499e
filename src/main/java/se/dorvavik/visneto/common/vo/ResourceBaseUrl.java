/*
 * Maps a license server id to the scheme, host and base URL of the service it belongs to by
 * testing the id against each constant's regular expression. All three lookups test in the same
 * order: the all-zero pattern first, then T followed by digits, then plain digits, then a lone I.
 * The all-zero pattern also matches an empty id, and a null id is treated the same way. Because of
 * this order, "0" or "000" resolve to the main service even though they are also digits. Hosts
 * containing %s get the id zero-padded to three digits.
 */
package se.dorvavik.visneto.common.vo;

public enum ResourceBaseUrl {
    INTEGRATION_SERVER_URL("https", "203.0.113.10", "8443", "^[I]$"),
    TEST_SERVER_URL("https","Test-%s.service-host.example","443", "^[T][0-9]+$"),
    VISNETO_SERVER_URL("https", "services.service-host.example", "8443","^[0]*$"),
    DIST_SERVER_URL("https", "License-%s.service-host.example", "443", "^[0-9]+$");

    private String protocol_;
    private String host_;
    private String port_;
    private String matcher_;

    ResourceBaseUrl(String protocol, String host, String port, String matcher) {
        protocol_ = protocol;
        host_ = host;
        port_ = port;
        matcher_ = matcher;
    }

    private boolean matches(String serverId) {
        return serverId.matches(matcher_);
    }

    private String url()
    {
        return protocol_ + "://" + host_ + ":" + port_ + "/";
    }

    public static String urlOfServerId(String serverId) {
        if(serverId == null || VISNETO_SERVER_URL.matches(serverId)) {
            return VISNETO_SERVER_URL.url();
        }
        if(TEST_SERVER_URL.matches(serverId)) {
            // The leading T is dropped before padding, so "T5" fills the host with "005".
            return String.format(TEST_SERVER_URL.url(), zeroPaddedServerId(serverId.substring(1)));
        }
        if(DIST_SERVER_URL.matches(serverId)) {
            return String.format(DIST_SERVER_URL.url(), zeroPaddedServerId(serverId));
        }

        if(INTEGRATION_SERVER_URL.matches(serverId)) {
            return INTEGRATION_SERVER_URL.url();
        }

        return "";
    }

    public static String protocolOfServerId(String serverId) {
        if(serverId == null || VISNETO_SERVER_URL.matches(serverId)) {
            return VISNETO_SERVER_URL.protocol_;
        }
        if(TEST_SERVER_URL.matches(serverId)) {
            return TEST_SERVER_URL.protocol_;
        }
        if(DIST_SERVER_URL.matches(serverId)) {
            return DIST_SERVER_URL.protocol_;
        }
        if(INTEGRATION_SERVER_URL.matches(serverId)) {
            return INTEGRATION_SERVER_URL.protocol_;
        }
        // Unmatched ids fall back to plain http, while urlOfServerId and hostOfServerId return an
        // empty string for them.
        return "http";
    }

    public static String hostOfServerId(String serverId) {
        if(serverId == null || VISNETO_SERVER_URL.matches(serverId)) {
            return VISNETO_SERVER_URL.host_;
        }
        if(TEST_SERVER_URL.matches(serverId)) {
            return String.format(TEST_SERVER_URL.host_, zeroPaddedServerId(serverId.substring(1)));
        }
        if(DIST_SERVER_URL.matches(serverId)) {
            return String.format(DIST_SERVER_URL.host_, zeroPaddedServerId(serverId));
        }
        if(INTEGRATION_SERVER_URL.matches(serverId)) {
            return INTEGRATION_SERVER_URL.host_;
        }
        return "";
    }

    /**
     * Left-pads to three characters: "7" gives "007" and "12" gives "012", while ids of three or
     * more characters, such as "1234", are returned unchanged.
     */
    private static String zeroPaddedServerId(String serverId) {
        String placeholder = "000";
        int maxLength = 3;
        return placeholder.substring(serverId.length() < maxLength ? serverId.length() : maxLength) + serverId;
    }
}
