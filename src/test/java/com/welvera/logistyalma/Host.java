package com.welvera.logistyalma;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's start as the tests use it: MainActivity built by Robolectric, plugins from its PluginManager. */
public class Host {
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public CordovaPlugin plugin(String feature) {
        try {
            Field appView = CordovaActivity.class.getDeclaredField("appView");
            appView.setAccessible(true);
            return ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin(feature);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Result call(String feature, String action, String jsonArgs) throws Exception {
        Result result = new Result();
        plugin(feature).execute(action, new JSONArray(jsonArgs), result);
        return result;
    }

    /** Idles the main looper until the condition holds or ten seconds pass. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
    }

    /** A CallbackContext that records every result the plugin sends. */
    public static class Result extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Result() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** The first result, waited for while idling the main looper (10 s at most), or null. */
        public PluginResult await() {
            idleUntil(() -> !results.isEmpty());
            return results.isEmpty() ? null : results.get(0);
        }
    }
}
