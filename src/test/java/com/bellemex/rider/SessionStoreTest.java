/*
 * Saves a token and checks that the raw "token" preference does not contain it while load still
 * returns it. It then overwrites the entry's last four characters and expects load to give an
 * empty string and to remove the entry.
 */
package com.bellemex.rider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** SessionStore keeps the token encrypted and treats a damaged entry as signed out. */
public class SessionStoreTest extends RiderHost {
    @Test public void aDamagedEntryIsWipedAndReadsAsSignedOut() throws Exception {
        SessionStore store = new SessionStore(RuntimeEnvironment.getApplication()); store.save("token-1");
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
        assertFalse(saved.getString("token", "").contains("token-1")); assertEquals("token-1", store.load());
        String entry = saved.getString("token", ""); saved.edit().putString("token", entry.substring(0, entry.length() - 4) + "AAAA").commit();
        assertEquals("", store.load()); assertFalse(saved.contains("token"));
    }
}
