package com.garlavo.android.sporttv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import de.greenrobot.event.EventBus;

import stubserver.StubServer;

/**
 * The host's part, as Android would play it under Robolectric: starts the launcher activity of the
 * manifest, starts each activity the app asks for, lets time pass on the main looper while the
 * app's worker threads run for real, and writes a PNG of a screen.
 */
public class AppHost {

    public final List<Activity> reached = new ArrayList<>();

    /** When set, each screen reached is written to target/screens under this prefix. */
    public String screens;

    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    public AppHost() {
        StubServer.ensureStarted();
        // The device's player plays whatever stream it is given: here a minute of media each.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /** Starts the activity that the manifest declares for MAIN/LAUNCHER. */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        return start(main);
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            mControllers.add(controller);
            reached.add(controller.get());
            System.out.println("[start] activity reached: " + type.getSimpleName());
            if (screens != null) {
                screenshot(controller.get(), screens + "-" + reached.size() + "-" + type.getSimpleName());
            }
            return controller.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rebuilds the activity as the system does on a configuration change it does not handle. */
    public Activity recreate(Activity activity) {
        for (ActivityController<?> controller : mControllers) {
            if (controller.get() == activity) {
                return controller.recreate().get();
            }
        }
        throw new IllegalArgumentException(activity + " not started here");
    }

    /** Runs the main looper and the clock for up to timeoutMillis until an activity of that type is reached. */
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            T found = step(type);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not reached; reached " + reached);
    }

    /** Lets the app run for the given real time, starting what it asks for. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step(null);
        }
    }

    private <T extends Activity> T step(Class<T> type) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Activity started = start(next);
            if (type != null && type.isInstance(started)) {
                return type.cast(started);
            }
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    /** From the launcher through the splash and a sign-in with provider 1 to the main screen. */
    public com.garlavo.android.sporttv.ui.activity.MainActivity toMainScreen() throws Exception {
        launch();
        com.garlavo.android.sporttv.ui.activity.LoginActivity login = waitFor(com.garlavo.android.sporttv.ui.activity.LoginActivity.class, 60000);
        run(500);
        signIn(login, 0, "secret");
        return waitFor(com.garlavo.android.sporttv.ui.activity.MainActivity.class, 30000);
    }

    /**
     * Signs in on the login screen with the provider at that list position, doing the page's part:
     * the page's sign-in form (its session cookie goes into the WebView) and its call of the
     * "AndroidFunction" bridge with the outcome the form gave.
     */
    public boolean signIn(FragmentActivity login, int position, String password) throws Exception {
        ListView providers = (ListView) login.findViewById(R.id.provider_list);
        providers.performItemClick(providers.getChildAt(position), position, position);
        WebView page = null;
        long end = System.currentTimeMillis() + 20000;
        while (page == null && System.currentTimeMillis() < end) {
            step(null);
            page = findPage(login.getSupportFragmentManager().getFragments());
        }
        String url = shadowOf(page).getLastLoadedUrl();
        HttpURLConnection form = (HttpURLConnection) new URL(new URL(url), "/signin").openConnection();
        form.setDoOutput(true);
        String mvpd = android.net.Uri.parse(url).getQueryParameter("mvpd");
        try (OutputStream out = form.getOutputStream()) {
            out.write(("mvpd=" + mvpd + "&username=viewer&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        boolean success = form.getResponseCode() == HttpURLConnection.HTTP_OK && form.getHeaderField("Set-Cookie") != null;
        if (success) {
            CookieManager.getInstance().setCookie(url, form.getHeaderField("Set-Cookie"));
        }
        Object bridge = shadowOf(page).getJavascriptInterface("AndroidFunction");
        bridge.getClass().getMethod("WebViewCallback", String.class, String.class, String.class, String.class)
                .invoke(bridge, "oauth", success ? "success" : "failure", success ? mvpd : "401", success ? "Ana" : "Wrong username or password.");
        return success;
    }

    private static WebView findPage(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            WebView found = findPage(fragment.getView());
            if (found == null && fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                found = findPage(((DialogFragment) fragment).getDialog().getWindow().getDecorView());
            }
            if (found == null) {
                found = findPage(fragment.getChildFragmentManager().getFragments());
            }
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static WebView findPage(View view) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findPage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Drops the instance a class keeps process-wide in sInstance, and its EventBus registration:
     * a test JVM keeps an earlier test's, where a new process would start without one.
     */
    public static void dropInstance(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("sInstance");
        field.setAccessible(true);
        if (field.get(null) != null && EventBus.getDefault().isRegistered(field.get(null))) {
            EventBus.getDefault().unregister(field.get(null));
        }
        field.set(null, null);
    }

    /** Idles the main looper once, without moving the clock. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes the activity's window, in real pixels, to target/screens/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen written: " + file);
        return file;
    }
}
