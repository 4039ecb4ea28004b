package com.lanvetix.anyar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The part of Android's work that Robolectric leaves undone, and nothing else: it creates each of
 * the app's services once, when first started or bound, delivers the started-service intents to it,
 * each through a parcel (an IntentService's onHandleIntent runs on its worker thread), answers
 * bindService with the service's own binder, and gives MediaPlayer media info for the app's
 * sources. java.io.tmpdir is the app's cache dir, as on Android. Make one per test.
 */
public class Host {

	/**
	 * How long a track plays here, in ms. A live stream (its server sends icy headers) plays on and
	 * has no duration (-1).
	 */
	public static final int DURATION = 10000;

	public final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Robolectric records the intents of bindService among the started ones; they are not delivered.
	 */
	private final List<Intent> bound = new ArrayList<>();
	private int startId;

	public Host() {

		System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
		// Robolectric's bindService takes its answer from this map as it binds: the one put here
		// answers a bind of one of the app's services with the service's own binder.
		try {
			Field answers = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
			answers.setAccessible(true);
			answers.set(Shadow.extract(ShadowInstrumentation.getInstrumentation()), new HashMap<Object, Object>() {
				@Override
				public Object getOrDefault(Object key, Object none) {
					Intent intent = ((Intent.FilterComparison) key).getIntent();
					bound.add(intent);
					Service service = service(intent);
					// Android too binds once for each intent filter
					if (service != null && !containsKey(key))
						shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
					return super.getOrDefault(key, none);
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd " + fd + " " + offset);
		ShadowMediaPlayer.setMediaInfoProvider(this::mediaInfo);
	}

	/**
	 * The app's service of that class, once started or bound; null before.
	 */
	public <T extends Service> T service(Class<T> type) {

		return type.cast(services.get(type.getName()));
	}

	private Service service(Intent intent) {

		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
		if (!services.containsKey(name) && name.startsWith(app.getPackageName() + "."))
			try {
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		return services.get(name);
	}

	/**
	 * Delivers the intents started so far and runs the main looper until nothing is due now.
	 */
	public void idle() {

		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (bound.remove(intent))
				continue;
			Service service = service(intent);
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			intent = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			intent.setExtrasClassLoader(getClass().getClassLoader());
			if (service != null)
				service.onStartCommand(intent, 0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Goes on idling, while the services' worker threads run, until done holds; fails after 5 s.
	 */
	public void settle(BooleanSupplier done) throws InterruptedException {

		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue("not settled", done.getAsBoolean());
	}

	/**
	 * A file descriptor or file the app opened, or an http URL of this machine that answers; none
	 * (so setDataSource fails) for other sources.
	 */
	private MediaInfo mediaInfo(DataSource source) {

		try {
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			String name = (String) field.get(source);
			MediaInfo info = new MediaInfo(DURATION, 0);
			if (name.startsWith("http://localhost:")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(name).openConnection();
				try {
					if (connection.getResponseCode() / 100 != 2)
						return null;
					if (connection.getHeaderField("icy-name") != null) {
						info = new MediaInfo(Integer.MAX_VALUE, 0);
						info.duration = -1;
					}
				} finally {
					connection.disconnect();
				}
				return info;
			}
			return name.startsWith("fd ") || new File(name).isFile() ? info : null;
		} catch (Exception e) {
			return null;
		}
	}
}
