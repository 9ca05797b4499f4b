/*
 * Tags each new grid session with the test method's description and asks the grid to record it.
 * createVideo then attaches to the Allure test case an HTML page whose video element points at
 * that recording. Only these two hooks differ from DummyVendor.
 */
package vendors.grid;

import io.qameta.allure.Allure;

import java.nio.charset.StandardCharsets;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.SessionId;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

import lanraVik.ch.selenium.framework.driver.WebDriverFactory;

/**
 * The vendor for an Element34 SBOX grid: it labels each session with its test, asks for its video
 * and attaches a page that plays that video. Its other hooks do nothing, as DummyVendor's.
 */
public class Element34VendorSBox extends DummyVendor {

    @Override
    public void addCapibilities(ITestNGMethod iTestNGMethod, MutableCapabilities capabilities) {
        capabilities.setCapability("e34:l_testName", iTestNGMethod.getDescription());
        capabilities.setCapability("e34:video", true);
    }

    /**
     * The grid keeps the recording of each session under /videos/ once the session has ended.
     */
    @Override
    public void createVideo(ITestResult iTestResult, SessionId sessionId) {
        // The URL is the REMOTE_GRID_URL system property, then /videos/, the session id and .mp4.
        // For a grid at G and session S, it is G/videos/S.mp4.
        String videoUrl = System.getProperty(WebDriverFactory.REMOTE_GRID_URL) + "/videos/" + sessionId + ".mp4";
        String html = "<html><body><video width=\"100%\" controls autoplay><source src=\"" + videoUrl
                + "\" type=\"video/mp4\"></video></body></html>";
        // The page is attached to whatever test case or step is current, so the call must come
        // while the run's test case is open. The tests expect it as the test case's first
        // attachment.
        Allure.getLifecycle().addAttachment("Video", "text/html", "html", html.getBytes(StandardCharsets.UTF_8));
    }
}
