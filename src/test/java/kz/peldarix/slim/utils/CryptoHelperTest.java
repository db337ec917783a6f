/*
 * Checks how CryptoHelper turns a TumarProfile's expiration time into a count of days left. It
 * also checks the Russian warning text produced for a given count, including the word forms that
 * change with the number.
 */
package kz.peldarix.slim.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kz.peldarix.certTool.TumarProfile;

import org.junit.Test;

/** The certificate-expiry warning of the login forms. */
public class CryptoHelperTest {
    private static final long HOUR = 3600 * 1000L;

    /**
     * Uses a fresh profile that expires millis after the current time.
     */
    private static Integer expireDaysIn(long millis) {
        TumarProfile profile = new TumarProfile("p", "01");
        profile.setExpirationTime(System.currentTimeMillis() + millis);
        return CryptoHelper.getExpireDays(profile);
    }

    @Test
    public void expireDays() {
        // A profile with no expiration time set gives null, and so does one that expires in 20
        // days.
        assertNull(CryptoHelper.getExpireDays(new TumarProfile("p", "01")));
        assertNull(expireDaysIn(20 * 24 * HOUR));
        // The extra hour keeps the count at 13 even if some milliseconds pass before the time is
        // read again.
        assertEquals(Integer.valueOf(13), expireDaysIn(13 * 24 * HOUR + HOUR));
    }

    @Test
    public void expireMessage() {
        assertEquals("Сертификат истек!", CryptoHelper.createExpireMessage(-1));
        assertEquals("Сертификат истекает сегодня!", CryptoHelper.createExpireMessage(0));
        assertEquals("Сертификат истекает завтра!", CryptoHelper.createExpireMessage(1));
        // The ending follows the number: 3 takes "дня", 11 takes "дней" and 21 takes "день".
        assertEquals("Сертификат истекает через 3 дня!", CryptoHelper.createExpireMessage(3));
        assertEquals("Сертификат истекает через 11 дней!", CryptoHelper.createExpireMessage(11));
        assertEquals("Сертификат истекает через 21 день!", CryptoHelper.createExpireMessage(21));
    }
}
