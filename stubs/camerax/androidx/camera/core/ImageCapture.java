// Stand-in for androidx.camera (not served by any registry here). The camera device is not
// rebuilt: takePicture writes one plain camera frame as a JPEG into the given file.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * setCaptureMode and setTargetRotation ignore their values here, unlike CameraX, which applies
 * them; takePicture writes the file on the calling thread and only posts the callback, whereas
 * CameraX captures asynchronously.
 */
public final class ImageCapture {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private ImageCapture() { }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Bitmap frame = Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(96, 104, 112));
        try (OutputStream out = new FileOutputStream(options.file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Cannot write " + options.file, e)));
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults results);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults { }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) { this.file = file; }

        public static final class Builder {
            private final File file;

            public Builder(File file) { this.file = file; }

            public OutputFileOptions build() { return new OutputFileOptions(file); }
        }
    }

    public static final class Builder {
        public Builder setCaptureMode(int mode) { return this; }

        public Builder setTargetRotation(int rotation) { return this; }

        public ImageCapture build() { return new ImageCapture(); }
    }
}
