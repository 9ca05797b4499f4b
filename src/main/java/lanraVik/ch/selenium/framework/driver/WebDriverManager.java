/*
 * Gives each thread its own driver. createWebDriver builds the driver from the browser name,
 * version and capabilities stored as metadata of the TestNG method. It wraps the driver so that a
 * WebDriverEventListener sees its events, and keeps it in a ThreadLocal. getWebdriver and
 * getWebdriverSessionId read that slot, so they only work on the thread that created the driver
 * and before quitWebDriver, which quits the driver and clears the slot.
 */
package lanraVik.ch.selenium.framework.driver;

import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.SessionId;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.testng.ITestNGMethod;

import lanraVik.ch.selenium.framework.listeners.webdriver.WebDriverEventListener;
import lanraVik.ch.selenium.framework.metadata.MetadataManager;

/**
 * Keeps the WebDriver of the web test running on the current thread.
 */
public class WebDriverManager {

    private static final ThreadLocal<EventFiringWebDriver> webdriver = new ThreadLocal<>();

    /**
     * Creates the driver from the method's browser metadata and records its clicks and value
     * changes through a WebDriverEventListener.
     */
    @SuppressWarnings("unchecked")
    public static void createWebDriver(ITestNGMethod method) {
        // The capabilities entry can be absent, in which case null is passed on.
        WebDriver driver = WebDriverFactory.createDriver(
                (String) MetadataManager.getMetadata(method, "browser_name"),
                (String) MetadataManager.getMetadata(method, "browser_version"),
                (Map<String, String>) MetadataManager.getMetadata(method, WebDriverFactory.CAPABILITIES),
                method);
        EventFiringWebDriver eventFiringWebDriver = new EventFiringWebDriver(driver);
        eventFiringWebDriver.register(new WebDriverEventListener());
        webdriver.set(eventFiringWebDriver);
    }

    public static WebDriver getWebdriver() {
        return webdriver.get();
    }

    public static SessionId getWebdriverSessionId() {
        // This must be called after createWebDriver on the same thread, and the wrapped driver
        // must be a RemoteWebDriver, or the cast fails.
        return ((RemoteWebDriver) webdriver.get().getWrappedDriver()).getSessionId();
    }

    public static void quitWebDriver(ITestNGMethod method) {
        webdriver.get().quit();
        // remove, rather than set(null), leaves the thread holding no entry for the quit driver.
        webdriver.remove();
    }
}
