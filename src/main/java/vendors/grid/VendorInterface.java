/*
 * Contract for grid vendor integrations: add capabilities for a TestNG method, react to test
 * start, success, failure and skip, and create a video for a session.
 */
package vendors.grid;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.SessionId;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public interface VendorInterface {

    void addCapibilities(ITestNGMethod iTestNGMethod, MutableCapabilities capabilities);

    void onTestSuccess(ITestResult iTestResult);

    void onTestFailure(ITestResult iTestResult);

    void onTestStart(ITestResult iTestResult);

    void onTestSkipped(ITestResult iTestResult);

    void createVideo(ITestResult iTestResult, SessionId sessionId);

}
