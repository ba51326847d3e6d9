/*
 * Checks RuSecureStorage's encrypted string store against the SharedPreferences file it writes,
 * with the stub AndroidKeyStore installed before each test so keys can be made off-device. The
 * tests read the raw Base64 entries straight from prefs to confirm that values are not stored in
 * plain form, are removed when set empty or deleted, and read as empty when damaged.
 */
package ru.dalvaro.secure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuSecureStorageTest {

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        AndroidKeyStoreProvider.install();
        ctx = RuntimeEnvironment.getApplication();
        // The file the tests expect RuSecureStorage to write; reading it directly shows the stored
        // form.
        prefs = ctx.getSharedPreferences("vn2_ru_secure", Context.MODE_PRIVATE);
    }

    @Test
    public void setStoresEncryptedValueThatGetReturns() throws Exception {
        RuSecureStorage.set(ctx, "session", "hello");
        String stored = prefs.getString("session", null);
        assertFalse(stored.contains("hello"));
        // The decoded entry holds 12 bytes, then as many bytes as the five-letter "hello", then 16
        // more: 33 in all.
        assertEquals(12 + 5 + 16, Base64.decode(stored, Base64.NO_WRAP).length);
        assertEquals("hello", RuSecureStorage.get(ctx, "session"));
    }

    @Test
    public void emptyValueAndDeleteRemoveTheEntry() throws Exception {
        RuSecureStorage.set(ctx, "a", "1");
        RuSecureStorage.set(ctx, "b", "2");
        // Setting an empty string removes the entry instead of storing an encrypted empty value,
        // and get then returns "".
        RuSecureStorage.set(ctx, "a", "");
        RuSecureStorage.delete(ctx, "b");
        assertNull(prefs.getString("a", null));
        assertNull(prefs.getString("b", null));
        assertEquals("", RuSecureStorage.get(ctx, "a"));
    }

    @Test
    public void damagedOrShortEntryGivesEmpty() throws Exception {
        RuSecureStorage.set(ctx, "k", "secret");
        byte[] raw = Base64.decode(prefs.getString("k", null), Base64.NO_WRAP);
        // Flipping one bit of the last byte must make the entry unreadable; it and a 5-byte entry
        // must both read as "" rather than throw.
        raw[raw.length - 1] ^= 1;
        prefs.edit().putString("k", Base64.encodeToString(raw, Base64.NO_WRAP))
                .putString("short", Base64.encodeToString(new byte[5], Base64.NO_WRAP)).commit();
        assertEquals("", RuSecureStorage.get(ctx, "k"));
        assertEquals("", RuSecureStorage.get(ctx, "short"));
    }

    @Test
    public void laterSetReusesTheKey() throws Exception {
        RuSecureStorage.set(ctx, "first", "one");
        RuSecureStorage.set(ctx, "second", "two");
        // Reading "first" after "second" was set shows that both values still open with the key
        // now in use.
        assertEquals("one", RuSecureStorage.get(ctx, "first"));
        assertEquals("two", RuSecureStorage.get(ctx, "second"));
    }
}
