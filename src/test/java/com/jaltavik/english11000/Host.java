package com.jaltavik.english11000;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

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

    /** Idles the main looper until the condition holds or the deadline passes. */
    static boolean until(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            // SystemClock.sleep only moves Robolectric's clock; the real wait keeps that clock in
            // step with worker threads, such as a capture whose listening timeout runs on it.
            SystemClock.sleep(20);
            try { Thread.sleep(20); } catch (InterruptedException e) { break; }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
