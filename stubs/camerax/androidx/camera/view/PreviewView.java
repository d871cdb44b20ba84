// Stand-in for androidx.camera (not served by any registry here): no camera frames reach it,
// so it shows a plain dark surface.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.camera.core.Preview;

public class PreviewView extends View {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() { };

    public PreviewView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(24, 26, 32));
    }

    public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }
}
