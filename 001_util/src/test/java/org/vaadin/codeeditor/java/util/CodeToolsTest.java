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
     * Compiles APP into a new directory under /tmp/ with the Vaadin jar in
     * the context class loader, as a servlet container gives it.
     */
    private static File compile(String source, String[] errors)
            throws IOException {
        File dir = Files.createTempDirectory(Paths.get(CodeTools.JAVA_TMP),
                "codetools").toFile();
        URL vaadin = Application.class.getProtectionDomain().getCodeSource()
                .getLocation();
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(new URL[] { vaadin }));
        errors[0] = CodeTools.compile(dir,
                CodeTools.getApplicationSimpleName("Hello"), source);
        return dir;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(compile(APP, new String[1]));
    }

    @Test
    public void compileWritesClassesOrErrorRows() throws IOException {
        String[] errors = new String[1];
        File dir = compile(APP, errors);
        assertNull(errors[0]);
        assertTrue(new File(dir, "com/arvue/hello/HelloApplication.class")
                .isFile());
        compile(APP.replace("{}", "{ int i = 0 }"), errors);
        assertEquals("3 msg: ';' expected\n", errors[0]);
    }

    @Test
    public void compiledFilesAreDeletedOnExit() throws Exception {
        Process java = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"),
                CodeToolsTest.class.getName()).start();
        String out = new String(java.getInputStream().readAllBytes()).trim();
        String dir = out.substring(out.lastIndexOf('\n') + 1);
        assertEquals(0, java.waitFor());
        assertTrue(dir.startsWith(CodeTools.JAVA_TMP));
        assertFalse(new File(dir).exists());
    }

    @Test
    public void bundleJarHoldsClassesComponentAndManifest() throws IOException {
        File dir = compile(APP, new String[1]);
        CodeTools.writeOSGiXML(dir, "Hello");
        CodeTools.writeManifest(dir, "Hello", "1.0.0");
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
