/*
 * Three methods that cover the expansion cases: browser entries and capabilities given by the
 * annotation, browser entries from the test data alone, and a plain test that is not expanded.
 */
package lanraVik.ch.selenium.framework.listeners.testng;

import org.testng.annotations.Test;

/**
 * Web tests of which only the expansion is looked at.
 */
public class BrowserExpansion {
    @Test(webTest = true, browser = {"browser=chrome", "browser=chrome&version=156"}, capibilities = "test:shared=annotation")
    public void annotated() {
    }

    /**
     * This method has no browser entry, so its runs come from the "browser" test data. The test
     * expects one run, chrome 156.
     */
    @Test(webTest = true)
    public void fromTestData() {
    }

    @Test
    public void plain() {
    }
}
