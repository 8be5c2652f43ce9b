/*
 * Shows a live camera preview on this surface view and passes preview frames and autofocus results
 * to callbacks supplied by the caller. The constructor registers the view for its own surface
 * events. surfaceCreated attaches the camera to the new surface. surfaceChanged, which Android
 * calls after creation and after any resize, stops the preview, rotates it, reattaches the surface
 * and frame callback, restarts it and asks for one autofocus pass. Camera errors are logged and
 * swallowed, so a failed start leaves the view blank rather than throwing.
 */
package com.landadex.pista.carsharing;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landadex.pista.carsharing.logging.Logger;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback focusCallback;
    
    public CameraPreview(Context context, Camera camera, 
    	Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback focusCallback) {
        super(context);           
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.focusCallback = focusCallback;
        
        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        holder = getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {  
        try {
        	if (camera != null) {
                // A null camera is skipped here, so the surface can exist before a camera has been
                // handed in.
                camera.setPreviewDisplay(holder);
        	}
        	
        } catch (Exception e) {
            Logger.debug("DBG", "Error setting camera preview: " + e.getMessage());
        }       
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {   
    	if (this.holder.getSurface() == null){
          // preview surface does not exist
          return;
        }

        // stop preview before making changes
        try {
            // The preview is stopped before orientation and display are changed. A failure here is
            // not fatal, and setup continues.
            camera.stopPreview();
        } catch (Exception e){
          // ignore
        }

        try {
        	// The preview is always turned 90 degrees, whatever the device rotation.
        	camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(this.holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            // Autofocus is requested only after startPreview, once per surface change, and its
            // result goes to focusCallback.
            camera.autoFocus(focusCallback);
        } catch (Exception e) {
            Logger.debug("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }
}
