package uk.co.tellefen.listengine;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends androidx.lifecycle.k<T> {

    /**
     * Set by each b call and cleared by the first wrapped observer that consumes it. Each value is
     * passed on at most once, to a single observer.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void a(androidx.lifecycle.g lifecycleOwner, final androidx.lifecycle.n<? super T> observer) {

        // More observers may still register, but only the first to clear the flag receives each
        // value.
        if (e()) {
            Log.w("SingleMediatorLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }


        super.a(lifecycleOwner, new androidx.lifecycle.n<T>()
        {
            @Override
            public void onChanged(T t)
            {
                if(pending.compareAndSet(true, false))
                {
                    observer.onChanged(t);
                }

            }
        });

    }

    @Override
    public void b(T t) {
        pending.set(true);
        super.b(t);
    }
}
