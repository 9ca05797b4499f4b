/*
 * Starts nested TestNG runs of chosen classes inside a test, without TestNG's default listeners,
 * and returns a TestListenerAdapter holding their passed, failed and skipped results. The other
 * helpers read the Allure result files those runs wrote. allureResults filters them by start time
 * so that older runs are ignored, attachment reads the file an attachment names, and isPng checks
 * a file's leading bytes.
 */
package lanraVik.ch.selenium.framework;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.testng.ITestNGListener;
import org.testng.TestListenerAdapter;
import org.testng.TestNG;

/**
 * Runs test classes in TestNG, which loads the framework's listeners as in a user's run, and reads
 * the Allure results they wrote.
 */
public class TestRuns {

    /**
     * This is the allure.results.directory property, or else allure-results relative to the
     * working directory.
     */
    private static final Path RESULTS = Paths.get(System.getProperty("allure.results.directory", "allure-results"));

    public static TestListenerAdapter run(Class<?>... testClasses) {
        TestListenerAdapter results = new TestListenerAdapter();
        // false turns off TestNG's default reporters, so the nested run writes no report of its
        // own.
        TestNG testNG = new TestNG(false);
        testNG.setVerbose(0);
        testNG.setTestClasses(testClasses);
        testNG.addListener((ITestNGListener) results);
        testNG.run();
        return results;
    }

    /**
     * @return the Allure test cases started since that time, by name
     */
    public static Map<String, JsonNode> allureResults(long since) throws IOException {
        Map<String, JsonNode> results = new HashMap<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(RESULTS, "*-result.json")) {
            for (Path file : files) {
                JsonNode result = new ObjectMapper().readTree(file.toFile());
                // start is the test case's start time in epoch milliseconds, compared with a
                // System.currentTimeMillis value taken before the run. If two results share a
                // name, the file read last wins.
                if (result.get("start").asLong() >= since) {
                    results.put(result.get("name").asText(), result);
                }
            }
        }
        return results;
    }

    public static byte[] attachment(JsonNode attachment) throws IOException {
        return Files.readAllBytes(RESULTS.resolve(attachment.get("source").asText()));
    }

    public static boolean isPng(byte[] content) {
        // A PNG file starts with one byte followed by the letters P, N and G. Only those three
        // letters are checked, and content of four bytes or fewer never counts.
        return content.length > 4 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G';
    }
}
