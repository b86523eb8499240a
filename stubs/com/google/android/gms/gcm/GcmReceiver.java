// Stand-in for Google Play services' GcmReceiver (play-services-gcm): declared in the manifest with
// the com.google.android.c2dm.intent.RECEIVE filter, it hands each push to the app's own service
// that has the same filter, as an explicit startService.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent query = new Intent(RECEIVE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) {
            return;
        }
        ServiceInfo service = services.get(0).serviceInfo;
        context.startService(new Intent(intent).setComponent(new ComponentName(service.packageName, service.name)));
    }
}
