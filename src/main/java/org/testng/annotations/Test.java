/*
 * Redeclares TestNG's @Test in TestNG's own package, so that test classes importing
 * org.testng.annotations.Test also get the framework's attributes. TestUtil reads it at runtime,
 * on methods or classes. The last three attributes describe a web test: its browser entries, its
 * extra grid capabilities and the flag that turns the expansion on.
 */
package org.testng.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The framework's own @Test: every attribute of TestNG's @Test with the same default, plus the
 * web test attributes. It shadows TestNG's, so it must stay ahead of the TestNG jar on the
 * classpath.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface Test {

    String[] groups() default {};

    boolean enabled() default true;

    @Deprecated
    String[] parameters() default {};

    String[] dependsOnGroups() default {};

    String[] dependsOnMethods() default {};

    long timeOut() default 0;

    long invocationTimeOut() default 0;

    int invocationCount() default 1;

    int threadPoolSize() default 0;

    int successPercentage() default 100;

    String dataProvider() default "";

    Class<?> dataProviderClass() default Object.class;

    boolean alwaysRun() default false;

    String description() default "";

    Class[] expectedExceptions() default {};

    String expectedExceptionsMessageRegExp() default ".*";

    String suiteName() default "";

    String testName() default "";

    boolean sequential() default false;

    boolean singleThreaded() default false;

    Class retryAnalyzer() default Class.class;

    boolean skipFailedInvocations() default false;

    boolean ignoreMissingDependencies() default false;

    int priority() default 0;

    /**
     * Browser entries such as "browser=chrome&version=80"; empty takes the "browser" test data.
     */
    String[] browser() default {};

    /**
     * Grid capabilities such as "name=value"; they win over the "capabilities" test data.
     */
    String[] capibilities() default {};

    /**
     * Marks a test that runs once per browser entry with its own WebDriver.
     */
    boolean webTest() default false;
}
