// Stand-in for the Play services Tasks API, which no public registry serves: a one-shot result
// whose listeners each run once on the main thread, whether added before or after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Only success and failure listeners exist here, with no getResult, isComplete or continuation as
 * the Play services Task offers.
 */
public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private List<Runnable> pending = new ArrayList<Runnable>();
    private T result;
    private Exception error;

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        return whenDone(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        return whenDone(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onFailure(error);
                }
            }
        });
    }

    private Task<T> whenDone(Runnable r) {
        synchronized (this) {
            if (pending != null) {
                pending.add(r);
                return this;
            }
        }
        main.post(r);
        return this;
    }

    void complete(T value, Exception e) {
        List<Runnable> todo;
        synchronized (this) {
            result = value;
            error = e;
            todo = pending;
            pending = null;
        }
        for (Runnable r : todo) {
            main.post(r);
        }
    }
}
