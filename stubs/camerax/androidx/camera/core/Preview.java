// Stand-in for androidx.camera (not served by any registry here): the live preview use case.
package androidx.camera.core;

public final class Preview {
    /** Where the preview frames go; PreviewView hands one out. */
    public interface SurfaceProvider { }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider provider) { surfaceProvider = provider; }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
