package com.garmeto.tracker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Play Store's install referrer service, a host program that is not rebuilt
 * here, under Robolectric: it installs a com.android.vending package new enough for the referrer
 * client, resolves the client's bind intent to the service and binds it to a service whose answer
 * holds the referrer and the two times that its caller gives it; with a null referrer it fails.
 */
public final class ReferrerServiceStub {
    private static final String PLAY_STORE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

    private ReferrerServiceStub() {
    }

    public static void install(final String referrer, final long clickSeconds, final long installSeconds) {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = PLAY_STORE;
        playStore.versionCode = 80837300;
        shadowOf(application.getPackageManager()).installPackage(playStore);

        ComponentName component = new ComponentName(PLAY_STORE, SERVICE);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component);
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = PLAY_STORE;
        resolved.serviceInfo.name = SERVICE;
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolved);

        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, component,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) throws RemoteException {
                        if (referrer == null) {
                            throw new RemoteException("referrer service failed");
                        }
                        // Only the referrer and the server-side times are set. The Play Store's
                        // service also gives client-side times and an instant-app flag, which are
                        // left out here.
                        Bundle answer = new Bundle();
                        answer.putString("install_referrer", referrer);
                        answer.putLong("referrer_click_timestamp_server_seconds", clickSeconds);
                        answer.putLong("install_begin_timestamp_server_seconds", installSeconds);
                        return answer;
                    }
                });
    }
}
