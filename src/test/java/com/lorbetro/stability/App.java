package com.lorbetro.stability;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** Test support: one backend stand-in for the run, the app started on it, and waiting for its work. */
final class App {
    private static Backend backend;
    private static final java.util.List<org.robolectric.android.controller.ActivityController<MainActivity>> started = new java.util.ArrayList<>();

    static synchronized Backend backend() throws Exception {
        if (backend == null) backend = Backend.start(0, null);
        return backend;
    }

    /** Starts MainActivity with the stand-in's address stored in base_url, as the launcher does. */
    static MainActivity start() throws Exception {
        return start(backend().url());
    }

    /** Starts MainActivity on that backend address (none when null); reset() ends it. */
    static MainActivity start(String base) {
        Context context = RuntimeEnvironment.getApplication();
        if (base != null) ProxyBridge.preferences(context, "business-session").edit().putString("base_url", base).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        return controller.get();
    }

    /** Runs the main looper until the condition holds (the app's backend calls run on a worker). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    /** The current screen: the first child of the activity's root. */
    static View screen(MainActivity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(0);
    }

    /** The first view under root whose text is exactly the given text, or null. */
    static TextView text(View root, String value) {
        if (root instanceof TextView && value.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), value);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view with that text under root. */
    static void click(View root, String value) {
        TextView view = text(root, value);
        if (view == null) fail("no view with text " + value);
        view.performClick();
    }

    /** Robolectric keeps static fields across tests: drops the app's singletons after each one. */
    static void reset() throws Exception {
        // Background work of this test ends first, or it would carry this app's session into the next test.
        Field worker = MainActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        for (org.robolectric.android.controller.ActivityController<MainActivity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // Destroyed by the test itself.
            }
            java.util.concurrent.ExecutorService work = (java.util.concurrent.ExecutorService) worker.get(controller.get());
            work.shutdownNow();
            work.awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        }
        started.clear();
        Field diagnostics = ClientDiagnostics.class.getDeclaredField("instance");
        diagnostics.setAccessible(true);
        if (diagnostics.get(null) != null) {
            Field sender = ClientDiagnostics.class.getDeclaredField("sender");
            sender.setAccessible(true);
            ((java.util.concurrent.ExecutorService) sender.get(diagnostics.get(null))).shutdownNow();
        }
        for (Class<?> type : new Class<?>[] {BusinessSession.class, ClientDiagnostics.class, ClientEvidence.class,
                ClientUpdater.class, SessionStore.class, ProxyConnection.class, ManagedBusiness.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                if (java.lang.reflect.Modifier.isFinal(field.getModifiers())) continue;
                if (field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        for (Class<?> type : new Class<?>[] {ApiTransport.class, ProxyPreferences.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (!Map.class.isAssignableFrom(field.getType()) || !java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                ((Map<?, ?>) field.get(null)).clear();
            }
        }
    }
}
