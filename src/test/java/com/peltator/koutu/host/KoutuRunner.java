package com.peltator.koutu.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Adapts the host, not the app: JavaCPP's natives can belong to one class loader only, so OpenCV
 * is loaded once, outside Robolectric's sandboxes, instead of once in each.
 */
public class KoutuRunner extends RobolectricTestRunner {
    public KoutuRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.bytedeco.")
                .doNotAcquireClass("org.bytedeco.javacpp.Loader")
                .build();
    }
}
