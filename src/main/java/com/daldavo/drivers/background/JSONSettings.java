/*
 * Keeps string and boolean settings in a process-wide map. The map is filled lazily from
 * settings.json in the app's files directory and written back as pretty-printed JSON after every
 * put. Getters and setters both call loadIfNeeded first, so the file is read before the first
 * access. Puts, loading and saving hold the class lock, while the getters read the map without
 * taking it.
 */
package com.daldavo.drivers.background;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class JSONSettings {
    private static final String TAG = "JSONSettings";
    private static final String FILE_NAME = "settings.json";
    /**
     * Strings and booleans share one key space, so putString and putBoolean on the same key
     * overwrite each other.
     */
    private static Map<String, Object> settingsCache = new HashMap<>();
    private static boolean isLoaded = false;
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Ayarları bir kez yükler. (Lazy Loading)
     */
    private synchronized static void loadIfNeeded(Context context) {
        // Loads at most once per process. A missing file, a read error or a file that isn't valid
        // JSON still marks the cache as loaded, leaving it empty. A null files directory returns
        // early, so loading is retried on the next call.
        if (isLoaded) return;

        File dir = context.getFilesDir();
        if (dir == null) {
            Log.w(TAG, "getFilesDir() returned null. Cannot load settings.");
            return;
        }

        File file = new File(dir, FILE_NAME);
        if (file.exists()) {
            try (FileReader reader = new FileReader(file)) {
                // The TypeToken keeps the generic Map<String, Object> type at runtime. With it,
                // Gson maps JSON strings to String, true and false to Boolean, and numbers to
                // Double.
                Type type = new TypeToken<Map<String, Object>>() {}.getType();
                Map<String, Object> data = gson.fromJson(reader, type);
                // An empty file or a file holding only JSON null parses to null, which keeps the
                // existing empty cache.
                if (data != null) {
                    settingsCache = data;
                }
            } catch (IOException | JsonParseException e) {
                Log.e(TAG, "Error reading settings file", e);
            }
        }
        isLoaded = true;
    }

    /**
     * Ayarları dosyaya kaydeder.
     */
    private synchronized static void save(Context context) {
        File dir = context.getFilesDir();
        if (dir == null) {
            Log.w(TAG, "getFilesDir() returned null. Cannot save settings.");
            return;
        }

        File file = new File(dir, FILE_NAME);
        // FileWriter truncates the file and the whole cache is rewritten on every save; if writing
        // fails, the error is only logged and the values stay in memory.
        try (FileWriter writer = new FileWriter(file)) {
            gson.toJson(settingsCache, writer);
        } catch (IOException e) {
            Log.e(TAG, "Error writing settings file", e);
        }
    }

    /**
     * String değeri kaydeder.
     */
    public synchronized static void putString(Context context, String key, String value) {
        loadIfNeeded(context);
        // The value goes into memory before saving, so later reads in this process see it even
        // when save cannot write.
        settingsCache.put(key, value);
        save(context);
    }

    /**
     * String değeri okur.
     */
    public static String getString(Context context, String key, String defaultValue) {
        loadIfNeeded(context);
        Object v = settingsCache.get(key);
        // Only a stored String counts. A boolean under the same key, or a number from an edited
        // file that Gson read as Double, returns defaultValue.
        return (v instanceof String) ? (String) v : defaultValue;
    }

    /**
     * Boolean değeri kaydeder.
     */
    public synchronized static void putBoolean(Context context, String key, boolean value) {
        loadIfNeeded(context);
        settingsCache.put(key, value);
        save(context);
    }

    /**
     * Boolean değeri okur.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        loadIfNeeded(context);
        Object v = settingsCache.get(key);
        // Only a stored Boolean is unboxed; a string such as "true" in the file returns
        // defaultValue.
        return (v instanceof Boolean) ? (Boolean) v : defaultValue;
    }
}
