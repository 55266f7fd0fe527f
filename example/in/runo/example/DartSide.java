package in.runo.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.CallLog;

import com.android.externalstorage.ExternalStorageProvider;
import com.android.providers.contacts.CallLogProvider;
import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import in.runo.call_crm.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Dart side of the app, played from Java under Robolectric. It starts MainActivity as the
 * launcher does, sends method calls through the Flutter stand-in's messenger as the engine would,
 * keeps the calls that Java makes to Dart, and starts the services that the app asks for, as the
 * system would.
 */
public class DartSide {
    public static final String BACKGROUND_CHANNEL = "in.runo.call_track/background";
    /** The reply of a method that the Java side does not implement. */
    public static final Object NOT_IMPLEMENTED = "notImplemented";
    private static final Object NULL = new Object();

    public final ActivityController<MainActivity> activity;
    /** The handle of the Dart function that listens on the background channel once an isolate runs it. */
    public final long dispatcherHandle;
    /** Each call that Java made to Dart on the background channel. */
    public final List<MethodCall> callsFromJava = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private volatile BinaryMessenger backgroundMessenger;
    private int startId;

    private DartSide(ActivityController<MainActivity> activity) {
        this.activity = activity;
        dispatcherHandle = FlutterCallbackInformation.registerCallback(messenger -> {
            backgroundMessenger = messenger;
            new MethodChannel(messenger, BACKGROUND_CHANNEL, JSONMethodCodec.INSTANCE).setMethodCallHandler((call, result) -> {
                System.out.println("Java -> Dart: " + BACKGROUND_CHANNEL + " " + call.method + " " + call.arguments);
                callsFromJava.add(call);
                result.success(null);
            });
        });
    }

    /**
     * Sets up the phone's call log and shared-storage documents provider, then starts MainActivity from
     * its launcher entry and grants the manifest's runtime permissions as a user would.
     */
    public static DartSide start() throws PackageManager.NameNotFoundException {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        ProviderInfo documents = new ProviderInfo();
        documents.authority = "com.android.externalstorage.documents";
        documents.exported = true;
        documents.grantUriPermissions = true;
        documents.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(documents);
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(application).grantPermissions(packageInfo.requestedPermissions);
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return new DartSide(Robolectric.buildActivity(MainActivity.class, launch).setup());
    }

    /** Installs the app store, with the referrer that it recorded when it installed the app. */
    public static void installStore(String referrer) {
        Application application = RuntimeEnvironment.getApplication();
        ComponentName storeService = new ComponentName("com.android.vending", GetInstallReferrerService.class.getName());
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(storeService);
        PackageInfo store = new PackageInfo();
        store.packageName = storeService.getPackageName();
        store.versionCode = 80837300;
        shadowOf(application.getPackageManager()).installPackage(store);
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(storeService);
        shadowOf(application.getPackageManager()).addIntentFilterForService(storeService, new IntentFilter(bind.getAction()));
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, storeService, new GetInstallReferrerService(referrer));
    }

    /**
     * Sends a method call to a channel of MainActivity's engine, or of the background isolate's, and
     * gives its reply: the result, NOT_IMPLEMENTED, or an error's "error CODE: MESSAGE".
     */
    public Object call(String channel, String method, Object arguments) {
        BinaryMessenger messenger = BACKGROUND_CHANNEL.equals(channel) ? backgroundMessenger
                : activity.get().getFlutterEngine().getDartExecutor().getDartMessenger();
        if (messenger == null) {
            throw new IllegalStateException("No Dart isolate listens on " + channel);
        }
        AtomicReference<Object> reply = new AtomicReference<>();
        new MethodChannel(messenger, channel, JSONMethodCodec.INSTANCE).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.set(result == null ? NULL : result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.set("error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                reply.set(NOT_IMPLEMENTED);
            }
        });
        long deadline = System.currentTimeMillis() + 20_000;
        while (reply.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("No reply to " + method);
            }
            idleMainLooper();
            pause(5);
        }
        runStartedServices();
        return reply.get() == NULL ? null : reply.get();
    }

    /** Runs what the main looper has, starting the services that the app asked for on the way. */
    public void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
    }

    /** Starts, stops and ends the app's services as the system does. */
    @SuppressWarnings("unchecked")
    public void runStartedServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !packageName.equals(intent.getComponent().getPackageName())) {
                continue;
            }
            Intent started = intent;
            ServiceController<? extends Service> service = services.computeIfAbsent(intent.getComponent().getClassName(), name -> {
                try {
                    return Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            service.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        services.values().removeIf(service -> {
            boolean stopped = shadowOf(service.get()).isStoppedBySelf();
            if (stopped) {
                service.destroy();
            }
            return stopped;
        });
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> service = services.get(serviceClass.getName());
        return service == null ? null : serviceClass.cast(service.get());
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
