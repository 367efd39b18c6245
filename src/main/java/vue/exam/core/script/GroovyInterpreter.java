/*
 * Compiles and runs Groovy text through one shared GroovyShell. evaluate parses a script, gives it
 * a fresh binding and runs it, while validate only parses. The class methods compile source into a
 * class with the shell's class loader, then build instances by reflection. parseClass and both
 * validateClass forms go through loadClassFromSource. Their reflective construction failures are
 * wrapped by instantiationFailure into an InstantiationException that keeps the original exception
 * as its cause.
 */
package vue.exam.core.script;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * IGroovyInterpreter on a GroovyShell. Each evaluation runs with its own binding, in which
 * {@link IGroovyInterpreter#SYSTEM} is the System properties at that moment, so "return
 * system.name" gives System.getProperty("name").
 */
public class GroovyInterpreter implements IGroovyInterpreter {

    /**
     * Every call reuses this shell, but scripts share no variables because each evaluate gives its
     * compiled script a new Binding.
     */
    private final GroovyShell shell = new GroovyShell();

    @Override
    public Object evaluate(String script) throws CompilationFailedException {
        final Script compiled = shell.parse(script);
        final Binding binding = new Binding();
        // System.getProperties() is the live properties object, so a property set just before
        // evaluate is visible to the script through its system variable.
        binding.setVariable(SYSTEM, System.getProperties());
        compiled.setBinding(binding);
        return compiled.run();
    }

    @Override
    public void validate(String script) throws CompilationFailedException {
        // Parsing alone reports syntax and compile errors as CompilationFailedException without
        // running any of the script's code.
        shell.parse(script);
    }

    @Override
    public Object parseClass(InputStream groovySource)
            throws CompilationFailedException, IllegalAccessException, InstantiationException, IOException {
        // The whole stream is read and decoded as UTF-8; the stream is left open for the caller to
        // close.
        return parseClass(new String(groovySource.readAllBytes(), StandardCharsets.UTF_8));
    }

    @Override
    public Object parseClass(String classSource)
            throws CompilationFailedException, IllegalAccessException, InstantiationException {
        // A null required type makes instantiate skip its assignability check, so any class with a
        // usable no-argument constructor is accepted.
        return instantiate(loadClassFromSource(classSource), null);
    }

    @Override
    public Class loadClassFromSource(String s) throws CompilationFailedException {
        return shell.getClassLoader().parseClass(s);
    }

    /**
     * Instantiates the class through its no-argument constructor. A class that does not extend
     * or implement clazz throws ClassCastException.
     */
    @Override
    public void validateClass(String classSource, Class clazz)
            throws CompilationFailedException, IllegalAccessException, InstantiationException {
        // The instance is built only to prove that construction succeeds and is then dropped.
        instantiate(loadClassFromSource(classSource), clazz);
    }

    /**
     * "form0" lists the constructor's parameter types; each of "form1", "form2"... up to the first
     * missing key lists the arguments of one instance made through that constructor.
     */
    @Override
    public void validateClass(String classSource, Map constructorTypeAndArgs)
            throws CompilationFailedException, IllegalAccessException, InstantiationException {
        final Class<?> type = loadClassFromSource(classSource);
        // form0 must hold a List of Class objects; they are copied into a Class array to pick the
        // matching declared constructor.
        final List<?> types = (List<?>) constructorTypeAndArgs.get("form0");
        try {
            final Constructor<?> constructor = type.getDeclaredConstructor(types.toArray(new Class<?>[0]));
            // With form1 and form2 present and form3 absent, two instances are built; if form1 is
            // absent, none are built even when form2 exists.
            for (int i = 1; constructorTypeAndArgs.containsKey("form" + i); i++)
                constructor.newInstance(((List<?>) constructorTypeAndArgs.get("form" + i)).toArray());
        }
        catch (NoSuchMethodException | InvocationTargetException | IllegalArgumentException ex) {
            // A missing constructor, a constructor that throws, and arguments that do not fit the
            // parameter types are all reported as InstantiationException.
            throw instantiationFailure(type, ex);
        }
    }

    private static Object instantiate(Class<?> type, Class<?> required)
            throws IllegalAccessException, InstantiationException {
        // The type is checked before construction, so no constructor of an unsuitable class ever
        // runs.
        if (required != null && !required.isAssignableFrom(type))
            throw new ClassCastException(type.getName() + " is not assignable to " + required.getName());
        try {
            // getDeclaredConstructor also finds a non-public constructor, but newInstance then
            // throws IllegalAccessException, which passes out unwrapped.
            return type.getDeclaredConstructor().newInstance();
        }
        catch (NoSuchMethodException | InvocationTargetException ex) {
            throw instantiationFailure(type, ex);
        }
    }

    private static InstantiationException instantiationFailure(Class<?> type, Exception cause) {
        // InstantiationException has no constructor that takes a cause, so the cause is attached
        // with initCause.
        final InstantiationException ex = new InstantiationException(type.getName() + " cannot be instantiated");
        ex.initCause(cause);
        return ex;
    }
}
