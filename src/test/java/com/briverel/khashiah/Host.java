package com.briverel.khashiah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host's part, which Robolectric leaves out: each service that the app starts
 * is built once and handed its intents, an IntentService is destroyed once it has stopped itself
 * after its last intent, and the services that the app binds answer with their own binders.
 * MediaPlayer plays every source for trackMillis.
 */
final class Host {
	/**
	 * Every MediaPlayer source reports this duration. Tests idle for it plus 100 ms to pass the
	 * end of a track.
	 */
	static final int TRACK_MILLIS = 3000;
	final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();

	/**
	 * LocalBroadcastManager and AudioCacheService keep their instances in static fields. These are
	 * cleared here, so no receiver or cache from an earlier test survives.
	 */
	Host() {
		// Each test starts as a new process would: without the static state of earlier tests.
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			Field caches = AudioCacheService.class.getDeclaredField("caches");
			caches.setAccessible(true);
			caches.set(null, null);
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Audio94301_PlaylistManager.setCurrentPlaylist(null);
		// Every source has a duration of TRACK_MILLIS and a preparation delay of 0.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		bindable(AudioService.class, "com.briverel.khashiah.audio.action.START", "com.briverel.khashiah.audio.action.PLAY");
		bindable(AudioCacheService.class, "com.briverel.khashiah.AudioCache.action.START");
	}

	/**
	 * The bound binder comes from the same instance that service() returns, so binding and
	 * starting reach one object.
	 */
	private void bindable(Class<? extends Service> type, String... actions) {
		Service service = service(type);
		for(String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).get();
	}

	/** Hands out started services' intents and runs the main looper until nothing more happens. */
	void settle() {
		// settle returns only after five rounds in a row, about 100 ms, in which nothing was
		// delivered. This gives background threads time to post their results.
		for(int quiet = 0; quiet < 5; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if(deliver()) {
				quiet = 0;
			} else {
				quiet++;
				sleep(20);
			}
		}
	}

	/** Settles until the condition holds, for at most ten seconds. */
	void settleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each settle, so one that already holds returns at once.
		while(!condition.getAsBoolean()) {
			if(System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
			settle();
		}
	}

	private boolean deliver() {
		boolean delivered = false;
		for(Intent intent; (intent = shadowApp.getNextStartedService()) != null; delivered = true) {
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// Start ids count up from 1 for each class, as they do on a device. The count is
				// dropped when the service is destroyed.
				int startId = lastStartIds.merge(type, 1, Integer::sum);
				service(type).onStartCommand(intent, 0, startId);
			} catch(ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		services.entrySet().removeIf(entry -> {
			Service service = entry.getValue().get();
			// An IntentService is destroyed only when it stopped itself with the latest start id
			// handed to it. Removing it makes the next start build a fresh instance.
			boolean stopped = service instanceof IntentService
					&& shadowOf(service).getStopSelfId() == lastStartIds.getOrDefault(entry.getKey(), -1);
			if(stopped) {
				entry.getValue().destroy();
				lastStartIds.remove(entry.getKey());
			}
			return stopped;
		});
		return delivered;
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch(InterruptedException e) {
			// The interrupt flag is restored so callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
