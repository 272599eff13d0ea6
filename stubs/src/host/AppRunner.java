// Part of the device stand-in (Robolectric hosts the app): the runner that the start and the tests
// use. It leaves org.apache.http to the app's own httpclient library, as the device's built-in one
// would serve it; android-all's few leftover classes of that package (its own SSLSocketFactory
// among them) do not fit httpclient 4.5 and break its https connections.
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppRunner extends RobolectricTestRunner {

	public AppRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
	}
}
