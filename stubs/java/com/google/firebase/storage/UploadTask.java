// Stand-in for Firebase Storage's UploadTask: already complete when returned; each listener is
// called on the main thread, as the real one does.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {
    private final Exception error;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public class TaskSnapshot {
    }

    UploadTask(Exception error) {
        this.error = error;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        if (error == null) handler.post(() -> listener.onSuccess(new TaskSnapshot()));
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        if (error != null) handler.post(() -> listener.onFailure(error));
        return this;
    }
}
