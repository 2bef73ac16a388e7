package com.cytevel.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cytevel.player.app.CytevelApplication;
import com.cytevel.player.service.CytevelService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the application as the manifest starts it, with its service bound as on a device. */
public final class AppRule {

    public final CytevelApplication app;
    public final CytevelService service;
    private final ServiceController<CytevelService> controller;

    public AppRule() {
        app = (CytevelApplication) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(CytevelService.class).create();
        service = controller.get();
        Intent bind = new Intent().setClass(app, CytevelService.class);
        shadowOf((Application) app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CytevelService.class), service.onBind(bind));
        idle();
    }

    /** Runs the main looper until nothing is left to do. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Waits up to the timeout for the condition, running the main looper meanwhile. */
    public static boolean waitFor(long timeoutMs, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        idle();
        return condition.getAsBoolean();
    }
}
