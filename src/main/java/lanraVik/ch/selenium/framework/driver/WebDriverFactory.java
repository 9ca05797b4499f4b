/*
 * Builds a Selenium WebDriver for a named browser and uses the "env" system property to choose
 * between a local driver and a RemoteWebDriver on a grid. Locally, each of four browser names gets
 * fixed options, and any other name throws. Remotely, the capabilities are built in layers:
 * version and insecure-cert settings first, then vendor capabilities, then comma-separated
 * key=value pairs from the "capabilities" test data, then the per-test annotation map. A later
 * layer overwrites the same key from an earlier one. The grid URL is the "remote.grid.url"
 * property with "/wd/hub" appended, and every driver is then moved to the screen origin and
 * maximized.
 */
package lanraVik.ch.selenium.framework.driver;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.edge.EdgeDriver;
import org.openqa.selenium.edge.EdgeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.ie.InternetExplorerOptions;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestNGMethod;
import org.testng.SkipException;
import org.testng.util.Strings;

import lanraVik.ch.selenium.framework.dataLoader.TestDataProvider;

import vendors.grid.VendorProvider;

public class WebDriverFactory {
    public static final String REMOTE_GRID_URL = "remote.grid.url";
    public static final String CAPABILITIES = "capabilities";
    public static final String ENV = "env";
    public static final String WD_HUB = "/wd/hub";

    public static final String EDGE = "edge";
    public static String ENV_LOCAL = "local";
    public static final String FIREFOX = "firefox";
    public static final String CHROME = "chrome";
    public static final String INTERNET_EXPLORER = "internet explorer";

    /****
     * creates the webdriver from the given browser and version
     * tries to read capibilities from web-driver configuration and the annotation
     * and adds vendor specific capibilities, then maximizes the browser
     *****/
    public static WebDriver createDriver(String browserName, String browserVersion, Map<String, String> capibilitiesMetadata, ITestNGMethod method) {
        // An unset property makes equalsIgnoreCase return false, so anything but "local" (in any
        // case) takes the grid branch.
        String env = System.getProperty(ENV);

        WebDriver driver;
        if (ENV_LOCAL.equalsIgnoreCase(env)) {

            // Matching is exact and case-sensitive, e.g. "Chrome" falls to default; a null name
            // throws a NullPointerException.
            switch (browserName) {
                case FIREFOX:
                    FirefoxOptions firefoxOptions = new FirefoxOptions();
                    firefoxOptions.setCapability("acceptInsecureCerts", true);
                    firefoxOptions.setCapability("marionette", true);
                    driver = new FirefoxDriver(firefoxOptions);
                    break;
                case CHROME:
                    ChromeOptions chromeOptions = new ChromeOptions();
                    chromeOptions.setExperimentalOption("useAutomationExtension", false);
                    driver = new ChromeDriver(chromeOptions);
                    break;
                case INTERNET_EXPLORER:
                    DesiredCapabilities desiredCapabilities = DesiredCapabilities.internetExplorer();
                    desiredCapabilities.setCapability("ignoreProtectedModeSettings", true);
                    desiredCapabilities.setCapability("ignoreZoomSetting", true);
                    InternetExplorerOptions internetExplorerOptions = new InternetExplorerOptions(desiredCapabilities);
                    driver = new InternetExplorerDriver(internetExplorerOptions);
                    break;
                case EDGE:
                    DesiredCapabilities desiredCapabilitiesEdge = DesiredCapabilities.edge();
                    desiredCapabilitiesEdge.setCapability("ignoreProtectedModeSettings", true);
                    desiredCapabilitiesEdge.setCapability("ignoreZoomSetting", true);
                    EdgeOptions edgeOptions = new EdgeOptions();
                    edgeOptions.merge(desiredCapabilitiesEdge);
                    driver = new EdgeDriver(edgeOptions);
                    break;
                default:
                    throw new RuntimeException("Browser " + browserName + " is not available on local platform ");
            }
        } else {
            // Here the options object only carries the browser's capabilities, including its
            // browserName, and the grid picks the browser from them.
            MutableCapabilities options;
            switch (browserName) {
                case CHROME:
                    options = new ChromeOptions();
                    break;
                case FIREFOX:
                    options = new FirefoxOptions();
                    break;
                case EDGE:
                     options = new EdgeOptions();
                     break;
                case INTERNET_EXPLORER:
                    options = new InternetExplorerOptions();
                    break;
                default:
                    throw new RuntimeException("Browser " + browserName + " is not supported in the Selenium toolkit");
            }
            // These are set first, so the vendor, config and annotation layers below can overwrite
            // these two keys.
            options.setCapability("browserVersion", browserVersion);
            options.setCapability("acceptInsecureCerts", true);
            VendorProvider.getVendor().addCapibilities(method, options);
            setConfigCapibilities(options);
            setWebTestAnnotationCapibilities(options, capibilitiesMetadata);
            driver = createRemoteDriver(System.getProperty(REMOTE_GRID_URL) + WD_HUB, options);
        }
        // Each of the four local driver classes extends RemoteWebDriver, so the cast holds in both
        // branches.
        System.out.println(((RemoteWebDriver) driver).getCapabilities().toString());
        setWindowSizeFullscreen(driver);
        return driver;
    }

    /**
     * Only exact lowercase "true" or "false" become Boolean capabilities; "TRUE" or "yes" stay
     * strings. A null or empty map leaves the options unchanged.
     */
    private static void setWebTestAnnotationCapibilities(MutableCapabilities capabilities, Map<String, String> capibilitiesMetadata) {
        if (capibilitiesMetadata != null && !capibilitiesMetadata.isEmpty()) {
            capibilitiesMetadata.forEach((key, value) -> {
                if (value.equals("true") || value.equals("false")) {
                    capabilities.setCapability(key, Boolean.parseBoolean(value));
                } else {
                    capabilities.setCapability(key, value);
                }
            });
        }
    }

    private static void setConfigCapibilities(MutableCapabilities capabilities) {
        if (!Strings.isNullOrEmpty(TestDataProvider.getTestData(CAPABILITIES))) {
            // e.g. "enableVNC=true,screenResolution=1920x1080" sets enableVNC to Boolean true and
            // screenResolution to a string; Guava throws IllegalArgumentException for an entry
            // without exactly one "=" or for a repeated key.
            Map<String, String> map = ImmutableMap.copyOf(Splitter.on(",").withKeyValueSeparator("=").split(TestDataProvider.getTestData(CAPABILITIES)));
            map.forEach((key, value) -> {
                if (value.equals("true") || value.equals("false")) {
                    capabilities.setCapability(key, Boolean.parseBoolean(value));
                } else {
                    capabilities.setCapability(key, value);
                }
            });
        }
    }

    private static RemoteWebDriver createRemoteDriver(String url, MutableCapabilities desiredCapabilities) throws SkipException {
        try {
            // Only a malformed URL is wrapped here; failures to reach the grid or start a session
            // propagate as RemoteWebDriver throws them.
            return new RemoteWebDriver(new URL(url), desiredCapabilities);
        } catch (MalformedURLException e) {
            throw new RuntimeException("Unable to create Remotewebdriver for grid url:" + url + " message:" + e.getMessage());
        }
    }

    private static void setWindowSizeFullscreen(WebDriver driver) {
        driver.manage().window().setPosition(new Point(0, 0));
        driver.manage().window().maximize();
    }
}
