package com.ixnotia.admediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixnotia.admediation.common.DGAdLog;
import com.ixnotia.admediation.common.DGAdUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON document fetched from the storage and kept under its name. The last good download is
 * stored in the app's files, so the next start has it at once; before the first download a
 * document of the same name in the assets, if any, stands in. The storage host is the meta-data
 * "com.ixnotia.admediation.storage" when it is set.
 */
public class DGAdJson {
    public static final String STORAGE = "https://storage.example";
    public static final String STORAGE_META_DATA_KEY = "com.ixnotia.admediation.storage";
    private static final int TIMEOUT_MILLIS = 15 * 1000;

    public interface Listener {
        void onJsonLoaded(DGAdJson json, boolean success);
    }

    private final Context mContext;
    private final String mUrl;
    private final String mName;
    private JSONObject mJsonObject;
    private boolean mLoading = false;

    public DGAdJson(Context context, String url, String name) {
        mContext = context.getApplicationContext();
        mUrl = url;
        mName = name;
        mJsonObject = parse(read(cacheFile()));
        if (mJsonObject == null) {
            try {
                mJsonObject = parse(readAll(mContext.getAssets().open(name + ".json")));
            } catch (IOException e) {
                // no bundled document of this name
            }
        }
    }

    /**
     * True once a document is held, so a refresh has something to replace.
     */
    public boolean isValid() {
        return mJsonObject != null;
    }

    /**
     * Null until a document has been loaded.
     */
    public JSONObject getJsonObject() {
        return mJsonObject;
    }

    public void async() {
        async(null);
    }

    /**
     * Downloads on a worker thread and answers on the main thread. A failed download keeps the
     * document held before. A call while a download runs is dropped.
     */
    public void async(final Listener listener) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        final String url = resolveUrl();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = download(url);
                final JSONObject json = parse(text);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        mLoading = false;
                        if (json != null) {
                            mJsonObject = json;
                            write(cacheFile(), text);
                        }
                        DGAdLog.d("DGAdJson %s %s:%s", mName, json != null ? "loaded" : "failed", url);
                        if (listener != null) {
                            listener.onJsonLoaded(DGAdJson.this, json != null);
                        }
                    }
                });
            }
        }, "DGAdJson-" + mName).start();
    }

    private String resolveUrl() {
        String storage = DGAdUtils.getMetaData(mContext, STORAGE_META_DATA_KEY);
        if (storage != null && !storage.isEmpty() && mUrl.startsWith(STORAGE)) {
            return storage + mUrl.substring(STORAGE.length());
        }
        return mUrl;
    }

    private File cacheFile() {
        return new File(mContext.getFilesDir(), "dgad_" + mName + ".json");
    }

    private static String download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAll(connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String read(File file) {
        try {
            return readAll(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private static void write(File file, String text) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            DGAdLog.e("DGAdJson write %s: %s", file, e);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
