/*
 * Runs TinkerPop's standard process suite on BerkeleyJE with every test class the parent suite
 * lists except the traversal interruption test. The list is read by reflection from the parent's
 * static allTests field, filtered, and handed to the parent constructor.
 */
package org.miteto.blueprints.process;

import java.lang.reflect.Field;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.tinkerpop.gremlin.process.ProcessStandardSuite;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalInterruptionTest;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.RunnerBuilder;

/**
 * {@link org.apache.tinkerpop.gremlin.process.ProcessStandardSuite} for BerkeleyJE
 *
 */
public class BerkeleyProcessStandardSuite extends ProcessStandardSuite {
    public BerkeleyProcessStandardSuite(final Class<?> classToTest, final RunnerBuilder builder) throws InitializationError {
        super(classToTest, builder, getTestList());
    }

    /**
     * The static field is read with field.get(null), so no suite instance is needed, and
     * setAccessible lets the read work even if the field isn't public. ArrayUtils.removeElement
     * returns a new array without the first match. A reflective failure becomes an
     * InitializationError so JUnit reports that the suite can't be built.
     */
    private static Class<?>[] getTestList() throws InitializationError {
        try {
            Field field = ProcessStandardSuite.class.getDeclaredField("allTests");
            field.setAccessible(true);
            Class<?>[] allTests = (Class<?>[]) field.get(null);
            // All the suite's tests except the traversal interruption test
            return ArrayUtils.removeElement(allTests, TraversalInterruptionTest.class);
        } catch (ReflectiveOperationException e) {
            throw new InitializationError("Unable to create test list");
        }
    }
}
