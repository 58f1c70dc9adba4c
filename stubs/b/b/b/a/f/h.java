// Stand-in for Google Play services Task (com.google.android.gms.tasks.Task, named b.b.b.a.f.h by
// the callers): here only an already completed task.
package b.b.b.a.f;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class h<T> {
    private final boolean successful;

    public h(boolean successful) {
        this.successful = successful;
    }

    /**
     * isSuccessful.
     */
    public boolean e() {
        return successful;
    }

    /**
     * addOnCompleteListener(Activity, listener): the task is complete, so the listener is called
     * on the main thread as soon as it gets there.
     */
    public h<T> a(Activity activity, final c_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(h.this);
            }
        });
        return this;
    }
}
