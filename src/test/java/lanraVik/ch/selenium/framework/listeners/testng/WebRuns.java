/*
 * Web tests for a nested TestNG run, ending in each way a run can: passing in two browsers,
 * failing, crashing the browser and skipping. The static collections outlive the run, so the
 * caller can check afterwards that every driver was quit and that each run had a session of its
 * own.
 */
package lanraVik.ch.selenium.framework.listeners.testng;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openqa.selenium.WebDriver;
import org.testng.SkipException;
import org.testng.annotations.Test;

import lanraVik.ch.selenium.framework.driver.WebDriverManager;

/**
 * Web tests that pass, fail, crash the browser and skip, keeping the drivers they were given.
 */
public class WebRuns {
    static final List<WebDriver> drivers = new ArrayList<>();
    /**
     * A set, so two runs sharing one session would show up as a single id.
     */
    static final Set<String> sessionIds = new HashSet<>();

    @Test(webTest = true, browser = {"browser=chrome", "browser=chrome&version=156"})
    public void passes() {
        drivers.add(WebDriverManager.getWebdriver());
        sessionIds.add(WebDriverManager.getWebdriverSessionId().toString());
    }

    @Test(webTest = true, browser = "browser=chrome")
    public void fails() {
        throw new AssertionError("fails on purpose");
    }

    @Test(webTest = true, browser = "browser=chrome")
    public void crashes() {
        drivers.add(WebDriverManager.getWebdriver());
        // The test expects this run to end as failed.
        WebDriverManager.getWebdriver().get("chrome://crash");
    }

    @Test(webTest = true, browser = "browser=chrome")
    public void skips() {
        drivers.add(WebDriverManager.getWebdriver());
        throw new SkipException("skips on purpose");
    }
}
