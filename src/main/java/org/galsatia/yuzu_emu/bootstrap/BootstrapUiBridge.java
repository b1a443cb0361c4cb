package org.galsatia.yuzu_emu.bootstrap;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Hands the service's progress, phase, completion and error to the screen that is showing, if
 * any, on the main thread. Deliveries while no screen is set are dropped.
 */
public final class BootstrapUiBridge {
    public interface Listener {
        void onProgress(Intent intent);

        void onPhase(Intent intent);

        void onComplete();

        void onError(String message);
    }

    private interface Delivery {
        void deliver(Listener listener);
    }

    /**
     * Only read and written on the main thread.
     */
    @Nullable
    private static Listener listener;

    private BootstrapUiBridge() {
    }

    public static void setListener(@NonNull Listener screen) {
        listener = screen;
    }

    public static void clearListener(Listener screen) {
        if (listener == screen) {
            listener = null;
        }
    }

    public static void deliverProgress(Intent intent) {
        post(screen -> screen.onProgress(intent));
    }

    public static void deliverPhase(Intent intent) {
        post(screen -> screen.onPhase(intent));
    }

    public static void deliverComplete() {
        post(Listener::onComplete);
    }

    public static void deliverError(String message) {
        post(screen -> screen.onError(message));
    }

    private static void post(Delivery delivery) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Listener screen = listener;
            if (screen != null) {
                delivery.deliver(screen);
            }
        });
    }
}
