/*
 * Fixes which checkout addresses PaymentCheckoutUrl.allowed accepts: http or https in any letter
 * case, with a host and an optional port. It must refuse null, a relative path, other schemes,
 * user info, a fragment, port 0, an empty host and a host containing a space.
 */
package com.belrenix.shortdrama;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaymentCheckoutUrlTest {
    @Test
    public void onlyPlainWebAddressesWithAHostAreAllowed() {
        for (String allowed : new String[] {"https://pay.example.com/checkout?order=7", "http://pay.example.com:8443/c", "HTTPS://pay.example.com"}) {
            assertTrue(allowed, PaymentCheckoutUrl.allowed(allowed));
        }
        for (String refused : new String[] {null, "/checkout", "ftp://pay.example.com/", "https://user:pw@pay.example.com/",
            "https://pay.example.com/#x", "https://pay.example.com:0/", "https:///checkout", "https://pay example.com/"}) {
            assertFalse(refused, PaymentCheckoutUrl.allowed(refused));
        }
    }
}
