/*
 * Re-encrypts every value in the catalystLocalStorage table to the encryption version reported by
 * EncryptionUtil, then stores that version in the "reactk" preferences. Each value is decrypted
 * with the stored offset and encrypted again with the new version inside one transaction, so the
 * rows move together. The work runs on the calling thread while holding this object's lock.
 */
package com.facebook.react.modules.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zalneto.porscheutil.EncryptionUtil;
import com.evsafen.sdk.crypto.CryptoHelper;
import com.evsafen.sdk.utils.Logger;

public class EncryptionUpdateHelper {
    private static final String TAG = "EncryptionUpdateHelper";
    private ReactDatabaseSupplier mReactDatabaseSupplier;
    private CryptoHelper mHelper;
    private SharedPreferences mKeySharedPreferences;

    EncryptionUpdateHelper(Context context) {
        mReactDatabaseSupplier = ReactDatabaseSupplier.getInstance(context);
        mHelper = CryptoHelper.getInstance(context);
        // This private preferences file holds the encryption version under the key "version".
        mKeySharedPreferences = context.getApplicationContext().getSharedPreferences("reactk", Context.MODE_PRIVATE);
    }

    /**
     * 有加密方式时：将数据库所有数据按当前加密版本重新编码之后存储，并记录新的版本号
     */
    void upgradeData() {
        // The Runnable is run directly, not posted, so two calls on the same instance run one
        // after another and the caller waits for the whole table.
        synchronized (this) {
            if (mHelper.hasEncryption()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        byte[] key = mHelper.getKey(false);
                        int offset = mHelper.getOffset(false);
                        int version = EncryptionUtil.getVersion();

                        // A null or empty key, or -1 for offset or version, aborts before any
                        // transaction starts, so the table and the stored version stay unchanged.
                        if (key == null || key.length == 0 || offset == -1 || version == -1) {
                            return;
                        }
                        Cursor cursor = null;
                        mReactDatabaseSupplier.get().beginTransaction();
                        try {
                            // Compiled once and rebound for every row. Only the value changes, and
                            // the row key is kept as it is.
                            SQLiteStatement statement = mReactDatabaseSupplier.get().compileStatement(
                                    "UPDATE catalystLocalStorage SET value = ? WHERE key = ?;");
                            cursor = mReactDatabaseSupplier.get().rawQuery("SELECT key,value FROM catalystLocalStorage", null);
                            while (cursor.moveToNext()) {
                                String raw = mHelper.decrypt(cursor.getString(1), offset);
                                String value = mHelper.encrypt(raw, version);
                                statement.clearBindings();
                                statement.bindString(1, value);
                                statement.bindString(2, cursor.getString(0));
                                statement.execute();
                            }
                            //设置新的版本号
                            SharedPreferences.Editor editor = mKeySharedPreferences.edit();
                            editor.putInt("version", version);
                            editor.apply();
                            // Without this mark, endTransaction rolls back every update. An
                            // exception in any row skips it, so all rows stay on the old
                            // encryption.
                            mReactDatabaseSupplier.get().setTransactionSuccessful();
                        } catch (Exception e) {
                            // 失败情况下维持现有的版本不更新
                            Logger.e(TAG, "sql transaction failed", e);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                            // Runs on success and on failure alike, committing or rolling back, so
                            // the database is never left inside an open transaction.
                            mReactDatabaseSupplier.get().endTransaction();
                        }
                    }
                };
                runnable.run();
            }
        }
    }
}
