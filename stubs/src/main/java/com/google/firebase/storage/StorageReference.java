// Stand-in for Firebase Storage's StorageReference: a path in the local-disk bucket. putFile copies
// the bytes read through the ContentResolver into <filesDir>/firebase-storage/<path>;
// getDownloadUrl gives file:// and the copy's plain path (not percent-encoded), which the image loader opens.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String joined = (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", "");
        return new StorageReference(storage, joined);
    }

    /**
     * Copies the file on the calling thread and returns an already finished task, whereas a real
     * upload runs in the background and reports progress.
     */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        File file = file();
        try {
            file.getParentFile().mkdirs();
            try (InputStream in = storage.context().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new StorageException("Cannot read " + uri);
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            source.setResult(new UploadTask.TaskSnapshot(this));
        } catch (Exception e) {
            file.delete();
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        File file = file();
        if (file.isFile()) return Tasks.forResult(Uri.parse("file://" + file.getAbsolutePath()));
        return Tasks.forException(new StorageException("Object does not exist at location: " + path));
    }

    private File file() {
        return new File(storage.context().getFilesDir(), "firebase-storage/" + path);
    }
}
