package vue.exam.core.script;

import com.dorlera.exam.core.script.GroovyCompiler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * IGroovyInterpreter provides access to the Groovy language configured with default System properties.
 *
 */
public interface IGroovyInterpreter extends GroovyCompiler 
{
    /**
     * Interface fields are implicitly public static final, so callers can reach this as
     * IGroovyInterpreter.SYSTEM and every implementation inherits it. Of the two parseClass
     * overloads and loadClassFromSource, only the parseClass overloads instantiate the class.
     */
    public static final String SYSTEM = "system";
    
	/**
	 * Creates an instance of the class provided in the InputStream.
	 * Validates class prior to instantiating.
	 */
	public Object parseClass(InputStream groovySource)
	throws CompilationFailedException, IllegalAccessException, InstantiationException, IOException;
	
	
    /**
     * Creates an instance of the class provided in the String.
     * Validates class prior to instantiating.
     */
    public Object parseClass(String classSource)
    throws CompilationFailedException, IllegalAccessException, InstantiationException;
    
    
    /**
     * Load the Groovy script in the String as a Class but do not instantiate it.
     */
    public Class loadClassFromSource(String s) throws CompilationFailedException;
    
    
    /**
     * Validates that the Class can be instantiated.  If clazz is not null,
     * verifies that the defined class is assignable to 'clazz'
     */
    public void validateClass(String classSource, Class clazz)
    throws CompilationFailedException, IllegalAccessException, InstantiationException;


    /**
     * Validates that the Class can be instantiated.
     * 
     * constructorTypeAndArgs should be a Map of 'form' entry 0,1..N to the list of arg types
     * 	"form0", ClassA.class, ClassB.class, ...
     * 	"form1", ClassA.class, ClassD.class, ...
     * 
     * 1st entry will be used to find constructor, and subsequent to instantiate instance.
     */
	public void validateClass(String classSource, Map constructorTypeAndArgs) 
		throws CompilationFailedException, IllegalAccessException, InstantiationException;
}
