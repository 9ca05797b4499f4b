/*
 * A TestNG interceptor that expands each web test into one method instance per browser
 * configuration before the run, plus static hooks that manage the driver per test result.
 * intercept clones each web test once for every browser entry from the annotation's browser() or,
 * if that is empty, from the "browser" test data. It stores the browser name, version and
 * annotation capabilities as metadata on each clone. The static onTest* hooks create the driver at
 * start; on success, failure or skip they notify the vendor and quit the driver.
 * addParameterIfWebTest reads the stored metadata back as Allure parameters.
 */
package lanraVik.ch.selenium.framework.listeners.testng;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import io.qameta.allure.Attachment;
import io.qameta.allure.model.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.Augmentable;
import org.openqa.selenium.remote.Augmenter;
import org.openqa.selenium.remote.SessionId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.IMethodInstance;
import org.testng.IMethodInterceptor;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.Test;
import org.testng.annotations.TestUtil;
import org.testng.internal.MethodInstance;
import org.testng.util.Strings;

import lanraVik.ch.selenium.framework.dataLoader.TestDataProvider;
import lanraVik.ch.selenium.framework.driver.WebDriverManager;
import lanraVik.ch.selenium.framework.metadata.MetadataManager;

import vendors.grid.VendorProvider;

public class WebTestAnnotationListener implements IMethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(WebTestAnnotationListener.class);

    /**
     * These are keys inside a browser entry such as "browser=chrome&version=90"; KEY_BROWSER is
     * also the test-data key read when the annotation lists no browsers.
     */
    private static String KEY_BROWSER = "browser";
    private static String KEY_VERSION = "version";

    @Override
    public List<IMethodInstance> intercept(List<IMethodInstance> methods, ITestContext iTestContext) {
        List<IMethodInstance> result = new ArrayList<>();
        for (IMethodInstance m : methods) {
            // Non-web methods keep their place in the list and change only in their description.
            if (TestUtil.isWebTest(m)) {
                result.addAll(generateMultipleBrowserTests(m));
            } else {
                String desc = m.getMethod().getRealClass().toString() + "." + m.getMethod().getMethodName();
                m.getMethod().setDescription(desc);
                result.add(m);
            }
        }
        return result;
    }

    private List<IMethodInstance> generateMultipleBrowserTests(IMethodInstance method) {
        List<IMethodInstance> result = new ArrayList<>();
        Test test = TestUtil.getTestAnnotation(method);

        String[] browserList = test.browser();
        if (browserList.length == 0) {
            // e.g. "browser=chrome,browser=firefox&version=88" yields two entries and thus two
            // clones.
            browserList = TestDataProvider.getTestData(KEY_BROWSER).split(",");
        }
        for (String browser : browserList) {
            // Each entry gets its own clone, so the description and metadata set below don't
            // overwrite one another.
            IMethodInstance methodInstance = new MethodInstance(method.getMethod().clone());
            setMetadataOfTest(methodInstance, browser);
            result.add(methodInstance);
        }
        return result;
    }

    private void setMetadataOfTest(IMethodInstance methodInstance, String browser) {
        Test test = TestUtil.getTestAnnotation(methodInstance);

        // e.g. "browser=firefox&version=88" gives {browser=firefox, version=88} and a description
        // like "class pkg.LoginTest.login B=firefox V=88", since Class.toString prefixes "class ".
        // An entry without exactly one "=" or with a repeated key throws IllegalArgumentException.
        Map<String, String> browserConfig = ImmutableMap.copyOf(Splitter.on("&").withKeyValueSeparator("=").split(browser));
        String desc = methodInstance.getMethod().getRealClass().toString() + "." + methodInstance.getMethod().getMethodName();
        desc += " B=" + browserConfig.get(KEY_BROWSER);
        desc += browserConfig.get(KEY_VERSION) != null ? " V=" + browserConfig.get(KEY_VERSION) : "";
        methodInstance.getMethod().setDescription(desc);

        MetadataManager.setMetadata(methodInstance.getMethod(), "browser_name", browserConfig.get(KEY_BROWSER));
        if (browserConfig.get(KEY_VERSION) != null) {
            MetadataManager.setMetadata(methodInstance.getMethod(), "browser_version", browserConfig.get(KEY_VERSION));
        } else {
            // An empty version is stored rather than none, so addParameterIfWebTest adds no
            // Version parameter.
            MetadataManager.setMetadata(methodInstance.getMethod(), "browser_version", "");
        }
        setMetadataOfConfig(methodInstance, test.capibilities(), "capabilities");
    }

    private void setMetadataOfConfig(IMethodInstance methodInstance, String[] config, String metadataKey) {
        if (config.length > 0) {
            // Each entry is split at every "=": "a=b" maps a to b, "a=b=c" keeps only b, an entry
            // with no "=" throws ArrayIndexOutOfBoundsException, and a repeated key makes toMap
            // throw IllegalStateException. Values stay strings.
            Map<String, String> configMap = Arrays.stream(config).collect(Collectors.toMap(c -> c.split("=")[0], c -> c.split("=")[1]));
            MetadataManager.setMetadata(methodInstance, metadataKey, configMap);
        }
    }

    public static void onTestStart(ITestResult iTestResult) {
        // A result that already carries a throwable gets no driver and no vendor start call.
        if (TestUtil.isWebTest(iTestResult) && iTestResult.getThrowable() == null) {
            WebDriverManager.createWebDriver(iTestResult.getMethod());
            VendorProvider.getVendor().onTestStart(iTestResult);
        }
    }

    public static void onTestSuccess(ITestResult iTestResult) {
        if (TestUtil.isWebTest(iTestResult) && WebDriverManager.getWebdriver() != null) {
            // The session id is read before quitting, because createVideo runs for that session
            // after the driver is gone.
            SessionId id = WebDriverManager.getWebdriverSessionId();
            VendorProvider.getVendor().onTestSuccess(iTestResult);
            WebDriverManager.quitWebDriver(iTestResult.getMethod());
            VendorProvider.getVendor().createVideo(iTestResult, id);
        }
    }

    public static void onTestFailure(ITestResult iTestResult) {
        if (TestUtil.isWebTest(iTestResult) && WebDriverManager.getWebdriver() != null) {
            // The screenshot must be taken while the session is still open, before quit. A crashed
            // or unresponsive browser gives none, and its session is still quit.
            try {
                takeScreenshot("Fail Screenshot");
            } catch (WebDriverException e) {
                log.error("Fail Screenshot not taken: " + e.getMessage());
            }
            SessionId id = WebDriverManager.getWebdriverSessionId();
            VendorProvider.getVendor().onTestFailure(iTestResult);
            WebDriverManager.quitWebDriver(iTestResult.getMethod());
            VendorProvider.getVendor().createVideo(iTestResult, id);
        }
    }

    public static void onTestSkipped(ITestResult iTestResult) {
        if (TestUtil.isWebTest(iTestResult) && WebDriverManager.getWebdriver() != null) {
            // Skipped tests are quit without reading a session id or creating a video.
            VendorProvider.getVendor().onTestSkipped(iTestResult);
            WebDriverManager.quitWebDriver(iTestResult.getMethod());
        }
    }

    /**
     * Allure attaches the returned bytes as a PNG named by the message argument; with no current
     * driver the next line throws a NullPointerException.
     */
    @Attachment(value = "{message}", type = "image/png")
    public static byte[] takeScreenshot(String message) {
        // Augmenter adds screenshot support to drivers whose class is marked @Augmentable; other
        // drivers are cast directly.
        TakesScreenshot takesScreenshot = (TakesScreenshot) (WebDriverManager.getWebdriver().getClass().isAnnotationPresent(Augmentable.class)
                ? new Augmenter().augment(WebDriverManager.getWebdriver()) : WebDriverManager.getWebdriver());
        return takesScreenshot.getScreenshotAs(OutputType.BYTES);
    }

    /**
     * Adds to the given list and returns it; a null or empty browser name or version adds no
     * parameter, and non-web methods leave the list untouched.
     */
    public static List<Parameter> addParameterIfWebTest(List<Parameter> parameters, ITestNGMethod method) {
        if (TestUtil.isWebTest(method)) {
            String browser = (String) MetadataManager.getMetadata(method, "browser_name");
            if (Strings.isNotNullAndNotEmpty(browser)) {
                parameters.add(new Parameter().withName("Browser").withValue(browser));
            }

            String version = (String) MetadataManager.getMetadata(method, "browser_version");
            if (Strings.isNotNullAndNotEmpty(version)) {
                parameters.add(new Parameter().withName("Version").withValue(version));
            }
        }
        return parameters;
    }
}
