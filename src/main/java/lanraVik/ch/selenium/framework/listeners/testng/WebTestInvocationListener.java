/*
 * Forwards the start and end of each test method to WebTestAnnotationListener, choosing the end
 * hook from the result status. For web tests it first gives the open Allure test case the browser
 * parameters and a history id of its own. Configuration methods pass through untouched.
 */
package lanraVik.ch.selenium.framework.listeners.testng;

import io.qameta.allure.Allure;
import io.qameta.allure.util.ResultsUtils;

import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ITestResult;
import org.testng.annotations.TestUtil;

/**
 * Calls the web test hooks of WebTestAnnotationListener around each test body, while Allure's
 * test case is open: TestNG calls beforeInvocation after every onTestStart, and afterInvocation
 * before onTestSuccess, onTestFailure and onTestSkipped.
 */
public class WebTestInvocationListener implements IInvokedMethodListener {

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {
        if (method.isTestMethod()) {
            if (TestUtil.isWebTest(testResult)) {
                // Each browser run is its own test case: it gets its parameters and a history id
                // of its own, else the report folds the runs into retries of one test.
                Allure.getLifecycle().updateTestCase(result -> {
                    WebTestAnnotationListener.addParameterIfWebTest(result.getParameters(), testResult.getMethod());
                    // The new history id is the md5 of the old id plus the method description,
                    // which carries the browser run (for example, ending in "B=chrome V=156", as
                    // the tests expect). Two runs of one method therefore get different ids.
                    result.setHistoryId(ResultsUtils.md5(result.getHistoryId() + testResult.getMethod().getDescription()));
                });
            }
            // This is called for every test method, whether it is a web test or not.
            WebTestAnnotationListener.onTestStart(testResult);
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult) {
        if (method.isTestMethod()) {
            switch (testResult.getStatus()) {
                case ITestResult.SUCCESS:
                    WebTestAnnotationListener.onTestSuccess(testResult);
                    break;
                case ITestResult.FAILURE:
                    WebTestAnnotationListener.onTestFailure(testResult);
                    break;
                case ITestResult.SKIP:
                    WebTestAnnotationListener.onTestSkipped(testResult);
                    break;
                // Any other status, such as SUCCESS_PERCENTAGE_FAILURE, calls no hook.
                default:
                    break;
            }
        }
    }
}
