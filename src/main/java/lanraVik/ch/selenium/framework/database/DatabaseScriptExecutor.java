/*
 * Runs SQL scripts found on the classpath against a JDBC database whose URL, user and password
 * come from system properties, and wraps each run in an Allure step. Both public entry points
 * build a reader for the script, call getConnection (which starts the "Execute Script" step), then
 * pass both to the private executeSqlScript, which runs the script with MyBatis ScriptRunner and
 * closes the connection. The plain variant reads the file as it is, and on any exception it logs
 * and marks the step failed. The parametrized variant substitutes placeholders in memory and lets
 * exceptions reach the caller.
 */
package lanraVik.ch.selenium.framework.database;

import io.qameta.allure.model.Parameter;
import io.qameta.allure.model.Status;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Map;

import org.apache.ibatis.jdbc.ScriptRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lanraVik.ch.selenium.framework.allure.AllureUtils;

public class DatabaseScriptExecutor {

    private static final Logger log = LoggerFactory.getLogger(DatabaseScriptExecutor.class);

    public static void executeSqlScript(String sqlScriptFilePath) {
        // The script reader is opened before getConnection starts the Allure step that this
        // method then stops, and closed once the script has run or failed.
        try (Reader reader = getReader(sqlScriptFilePath)) {
            executeSqlScript(reader, getConnection(sqlScriptFilePath));
            AllureUtils.stopStepPassed();
        } catch (Exception e) {
            log.error("Error during executeSqlScript: " + e.getMessage());
            AllureUtils.stopStepWithStatus(Status.FAILED);
        }
    }

    /**
     * Unlike executeSqlScript(String), exceptions propagate to the caller, and the Allure step is
     * only stopped once the script has run.
     */
    public static void executeSqlScriptParametrized(String sqlScriptFilePath, Map<String, String> parameters) throws Exception {
        executeSqlScript(getReaderParametrized(sqlScriptFilePath, parameters), getConnection(sqlScriptFilePath));
        AllureUtils.stopStepPassed();
    }

    /**
     * Settings are read on every call, and the step starts before the connection opens, so the
     * step exists even when the connection fails and the caller must stop it.
     */
    private static Connection getConnection(String sqlScriptFilePath) throws Exception {
        String dbUser = System.getProperty("javax.persistence.jdbc.user");
        String dbPw = System.getProperty("javax.persistence.jdbc.password");
        String url = System.getProperty("javax.persistence.jdbc.url");
        String dbScriptDirectory = System.getProperty("persistence.script.dir");
        // The prefix only shapes the Sql-File value shown in the step, e.g. "db/" + "init.sql"
        // gives "db/init.sql"; the reader is resolved from the unprefixed path, and an unset
        // directory property adds "null".
        sqlScriptFilePath = dbScriptDirectory + sqlScriptFilePath;

        AllureUtils.startStep("Execute Script",
                Arrays.asList(
                        new Parameter().setName("Sql-File").setValue(sqlScriptFilePath),
                        new Parameter().setName("Url").setValue(url),
                        new Parameter().setName("dbUser").setValue(dbUser)
                )
        );

        return DriverManager.getConnection(url, dbUser, dbPw);
    }

    private static Reader getReader(String sqlScriptFilePath) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // getResource returns null for a path not on the classpath, which makes the next line
        // throw a NullPointerException.
        URL file = loader.getResource(sqlScriptFilePath);
        return new BufferedReader(new FileReader(file.getFile()));
    }

    private static Reader getReaderParametrized(String sqlScriptFilePath, Map<String, String> parameters) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL file = loader.getResource(sqlScriptFilePath);
        // Bytes are decoded with the platform default charset.
        String fileContent = new String(Files.readAllBytes(Paths.get(file.toURI())));
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Keys and values are taken literally. Keys are applied in map iteration order, so text
            // inserted by one entry can be matched by a later key.
            fileContent = fileContent.replace(entry.getKey(), entry.getValue());
        }
        return new StringReader(fileContent);
    }

    private static void executeSqlScript(Reader reader, Connection con) throws Exception {
        ScriptRunner sr = new ScriptRunner(con);
        // The connection is closed even when the script throws; closing the reader is left to the
        // caller.
        try {
            sr.runScript(reader);
        } finally {
            con.close();
        }
    }
}
