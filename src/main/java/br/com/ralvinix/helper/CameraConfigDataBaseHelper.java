package br.com.ralvinix.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * Key/value settings in camera_config.db, version 1. Values are strings such as "true" and
 * "false".
 */
public class CameraConfigDataBaseHelper extends SQLiteOpenHelper {

	public CameraConfigDataBaseHelper(Context context) {
		super(context, "camera_config.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onUpdate calls this on every update: what is stored stays.
		db.execSQL("CREATE TABLE IF NOT EXISTS config (key TEXT PRIMARY KEY, value TEXT)");
		// Seeds IS_RECORDING, which VideoPreviewActivity requires. OR IGNORE keeps an existing
		// value.
		db.execSQL("INSERT OR IGNORE INTO config VALUES (?, ?)", new Object[] { "IS_RECORDING", "false" });
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Creates the key or overwrites its value.
	 */
	public void insertConfig(SQLiteDatabase db, String key, String value) {
		db.execSQL("INSERT OR REPLACE INTO config VALUES (?, ?)", new Object[] { key, value });
	}

	/**
	 * Changes existing keys only. A key not yet stored stays absent.
	 */
	public void updateConfig(SQLiteDatabase db, String key, String value) {
		db.execSQL("UPDATE config SET value = ? WHERE key = ?", new Object[] { value, key });
	}

	/**
	 * Returns every stored row. Keys that are not stored come back as null from get.
	 */
	public HashMap<String, String> buscaConfig(SQLiteDatabase db) {
		HashMap<String, String> config = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("SELECT key, value FROM config", null);
		while (cursor.moveToNext()) {
			config.put(cursor.getString(0), cursor.getString(1));
		}
		cursor.close();
		return config;
	}
}
