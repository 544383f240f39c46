package com.fenvabex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import wj.utils.WJUtils;

/**
 * Starts the app as Android does, under Robolectric: the manifest's Application, then the launcher
 * activity (or, given a link in the system property start.link, the activity that takes that VIEW link). Then it plays the game: each
 * line on standard input goes to the bridge, and every message to the game is printed.
 * <pre>
 *   &lt;action&gt; &lt;message&gt;     a message that needs no answer
 *   ? &lt;action&gt; &lt;message&gt;   a message whose answer is printed
 *   link &lt;uri&gt;              a VIEW link delivered to the running activity
 *   iab &lt;method&gt; &lt;args&gt;     a call on the activity's getIabHelper(), arguments split on spaces
 *   push &lt;title&gt;|&lt;body&gt;|&lt;big picture url&gt;|&lt;custom json&gt;   a push, as the push service delivers it
 * </pre>
 * Where Android would ask the user, it answers yes and says so; what the app starts, and each notification it posts or changes,
 * is printed. It runs the app's started services as Android does. Time passes as it waits; after the input ends it lets three
 * more seconds pass, then closes the activity. Given a locale qualifier in the system property start.locale (such as de-rDE),
 * the device is set to it.
 */
public class Start {
    private static final String END = "\u0000end";
    private static final long STEP_MS = 50;
    private static final long AFTER_INPUT_MS = 3000;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[start] failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowEncoderMediaCodec.class)
    public static class Session {
        private ActivityController<? extends Activity> controller;
        private Object lastPermissionRequest;
        private final Map<Class<? extends Service>, ServiceController<? extends Service>> startedServices = new HashMap<>();
        private int lastStartId;
        private final Map<String, String> notifications = new HashMap<>();

        @Test
        public void run() throws Exception {
            // A system property, as Robolectric loads this class anew in its own class loader.
            String launchLink = System.getProperty("start.link", "");
            String locale = System.getProperty("start.locale", "");
            if (!locale.isEmpty()) {
                RuntimeEnvironment.setQualifiers("+" + locale);
            }
            Application app = RuntimeEnvironment.getApplication();
            PackageManager packageManager = app.getPackageManager();
            Intent intent = launchLink.isEmpty()
                    ? packageManager.getLaunchIntentForPackage(app.getPackageName())
                    : viewIntent(app, launchLink);
            // Android creates the manifest's content providers when the process starts.
            for (ProviderInfo provider : packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class)).create(provider);
            }
            hostBoundServices(app);
            String activityName = packageManager.resolveActivity(intent, 0).activityInfo.name;
            System.out.println("[start] launching " + activityName + " with " + intent);
            System.out.println("[start] the app's files: " + app.getFilesDir());
            controller = Robolectric.buildActivity(Class.forName(activityName).asSubclass(Activity.class), intent).setup();

            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.put(line);
                    }
                } catch (Exception ignored) {
                    // End of input.
                }
                lines.add(END);
            }, "stdin");
            reader.setDaemon(true);
            reader.start();

            while (true) {
                String line = lines.poll(STEP_MS, TimeUnit.MILLISECONDS);
                pass(STEP_MS);
                if (END.equals(line)) {
                    break;
                }
                if (line != null && !line.trim().isEmpty()) {
                    try {
                        play(app, line.trim());
                    } catch (NumberFormatException e) {
                        System.out.println("[start] not an action: " + line);
                    }
                }
            }
            for (long waited = 0; waited < AFTER_INPUT_MS; waited += STEP_MS) {
                Thread.sleep(STEP_MS);
                pass(STEP_MS);
            }
            controller.pause().stop().destroy();
            System.out.println("[start] closed");
        }

        private static Intent viewIntent(Application app, String link) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.getPackageName());
        }

        private void play(Application app, String line) throws ReflectiveOperationException {
            String[] words = line.split(" ", 2);
            if ("link".equals(words[0])) {
                controller.newIntent(viewIntent(app, words.length > 1 ? words[1] : ""));
            } else if ("iab".equals(words[0])) {
                callIabHelper(words.length > 1 ? words[1].split(" ") : new String[0]);
            } else if ("push".equals(words[0])) {
                // The broadcast the push service hands the app; an empty part is left out.
                String[] parts = (words.length > 1 ? words[1] : "").split("\\|", 4);
                String[] extras = {"title", "alert", "bicon", "custom"};
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
                for (int i = 0; i < parts.length; i++) {
                    if (!parts[i].isEmpty()) {
                        push.putExtra(extras[i], parts[i]);
                    }
                }
                app.sendBroadcast(push);
            } else if ("?".equals(words[0])) {
                String[] query = (words.length > 1 ? words[1] : "").split(" ", 2);
                String answer = WJUtils.receiveCppMessageAndReturn(Integer.parseInt(query[0]), query.length > 1 ? query[1] : "");
                System.out.println("[answer] " + answer);
            } else {
                WJUtils.receiveCppMessage(Integer.parseInt(words[0]), words.length > 1 ? words[1] : "");
            }
            pass(0);
        }

        /**
         * Calls a method of the activity's getIabHelper() by reflection, as the game does: the
         * method's name, then its arguments, each converted to the parameter's type.
         */
        private void callIabHelper(String[] call) throws ReflectiveOperationException {
            Activity activity = controller.get();
            Object helper = activity.getClass().getMethod("getIabHelper").invoke(activity);
            for (Method method : helper.getClass().getMethods()) {
                if (method.getName().equals(call[0]) && method.getParameterCount() == call.length - 1) {
                    Object[] args = new Object[call.length - 1];
                    Class<?>[] types = method.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        String arg = call[i + 1];
                        args[i] = types[i] == boolean.class ? Boolean.valueOf(arg) : types[i] == int.class ? Integer.valueOf(arg) : arg;
                    }
                    Object answer = method.invoke(helper, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("[answer] " + answer);
                    }
                    return;
                }
            }
            System.out.println("[start] no method " + call[0] + " with " + (call.length - 1) + " arguments");
        }

        /**
         * Runs an activity of the app that another started for a result, as Android does, and
         * hands its result back once it finishes.
         */
        public static void runForResult(Activity caller, Intent intent) throws ClassNotFoundException {
            ActivityInfo target = intent.resolveActivityInfo(caller.getPackageManager(), 0);
            if (target == null || !caller.getPackageName().equals(target.packageName)) {
                return;
            }
            ActivityController<? extends Activity> started = Robolectric.buildActivity(
                    Class.forName(target.name).asSubclass(Activity.class), intent).setup();
            if (started.get().isFinishing()) {
                shadowOf(caller).receiveResult(intent, shadowOf(started.get()).getResultCode(),
                        shadowOf(started.get()).getResultIntent());
                started.pause().stop().destroy();
            }
        }

        /**
         * Android creates a bound service when it is bound; Robolectric hands bind calls only a
         * binder given beforehand, so each of the app's services with a binder of its own is made
         * here.
         */
        public static void hostBoundServices(Application app) throws ReflectiveOperationException, PackageManager.NameNotFoundException {
            for (ServiceInfo service : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
                Class<? extends Service> serviceClass = Class.forName(service.name).asSubclass(Service.class);
                for (Class<?> inner : serviceClass.getDeclaredClasses()) {
                    if (Binder.class.isAssignableFrom(inner)) {
                        Intent bind = new Intent(app, serviceClass);
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, serviceClass),
                                Robolectric.buildService(serviceClass, bind).create().get().onBind(bind));
                    }
                }
            }
        }

        /**
         * The system's grant of a screen capture, as its consent screen returns it: a projection
         * that answers yes to what it is asked.
         */
        public static IBinder projectionToken() {
            Object projection = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                        Class<?> type = method.getReturnType();
                        return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    });
            return new Binder() {
                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    return (IInterface) projection;
                }
            };
        }

        /**
         * Lets time pass on the main thread, then answers what the app asked the user meanwhile.
         */
        private void pass(long millis) throws ClassNotFoundException {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
            Activity activity = controller.get();
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                MediaProjectionManager projection = activity.getSystemService(MediaProjectionManager.class);
                if (projection.createScreenCaptureIntent().filterEquals(forResult.intent)) {
                    System.out.println("[user] allowed screen capture");
                    Intent consent = new Intent();
                    consent.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projectionToken());
                    shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, consent);
                } else {
                    runForResult(activity, forResult.intent);
                }
            }
            Intent started;
            while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    continue;
                }
                System.out.println("[android] started " + started + (started.getData() == null ? "" : " " + started.getData()));
            }
            ShadowActivity shadowActivity = shadowOf(activity);
            ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
            if (request != null && request != lastPermissionRequest) {
                lastPermissionRequest = request;
                String[] permissions = request.requestedPermissions;
                shadowOf(activity.getApplication()).grantPermissions(permissions);
                int[] granted = new int[permissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                System.out.println("[user] allowed " + Arrays.toString(permissions));
                activity.onRequestPermissionsResult(request.requestCode, permissions, granted);
                shadowOf(Looper.getMainLooper()).idle();
            }
            runStartedServices(activity.getApplication());
        }

        /**
         * Does what Android does with the app's started services: creates one when it is first
         * started, hands it each start intent, and ends it once it stops itself or is stopped.
         * Each notification posted or changed meanwhile is printed.
         */
        private void runStartedServices(Application app) throws ClassNotFoundException {
            Intent command;
            while ((command = shadowOf(app).getNextStartedService()) != null) {
                if (command.getComponent() == null || !app.getPackageName().equals(command.getComponent().getPackageName())) {
                    continue;
                }
                Class<? extends Service> type = Class.forName(command.getComponent().getClassName()).asSubclass(Service.class);
                if (!startedServices.containsKey(type)) {
                    // Android lists a service as running from the moment it is started.
                    startedServices.put(type, Robolectric.buildService(type, command));
                    listRunningServices(app);
                    startedServices.get(type).create();
                }
                startedServices.get(type).withIntent(command).startCommand(0, ++lastStartId);
                printNotifications(app);
            }
            printNotifications(app);
            while ((command = shadowOf(app).getNextStoppedService()) != null) {
                ServiceController<? extends Service> stopped = command.getComponent() == null ? null
                        : startedServices.remove(Class.forName(command.getComponent().getClassName()));
                if (stopped != null) {
                    stopped.destroy();
                }
            }
            startedServices.values().removeIf(service -> {
                boolean stopped = shadowOf(service.get()).isStoppedBySelf();
                if (stopped) {
                    service.destroy();
                }
                return stopped;
            });
            listRunningServices(app);
        }

        private void listRunningServices(Application app) {
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (Class<? extends Service> type : startedServices.keySet()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, type);
                running.add(info);
            }
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
        }

        private void printNotifications(Application app) {
            Map<String, String> now = new HashMap<>();
            for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
                Notification notification = posted.getNotification();
                String line = "[android] notification " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
                String key = posted.getTag() + "#" + posted.getId();
                if (!line.equals(notifications.get(key))) {
                    System.out.println(line);
                }
                now.put(key, line);
            }
            notifications.clear();
            notifications.putAll(now);
        }
    }
}
