/*
 * The host's part: Robolectric set up as the app's device; not part of the product. The tests
 * and the run (AppRun) use it.
 */
package com.raldebex.stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * org.apache.http comes from httpclient, not from the old copies inside android-all, and the
 * stand-in server is shared by the whole JVM. Each test ends as CityTestLifecycle ends it.
 */
public class CityTestRunner extends RobolectricTestRunner {

	public CityTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("com.raldebex.stubs.server.")
				.build();
	}

	@Override
	protected Class<? extends TestLifecycle> getTestLifecycleClass() {
		return CityTestLifecycle.class;
	}
}
