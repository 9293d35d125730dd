/*
 * A live wallpaper service whose engines turn touch gestures, pinch zoom and motion-sensor
 * readings into events. Each engine posts these events to the shared AppThread singleton, tagged
 * with the engine's id. Each engine reads its toggles from the "earth3d" preferences and follows
 * later changes through a listener. It hands its surface to AppThread when the surface changes or
 * is destroyed, and pauses or resumes it with visibility. It registers sensors only while visible.
 * Pinching writes a "Scale" preference instead of posting an event, and analytics hits are sent at
 * start, at end and on a 25-minute timer.
 */
package com.sybevia.earth3d;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import filter.Filter;
import filter.LowPassFilter;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EarthWallpaper extends WallpaperService {
	private static int engineCount;

	@Override
	public Engine onCreateEngine() {
		// AppThread is started only when the first engine is created; every engine after that
		// reuses it.
		if (engineCount == 0) {
			AppThread.getInstance().start();
		}
		engineCount++;
		// The pre-incremented count makes engine ids start at 1, and AppThread uses the id to tell
		// engines' surfaces and events apart.
		return new EarthEngine(this, engineCount);
	}

	private class EarthEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener, TrackerCallbacks.Listener {

		private boolean useOffsets = true;
		private boolean followTouches = true;
		private boolean smoothGyro = true;
		private boolean gesturesDisabled = false;
		/**
		 * While true, the scroll offset is not held in the 0 to 1 range, so onScroll and onFling
		 * skip their clamping.
		 */
		private boolean unclamped = true;

		/**
		 * Holds a placeholder height until onSurfaceChanged supplies the real one; onScroll
		 * divides by it to scale finger travel.
		 */
		private float surfaceHeight = 1080f;
		private final float sensitivity;
		private final int engineId;

		private ValueAnimator animator;
		private Timer timer;
		private final GestureDetector gestureDetector;
		private final ScaleGestureDetector scaleGestureDetector;
		private final SensorManager sensorManager;
		private final Sensor gyroSensor;
		private final Sensor accelSensor;

		private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
			// A page-like position where 1 / sensitivity is one step; onScroll accumulates it, and
			// onFling snaps and animates it.
			private float offset = 0;

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				AppThread.getInstance().stopCamera();
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (!gesturesDisabled) {
					// With height 1080 and sensitivity 9, a 97.2 px drag adds 97.2 / 1080 / 9 =
					// 0.01.
					offset += distanceX / surfaceHeight / sensitivity;
					if (!unclamped) {
						if (offset > 1) {
							offset = 1;
						} else if (offset < 0) {
							offset = 0;
						}
					}
					float correctedDistanceX = distanceX;
					// Damp the horizontal distance as the scroll direction turns vertical
					float length = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
					final float threshold = 0.95f;
					final float range = 0.1f;
					if (length > 0.01f) { // Length greater than 0
						final float angle = Math.abs(distanceY / length);
						// The factor is clamp((0.95 - angle) / 0.1, 0, 1), where angle = |dy| /
						// length. An angle of 0.85 or less keeps full dx, 0.9 halves it, and 0.95
						// or more zeroes it.
						correctedDistanceX *= Math.min(Math.max((threshold - angle) / range, 0f), 1f);
					}

					// The damped dx decides whether to rotate, but the event carries the raw
					// distanceX.
					if (useOffsets && Math.abs(correctedDistanceX) > 10 && !AppThread.getInstance().isCameraStopped()) {
						AppThread.RotateEvent rotateEvent = new AppThread.RotateEvent(distanceX, false);
						AppThread.getInstance().postEvent(rotateEvent, engineId);
					}
					if (followTouches && (Math.abs(correctedDistanceX) > 10 || Math.abs(distanceY) > 10)) {
						AppThread.MoveEvent moveEvent = new AppThread.MoveEvent(correctedDistanceX, distanceY);
						AppThread.getInstance().postEvent(moveEvent, engineId);
					}
				}
				return super.onScroll(e1, e2, distanceX, distanceY);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!gesturesDisabled) {
					final float step = 1.f / sensitivity;
					// Snaps to a step boundary. With step 1/9 and offset 0.3, 0.3 % 0.111 = 0.078,
					// giving 0.222. A fling whose velocity has the same sign as the offset stays
					// at 0.222; any other fling adds one step, signed like the offset, giving
					// 0.333.
					float newOffset = offset - (offset % step) + (velocityX * offset > 0 ? 0 : Math.copySign(step, offset));
					if (!unclamped) {
						if (newOffset < 0) {
							newOffset = 0;
						} else if (newOffset > 1) {
							newOffset = 1;
						}
					}

					if (useOffsets && !AppThread.getInstance().isCameraStopped()) {
						// A zero rotation with the flag set is posted before the snap animation
						// starts.
						AppThread.RotateEvent rotateEvent = new AppThread.RotateEvent(0, true);
						AppThread.getInstance().postEvent(rotateEvent, engineId);
						animator = ValueAnimator.ofFloat(offset, newOffset);
						animator.setDuration(150);
						animator.addUpdateListener(animation -> {
							offset = (float) animation.getAnimatedValue();
						});
						animator.start();
					}
				}

				return super.onFling(e1, e2, velocityX, velocityY);
			}
		};

		private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Zoom applies only while the camera is stopped. A scale factor of 1.1 turns 50
				// into 50 + 10 = 60, which is then clamped to the 1 to 100 range.
				if (AppThread.getInstance().isCameraStopped()) {
					float scale = detector.getScaleFactor();
					SharedPreferences prefs = getSharedPreferences("earth3d", MODE_PRIVATE);
					int currentScale = prefs.getInt("Scale", 50);
					currentScale = (int) (currentScale + (scale - 1) * 100);
					int normalizedScale = Math.max(1, Math.min(100, currentScale));
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("Scale", normalizedScale);
					// The write is synchronous, and it also triggers onSharedPreferenceChanged,
					// which ignores this key.
					ed.commit();
				}
				return true;
			}
		};

		private final SensorEventListener gyroListener = new SensorEventListener() {
			private boolean accuracyIsHigh = false;
			private long lastTimestamp = 0;
			private final Filter filterX = new LowPassFilter();
			private final Filter filterY = new LowPassFilter();
			private final Filter filterZ = new LowPassFilter();

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				accuracyIsHigh = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ||
						accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Readings are dropped until onAccuracyChanged reports medium or high accuracy.
				if (accuracyIsHigh) {
					if (lastTimestamp != 0) {
						// Converts nanoseconds to whole milliseconds and then to seconds, so
						// 20,000,000 ns becomes 20 ms and then 0.02 s. The first event only
						// records its timestamp.
						long timeDiff = (event.timestamp - lastTimestamp) / 1000000L;
						float dt = timeDiff / 1000.0f;
						try {
							float[] values = adjustForRotation(event.values);

							// Each axis keeps its own filter state; the smoothGyro flag is passed
							// to every filter call.
							float gyroX = filterX.filter(values[0], smoothGyro);
							float gyroY = filterY.filter(values[1], smoothGyro);
							float gyroZ = filterZ.filter(values[2], smoothGyro);

							AppThread.GyroscopeEvent gyroscopeEvent = new AppThread.GyroscopeEvent(gyroX, gyroY, gyroZ, dt);
							AppThread.getInstance().postEvent(gyroscopeEvent, engineId);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					lastTimestamp = event.timestamp;
				}
			}
		};

		private final SensorEventListener accelListener = new SensorEventListener() {
			private boolean accuracyIsHigh = false;
			private long lastTimestamp = 0;
			private final Filter filterX = new LowPassFilter();
			private final Filter filterY = new LowPassFilter();
			private final Filter filterZ = new LowPassFilter();
			// Holds the previous filtered sample, so each event carries both the old and the new
			// values; it starts at zero.
			private float[] lastValues = new float[]{0, 0, 0};

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				accuracyIsHigh = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ||
						accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (accuracyIsHigh) {
					try {
						if (lastTimestamp != 0) {
							long timeDiff = (event.timestamp - lastTimestamp) / 1000000;
							float dt = timeDiff / 1000.0f;
							float[] values = adjustForRotation(event.values);
							// Accelerometer smoothing is also governed by the smoothGyro
							// preference.
							float[] newValues = new float[]{filterX.filter(values[0], smoothGyro), filterY.filter(values[1], smoothGyro), filterZ.filter(values[2], smoothGyro)};
							AppThread.AccelerometerEvent accelerometerEvent = new AppThread.AccelerometerEvent(lastValues, newValues, dt);
							AppThread.getInstance().postEvent(accelerometerEvent, engineId);
							lastValues = newValues;
						}
						lastTimestamp = event.timestamp;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		};

		private final Tracker tracker;
		private GoogleAnalytics analytics;

		EarthEngine(Context context, int engineId) {
			this.engineId = engineId;

			Log.i("EarthEngine", "constructor(" + this + ")");

			SharedPreferences prefs = getSharedPreferences("earth3d", MODE_PRIVATE);
			// Registered here and unregistered in onDestroy; the fields below take their stored
			// values or keep their defaults.
			prefs.registerOnSharedPreferenceChangeListener(this);
			useOffsets = prefs.getBoolean("UseOffsets", useOffsets);
			followTouches = prefs.getBoolean("FollowTouches", followTouches);
			smoothGyro = prefs.getBoolean("SmoothGyro", smoothGyro);

			sensitivity = 9f;
			gestureDetector = new GestureDetector(context, gestureListener);
			scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
			new TrackerCallbacks(this);
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

			gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			// The gyroscope is preferred, so at most one of gyroSensor and accelSensor is
			// non-null.
			if (gyroSensor == null) {
				// No gyroscope: fall back to the accelerometer
				accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			} else {
				accelSensor = null;
			}

			analytics = GoogleAnalytics.getInstance(context);
			analytics.setDryRun(false);
			analytics.setLocalDispatchPeriod(1);
			tracker = analytics.newTracker(R.xml.global_tracker);
			// The user id is a persistent random id from getUserId, and the ABI string is sent as
			// a custom dimension.
			tracker.set("&uid", getUserId(context));
			tracker.set("&cd1", getAbi());
			tracker.setScreenName("Wallpaper");
			tracker.send(new HitBuilders.ScreenViewBuilder().build());

			scheduleSupportSession();
		}

		public void sendSupportSession() {
			Log.i("EarthEngine", "supportSession");
			tracker.send(new HitBuilders.EventBuilder().setCategory("general").setAction("supportSession").build());
		}

		private String getAbi() {
			String abi;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				String[] abis = Build.SUPPORTED_ABIS;
				// On API 21+ this uses the first supported ABI, or "Unknown" if the list is empty;
				// older releases use Build.CPU_ABI.
				abi = abis.length > 0 ? abis[0] : "Unknown";
			} else {
				abi = Build.CPU_ABI;
			}
			return abi;
		}

		private String getUserId(Context context) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String userId = prefs.getString("AnonymousUserID", "");
			// When no id is stored, a random UUID is generated once and saved asynchronously, so
			// later engines reuse it.
			if (userId.length() == 0) {
				userId = UUID.randomUUID().toString();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("AnonymousUserID", userId);
				editor.apply();
			}
			return userId;
		}

		private float[] adjustForRotation(float[] values) {
			// Works on a copy so event.values stays untouched. The x and y axes are rotated to
			// match the screen orientation, and z is unchanged.
			float[] res = new float[]{values[0], values[1], values[2]};
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			int rotation = wm.getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90) {
				res[0] = -values[1];
				res[1] = values[0];
			} else if (rotation == Surface.ROTATION_180) {
				res[0] = -res[0];
				res[1] = -res[1];
			} else if (rotation == Surface.ROTATION_270) {
				res[0] = values[1];
				res[1] = -values[0];
			}
			return res;
		}

		public void scheduleSupportSession() {
			timer = new Timer();
			// every 25 minutes
			long delay = 25 * 60 * 1000;
			// 25 × 60 × 1000 = 1,500,000 ms. The TimerTask runs on the Timer's own thread, and
			// onDestroy cancels it.
			long interval = 25 * 60 * 1000;

			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendSupportSession();
				}
			}, delay, interval);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			Log.i("EarthEngine", "onCreate(" + this + ")");

		}

		@Override
		public void onDestroy() {
			Log.i("EarthEngine", "onDestroy(" + this + ")");
			SharedPreferences prefs = getSharedPreferences("earth3d", MODE_PRIVATE);
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			// The timer is cancelled before the end-of-session hit so no support event follows it.
			timer.cancel();

			Log.i("EarthEngine", "send end session");
			Map<String, String> event = new HitBuilders.ScreenViewBuilder().build();
			event.put("&sc", "end");        // marks the end of the session
			tracker.send(event);

			super.onDestroy();

		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences shared, String key) {
			// Any keys other than these three are ignored.
			switch (key) {
				case "UseOffsets":
					useOffsets = shared.getBoolean("UseOffsets", useOffsets);
					break;
				case "FollowTouches":
					followTouches = shared.getBoolean("FollowTouches", followTouches);
					break;
				case "SmoothGyro":
					smoothGyro = shared.getBoolean("SmoothGyro", smoothGyro);
					break;
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.i("EarthEngine", "onSurfaceChanged(" + this + "): " + holder.getSurface());
			// The new height rescales later scroll offsets.
			surfaceHeight = height;

			AppThread.getInstance().updateSurface(holder, engineId);

			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			Log.i("EarthEngine", "onSurfaceDestroyed(" + this + "): enter");
			// Passing null makes AppThread drop this engine's surface before super releases it.
			AppThread.getInstance().updateSurface(null, engineId);
			super.onSurfaceDestroyed(holder);
			Log.i("EarthEngine", "onSurfaceDestroyed(" + this + "): exit");
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			if (animator != null && animator.isRunning()) {
				// Stops a running fling snap, so a new gesture continues from the current offset.
				animator.cancel();
			}
			gestureDetector.onTouchEvent(event);
			// Both detectors see every event, so a pinch may also reach onScroll.
			scaleGestureDetector.onTouchEvent(event);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {

			Log.i("EarthEngine", "onVisibilityChanged(" + this + "): " + visible);
			if (visible) {
				AppThread.getInstance().resumeSurface(engineId);
				gesturesDisabled = false;
				if (gyroSensor != null) {
					// Sampling period is 20000 µs (20 ms). Sensors stay registered only while the
					// wallpaper is visible.
					sensorManager.registerListener(gyroListener, gyroSensor, 20000);
				}
				if (accelSensor != null) {
					sensorManager.registerListener(accelListener, accelSensor, 20000);
				}
			} else {
				AppThread.getInstance().pauseSurface(engineId);
				sensorManager.unregisterListener(gyroListener);
				// Both listeners are unregistered, whichever one was registered.
				sensorManager.unregisterListener(accelListener);
			}
		}
	}
}
