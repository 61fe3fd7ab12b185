// Stand-in for Firebase Realtime Database (see FirebaseDatabase.java): a path in the tree.
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> updateChildren(Map<String, Object> children) {
        synchronized (database) {
            Map<String, Object> node = database.root;
            for (String name : path.split("/")) {
                Object next = node.get(name);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(name, next);
                }
                node = (Map<String, Object>) next;
            }
            // Keys are stored verbatim, unlike Firebase, where a key such as "a/b" names a deeper
            // path and a null value deletes the child.
            node.putAll(children);
        }
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            Log.i("FirebaseDatabase", path + "/" + entry.getKey() + " = " + entry.getValue());
        }
        return Tasks.forResult(null);
    }
}
