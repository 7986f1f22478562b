/*
 * Stand-in for the Cocos2d-x engine's GL view (the engine is not rebuilt here): the statics the
 * project calls, and queueEvent(Runnable), which runs queued work in order on one "GL" thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxGLSurfaceView extends View {
    private static int format = PixelFormat.OPAQUE;
    private final ExecutorService glThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "GLThread");
        t.setDaemon(true);
        return t;
    });

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public static void setFormatTranslucent() {
        format = PixelFormat.TRANSLUCENT;
    }

    public static void setFormatOpaque() {
        format = PixelFormat.OPAQUE;
    }

    public static int getFormat() {
        return format;
    }

    public void queueEvent(Runnable r) {
        glThread.execute(r);
    }
}
