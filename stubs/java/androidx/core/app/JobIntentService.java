// Stands in for androidx.core.app.JobIntentService (AndroidX, not served): enqueueWork hands the
// work to a new instance of the service class, built on the application context, and onHandleWork
// runs it on one background thread, in the order enqueued.
package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "JobIntentService");
        thread.setDaemon(true);
        return thread;
    });

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        JobIntentService service;
        try {
            service = (JobIntentService) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        service.attachBaseContext(context.getApplicationContext());
        worker.execute(() -> service.onHandleWork(work));
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
