// Stand-in for the Firebase Storage SDK, which no public registry serves: one fixed bucket.
package com.google.firebase.storage;

public final class FirebaseStorage {
    static final String BUCKET = "sunshine-weather.appspot.com";
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference() {
        return new StorageReference(BUCKET, "");
    }
}
