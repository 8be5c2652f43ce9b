/*
 * Downloads an image from a URL in the background and, once finished, puts it into the given image
 * view on the UI thread.
 */
package com.landadex.pista.carsharing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.landadex.pista.carsharing.logging.Logger;

import java.io.InputStream;
import java.net.URL;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap>{

    private ImageView imageView;
    
    public ImageLoadTask(ImageView imageView) {
    	this.imageView = imageView;
    }
    
	@Override
	protected Bitmap doInBackground(String... args) {
	    // Runs on AsyncTask's worker thread. Only args[0] is used, as the URL.
	    return downloadBitmap(args);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		displayBitmap(result);
	}

	protected Bitmap downloadBitmap(String... args) {
	    Bitmap bitmap = null;
	    try {
	    	URL url = new URL(args[0]);
	        // The stream is closed by try-with-resources even if decoding fails.
	        try (InputStream in = (InputStream) url.getContent()) {
	            bitmap  = BitmapFactory.decodeStream(in);
	        }
	    } catch (Exception e) {
	      // Any failure, including a malformed URL or a missing argument, is logged and yields
	      // null.
	      Logger.error("***", e.getMessage());
	    }
	    
	    return bitmap;
	}
	
	protected void displayBitmap(Bitmap result) {
	    // A null bitmap leaves the view's current image in place.
	    if (result != null) {
	    	imageView.setImageBitmap(result);
	    }
	}

}
