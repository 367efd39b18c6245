package com.dorlera.exam.core.script;

import org.codehaus.groovy.control.CompilationFailedException;

/**
 * Compiles and runs Groovy scripts.
 */
public interface GroovyCompiler {

	/**
	 * Runs the script and returns its result.
	 */
	public Object evaluate(String script) throws CompilationFailedException;

	/**
	 * Compiles the script without running it.
	 */
	public void validate(String script) throws CompilationFailedException;
}
