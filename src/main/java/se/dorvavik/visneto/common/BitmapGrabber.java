/*
 * Loads an image from a URL string on a background thread and shows it in an ImageView. grabImage
 * hides the view for blank input and otherwise starts the task. doInBackground opens the URL
 * stream, wraps it in a BitmapDrawable and packs either the drawable or the exception message into
 * a BitmapResult. onPostExecute then runs on the main thread and shows the drawable or a system
 * error icon.
 */
package se.dorvavik.visneto.common;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class BitmapGrabber extends AsyncTask<String, Void, BitmapGrabber.BitmapResult> {
	

    protected Resources resources;
    private ImageView imageView;

    protected BitmapGrabber(Resources resources) {
        this.resources = resources;
    }

	public BitmapGrabber(ImageView imageView, Resources resources) {
        this.imageView = imageView;
        this.resources = resources;
	}

	/**
	 * Blank means null, empty or whitespace only, so " " also hides the view. An AsyncTask
	 * instance can be executed only once, so each image load needs a new grabber.
	 */
	public void grabImage(String spec) {
		if (spec == null || spec.trim().isEmpty()) {
			imageView.setVisibility(View.GONE);
		} else {
			execute(spec);
		}
	}

	@Override
	protected void onPreExecute() {
		
	}

	@Override
	protected BitmapResult doInBackground(String... params) {
		
		String spec = params[0];
		
		BitmapDrawable bitmapDrawable;
		try {
			URL url = new URL(spec);
			InputStream in = null;
			try {
				in = url.openStream();
				bitmapDrawable = new BitmapDrawable(resources, in);
			}
			finally {
				if (null != in) {
					in.close();
				}
			}
		}
		catch (Exception e) {
			return new BitmapResult(e.getMessage());
		}
		
		return new BitmapResult(spec, bitmapDrawable);

	}

	@Override
	protected void onPostExecute(BitmapResult result) {
		// Both branches make the view visible, undoing a GONE set earlier by grabImage.
		if (result.success) {
			imageView.setImageDrawable(result.bitmapDrawable);
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setImageResource(android.R.drawable.stat_notify_error);
			imageView.setVisibility(View.VISIBLE);
		}
	}
	
	static class BitmapResult {
		final String uri;
		final boolean success;
		final String errorMessage;
		final BitmapDrawable bitmapDrawable;
		
		public BitmapResult(String uri, BitmapDrawable bitmapDrawable) {
			success = true;
			this.uri = uri;
			this.bitmapDrawable = bitmapDrawable;
			errorMessage = null;
		}
		
		public BitmapResult(String errorMessage) {
			success = false;
			this.uri = null;
			this.bitmapDrawable = null;
			this.errorMessage = errorMessage;
		}
	}

}
