// Stand-in for Google Play services OnCompleteListener (com.google.android.gms.tasks, named
// b.b.b.a.f.c_2 by the callers).
package b.b.b.a.f;

public interface c_2<T> {
    /**
     * onComplete.
     */
    void a(h<T> task);
}
