// Stand-in for Google Play services' fused location client: only the members the app calls.
// It answers from Android's own LocationManager: a current fix, null when there is none, or the
// LocationManager's failure.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        TaskCompletionSource<Location> source = new TaskCompletionSource<>(cancellationToken);
        try {
            // GPS: the app asks for high accuracy only.
            context.getSystemService(LocationManager.class).getCurrentLocation(
                LocationManager.GPS_PROVIDER, null, context.getMainExecutor(), source::trySetResult);
        } catch (RuntimeException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }
}
