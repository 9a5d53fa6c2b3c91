package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' Task (ML Kit is not served by the registries this project reaches):
 * the two listeners MainActivity adds, called on the main thread once the work completes.
 */
public final class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> successes = new ArrayList<>();
    private final List<OnFailureListener> failures = new ArrayList<>();
    private boolean done; private T result; private Exception failure;

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) { if (!done) successes.add(listener); else if (failure == null) main.post(() -> listener.onSuccess(result)); return this; }
    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) { if (!done) failures.add(listener); else if (failure != null) main.post(() -> listener.onFailure(failure)); return this; }

    /** Completes the task with a result or, when failure is not null, with that failure. */
    public synchronized void complete(T value, Exception error) {
        done = true; result = value; failure = error;
        if (error == null) for (OnSuccessListener<? super T> listener : successes) main.post(() -> listener.onSuccess(value));
        else for (OnFailureListener listener : failures) main.post(() -> listener.onFailure(error));
    }
}
