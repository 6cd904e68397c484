/*
 * Checks the re-encryption that runs when the app starts: rows in local storage written under the
 * previous encryption version must be rewritten under the current one, and the stored version
 * raised. The test seeds the reactk preferences and the catalystLocalStorage table before
 * StartApp.start, then checks the stored version, the number of row changes and one decrypted
 * value.
 */
package com.facebook.react.modules.storage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsafen.sdk.crypto.CryptoHelper;
import com.evsafen.standardwormpex.StartApp;
import com.zalneto.porscheutil.EncryptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EncryptionUpdateHelperTest {

    @Test
    public void storedValuesAreReencryptedUnderTheNewVersionWhenTheAppsContextIsCreated() {
        Application app = RuntimeEnvironment.getApplication();
        CryptoHelper crypto = CryptoHelper.getInstance(app);
        SharedPreferences prefs = app.getSharedPreferences("reactk", Context.MODE_PRIVATE);
        int version = EncryptionUtil.getVersion();
        // commit writes synchronously, so the lowered version is in place before the app reads it.
        prefs.edit().putInt("version", version - 1).commit();
        SQLiteDatabase db = ReactDatabaseSupplier.getInstance(app).get();
        for (String key : new String[]{"token", "user"}) {
            db.execSQL("INSERT INTO catalystLocalStorage (key, value) VALUES (?, ?)",
                    new Object[]{key, crypto.encrypt(key + "-value", version - 1)});
        }
        // total_changes counts rows changed through this database handle; taking it after the
        // inserts means the later +2 matches the two seeded rows being rewritten.
        long changes = DatabaseUtils.longForQuery(db, "SELECT total_changes()", null);

        StartApp.start(Collections.synchronizedList(new ArrayList<String>()));

        assertEquals(version, prefs.getInt("version", -1));
        assertEquals(changes + 2, DatabaseUtils.longForQuery(db, "SELECT total_changes()", null));
        // The row is read back and decrypted under the current version to get the seeded text.
        assertEquals("user-value", crypto.decrypt(DatabaseUtils.stringForQuery(db,
                "SELECT value FROM catalystLocalStorage WHERE key = ?", new String[]{"user"}), version));
    }
}
