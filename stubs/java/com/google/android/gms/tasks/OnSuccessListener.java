// Stand-in for Google Play services' tasks API (device service not available on the host).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {

    void onSuccess(TResult result);
}
