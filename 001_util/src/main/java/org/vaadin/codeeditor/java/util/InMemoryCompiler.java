/*
 * Compiles one Java source held in a String without touching disk, then loads the result.
 * setSource stores the class name and source and marks the state dirty; compile, getCompiledClass,
 * getDiagnostics and getProcessor compile lazily while it is dirty. During compilation
 * SpecialJavaFileManager hands javac a MemoryByteCode for each class file and registers it with a
 * fresh SpecialClassLoader, which later defines classes from those bytes. A CodeAnalyzerProcessor
 * runs on each compile, and getClass resolves simple or qualified names against the compiled
 * class, its member classes and the source's imports.
 */
package org.vaadin.codeeditor.java.util;

import com.sun.source.tree.ImportTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.JavacTask;
import com.vaadin.ui.Button;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.processing.AbstractProcessor;
import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class InMemoryCompiler {

    /**
     * Location of the code source holding the Vaadin Button class; it is the only classpath entry
     * handed to javac.
     */
    private static String pathToVaadin = Button.class.getProtectionDomain()
            .getCodeSource().getLocation().getPath();

    private String qualifiedClassName;
    private String sourceCode;

    private boolean compilationNeeded = true;
    private Class<?> compiledClass;

    /**
     * Kept across failed compiles, so getCompiledClass still returns the last working class while
     * compiledClass is null.
     */
    private Class<?> latestSuccesfullyCompiledClass;

    /**
     * Taken from the collector of the latest task; null until a task has been created.
     */
    private List<Diagnostic<? extends JavaFileObject>> diagnostics;

    /**
     * Replaced on every getCompilationTask, so a recompiled class with the same name is defined in
     * a new loader rather than clashing with the earlier one.
     */
    private SpecialClassLoader xcl = new SpecialClassLoader();
    private CodeAnalyzerProcessor processor;
    private StandardJavaFileManager sjfm;
    
    /**
     * Returns null while no class name is set. Each call builds a fresh loader and standard file
     * manager and only creates the task; running it and closing sjfm are left to compile.
     */
    public JavacTask getCompilationTask() {
		
    	if (qualifiedClassName==null) 
    		return null;
		
		// Put the source in java compilable src holder
		List<JavaFileObject> compilationUnits = new ArrayList<JavaFileObject>();
		compilationUnits.addAll(Arrays
				.asList(new MemorySource(qualifiedClassName,
						sourceCode)));

		// Compilation options
		List<String> options = new ArrayList<String>();

		// Give vaadin jars in the classpath
		List<String> classPath = Arrays.asList("-classpath",
				pathToVaadin);
		options.addAll(classPath);

		// Create a special Java file manager
		xcl = new SpecialClassLoader();
		DiagnosticCollector<JavaFileObject> diagnosticCollector = new DiagnosticCollector<JavaFileObject>();

		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		sjfm = 
				compiler.getStandardFileManager(diagnosticCollector, null, null);
		SpecialJavaFileManager xfm = new SpecialJavaFileManager(
				sjfm, xcl);

		// Compiled bytecode will be available in the ClassLoader later 
		JavacTask task = (JavacTask)compiler.getTask(null, xfm,
                diagnosticCollector, options, null,
                compilationUnits);
		
		diagnostics = diagnosticCollector.getDiagnostics();

		return task;
	}

    /**
     * Compiles only when setSource has marked the source dirty, otherwise reports the cached
     * outcome. Returns true only if the class both compiled and loaded; a failure clears
     * compiledClass but leaves latestSuccesfullyCompiledClass as it was.
     */
    public boolean compile() {
    	if (compilationNeeded) {
        	
            JavaCompiler.CompilationTask task = getCompilationTask();
            if (task==null) 
            	return false;
            
    		// A new processor per compile, so getProcessor reflects only the latest source.
    		List<AbstractProcessor> processors = new LinkedList<>();
    		processor = new CodeAnalyzerProcessor();
    		processors.add(processor);
    		task.setProcessors(processors);
    		
    		// Perform compilation 
			boolean result = task.call();
			try {
				// Release the classpath jars, the bytecode is in memory
				sjfm.close();
			} catch (IOException e) {
			}
			
			compiledClass = null;
			if (result) {
				try {
					// Force load class to ensure classes that depend to files compile.
					compiledClass = Class.forName(qualifiedClassName, true, xcl);
					latestSuccesfullyCompiledClass = compiledClass;
				} catch (ClassNotFoundException e) {
				} catch (java.lang.NoClassDefFoundError e) {
					// This can happen if classloading is done before the proper ClassLoader is set
				}
			}
			// Cleared even on failure, so the getters do not recompile the same broken source
			// until setSource changes it.
			compilationNeeded = false;
    	}

		if (compiledClass != null) {
			return true;
		}
		
		return false;
	}
	
	
	
	class JavaSourceFromString extends SimpleJavaFileObject {
		final String code;

		JavaSourceFromString(String name, String code) {
			super(URI.create("string:///" + name.replace('.', '/')
					+ Kind.SOURCE.extension), Kind.SOURCE);
			this.code = code;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return code;
		}
	}


	/**
	 * Routes every class file javac writes into memory: each output gets its own MemoryByteCode
	 * registered under its binary name, so a nested class such as Outer$Inner gets a separate
	 * entry. All other lookups go to the wrapped standard manager.
	 */
	class SpecialJavaFileManager extends
			ForwardingJavaFileManager<StandardJavaFileManager> {

		private SpecialClassLoader xcl;

		public SpecialJavaFileManager(StandardJavaFileManager sjfm,
				SpecialClassLoader xcl) {
			super(sjfm);
			this.xcl = xcl;
		}

		@Override
		public JavaFileObject getJavaFileForOutput(JavaFileManager.Location location,
				String name, JavaFileObject.Kind kind, FileObject sibling) throws IOException {

			MemoryByteCode mbc = new MemoryByteCode(name);
			xcl.addClass(name, mbc);
			return mbc;
		}
	}

	/**
	 * Class loader to load memory bytecode. Used to load the classes in memory
	 * here.
	 */
	public class SpecialClassLoader extends ClassLoader {

		// Stores the java class compiled code reference
		// <class name, MemoryByteCode> entries
		private Map<String, MemoryByteCode> byteCodes = new HashMap<String, MemoryByteCode>();

		/**
		 * The parent is the loader of this class, so Vaadin and platform classes resolve through
		 * normal delegation before findClass is tried.
		 */
		public SpecialClassLoader() {
			super(SpecialClassLoader.class.getClassLoader());
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			// Only names javac emitted into this loader are defined here; loadClass caches what it
			// defines, so findClass runs once per name.
			MemoryByteCode mbc = byteCodes.get(name);
			if (mbc != null) {
				return defineClass(name, mbc.getBytes(), 0, mbc.getBytes().length);
			} else {
				return super.findClass(name);
			}
		}
		
		@Override
		public Class<?> loadClass(String name)
				throws ClassNotFoundException {
			// Retries with nested-class naming, e.g. a.b.Outer.Inner becomes a.b.Outer$Inner. Only
			// the last dot is replaced, so a class nested two levels deep is not reached this way.
			try {
				return super.loadClass(name);
			} catch (ClassNotFoundException e) {
				String withDollar = replaceLastDotWithDollar(name);
				if (withDollar == null) {
					throw e;
				}
				return super.loadClass(withDollar);
			}
		}

		/**
		 * Adds a java compiled code object as class
		 */
		public void addClass(String name, MemoryByteCode mbc) {
			byteCodes.put(name, mbc);
		}
	}
	
    /**
     * Returns null when there is no dot, e.g. "Foo"; "a.B.C" gives "a.B$C".
     */
    private static String replaceLastDotWithDollar(String s) {
        int lastDot = s.lastIndexOf('.');
        if (lastDot == -1) {
            return null;
        }
        StringBuffer buf = new StringBuffer(s);
        buf.setCharAt(lastDot, '$');
        return buf.toString();
    }


	/**
	 * Java compiled code object.
	 */
	class MemoryByteCode extends SimpleJavaFileObject {

		private ByteArrayOutputStream baos;

		public MemoryByteCode(String name) {
			super(URI.create("byte:///" + name.replace(".", "/")
					+ Kind.CLASS.extension), Kind.CLASS);
		}

		/**
		 * Class-file objects here are only written by javac; reading them as text or as a stream
		 * throws.
		 */
		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			throw new IllegalStateException();
		}

		@Override
		public OutputStream openOutputStream() {
			baos = new ByteArrayOutputStream();
			return baos;
		}

		@Override
		public InputStream openInputStream() {
			throw new IllegalStateException();
		}

		public byte[] getBytes() {
			return baos.toByteArray();
		}
	}
	
	/**
	 * Custom java file object from String
	 */
	class MemorySource extends SimpleJavaFileObject {
		private String src;

		public MemorySource(String qualifiedClassName, String src) {
			super(URI.create("string:///" + qualifiedClassName.replace(".", "/")
					+ Kind.SOURCE.extension), Kind.SOURCE);
			this.src = src;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return src;
		}

		@Override
		public OutputStream openOutputStream() {
			throw new IllegalStateException();
		}

		/**
		 * The bytes use the platform default charset, since getBytes is called without one.
		 */
		@Override
		public InputStream openInputStream() {
			return new ByteArrayInputStream(src.getBytes());
		}
    }

    /**
     * Gets diagnostics of latest compilation procedure.
     */
    public List<Diagnostic<? extends JavaFileObject>> getDiagnostics() {
		if (compilationNeeded) {
			compile();
		}
		if (diagnostics == null) {
			return new ArrayList<>();
		}
    	return diagnostics;
    }
    
    public String getSource() {
        return sourceCode;
    }

    public void setSource(String qualifiedClassName, String source) {
    	this.qualifiedClassName = qualifiedClassName;
        // Only a String object other than the stored one marks the source dirty; passing the same
        // instance keeps the cached result.
        if (source != sourceCode) {
            compilationNeeded = true;
            sourceCode = source;
        }
    }

	/**
	 * Returns null for a null name, when nothing matches, or on any loading error. Lookup order:
	 * the compiled class by exact name, its public member classes, a qualified name through the
	 * loader, a single-type import ending in the simple name, then java.lang and each on-demand
	 * import package in turn.
	 */
	public Class<?> getClass(String className, List<ImportTree> imports) {
		if (className==null)
			return null;
		
		// Fist try to test the currently compiled class
		try {
			Class<?> currentClass = getCompiledClass();
			if (currentClass != null) {
				if (currentClass.getName().equals(className)) {
					return currentClass;
				} else {
					Class<?>[] classes = currentClass.getClasses();
					for (Class<?> c : classes) {
						if (c.getName().equals(className))
							return c;
					}
				}
			}
		} catch (Throwable e) {
			// ignore errors
		}

		// Then try to load from classpath
		try {
			if (className.contains(".")) {
				return xcl.loadClass(className);
			}
			String found = "";
			List<String> imps = new ArrayList<String>();
			// Test also java.lang
			imps.add("java.lang");
			// If several single-type imports end in "." + className, the last one wins. For "List"
			// with only java.util.* imported, java.lang.List is tried first, then java.util.List.
			for (ImportTree i : imports) {
				final Tree identifier = i.getQualifiedIdentifier();
				final String importName = identifier.toString();
				if (importName.endsWith("." + className)) {
					found = importName;
				} else if (importName.endsWith(".*")) {
					imps.add(importName.substring(0, importName.indexOf(".*")));
				}
			}
			// try that
			if (!found.equals("")) {
				return xcl.loadClass(found);
			} else {
				for (String i : imps) {
					String testThis = i + "." + className;
					try {
						return xcl.loadClass(testThis);
					} catch (ClassNotFoundException e) {
						// try the next import path
					}
				}
				return null;
			}
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			return null;
		}
	}

    /**
     * May return a class compiled from an earlier source when the latest compile failed.
     */
    public Class<?> getCompiledClass() {
        if (compilationNeeded) {
			compile();
		}
        return latestSuccesfullyCompiledClass;
    }

    /**
     * Gets the processor of latest compilation, which holds the offsets of
     * the source's @AutoGenerated methods.
     */
    public CodeAnalyzerProcessor getProcessor() {
        if (compilationNeeded) {
			compile();
		}
        return processor;
    }

	/**
	 * The loader belongs to the latest task and is replaced on each recompile, so callers need to
	 * fetch it again after the source changes.
	 */
	public SpecialClassLoader getSpecialClassLoader() {
		return xcl;
	}

}
