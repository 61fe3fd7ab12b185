// Stand-in for Firebase Auth, which no registry here serves: anonymous sign-in only. The user
// gets a random id for the life of the process; there is no sign-in server.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class FirebaseAuth {
    private static FirebaseAuth instance;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        listener.onAuthStateChanged(this);
    }

    /** Completes later on the main thread, as a sign-in with a server would. */
    public Task<AuthResult> signInAnonymously() {
        final TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (currentUser == null) {
                    currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28));
                }
                for (AuthStateListener listener : new ArrayList<>(listeners)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
                final FirebaseUser user = currentUser;
                result.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return result.getTask();
    }
}
