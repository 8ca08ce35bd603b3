/*
 * The host's part: ends each test as a device ends the app; not part of the product. The tests
 * and the run (AppRun) use it through CityTestRunner.
 */
package com.raldebex.stubs.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * A test ends only once the work it started has ended: the activities it left open are paused,
 * stopped and destroyed, their windows removed, then the main looper runs until no thread the
 * test started runs or has queued work. Otherwise that work posts to the main looper after the
 * test, and Robolectric runs it in the next one.
 */
public class CityTestLifecycle extends DefaultTestLifecycle {

	private static final long TIMEOUT_MS = 60000;
	private static final Field TARGET = field(Thread.class, "target");
	private static final Field POOL = field("java.util.concurrent.ThreadPoolExecutor$Worker", "this$0");

	/** The last thread found running work, for the message when it never ends. */
	private static Thread busy;

	/** The activities not destroyed yet, with the last lifecycle step they went through. */
	private final Map<Activity, String> activities = new LinkedHashMap<Activity, String>();

	@Override
	public void beforeTest(Method method) {
		super.beforeTest(method);
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				activities.put(activity, "created");
			}

			public void onActivityStarted(Activity activity) {
				activities.put(activity, "started");
			}

			public void onActivityResumed(Activity activity) {
				activities.put(activity, "resumed");
			}

			public void onActivityPaused(Activity activity) {
				activities.put(activity, "paused");
			}

			public void onActivityStopped(Activity activity) {
				activities.put(activity, "stopped");
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			public void onActivityDestroyed(Activity activity) {
				activities.remove(activity);
			}
		});
	}

	@Override
	public void afterTest(Method method) {
		for (Map.Entry<Activity, String> open : new LinkedHashMap<Activity, String>(activities).entrySet())
			close(open.getKey(), open.getValue());
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		Long before = null;
		while (true) {
			main.idle();
			// Two looks in a row that find nothing running and no task done in between
			Long done = finishedTasks();
			if (done != null && done.equals(before) && main.isIdle())
				break;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("work started by " + method.getName() + " still runs after " + TIMEOUT_MS + " ms: " + busy);
			before = done;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		super.afterTest(method);
	}

	/** As Robolectric's ActivityController.close: the rest of the lifecycle, then the window goes. */
	private static void close(Activity activity, String step) {
		if (step.equals("resumed"))
			ShadowInstrumentation.getInstrumentation().callActivityOnPause(activity);
		if (!step.equals("created") && !step.equals("stopped"))
			ReflectionHelpers.callInstanceMethod(activity, "performStop", from(boolean.class, true), from(String.class, "test end"));
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
		View decor = activity.getWindow().peekDecorView();
		if (decor != null && decor.getParent() != null)
			activity.getWindowManager().removeViewImmediate(decor);
	}

	/**
	 * The tasks done so far by the thread pools the test started, or null while one of its
	 * threads runs or a pool has a task due: the test's threads are those that took its class
	 * loader from the thread that started them.
	 */
	private static Long finishedTasks() {
		ClassLoader sandbox = CityTestLifecycle.class.getClassLoader();
		long done = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread == Thread.currentThread() || thread.getContextClassLoader() != sandbox)
				continue;
			Object target = get(TARGET, thread);
			if (POOL.getDeclaringClass().isInstance(target)) {
				ThreadPoolExecutor pool = (ThreadPoolExecutor) get(POOL, target);
				if (thread.getState() == Thread.State.RUNNABLE || pool.getActiveCount() > 0 || due(pool)) {
					busy = thread;
					return null;
				}
				done += pool.getCompletedTaskCount();
			} else if (target != null && target.getClass().getClassLoader() == sandbox) {
				busy = thread;
				return null;
			}
		}
		return done;
	}

	/**
	 * A queued task that may run now. Tasks delayed to later, such as an ad layout's next
	 * rotation, are not waited for: they find their activity ended and do nothing.
	 */
	private static boolean due(ThreadPoolExecutor pool) {
		for (Runnable task : pool.getQueue()) {
			if (!(task instanceof Delayed) || ((Delayed) task).getDelay(TimeUnit.NANOSECONDS) <= 0)
				return true;
		}
		return false;
	}

	private static Field field(Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String type, String name) {
		try {
			return field(Class.forName(type), name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object get(Field field, Object object) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
