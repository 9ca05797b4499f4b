/*
 * Runs WebExample through TestRuns with the local environment property set, then reads the Allure
 * results written since the run began and checks that sendForm recorded four passed steps in
 * order, each carrying a PNG screenshot attachment of the expected kind.
 */
package lanraVik.ch.selenium.framework.listeners.webdriver;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;

import lanraVik.ch.selenium.framework.TestRuns;
import lanraVik.ch.selenium.framework.driver.WebDriverFactory;
import lanraVik.ch.selenium.framework.example.WebExample;

public class WebDriverEventListenerTest {

    @Test
    public void recordsTypingAndClicksAsSteps() throws Exception {
        System.setProperty(WebDriverFactory.ENV, WebDriverFactory.ENV_LOCAL);
        long start = System.currentTimeMillis();
        TestListenerAdapter results;
        try {
            // The property is cleared in finally, so a run that throws does not leave it set for
            // later tests.
            results = TestRuns.run(WebExample.class);
        } finally {
            System.clearProperty(WebDriverFactory.ENV);
        }
        // The example also checks that no highlight is left in the page.
        assertEquals(results.getPassedTests().size(), 2, String.valueOf(results.getFailedTests()));

        // The start time taken before the run is passed here to look up results from this run.
        JsonNode steps = TestRuns.allureResults(start).get(WebExample.class + ".sendForm B=chrome V=156").get("steps");
        String[][] expected = {
                {"Change value from \"\" to \"[Ada]\"", "ScreenshotValueChange"},
                {"Change value from \"**********\" to \"**********\"", "ScreenshotValueChange"},
                // testdata.properties replaces the SendKeys text.
                {"Type hello", "ScreenshotValueChange"},
                {"Click on By.id: send", "ScreenshotClick"}};
        // Checking the count first makes extra or missing steps fail, and keeps the loop within
        // the array.
        assertEquals(steps.size(), expected.length);
        for (int i = 0; i < expected.length; i++) {
            JsonNode step = steps.get(i);
            assertEquals(step.get("name").asText(), expected[i][0]);
            assertEquals(step.get("status").asText(), "passed");
            // Only each step's first attachment is checked.
            JsonNode screenshot = step.get("attachments").get(0);
            assertEquals(screenshot.get("name").asText(), expected[i][1]);
            assertTrue(TestRuns.isPng(TestRuns.attachment(screenshot)));
        }
    }
}
