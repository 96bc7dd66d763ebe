/*
 * Stand-in for Vosk's org.vosk.android.StorageService: copies the model's asset folder into the app's
 * files on a background thread, opens a Model there and posts it, or the IOException, to the main thread.
 */
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.vosk.Model;

/**
 * Copies every asset on each unpack; Vosk's version first compares the model's uuid file with the
 * target's and skips an unchanged copy.
 */
public class StorageService {
    public interface Callback<R> {
        void onComplete(R result);
    }

    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> completeCallback, Callback<IOException> errorCallback) {
        Handler main = new Handler(Looper.getMainLooper());
        AssetManager assets = context.getAssets();
        File target = new File(context.getFilesDir(), targetPath);
        new Thread(() -> {
            try {
                copy(assets, sourcePath, target);
                Model model = new Model(target.getAbsolutePath());
                main.post(() -> completeCallback.onComplete(model));
            } catch (IOException error) {
                main.post(() -> errorCallback.onComplete(error));
            }
        }, "vosk-unpack").start();
    }

    private static void copy(AssetManager assets, String path, File target) throws IOException {
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(target)) {
                in.transferTo(out);
            }
            return;
        }
        if (!target.isDirectory() && !target.mkdirs()) throw new IOException("Cannot create " + target);
        for (String child : children) copy(assets, path + "/" + child, new File(target, child));
    }
}
