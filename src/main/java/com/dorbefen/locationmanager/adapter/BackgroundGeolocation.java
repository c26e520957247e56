/*
 * Uploads persisted locations: sync reads every row of LocationDatabase on one shared background
 * thread, posts their JSON as an array to TSConfig's url, deletes exactly those rows on a 2xx
 * answer, and hands the outcome to the TSSyncCallback on the main looper. Instances only hold the
 * application context; the executor is static, so syncs from any instance run one at a time in
 * submission order.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationDatabase;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class BackgroundGeolocation {
    private static final ExecutorService SYNC = Executors.newSingleThreadExecutor();

    private final Context context;

    private BackgroundGeolocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static BackgroundGeolocation getInstance(Context context) {
        return new BackgroundGeolocation(context);
    }

    /**
     * Posts the persisted locations as a JSON array to the configured url, off the main thread; on success
     * deletes them. The callback is called on the main thread.
     */
    public void sync(TSSyncCallback callback) {
        // Made on the caller's thread but bound to the main looper, so both callbacks run on the
        // main thread whichever thread called sync.
        Handler main = new Handler(Looper.getMainLooper());
        SYNC.execute(() -> {
            LocationDatabase db = LocationDatabase.getInstance(context);
            // Snapshot taken before the request: rows persisted while it runs are not in records
            // and survive the delete. An empty table posts [].
            List<LocationModel> records = db.all();
            JSONArray body = new JSONArray();
            for (LocationModel record : records) {
                body.put(record.json);
            }
            try {
                // With the default empty url, new URL throws MalformedURLException, an
                // IOException, which ends in onFailure.
                HttpURLConnection connection = (HttpURLConnection) new URL(TSConfig.getInstance(context).getUrl()).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                connection.disconnect();
                // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 301 / 100
                // = 3 throws with message HTTP 301.
                if (status / 100 != 2) {
                    throw new IOException("HTTP " + status);
                }
                db.destroy(records);
                main.post(() -> callback.onSuccess(records));
            } catch (IOException e) {
                main.post(() -> callback.onFailure(e.getMessage()));
            }
        });
    }
}
