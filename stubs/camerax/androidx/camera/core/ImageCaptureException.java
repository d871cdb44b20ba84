// Stand-in for androidx.camera (not served by any registry here).
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) { super(message, cause); }
}
