/*
 * Checks that DatabaseScriptExecutor runs SQL scripts against an H2 database named by system
 * properties, and that each script appears as one Allure step with its file, URL and user. It also
 * checks that a failing script or an unreachable database leaves no connection or file open. Each
 * test reads the steps of its own Allure test case, which is why steps is called from inside the
 * test body.
 */
package lanraVik.ch.selenium.framework.database;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.expectThrows;

import io.qameta.allure.Allure;
import io.qameta.allure.model.Status;
import io.qameta.allure.model.StepResult;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Runs inside the Allure test case of each test method, whose steps it reads.
 */
public class DatabaseScriptExecutorTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the rows read
     * through DriverManager are the ones the scripts wrote.
     */
    private static final String URL = "jdbc:h2:mem:scripts;DB_CLOSE_DELAY=-1";

    @BeforeMethod
    public void configure() {
        // These are reset before every method because one test points the URL at an unreachable
        // server.
        System.setProperty("javax.persistence.jdbc.url", URL);
        System.setProperty("javax.persistence.jdbc.user", "sa");
        System.setProperty("javax.persistence.jdbc.password", "");
        // Script paths are resolved under this directory: sql/create.sql shows up in the step as
        // db/sql/create.sql.
        System.setProperty("persistence.script.dir", "db/");
    }

    private static List<StepResult> steps() {
        List<StepResult> steps = new ArrayList<>();
        // updateTestCase runs the lambda on the current test case. Here it is used only to copy
        // that test case's steps as they are at that moment.
        Allure.getLifecycle().updateTestCase(testCase -> steps.addAll(testCase.getSteps()));
        return steps;
    }

    @Test
    public void runsScriptsAsSteps() throws Exception {
        DatabaseScriptExecutor.executeSqlScript("sql/create.sql");
        // The value contains a "$", which must come through literally, as the name check below
        // shows.
        DatabaseScriptExecutor.executeSqlScriptParametrized("sql/insert.sql", Collections.singletonMap("NAME", "Grace $ Hopper"));

        List<String> names = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             ResultSet rows = connection.createStatement().executeQuery("SELECT name FROM person ORDER BY name")) {
            while (rows.next()) {
                names.add(rows.getString(1));
            }
        }
        // The two rows come back sorted by name: one row the scripts insert besides NAME, and
        // NAME's value with its "$" intact.
        assertEquals(names, Arrays.asList("Ada", "Grace $ Hopper"));

        List<StepResult> steps = steps();
        // There are exactly two steps, one per script call, and none for the query this test runs
        // directly.
        assertEquals(steps.size(), 2);
        for (int i = 0; i < 2; i++) {
            assertEquals(steps.get(i).getName(), "Execute Script");
            assertEquals(steps.get(i).getStatus(), Status.PASSED);
            // The parameters come in the order Sql-File, Url, dbUser, with the script path under
            // persistence.script.dir. No password is among them.
            assertEquals(steps.get(i).getParameters().stream().map(p -> p.getName() + "=" + p.getValue()).collect(Collectors.toList()),
                    Arrays.asList("Sql-File=db/sql/" + (i == 0 ? "create.sql" : "insert.sql"), "Url=" + URL, "dbUser=sa"));
        }
    }

    @Test
    public void releasesConnectionAndFileWhenScriptFails() throws Exception {
        // ScriptRunner throws for a last statement without its ";".
        DatabaseScriptExecutor.executeSqlScript("sql/unterminated.sql");
        // The failure ends in a FAILED step rather than an exception out of executeSqlScript.
        assertEquals(steps().get(0).getStatus(), Status.FAILED);

        try (Connection connection = DriverManager.getConnection(URL, "sa", "");
             ResultSet rows = connection.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
            rows.next();
            // Only this query's own session may be open, which shows that the failed run closed
            // its connection.
            assertEquals(rows.getInt(1), 1, "open sessions");
        }
        // toRealPath gives the same form that readSymbolicLink returns for the entries of
        // /proc/self/fd, which exists only on Linux.
        Path script = Paths.get(getClass().getResource("/sql/unterminated.sql").toURI()).toRealPath();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                // No open descriptor of this process may point at the script.
                assertNotEquals(Files.readSymbolicLink(descriptor), script, "script left open");
            }
        }
    }

    @Test
    public void failsStepOnlyOrThrowsWhenDatabaseIsUnreachable() {
        // Nothing listens for H2 on port 1 of localhost, so every connection attempt fails.
        System.setProperty("javax.persistence.jdbc.url", "jdbc:h2:tcp://localhost:1/none");
        DatabaseScriptExecutor.executeSqlScript("sql/create.sql");
        // executeSqlScript reports the failed connection as a FAILED step.
        assertEquals(steps().get(0).getStatus(), Status.FAILED);

        // executeSqlScriptParametrized, by contrast, lets the SQLException out to the caller.
        expectThrows(SQLException.class,
                () -> DatabaseScriptExecutor.executeSqlScriptParametrized("sql/insert.sql", Collections.singletonMap("NAME", "Grace")));
    }
}
