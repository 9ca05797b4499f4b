/*
 * Implements every VendorInterface hook as a no-op, so a grid with no vendor gets no extra
 * capabilities, no video and no per-result calls. Subclasses override only the hooks they need.
 */
package vendors.grid;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.SessionId;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * The vendor for a grid without vendor features: every hook does nothing.
 */
public class DummyVendor implements VendorInterface {

    /**
     * Leaves the capabilities as the factory built them.
     */
    @Override
    public void addCapibilities(ITestNGMethod iTestNGMethod, MutableCapabilities capabilities) {
    }

    @Override
    public void onTestSuccess(ITestResult iTestResult) {
    }

    @Override
    public void onTestFailure(ITestResult iTestResult) {
    }

    @Override
    public void onTestStart(ITestResult iTestResult) {
    }

    @Override
    public void onTestSkipped(ITestResult iTestResult) {
    }

    @Override
    public void createVideo(ITestResult iTestResult, SessionId sessionId) {
    }
}
