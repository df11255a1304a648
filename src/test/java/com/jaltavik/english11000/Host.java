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

    /** Idles the main looper until the condition holds or the deadline passes. */
    static boolean until(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            SystemClock.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
