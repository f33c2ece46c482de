/*
 * Lets the user check a camera by showing its live preview, or check the torch by switching it on,
 * and then records the user's verdict. The intent extra "type" selects "front", "back" or "flash",
 * and a tap on success or fail saves "true" or "false" under "camera" for that type before
 * closing. For a camera, onResume starts a handler thread and waits for the texture surface.
 * openCamera picks the first camera with a matching lens facing and opens it,
 * stateCallback.onOpened builds a capture session, and its onConfigured starts a repeating preview
 * request. onPause closes the camera and stops the thread, so each resume opens it again. The
 * flash type skips all of this and only switches the torch in onCreate and onDestroy.
 */
package com.x1y9.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.probe.app.util.AppUtils;
import com.x1y9.probe.R;

import java.util.Arrays;

public class CameraActivity extends Activity implements View.OnClickListener {
	private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}
	
	/**
	 * -1 serves as a sentinel that closes the activity. Any other value is a string resource shown
	 * in a dialog.
	 */
	private void showMessage(int m) {
		if (m == -1) {
			finish();
		} else {
			AppUtils.showMessageDialog(this, this.getString(m), true);
		}
	}
	
	private void openCamera() {
		Size sz = null;
		CameraManager manager = (CameraManager)this.getSystemService(Context.CAMERA_SERVICE);

		try {
			// Only the first camera whose facing matches is used, together with the first size it
			// lists for SurfaceTexture output. With facing "flash", no camera matches.
			for (String c : manager.getCameraIdList()) {
				CameraCharacteristics chs = manager.getCameraCharacteristics(c);
				if ((chs.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT && "front".equals(facing)) || 
					(chs.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK && "back".equals(facing))) {
					cameraId = c;
					sz = chs.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(SurfaceTexture.class)[0];
					break;
				}
			}
			
			// A null size here means no camera matched the requested facing.
			if (sz == null) {
				showMessage(R.string.camera_open_error);
				return;
			} else {
				previewSize = sz;
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
					// Returns without opening. The result handler only closes the activity on
					// denial, so a grant does not reopen the camera from here.
					requestPermissions(new String[] {Manifest.permission.CAMERA}, 6);
					return;
				}
			}
			
			// A null handler delivers stateCallback on the calling thread's looper.
			manager.openCamera(cameraId, stateCallback, null);
		} catch (CameraAccessException e) {
			showMessage(R.string.camera_open_error);
		}
	}
	
	private void closeCamera() {
		// Clearing the field makes a second call, such as onPause followed by onDestroy, do
		// nothing.
		if (null != cameraDevice) {
			try {
				cameraDevice.close();
			} catch (Exception e) {}
			cameraDevice = null;
		}
	}

	/**
	 * The handler created here is passed to setRepeatingRequest in startPreview. The thread is
	 * named after the facing type.
	 */
	protected void startBackgroundThread() {
		backgroundThread = new HandlerThread(facing);
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
	}

	/**
	 * Control the flash light on or off.
	 * @param status true to turn the flash light on
	 */
	public void setTorch(boolean status) {
		// Above API 22, the torch is switched through CameraManager on the first listed camera,
		// and any failure is ignored. Older versions open a legacy Camera, set torch mode and
		// start a preview. Switching off stops and releases that camera, and does nothing if none
		// is held.
		if (Build.VERSION.SDK_INT > 22) {
			final CameraManager m = (CameraManager)MainApplication.getAppContext().getSystemService(Context.CAMERA_SERVICE);
			try {
				m.setTorchMode(m.getCameraIdList()[0], status);
			} catch (Exception e) {}
		} else {
			if (status) {
				legacyCamera = Camera.open();
			}
			if (legacyCamera != null) {
				Camera.Parameters p = legacyCamera.getParameters();
				p.setFlashMode(status ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
				legacyCamera.setParameters(p);
				if (status) {
					legacyCamera.startPreview();
				} else {
					legacyCamera.stopPreview();
					legacyCamera.release();
					legacyCamera = null;
				}
			}
		}
	}

	/**
	 * quitSafely lets queued messages finish, and join waits for the thread to end. The fields are
	 * cleared only after the join completes.
	 */
	protected void stopBackgroundThread() {
		backgroundThread.quitSafely();
		try {
			backgroundThread.join();
			backgroundThread = null;
			backgroundHandler = null;
		} catch (InterruptedException e) {
			
		}
	}


	/**
	 * Set by onConfigured, and used by startPreview to issue the repeating request.
	 */
	protected CameraCaptureSession captureSession;
	protected CaptureRequest.Builder previewRequest;
	protected CameraDevice cameraDevice;
	private Handler backgroundHandler;
	private HandlerThread backgroundThread;
	private TextureView textureView;
	private Size previewSize;
	private CameraDevice.StateCallback stateCallback;
	private TextureView.SurfaceTextureListener surfaceListener;
	private String facing;
	private Camera legacyCamera;
	private String cameraId;
	
	/**
	 * Sizes the texture's buffer to the chosen preview size and wraps it in a Surface. It then
	 * builds a preview request aimed at that surface and opens a session with it as the only
	 * output. Requires cameraDevice to be set, which onOpened does first. Any failure shows the
	 * open-error dialog.
	 */
	protected void createPreviewSession() {
		try {
			SurfaceTexture tx = textureView.getSurfaceTexture();
			tx.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			Surface surface = new Surface(tx);
			previewRequest = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			previewRequest.addTarget(surface);
			cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					showMessage(R.string.camera_open_error);
				}

				@Override
				public void onConfigured(CameraCaptureSession session) {
					captureSession = session;
					startPreview();
				}}, null);
		} catch (Exception e) {
			showMessage(R.string.camera_open_error);
		}
	}
	
	/**
	 * The repeating request keeps streaming frames to the surface until the session or the device
	 * closes.
	 */
	protected void startPreview() {
		try {
			previewRequest.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
			captureSession.setRepeatingRequest(previewRequest.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			showMessage(R.string.camera_open_error);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.camera_fail) {
			Main2Activity.saveBenchmarkValue("camera", facing, "false");
			showMessage(-1);
		} else if (v.getId() == R.id.camera_success) {
			Main2Activity.saveBenchmarkValue("camera", facing, "true");
			showMessage(-1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate, because the title below and every later branch depend on it.
		facing = AppUtils.getIntentExtras(this).getString("type");
		super.onCreate(savedInstanceState);
		AppUtils.setupActivity(this, true, MainApplication.getStringByName("camera_" + facing), R.layout.activity_camera);
		stateCallback = new CameraDevice.StateCallback() {

			@Override
			public void onDisconnected(CameraDevice camera) {
				camera.close();
			}

			@Override
			public void onError(CameraDevice camera, int error) {
				// The device is closed before the dialog appears, so the camera is not left held
				// on error.
				camera.close();
				showMessage(R.string.camera_open_error);
			}

			@Override
			public void onOpened(CameraDevice camera) {
				cameraDevice = camera;
				createPreviewSession();
			}
			
		};
		surfaceListener = new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				openCamera();
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning false leaves releasing the SurfaceTexture to the app rather than the
				// view.
				return false;
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture unused) {
				
			}
			
		};
		textureView = findViewById(R.id.camera_texture);
		// The torch needs no preview surface, so the listener is only installed for real cameras.
		if ("flash".equals(facing)) {
			setTorch(true);
		} else {
			textureView.setSurfaceTextureListener(surfaceListener);
		}
		
		TextView t = findViewById(R.id.camera_test_tip);
		t.setText(MainApplication.getStringByName("camera_" + facing + "_test_tip"));
		findViewById(R.id.camera_success).setOnClickListener(this);
		findViewById(R.id.camera_fail).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if ("flash".equals(facing)) {
			// For flash, onPause does nothing, so this is where the torch is switched off.
			setTorch(false);
		} else {
			closeCamera();
		}
		super.onDestroy();
	}

	@Override
	public boolean onNavigateUp() {
		showMessage(-1);
		return true;
	}

	@Override
	protected void onPause() {
		if (!"flash".equals(facing)) {
			// Released here so that onResume can open the camera again.
			closeCamera();
			stopBackgroundThread();
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Denial, or a cancelled request with empty results, closes the activity. A grant triggers
		// nothing here.
		if (requestCode == 6 && (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED)) {
			showMessage(-1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!"flash".equals(facing)) {
			startBackgroundThread();
			// After a pause, the surface may still exist, so the camera opens at once. Otherwise
			// the listener opens it when the surface becomes available.
			if (textureView.isAvailable()) {
				openCamera();
			} else {
				textureView.setSurfaceTextureListener(surfaceListener);
			}
		}
	}
}
