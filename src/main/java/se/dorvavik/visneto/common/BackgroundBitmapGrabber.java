/*
 * Loads an image from a URL through the inherited execute and sets the result as the given view's
 * background.
 */
package se.dorvavik.visneto.common;

import android.content.res.Resources;
import android.view.View;

public class BackgroundBitmapGrabber extends BitmapGrabber {
    private View view;

    public BackgroundBitmapGrabber(View view, Resources resources) {
        super(resources);
        this.view = view;
    }

    @Override
    public void grabImage(String url) {
        // A null or blank URL starts no load, and a failed load leaves the background unchanged.
        if (url != null && !url.trim().isEmpty())
            execute(url);
    }

    @Override
    protected void onPostExecute(BitmapResult result) {
        if (result.success) {
            view.setBackground(result.bitmapDrawable);
        }
    }
}
