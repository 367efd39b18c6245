/*
 * Tests GroovyInterpreter through IGroovyInterpreter. evaluate runs a script that can read system
 * properties under the name IGroovyInterpreter.SYSTEM, and validate only compiles.
 * loadClassFromSource defines a class without building an instance, while parseClass compiles and
 * instantiates. validateClass checks that a class can be instantiated, that it is assignable to a
 * type, and that it works with given constructor forms.
 */
package vue.exam.core.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.Test;

public class GroovyInterpreterTest {

    /**
     * Groovy source for a Runnable whose no-argument constructor increments the static field made,
     * and whose String constructor rejects null with IllegalArgumentException; the tests read made
     * to tell whether an instance was built.
     */
    private static final String COUNTED = "class Counted implements Runnable { public static int made; String name = 'n';"
            + " Counted() { made++ }; Counted(String name) { if (name == null) throw new IllegalArgumentException();"
            + " this.name = name }; void run() {} }";

    private final IGroovyInterpreter interpreter = new GroovyInterpreter();

    @Test
    public void scriptsSeeSystemPropertiesAtEvaluationTime() throws Exception {
        System.setProperty("candidate", "Ada");
        assertEquals(42, interpreter.evaluate("return 6*7"));
        assertEquals("Ada", interpreter.evaluate("return " + IGroovyInterpreter.SYSTEM + ".candidate"));
        // The property changes between evaluations and the next evaluate sees the new value, so
        // properties are read at each evaluation rather than captured once.
        System.setProperty("candidate", "Grace");
        assertEquals("Grace", interpreter.evaluate("return system.candidate"));
        // a script's own variables do not reach the next evaluation
        interpreter.evaluate("leaked = 1");
        try {
            interpreter.evaluate("return leaked");
            fail();
        }
        catch (groovy.lang.MissingPropertyException expected) {
        }
    }

    @Test
    public void validateCompilesWithoutRunning() throws Exception {
        // This script would throw if run, so passing validate shows it was compiled but not
        // executed; a syntax error surfaces as CompilationFailedException.
        interpreter.validate("throw new IllegalStateException()");
        try {
            interpreter.validate("return (");
            fail();
        }
        catch (CompilationFailedException expected) {
        }
    }

    @Test
    public void parseClassInstantiatesAndLoadClassFromSourceDoesNot() throws Exception {
        final Class<?> loaded = interpreter.loadClassFromSource(COUNTED);
        // made is still 0, so loading ran no constructor.
        assertEquals(0, loaded.getDeclaredField("made").get(null));

        assertTrue(interpreter.parseClass(COUNTED) instanceof Runnable);
        final Object fromStream = interpreter.parseClass(new ByteArrayInputStream(
                "class Named { String toString() { 'named' } }".getBytes(StandardCharsets.UTF_8)));
        assertEquals("named", fromStream.toString());
        try {
            // An interface cannot be instantiated, so parseClass throws InstantiationException.
            interpreter.parseClass("interface Shape {}");
            fail();
        }
        catch (InstantiationException expected) {
        }
    }

    @Test
    public void validateClassChecksInstantiableAndAssignable() throws Exception {
        interpreter.validateClass(COUNTED, Runnable.class);
        // A null target type skips the assignability check. A type the class does not implement
        // throws ClassCastException, and an abstract class throws InstantiationException.
        interpreter.validateClass(COUNTED, (Class) null);
        try {
            interpreter.validateClass(COUNTED, Comparable.class);
            fail();
        }
        catch (ClassCastException expected) {
        }
        try {
            interpreter.validateClass("abstract class Shape {}", (Class) null);
            fail();
        }
        catch (InstantiationException expected) {
        }
    }

    @Test
    public void validateClassWithFormsFindsTheConstructorAndMakesEachInstance() throws Exception {
        final Map<String, Object> forms = new HashMap<String, Object>();
        // form0 lists parameter types that select the String constructor, and form1 holds the
        // arguments for one instance.
        forms.put("form0", Arrays.asList(String.class));
        forms.put("form1", Arrays.asList("a"));
        interpreter.validateClass(COUNTED, forms);

        // no such constructor; a later form whose instance fails
        for (Object[] wrong : new Object[][] {{"form0", Arrays.asList(Integer.class)},
                {"form2", Collections.singletonList(null)}}) {
            // Each failing map copies the valid forms and then changes one. Replacing form0 with
            // Integer names a constructor Counted lacks, and adding form2 with a null argument
            // hits the String constructor's null check; both surface as InstantiationException.
            final Map<String, Object> failing = new HashMap<String, Object>(forms);
            failing.put((String) wrong[0], wrong[1]);
            try {
                interpreter.validateClass(COUNTED, failing);
                fail(wrong[0].toString());
            }
            catch (InstantiationException expected) {
            }
        }
    }
}
