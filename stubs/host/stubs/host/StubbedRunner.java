// Stands in for the phone's network path to the TfL feeds: a Robolectric runner that first starts
// the local feed server (stubs.tfl.TflFeedServer) and keeps that server outside the sandbox.
package stubs.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.tfl.TflFeedServer;

public class StubbedRunner extends RobolectricTestRunner {

    public StubbedRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        TflFeedServer.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubs.tfl.")
                .build();
    }
}
