/*
 * Stores key-value metadata per TestNG method in a map keyed by object identity. Each cloned
 * method of a browser run therefore keeps values of its own, even though the clones compare equal.
 * Both lookups first unwrap a WrappedTestNGMethod to the clone it holds, so values set through
 * either form are found through the other. The map is shared by all threads and guarded by the
 * class lock.
 */
package lanraVik.ch.selenium.framework.metadata;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.testng.IMethodInstance;
import org.testng.ITestNGMethod;
import org.testng.internal.WrappedTestNGMethod;

/**
 * Holds metadata per test method. Cloned methods compare equal in TestNG, so each clone is keyed
 * by identity.
 */
public class MetadataManager {

    private static final Map<ITestNGMethod, Map<String, Object>> metadata = new IdentityHashMap<>();

    public static synchronized void setMetadata(ITestNGMethod method, String key, Object value) {
        // computeIfAbsent creates the per-method map on the first write. A later put with the same
        // key replaces the value.
        metadata.computeIfAbsent(unwrap(method), m -> new HashMap<>()).put(key, value);
    }

    public static void setMetadata(IMethodInstance methodInstance, String key, Map<String, String> value) {
        setMetadata(methodInstance.getMethod(), key, value);
    }

    public static synchronized Object getMetadata(ITestNGMethod method, String key) {
        Map<String, Object> values = metadata.get(unwrap(method));
        // An unknown method or key gives null.
        return values != null ? values.get(key) : null;
    }

    /**
     * TestNG runs each further clone of one method through a WrappedTestNGMethod, which holds the
     * clone in a private field.
     */
    private static ITestNGMethod unwrap(ITestNGMethod method) {
        if (!(method instanceof WrappedTestNGMethod)) {
            return method;
        }
        try {
            // This reads TestNG's private field by name. If the field is missing or can't be read,
            // the lookup fails with an IllegalStateException.
            Field field = WrappedTestNGMethod.class.getDeclaredField("testNGMethod");
            field.setAccessible(true);
            return (ITestNGMethod) field.get(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read the method of " + method, e);
        }
    }
}
