/*
 * Finds the framework's @Test for a TestNG method, looking at the Java method first and then at
 * its real class. Its webTest flag tells whether the method is a web test. The IMethodInstance and
 * ITestResult overloads only reach the ITestNGMethod.
 */
package org.testng.annotations;

import org.testng.IMethodInstance;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Reads the framework's @Test of a test method, or of its class when the method has none.
 */
public class TestUtil {

    public static Test getTestAnnotation(IMethodInstance methodInstance) {
        return getTestAnnotation(methodInstance.getMethod());
    }

    private static Test getTestAnnotation(ITestNGMethod method) {
        Test test = method.getConstructorOrMethod().getMethod().getAnnotation(Test.class);
        // A method annotation hides the class annotation entirely, so attributes are not merged.
        // With neither annotation the result is null, which isWebTest reads as false.
        return test != null ? test : (Test) method.getRealClass().getAnnotation(Test.class);
    }

    public static boolean isWebTest(IMethodInstance methodInstance) {
        return isWebTest(methodInstance.getMethod());
    }

    public static boolean isWebTest(ITestNGMethod method) {
        Test test = getTestAnnotation(method);
        return test != null && test.webTest();
    }

    public static boolean isWebTest(ITestResult iTestResult) {
        return isWebTest(iTestResult.getMethod());
    }
}
