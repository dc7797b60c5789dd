/*
 * Exercises CodeTools on a small Vaadin application source. It compiles the source into a fresh
 * temporary directory and reports compile errors as text rows. It checks that compiled output is
 * removed when the JVM exits, and packages classes, an OSGi component XML and a manifest into a
 * versioned jar. The exit test reruns main in a child JVM to observe the cleanup.
 */
package org.vaadin.codeeditor.java.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vaadin.Application;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

public class CodeToolsTest {

    private static final String APP = "package com.arvue.hello;\n"
            + "public class HelloApplication extends com.vaadin.Application {\n"
            + "    public void init() {}\n"
            + "}\n";

    /**
     * Creates a uniquely named directory under CodeTools.JAVA_TMP, so tests never share output and
     * the exit test can check the prefix of the printed path.
     */
    private static File tmpDir() throws IOException {
        return Files.createTempDirectory(Paths.get(CodeTools.JAVA_TMP),
                "codetools").toFile();
    }

    /**
     * Compiles the source into dir with the Vaadin jar in the context class
     * loader, as a servlet container gives it.
     */
    private static String compile(File dir, String source) throws IOException {
        // Location of the jar or directory that loaded Application, so the compiler can resolve
        // com.vaadin.Application through the new class loader.
        URL vaadin = Application.class.getProtectionDomain().getCodeSource()
                .getLocation();
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] { vaadin }));
        return CodeTools.compile(dir,
                CodeTools.getApplicationSimpleName("Hello"), source);
    }

    /**
     * Entry point for the child JVM in compiledFilesAreDeletedOnExit: it prints the output
     * directory as its last line and exits.
     */
    public static void main(String[] args) throws IOException {
        File dir = tmpDir();
        compile(dir, APP);
        System.out.println(dir);
    }

    @Test
    public void compileWritesClassesOrErrorRows() throws IOException {
        File dir = tmpDir();
        // A null result means compilation succeeded, and the class file lands under the package
        // path.
        assertNull(compile(dir, APP));
        assertTrue(new File(dir, "com/arvue/hello/HelloApplication.class")
                .isFile());
        assertEquals("3 msg: ';' expected\n",
                compile(dir, APP.replace("{}", "{ int i = 0 }")));
    }

    @Test
    public void compiledFilesAreDeletedOnExit() throws Exception {
        Process java = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"),
                CodeToolsTest.class.getName()).start();
        String out = new String(java.getInputStream().readAllBytes()).trim();
        // The last output line is the directory path; with a single line, lastIndexOf gives -1, so
        // the whole string is used.
        String dir = out.substring(out.lastIndexOf('\n') + 1);
        assertEquals(0, java.waitFor());
        assertTrue(dir.startsWith(CodeTools.JAVA_TMP));
        // Checked only after waitFor, since the directory is removed as the child JVM shuts down.
        assertFalse(new File(dir).exists());
    }

    @Test
    public void bundleJarHoldsClassesComponentAndManifest() throws IOException {
        File dir = tmpDir();
        compile(dir, APP);
        CodeTools.writeOSGiXML(dir, "Hello");
        CodeTools.writeManifest(dir, "Hello", "1.0.0");
        // Classes are read from, and the jar written to, the same directory.
        File jar = CodeTools.packageJar(dir, dir,
                CodeTools.getPackageName("Hello"), "1.0.0");
        assertEquals("com.arvue.hello-1.0.0.jar", jar.getName());
        try (JarFile jarFile = new JarFile(jar)) {
            assertNotNull(jarFile.getEntry("com/arvue/hello/HelloApplication.class"));
            assertNull(jarFile.getEntry("HelloApplication.java"));
            String xml = new String(jarFile.getInputStream(
                    jarFile.getEntry("OSGI-INF/hello.xml")).readAllBytes());
            assertTrue(xml.contains(
                    "<implementation class='com.arvue.hello.HelloApplication'/>"));
            Attributes manifest = jarFile.getManifest().getMainAttributes();
            assertEquals("com.arvue.hello", manifest.getValue("Bundle-SymbolicName"));
            assertEquals("com.arvue.hello;version=\"1.0.0\"",
                    manifest.getValue("Export-Package"));
            assertEquals("OSGI-INF/hello.xml",
                    manifest.getValue("Service-Component"));
        }
    }
}
