/*
 * Starts a local chromedriver process as the remote grid and points WebDriverFactory at it. It
 * runs GridRun in a nested TestNG run, then reads the new-session request from chromedriver's
 * verbose log to see which capabilities were sent. Each test sets the environment and vendor
 * system properties it needs. clearProperties removes them after every method, and stopGrid
 * removes the grid URL and kills the process.
 */
package lanraVik.ch.selenium.framework.driver;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;
import static org.testng.Assert.expectThrows;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import lanraVik.ch.selenium.framework.TestRuns;

import vendors.grid.VendorProvider;

/**
 * The grid is ChromeDriver itself, which logs each new-session request whole.
 */
public class WebDriverFactoryTest {

    private final Path log = Paths.get("target", "grid.log").toAbsolutePath();

    private Process grid;

    @BeforeClass
    public void startGrid() throws Exception {
        // The log is deleted before the grid starts, so it holds only this class's sessions.
        Files.deleteIfExists(log);
        int port;
        // Port 0 lets the system choose a free port. The socket is closed right away so that
        // chromedriver can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // --url-base=/wd/hub serves the WebDriver endpoints under /wd/hub. --verbose makes the log
        // include the request bodies.
        grid = new ProcessBuilder("chromedriver", "--port=" + port, "--url-base=/wd/hub", "--verbose", "--log-path=" + log).inheritIO().start();
        // Polls until the port accepts a connection: up to 51 tries, 100 ms apart, about 5 seconds
        // in all. After the last try, the connection error is thrown.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // The URL is set only once chromedriver answers.
        System.setProperty(WebDriverFactory.REMOTE_GRID_URL, "http://localhost:" + port);
    }

    @AfterMethod(alwaysRun = true)
    public void clearProperties() {
        System.clearProperty(WebDriverFactory.ENV);
        System.clearProperty(VendorProvider.GRID_VENDOR);
    }

    @AfterClass(alwaysRun = true)
    public void stopGrid() {
        System.clearProperty(WebDriverFactory.REMOTE_GRID_URL);
        grid.destroy();
    }

    private String runOnGrid() throws IOException {
        System.setProperty(WebDriverFactory.ENV, "grid");
        // The nested run must pass its one test, or there is no session request to read.
        assertEquals(TestRuns.run(GridRun.class).getPassedTests().size(), 1);
        String text = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
        // lastIndexOf picks the newest session request, because the log gathers every run of this
        // class. The request text ends where its response begins.
        String request = text.substring(text.lastIndexOf("COMMAND InitSession"));
        return request.substring(0, request.indexOf("RESPONSE InitSession"));
    }

    @Test
    public void asksGridWithVendorTestDataAndAnnotationCapabilities() throws Exception {
        System.setProperty(VendorProvider.GRID_VENDOR, VendorProvider.ELEMENT_34);
        long start = System.currentTimeMillis();
        String request = runOnGrid();

        // A run's description is the Class's toString ("class" followed by the full name), a dot,
        // the method name and the browser run, here "B=chrome V=156".
        String description = GridRun.class + ".opensSession B=chrome V=156";
        assertTrue(request.contains("\"e34:l_testName\": \"" + description + "\""), request);
        assertTrue(request.contains("\"e34:video\": true"), request);
        assertTrue(request.contains("\"browserVersion\": \"156\""), request);
        // test:owner and test:flag are not in GridRun's annotation, so they come from the
        // "capabilities" test data. test:flag arrives as a boolean.
        assertTrue(request.contains("\"test:owner\": \"testdata\""), request);
        assertTrue(request.contains("\"test:flag\": true"), request);
        // The annotation wins over the test data.
        assertTrue(request.contains("\"test:shared\": \"annotation\""), request);

        // Only results since start are read, so earlier runs of GridRun can't match by name. The
        // video page is the first attachment.
        JsonNode video = TestRuns.allureResults(start).get(description).get("attachments").get(0);
        assertEquals(video.get("name").asText(), "Video");
        // The page must point at the session id that GridRun read from its own driver.
        assertTrue(new String(TestRuns.attachment(video), StandardCharsets.UTF_8).contains("/videos/" + GridRun.sessionId + ".mp4"));
    }

    @Test
    public void asksGridWithoutVendorCapabilitiesWhenNoVendorIsSet() throws Exception {
        // With no GRID_VENDOR property set, none of the vendor's capabilities reach the grid.
        assertFalse(runOnGrid().contains("e34:"));
    }

    @Test
    public void rejectsUnknownBrowsers() {
        System.setProperty(WebDriverFactory.ENV, WebDriverFactory.ENV_LOCAL);
        // Even with null capabilities and a null method, an unknown browser is reported by this
        // message. The message differs by environment, including the trailing space in the local
        // one.
        assertEquals(expectThrows(RuntimeException.class, () -> WebDriverFactory.createDriver("opera", "", null, null)).getMessage(),
                "Browser opera is not available on local platform ");
        System.setProperty(WebDriverFactory.ENV, "grid");
        assertEquals(expectThrows(RuntimeException.class, () -> WebDriverFactory.createDriver("opera", "", null, null)).getMessage(),
                "Browser opera is not supported in the Selenium toolkit");
    }
}
