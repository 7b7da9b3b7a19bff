/*
 * Stand-in for Google Play services' geofencing (not available here): it keeps the registered
 * geofences and their PendingIntent. Location services would watch the device's position; here
 * a run calls deliver() to report an enter or exit of registered geofences, or deliverError().
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private final Map<String, PendingIntent> intents = new LinkedHashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
            PendingIntent pendingIntent) {
        if (!client.isConnected()) {
            return new PendingResult<>(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE, "not connected"));
        }
        for (Geofence geofence : request.getGeofences()) {
            geofences.put(geofence.getRequestId(), geofence);
            intents.put(geofence.getRequestId(), pendingIntent);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, "added"));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        for (String id : requestIds) {
            geofences.remove(id);
            intents.remove(id);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, "removed"));
    }

    /** The geofences registered now. */
    public synchronized List<Geofence> getGeofences() {
        return new ArrayList<>(geofences.values());
    }

    /** Reports a transition of registered geofences to the PendingIntent they were added with. */
    public synchronized void deliver(Context context, int transition, String... requestIds)
            throws PendingIntent.CanceledException {
        ArrayList<String> ids = new ArrayList<>();
        PendingIntent target = null;
        for (String id : requestIds) {
            if (!geofences.containsKey(id)) {
                throw new IllegalArgumentException("geofence not registered: " + id);
            }
            ids.add(id);
            target = intents.get(id);
        }
        Intent fill = new Intent();
        fill.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fill.putStringArrayListExtra(GeofencingEvent.EXTRA_IDS, ids);
        target.send(context, 0, fill);
    }

    /** Reports an error to every PendingIntent in use, as location services do when geofencing stops. */
    public synchronized void deliverError(Context context, int errorCode) throws PendingIntent.CanceledException {
        Intent fill = new Intent();
        fill.putExtra(GeofencingEvent.EXTRA_ERROR, errorCode);
        for (PendingIntent intent : new java.util.HashSet<>(intents.values())) {
            intent.send(context, 0, fill);
        }
    }
}
