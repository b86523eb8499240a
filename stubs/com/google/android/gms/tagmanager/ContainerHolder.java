// Stand-in for Google Play services' tagmanager ContainerHolder (play-services-tagmanager): holds the
// container read from the default raw resource; refresh() reads it again.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ContainerHolder implements Result {
    private final Context context;
    private final int resourceId;
    private Container container;
    private Status status;

    ContainerHolder(Context context, int resourceId) {
        this.context = context;
        this.resourceId = resourceId;
        refresh();
    }

    public synchronized Container getContainer() {
        return container;
    }

    @Override
    public synchronized Status getStatus() {
        return status;
    }

    /**
     * Rereads the raw resource at once on the calling thread, while the real holder asks the
     * network for a newer container asynchronously.
     */
    public synchronized void refresh() {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            container = new Container(new JSONObject(bytes.toString("UTF-8")));
            status = new Status(0);
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            Log.w("TagManager", "default container not loaded", e);
            if (container == null) {
                container = new Container(new JSONObject());
            }
            status = new Status(8);
        }
    }
}
