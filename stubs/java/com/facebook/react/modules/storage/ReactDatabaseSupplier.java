// Stands in for the React Native host (fork) API; no JavaScript runs here.
package com.facebook.react.modules.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalneto.porscheutil.EncryptionUtil;

/**
 * The database behind AsyncStorage: table catalystLocalStorage (key, value) in "RKStorage", and
 * AsyncStorage's re-encryption of it when the key version changed.
 */
public class ReactDatabaseSupplier extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "RKStorage";
    private static final int DATABASE_VERSION = 1;

    private static ReactDatabaseSupplier sInstance;

    private final Context mContext;

    private ReactDatabaseSupplier(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * One instance per application.
     */
    public static synchronized ReactDatabaseSupplier getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new ReactDatabaseSupplier(app);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The host's part when a React context is created: the stored values are encrypted again
     * when the key version kept in "reactk" is not the library's.
     */
    public static void upgradeEncryption(Context context) {
        int version = EncryptionUtil.getVersion();
        if (context.getSharedPreferences("reactk", Context.MODE_PRIVATE).getInt("version", version) != version) {
            new EncryptionUpdateHelper(context).upgradeData();
        }
    }

    /**
     * The open, writable database.
     */
    public synchronized SQLiteDatabase get() {
        return getWritableDatabase();
    }
}
