// Stand-in for the Play services Tasks API, which no public registry serves.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
