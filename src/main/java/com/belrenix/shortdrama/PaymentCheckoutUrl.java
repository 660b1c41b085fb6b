/*
 * Accepts only absolute http or https URLs that have a host, no user info and no fragment, with a
 * port, if given, from 1 to 65535; anything unparseable is refused.
 */
package com.belrenix.shortdrama;

import java.net.URI;

public final class PaymentCheckoutUrl {
    private PaymentCheckoutUrl() {}

    public static boolean allowed(String candidate) {
        if (candidate == null || candidate.isEmpty()) return false;
        try {
            URI uri = new URI(candidate).parseServerAuthority();
            String scheme = uri.getScheme();
            int port = uri.getPort();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && uri.getHost() != null && uri.getRawUserInfo() == null
                && uri.getRawFragment() == null && (port == -1 || (port >= 1 && port <= 65_535));
        } catch (Exception ignored) {
            return false;
        }
    }
}
