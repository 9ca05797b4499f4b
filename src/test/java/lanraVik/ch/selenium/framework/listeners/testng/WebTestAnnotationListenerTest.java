/*
 * Runs the fixture classes in nested TestNG runs and checks the web test expansion from outside:
 * which runs are created, their descriptions and the metadata each clone gets. With a local
 * browser it also checks that each run gets its own driver, that every driver is quit whatever the
 * outcome, and how the Allure test cases are named, given parameters and given screenshots. The
 * environment property a test sets is cleared after each method.
 */
package lanraVik.ch.selenium.framework.listeners.testng;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

import lanraVik.ch.selenium.framework.TestRuns;
import lanraVik.ch.selenium.framework.driver.WebDriverFactory;
import lanraVik.ch.selenium.framework.driver.WebDriverManager;
import lanraVik.ch.selenium.framework.metadata.MetadataManager;

public class WebTestAnnotationListenerTest {

    @AfterMethod(alwaysRun = true)
    public void clearEnv() {
        System.clearProperty(WebDriverFactory.ENV);
    }

    @Test
    public void expandsEachWebTestOncePerBrowser() {
        // No grid is named, so each web run fails at its driver, after the expansion.
        TestListenerAdapter results = TestRuns.run(BrowserExpansion.class);
        Map<String, ITestNGMethod> runs = new HashMap<>();
        for (ITestResult result : results.getFailedTests()) {
            // Results are keyed by description, which differs for each browser run, while the
            // clones of one method compare equal.
            runs.put(result.getMethod().getDescription(), result.getMethod());
        }
        String prefix = BrowserExpansion.class + ".";
        assertEquals(runs.keySet(), new HashSet<>(Arrays.asList(
                prefix + "annotated B=chrome", prefix + "annotated B=chrome V=156", prefix + "fromTestData B=chrome V=156")));
        // plain is not a web test, so it is neither expanded nor given a driver, and it passes.
        assertEquals(results.getPassedTests().get(0).getMethod().getDescription(), prefix + "plain");
        assertEquals(results.getPassedTests().size(), 1);

        ITestNGMethod noVersion = runs.get(prefix + "annotated B=chrome");
        ITestNGMethod version = runs.get(prefix + "annotated B=chrome V=156");
        assertEquals(MetadataManager.getMetadata(noVersion, "browser_name"), "chrome");
        // An entry without a version gives an empty string, not null.
        assertEquals(MetadataManager.getMetadata(noVersion, "browser_version"), "");
        assertEquals(MetadataManager.getMetadata(version, "browser_version"), "156");
        // The annotation's capabilities are stored as a map on each run. fromTestData has none, so
        // its entry is null.
        assertEquals(MetadataManager.getMetadata(version, "capabilities"), Collections.singletonMap("test:shared", "annotation"));
        assertNull(MetadataManager.getMetadata(runs.get(prefix + "fromTestData B=chrome V=156"), "capabilities"));
    }

    @Test
    public void givesEachWebRunItsDriverAndTestCase() throws Exception {
        // With the local environment, the runs start a browser instead of failing at the driver.
        System.setProperty(WebDriverFactory.ENV, WebDriverFactory.ENV_LOCAL);
        long start = System.currentTimeMillis();
        TestListenerAdapter results = TestRuns.run(WebRuns.class);

        assertEquals(results.getPassedTests().size(), 2);
        assertEquals(results.getFailedTests().size(), 2);
        // passes runs twice, fails and crashes both fail, and skips is skipped.
        assertEquals(results.getSkippedTests().size(), 1);
        // Two distinct ids from the two runs of passes mean that each run had its own session.
        assertEquals(WebRuns.sessionIds.size(), 2);
        for (WebDriver driver : WebRuns.drivers) {
            // A quit RemoteWebDriver has a null session id. This must hold for the passed, crashed
            // and skipped runs alike.
            assertNull(((RemoteWebDriver) ((EventFiringWebDriver) driver).getWrappedDriver()).getSessionId(), "driver not quit");
        }
        // No driver may remain in this thread's slot after the nested run.
        assertNull(WebDriverManager.getWebdriver());

        String prefix = WebRuns.class + ".";
        Map<String, JsonNode> testCases = TestRuns.allureResults(start);
        JsonNode noVersion = testCases.get(prefix + "passes B=chrome");
        JsonNode version = testCases.get(prefix + "passes B=chrome V=156");
        // The two runs of passes get different history ids, so the report keeps them apart.
        assertNotEquals(noVersion.get("historyId"), version.get("historyId"));
        // Browser is always a parameter, and Version appears only when the entry has one.
        assertEquals(noVersion.get("parameters").toString(), "[{\"name\":\"Browser\",\"value\":\"chrome\"}]");
        assertEquals(version.get("parameters").toString(),
                "[{\"name\":\"Browser\",\"value\":\"chrome\"},{\"name\":\"Version\",\"value\":\"156\"}]");

        JsonNode failed = testCases.get(prefix + "fails B=chrome");
        assertEquals(failed.get("status").asText(), "failed");
        // A failed run carries a PNG screenshot named "Fail Screenshot" as its first attachment.
        JsonNode screenshot = failed.get("attachments").get(0);
        assertEquals(screenshot.get("name").asText(), "Fail Screenshot");
        assertTrue(TestRuns.isPng(TestRuns.attachment(screenshot)));
    }
}
