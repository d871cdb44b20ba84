// Stand-in for androidx.camera (not served by any registry here): no camera device is driven.
// Only the members that CameraActivity calls.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.Preview;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.Executor;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** A future that is already done: its listeners run on their executor, get() returns the provider. */
    public static final class InstanceFuture {
        public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
        public ProcessCameraProvider get() { return INSTANCE; }
    }

    public static InstanceFuture getInstance(Context context) { return new InstanceFuture(); }

    public void unbindAll() { }

    /** Bound use cases run until unbindAll; imageCapture may be null, as in CameraX's Java API. */
    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, Preview preview, ImageCapture imageCapture) { }
}
