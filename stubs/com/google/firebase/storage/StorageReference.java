// Stand-in for Firebase Storage: a reference to one file path; uploaded bytes are kept in memory.
package com.google.firebase.storage;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class StorageReference {

    private static final Map<String, byte[]> files = new HashMap<>();

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Reads the stream whole, closes it and keeps its bytes under this path. */
    public UploadTask putStream(InputStream stream) {
        // The upload is done and the task settled before this method returns, where Firebase
        // uploads in the background.
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            synchronized (files) {
                files.put(path, out.toByteArray());
            }
            source.setResult(new UploadTask.TaskSnapshot());
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }
}
