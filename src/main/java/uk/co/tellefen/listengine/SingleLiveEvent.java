package uk.co.tellefen.listengine;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent<T> extends androidx.lifecycle.MutableLiveData<T> {

    /**
     * Set by each setValue call and cleared by the first wrapped observer that consumes it. Each value is
     * passed on at most once, to a single observer.
     */
    private final AtomicBoolean pending = new AtomicBoolean(false);

    @Override
    public void observe(androidx.lifecycle.LifecycleOwner lifecycleOwner, final androidx.lifecycle.Observer<? super T> observer) {

        // More observers may still register, but only the first to clear the flag receives each
        // value.
        if (hasActiveObservers()) {
            Log.w("SingleMediatorLiveEvent", "Multiple observers registered but only one will be notified of changes.");
        }


        super.observe(lifecycleOwner, new androidx.lifecycle.Observer<T>()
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
    public void setValue(T t) {
        pending.set(true);
        super.setValue(t);
    }
}
