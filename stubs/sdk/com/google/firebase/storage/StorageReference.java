// Stand-in for the Firebase Storage SDK, which no public registry serves: a bucket path that
// asks the Firebase Storage REST endpoint for object metadata and download URLs.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Holds only a bucket and a slash-joined path, and it has no upload, delete or getParent as the
 * Firebase SDK does. Download URLs come from a plain unauthenticated HTTP request to the REST
 * endpoint, made on a new thread for each call.
 */
public class StorageReference {
    private final String bucket;
    private final String path;

    StorageReference(String bucket, String path) {
        this.bucket = bucket;
        this.path = path;
    }

    public StorageReference child(String relative) {
        StringBuilder sb = new StringBuilder(path);
        for (String part : relative.split("/")) {
            if (part.length() > 0) {
                sb.append(sb.length() > 0 ? "/" : "").append(part);
            }
        }
        return new StorageReference(bucket, sb.toString());
    }

    String getObjectUrl() {
        try {
            return "https://firebasestorage.googleapis.com/v0/b/" + bucket + "/o/"
                    + URLEncoder.encode(path, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** URL of the object's bytes, as FirebaseImageLoader downloads them. */
    public String getMediaUrl() {
        return getObjectUrl() + "?alt=media";
    }

    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<Uri>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(getObjectUrl()).openConnection();
                    try {
                        int code = conn.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + code + " for " + StorageReference.this);
                        }
                        String json = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
                        String token = new JSONObject(json).optString("downloadTokens").split(",")[0];
                        String media = getMediaUrl() + (token.length() > 0 ? "&token=" + Uri.encode(token) : "");
                        source.setResult(Uri.parse(media));
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }, "storage-download-url").start();
        return source.getTask();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageReference && o.toString().equals(toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "gs://" + bucket + "/" + path;
    }
}
