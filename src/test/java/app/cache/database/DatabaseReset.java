package app.cache.database;

import java.lang.reflect.Field;

/**
 * Tests share one JVM, where DatabaseHelper's singleton would keep the previous test's database
 * open. Tests that use the database call this in @After.
 */
public final class DatabaseReset {

    private DatabaseReset() {
    }

    public static void reset() throws ReflectiveOperationException {
        // Looked up by field name, so renaming the field in DatabaseHelper makes this throw.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        // Null when no test has opened the database since the last reset; then there is nothing to
        // close.
        if (helper != null) {
            helper.close();
            // Cleared after closing, so the closed helper is not left in the static field.
            instance.set(null, null);
        }
    }
}
