package com.jaltavik.english11000;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.BindException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

/** The host's part: the backend stand-in on this machine, and a main looper that is idled. */
final class Host {
    private static BackendStandIn backend;

    private Host() { }

    /** Starts the stand-in once per run on 443 of the address the hosts setting gives backend.example. */
    static synchronized void backend() throws Exception {
        if (backend != null) return;
        File state = new File("target/backend-state");
        try {
            backend = BackendStandIn.start(InetAddress.getByName("backend.example"), 443, state, new File("stubs/content"),
                    BackendStandIn.sslFromPkcs12(new File(System.getProperty("backend.keystore")), "changeit".toCharArray()));
        } catch (BindException alreadyServing) {
            // An earlier Robolectric sandbox in this JVM started it; it keeps serving.
        }
    }

    /** The first view under root whose text or content description is the given label. */
    static android.view.View find(android.view.View root, String label) {
        CharSequence text = root instanceof android.widget.TextView ? ((android.widget.TextView) root).getText() : null;
        if (text != null && label.equals(text.toString()) || label.equals(String.valueOf(root.getContentDescription()))) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View found = find(((android.view.ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The app's own worker threads, by the names it gives them. */
    private static final java.util.Set<String> WORKERS = new java.util.HashSet<>(java.util.Arrays.asList(
            "checkout-create", "cloud-progress-auto", "cloud-progress-manual", "content-pack-sync",
            "entitlement-check", "feedback-support-inbox", "feedback-uploader", "first-install-source-sync",
            "free-activation", "pricing-refresh", "remote-message", "update-check", "practice-voice-pilot"));

    /** Lets the app's workers finish and their results land, so none reaches into the next test. */
    static void settle() {
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && WORKERS.contains(t.getName())), 20000);
    }

    /** Launches the app as a user does, the microphone allowed, once the lesson text is in. */
    static MainActivity startMain() throws Exception {
        backend();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Assert.assertTrue("lesson text from the stand-in", until(() -> activity.lessonLines != null, 20000));
        return activity;
    }

    /** Idles the main looper until the condition holds or the deadline passes. */
    static boolean until(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // Real time passes with the looper's clock, so a worker's timeout on that clock
            // never runs ahead of the work it waits for.
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Stores lesson text where the content sync keeps it: files/lessons/lesson_N.json, entries {"en","fa"}. */
    static File storeLesson(Context context, int lesson, int entries) throws Exception {
        JSONArray text = new JSONArray();
        for (int i = 1; i <= entries; i++) text.put(new JSONObject().put("en", "Sentence " + i).put("fa", "جمله " + i));
        File file = new File(context.getFilesDir(), "lessons/lesson_" + lesson + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
