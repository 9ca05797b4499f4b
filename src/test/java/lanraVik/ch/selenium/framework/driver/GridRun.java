/*
 * One web test on chrome 156 with a capability set by the annotation. It keeps its grid session id
 * in a static field for the caller to read after the nested run.
 */
package lanraVik.ch.selenium.framework.driver;

import org.testng.annotations.Test;

/**
 * A web test that keeps the session id of its grid session.
 */
public class GridRun {
    static String sessionId;

    @Test(webTest = true, browser = "browser=chrome&version=156", capibilities = "test:shared=annotation")
    public void opensSession() {
        sessionId = WebDriverManager.getWebdriverSessionId().toString();
    }
}
