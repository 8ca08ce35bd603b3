package com.raldebex.city;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Every test runs with this runner: org.apache.http comes from httpclient, not from the old
 * copies inside android-all, and the stand-in server is shared by the whole JVM.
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
}
