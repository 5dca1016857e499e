// Stand-in for the camera QR scanner view of me.dm7.barcodescanner, which no registry here serves.
// There is no camera: a scan reaches the app through its ResultHandler.handleResult.
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.List;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    public ZXingScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
    }

    public void setFormats(List<BarcodeFormat> formats) {
    }

    public void setAutoFocus(boolean autoFocus) {
    }

    public void startCamera() {
    }

    public void stopCamera() {
    }
}
