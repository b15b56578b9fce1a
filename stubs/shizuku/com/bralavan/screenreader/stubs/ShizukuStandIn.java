package com.bralavan.screenreader.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import moe.shizuku.api.BinderContainer;
import moe.shizuku.server.IRemoteProcess;
import moe.shizuku.server.IShizukuApplication;
import moe.shizuku.server.IShizukuService;
import moe.shizuku.server.IShizukuServiceConnection;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rikka.shizuku.Shizuku;
import rikka.shizuku.ShizukuApiConstants;

/**
 * A plain stand-in for the Shizuku app (package moe.shizuku.privileged.api), a host program on the
 * device that this project does not rebuild. Under Robolectric it plays the app's part for the
 * Shizuku client library: it shows up as installed, hands its service binder to the app's
 * ShizukuProvider ("sendBinder", which calls Shizuku.onBinderReceived) as the Shizuku app does when
 * it starts, answers the version and the permission, and on addUserService creates the user-service
 * class named in the args in this process and connects it, so the service's own code (ShellService)
 * runs the commands with this machine's sh. Written from the library's public AIDL interface; only
 * what the client calls is implemented. Install it with {@link #install()} and take it away with
 * {@link #remove()} (the library keeps the binder in static fields, so remove it after each test).
 */
public final class ShizukuStandIn extends IShizukuService.Stub {

    public static final String PACKAGE = "moe.shizuku.privileged.api";
    /** The server version the Shizuku app reports (API 13, as the client library). */
    public static final int VERSION = ShizukuApiConstants.SERVER_VERSION;
    /** Shizuku started through adb runs as the shell user. */
    public static final int UID = 2000;

    private static ShizukuStandIn current;

    /** Whether the app holds the Shizuku permission; requestPermission grants it, as a tap on "Allow". */
    public volatile boolean granted = true;
    /** What the app gets from shouldShowRequestPermissionRationale (the user refused for good). */
    public volatile boolean refusedForGood = false;

    private final Map<String, IBinder> services = new HashMap<>();
    private final Map<String, List<IShizukuServiceConnection>> connections = new HashMap<>();
    private IShizukuApplication application;

    /**
     * Installs the Shizuku app in the package manager and sends its binder to the app as Shizuku
     * does when it starts. Call on the main (test) thread.
     */
    public static ShizukuStandIn install() {
        return install(true);
    }

    /** As {@link #install()}, with the app's permission granted or not yet asked for. */
    public static ShizukuStandIn install(boolean granted) {
        remove();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        current = new ShizukuStandIn();
        current.granted = granted;
        Bundle extras = new Bundle();
        extras.putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", new BinderContainer(current));
        app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        return current;
    }

    /**
     * Stops Shizuku and uninstalls it: its user services die, the client is told the binder is
     * gone (as its death recipient does), and the package leaves the package manager.
     */
    public static void remove() {
        ShizukuStandIn standIn = current;
        current = null;
        if (standIn == null) {
            return;
        }
        synchronized (standIn) {
            for (List<IShizukuServiceConnection> list : standIn.connections.values()) {
                for (IShizukuServiceConnection connection : list) {
                    try {
                        connection.died();
                    } catch (RemoteException ignored) {
                    }
                }
            }
            standIn.connections.clear();
            standIn.services.clear();
        }
        Shizuku.onBinderReceived(null, null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(PACKAGE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public int getVersion() {
        return VERSION;
    }

    @Override
    public int getUid() {
        return UID;
    }

    /**
     * Shizuku answers the client's attach with its version, uid and the app's permission state.
     */
    @Override
    public void attachApplication(IShizukuApplication application, Bundle args) throws RemoteException {
        this.application = application;
        Bundle reply = new Bundle();
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, UID);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, VERSION);
        reply.putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, ShizukuApiConstants.SERVER_PATCH_VERSION);
        reply.putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, "u:r:shell:s0");
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted);
        reply.putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, refusedForGood);
        application.bindApplication(reply);
    }

    @Override
    public boolean checkSelfPermission() {
        return granted;
    }

    @Override
    public boolean shouldShowRequestPermissionRationale() {
        return !granted && refusedForGood;
    }

    /** The user allows the request at once; the result goes back as Shizuku's dialog sends it. */
    @Override
    public void requestPermission(int requestCode) throws RemoteException {
        granted = true;
        Bundle result = new Bundle();
        result.putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, true);
        if (application != null) {
            application.dispatchRequestPermissionResult(requestCode, result);
        }
    }

    /**
     * Starts the user service named by the component in args (here: creates it in this process)
     * unless one with the same tag runs already, and hands its binder to the connection.
     */
    @Override
    public int addUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        if (!granted) {
            throw new SecurityException("Permission Denial: " + PACKAGE + " permission not granted");
        }
        ComponentName component = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        String key = key(args);
        IBinder service;
        synchronized (this) {
            service = services.get(key);
            if (service == null) {
                service = create(component);
                services.put(key, service);
            }
            connections.computeIfAbsent(key, k -> new ArrayList<>()).add(connection);
        }
        connection.connected(service);
        return 0;
    }

    /**
     * Stops the user service: on a device its process ends and the client hears that its binder
     * died; here the instance is dropped and the connections are told so (its destroy() is not
     * called, as it would end this process).
     */
    @Override
    public int removeUserService(IShizukuServiceConnection connection, Bundle args) throws RemoteException {
        List<IShizukuServiceConnection> list;
        synchronized (this) {
            services.remove(key(args));
            list = connections.remove(key(args));
        }
        if (list != null) {
            for (IShizukuServiceConnection c : list) {
                c.died();
            }
        }
        return 0;
    }

    private static String key(Bundle args) {
        String tag = args.getString(ShizukuApiConstants.USER_SERVICE_ARG_TAG);
        ComponentName component = args.getParcelable(ShizukuApiConstants.USER_SERVICE_ARG_COMPONENT);
        return tag != null ? tag : component.getClassName();
    }

    private static IBinder create(ComponentName component) throws RemoteException {
        Context context = RuntimeEnvironment.getApplication();
        try {
            Class<?> type = Class.forName(component.getClassName(), true, context.getClassLoader());
            try {
                return (IBinder) type.getConstructor(Context.class).newInstance(context);
            } catch (NoSuchMethodException noContext) {
                return (IBinder) type.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create user service " + component.flattenToShortString(), e);
        }
    }

    // Not called by the app's client code.

    @Override
    public int checkPermission(String permission) {
        throw new UnsupportedOperationException("checkPermission");
    }

    @Override
    public IRemoteProcess newProcess(String[] cmd, String[] env, String dir) {
        throw new UnsupportedOperationException("newProcess");
    }

    @Override
    public String getSELinuxContext() {
        throw new UnsupportedOperationException("getSELinuxContext");
    }

    @Override
    public String getSystemProperty(String name, String defaultValue) {
        throw new UnsupportedOperationException("getSystemProperty");
    }

    @Override
    public void setSystemProperty(String name, String value) {
        throw new UnsupportedOperationException("setSystemProperty");
    }

    @Override
    public void exit() {
        throw new UnsupportedOperationException("exit");
    }

    @Override
    public void attachUserService(IBinder binder, Bundle options) {
        throw new UnsupportedOperationException("attachUserService");
    }

    @Override
    public void dispatchPackageChanged(Intent intent) {
        throw new UnsupportedOperationException("dispatchPackageChanged");
    }

    @Override
    public boolean isHidden(int uid) {
        throw new UnsupportedOperationException("isHidden");
    }

    @Override
    public void dispatchPermissionConfirmationResult(int requestUid, int requestPid, int requestCode, Bundle data) {
        throw new UnsupportedOperationException("dispatchPermissionConfirmationResult");
    }

    @Override
    public int getFlagsForUid(int uid, int mask) {
        throw new UnsupportedOperationException("getFlagsForUid");
    }

    @Override
    public void updateFlagsForUid(int uid, int mask, int value) {
        throw new UnsupportedOperationException("updateFlagsForUid");
    }
}
