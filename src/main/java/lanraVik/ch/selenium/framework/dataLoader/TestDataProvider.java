/*
 * Loads testdata.properties once, lazily on the first lookup, from the context class loader, and
 * serves both plain keys and the overridable Allure texts from the same Properties. A missing file
 * leaves the Properties empty: every key lookup then gives null, and every Allure text gives its
 * default. A read error ends the lookup with a RuntimeException.
 */
package lanraVik.ch.selenium.framework.dataLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lanraVik.ch.selenium.framework.allure.AllureTextEnum;

/**
 * Reads the test data from testdata.properties on the classpath.
 */
public class TestDataProvider {

    private static final String TEST_DATA_FILE = "testdata.properties";

    private static Properties testData;

    /**
     * @return the entry of that key, or null when the file or the key is missing
     */
    public static String getTestData(String key) {
        return getTestData().getProperty(key);
    }

    /**
     * @return the entry named like the constant, else the constant's own text
     */
    public static String getTestData(AllureTextEnum text) {
        return getTestData().getProperty(text.name(), text.getText());
    }

    /**
     * This method is synchronized so that two threads can't both see null and load the file twice.
     * After the first call, the same instance is returned.
     */
    private static synchronized Properties getTestData() {
        if (testData == null) {
            testData = new Properties();
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(TEST_DATA_FILE)) {
                if (in != null) {
                    testData.load(in);
                }
            } catch (IOException e) {
                throw new RuntimeException("Unable to read " + TEST_DATA_FILE + ": " + e.getMessage());
            }
        }
        return testData;
    }
}
