/*
 * Builds a deployable OSGi bundle from one generated Vaadin application class. compile writes the
 * source into a temporary directory and compiles it there with the system Java compiler.
 * writeOSGiXML and writeManifest add the component descriptor and the manifest under that
 * directory, and packageJar zips the directory into a jar with the manifest entries first.
 * Package, class and file names all come from one application name, lowercased for the package and
 * capitalized for the class, and several outputs are registered for deletion when the JVM exits.
 */
package org.vaadin.codeeditor.java.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class CodeTools {
	

    /**
     * Component descriptor template whose three %s slots take the component name, the factory
     * suffix and the fully qualified implementation class, filled by writeOSGiXML.
     */
    private final static String OSGIXML = "<?xml version='1.0' encoding='utf-8'?>\n"
            + "<component name='%s' factory='com.vaadin.Application/%s'>\n"
            + "  <implementation class='%s'/>\n"
            + "  <!-- <reference name='someService' interface='com.example.SomeService' bind='setSomeService'/> -->\n"
            + "</component>";

    /**
     * Seven %s slots, filled in order by writeManifest: exported package, export version,
     * descriptor file under OSGI-INF, private package, bundle version, bundle name and symbolic
     * name. Every header ends in a newline, so the last header is terminated as the manifest
     * format requires.
     */
    private final static String MANIFEST = "Manifest-Version: 1.0\n"
            + "Export-Package: %s;version=\"%s\"\n"
            + "Service-Component: OSGI-INF/%s\n" + "Private-Package: %s\n"
            + "Bundle-Version: %s\n" + "Bundle-Name: %s\n"
            + "Bundle-ManifestVersion: 2\n"
            + "Import-Package: com.vaadin,com.vaadin.ui,com.vaadin.terminal\n"
            + "Bundle-SymbolicName: %s\n";

    /**
     * Path prefix that deleteAllOnExit requires before it schedules anything for deletion.
     */
    public static final String JAVA_TMP = "/tmp/";

    /**
     * Text after the last dot, e.g. "a.b.Foo" gives "Foo"; with no dot, lastIndexOf yields -1 and
     * the whole string comes back.
     */
    public static String getSimpleName(String p) {
        return p.substring(p.lastIndexOf(".") + 1);
    }

    /**
     * Returns null on success, otherwise one line per diagnostic holding the line number, " msg: "
     * and the message. The file is named after appClassSimpleName because javac requires a public
     * class to live in a file of the same name.
     */
    public static String compile(File tmpDir, String appClassSimpleName,
            String javaCode) throws IOException {

        File srcFile = new File(tmpDir, appClassSimpleName + ".java");
        BufferedWriter bw = new BufferedWriter(new FileWriter(srcFile));
        bw.write(javaCode);
        bw.close();

        List<String> compileOptions = new ArrayList<String>();
        compileOptions.add("-classpath");

        StringBuilder buf = new StringBuilder();
        // The classpath is every URL of the context class loader followed by tmpDir, joined with
        // the platform path separator, so the code sees what the running application can load plus
        // classes already compiled into tmpDir.
        URLClassLoader urlClassLoader = (URLClassLoader) Thread.currentThread()
                .getContextClassLoader();
        for (URL url : urlClassLoader.getURLs()) {
            buf.append(url.getFile()).append(File.pathSeparator);
        }
        buf.append(tmpDir.getAbsolutePath());

        compileOptions.add(buf.toString());
        compileOptions.add("-d");
        compileOptions.add(tmpDir.getAbsolutePath());

        System.err.println(compileOptions);

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();

        StandardJavaFileManager fileManager = compiler.getStandardFileManager(
                diagnostics, null, null);

        Iterable<? extends JavaFileObject> compilationUnits = fileManager
                .getJavaFileObjectsFromStrings(Arrays.asList(srcFile
                        .getAbsolutePath()));
        JavaCompiler.CompilationTask task = compiler
                .getTask(null, fileManager, diagnostics, compileOptions, null,
                        compilationUnits);

        boolean result = task.call();

        // This actually flushes the class to file
        fileManager.close();

        // Runs after the compile so the listing of tmpDir already holds the new .java and .class
        // files.
        deleteAllOnExit(tmpDir);

        if (result) {
            System.out.println("Compilation is successful: " + tmpDir);
            return null;
        } else {
            String msg = "";
            for (Diagnostic<?> diag : diagnostics.getDiagnostics()) {
                msg += "" + diag.getLineNumber();
                msg += " msg: " + diag.getMessage(null);
                msg += "\n";
            }
            return msg;
        }

    }

    /**
     * deleteOnExit deletes in reverse order of registration, so children registered after their
     * parent go first and the emptied directory can then be removed. listFiles returns null for a
     * plain file, which the null check turns into a no-op.
     */
    private static void deleteAllOnExit(File... files) {
        if (files != null) {
            for (File f : files) {
                // Extra caution to avoid accidents
                if (f.getAbsolutePath().startsWith(JAVA_TMP)) {
                    System.err.println("DEL ON EXIT: " + f.getAbsolutePath());
                    f.deleteOnExit();
                    deleteAllOnExit(f.listFiles());
                }
            }
        }
    }

    /**
     * Returns package name e.g. com.arvue.helloworld
     */
    public static String getPackageName(String appName) {
        // The whole name is lowercased, e.g. "HelloWorld" ends the package in ".helloworld".
        return "com.arvue." + appName.toLowerCase();
    }

    public static String getApplicationClass(String appName) {
        return getPackageName(appName) + "."
                + getApplicationSimpleName(appName);
    }

    public static String getApplicationSimpleName(String appName) {
        // e.g. "helloWORLD" gives "HelloworldApplication", since capitalize lowercases everything
        // after the first letter.
        return capitalize(appName) + "Application";
    }

    public static String capitalize(String s) {
        // An empty string throws StringIndexOutOfBoundsException, because substring(0, 1) needs
        // one character.
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    public static void writeOSGiXML(File dir, String appName)
            throws IOException {
        // Lowercasing leaves the implementation class unchanged, since getPackageName and
        // capitalize set the case themselves; it fixes the component name and descriptor file
        // name, which writeManifest's Service-Component header must match.
        appName = appName.toLowerCase();
        File osgiInf = new File(dir, "OSGI-INF");
        osgiInf.deleteOnExit();
        if (!osgiInf.exists()) {
            osgiInf.mkdir();
        }
        File xmlFile = new File(osgiInf, appName + ".xml");
        BufferedWriter writer = new BufferedWriter(new FileWriter(xmlFile));
        writer.write(String.format(OSGIXML, appName, appName,
                getApplicationClass(appName)));
        writer.close();
    }

    /**
     * Writes MANIFEST.MF by given parameters
     */
    public static void writeManifest(File dir, String appName, String version)
            throws IOException {
        // Lowercased so that appName + ".xml" names the same descriptor file that writeOSGiXML
        // creates.
        appName = appName.toLowerCase();

        // Creates directory if not already exists
        File metaInf = new File(dir, "META-INF");
        if (!metaInf.exists()) {
            metaInf.mkdir();
        }

        // Creates the metadata file to given directory
        File metaFile = new File(metaInf, "MANIFEST.MF");
        metaFile.deleteOnExit();
        
        BufferedWriter writer = new BufferedWriter(new FileWriter(metaFile));
        // The package name serves as export, private package, bundle name and symbolic name;
        // version fills both the export version and Bundle-Version.
        writer.write(String.format(MANIFEST, getPackageName(appName), version,
                appName + ".xml", getPackageName(appName), version,
                getPackageName(appName), getPackageName(appName)));
        writer.close();
    }

    /**
     * Make Jar and returns it.
     */
    public static File packageJar(File targetDir, File dir,
            String appPackageName, String version) throws IOException {
        // e.g. package "a.b" and version "1.0" give "a.b-1.0.jar".
        String fileName = appPackageName + "-" + version + ".jar";

        if (!targetDir.isDirectory())
            targetDir.mkdirs();

        File file = new File(targetDir, fileName);
        file.deleteOnExit();
        FileOutputStream stream = new FileOutputStream(file);
        JarOutputStream out = new JarOutputStream(stream);

        // Write manifest first
        File f = new File(dir, "META-INF");
        // Jar readers such as JarInputStream only find the manifest when META-INF/ and
        // META-INF/MANIFEST.MF are the first entries; addFiles skips both names so they are not
        // added twice.
        addFile(f, "META-INF/", out);

        f = new File(f, "MANIFEST.MF");
        addFile(f, "META-INF/MANIFEST.MF", out);

        // Other files here (code is in the same dir)
        addFiles(file, out, dir.getAbsolutePath(), dir);

        out.close();
        stream.close();

        return file;
    }

    private static void addFile(File f, String relPath, JarOutputStream out)
            throws IOException {
        // A name ending in "/" makes isDirectory true, so directory entries get a timestamp but no
        // content.
        JarEntry entry = new JarEntry(relPath);
        entry.setTime(f.lastModified());
        out.putNextEntry(entry);
        if (!entry.isDirectory()) {
            byte buffer[] = new byte[1024];
            FileInputStream in = new FileInputStream(f);
            // Copies in 1024-byte chunks until read returns -1 at end of file.
            while (true) {
                int nRead = in.read(buffer, 0, buffer.length);
                if (nRead <= 0)
                    break;
                out.write(buffer, 0, nRead);
            }
            in.close();
        }
    }

    /**
     * Walks f depth first, adding each entry under its path relative to prefix. Anywhere in the
     * tree it skips the jar being written, anything named META-INF or MANIFEST.MF, and every .java
     * file, so only compiled output and other resources are packaged.
     */
    private static void addFiles(File jarFile, JarOutputStream out,
            String prefix, File f) throws IOException {

        // if jar is in same direcrtory than the file that is packaged
        // it does not need to be added to itself
        if (f.equals(jarFile) || f.getName().equals("META-INF")
                || f.getName().equals("MANIFEST.MF")
                || f.getName().endsWith(".java")) {
            return;
        } else if (f.isDirectory()) {
            // The root directory has no relative path and gets no entry. For the rest,
            // prefix.length() + 1 drops the prefix and the separator after it, e.g. prefix /tmp/x
            // and directory /tmp/x/com/a give "com/a/".
            if (!prefix.equals(f.getAbsolutePath())) {
                String relPath = f.getAbsolutePath().substring(
                        prefix.length() + 1)
                        + "/";
                addFile(f, relPath, out);
            }
            for (File f2 : f.listFiles()) {
                addFiles(jarFile, out, prefix, f2);
            }
        } else {
            String relPath = f.getAbsolutePath().substring(prefix.length() + 1);
            addFile(f, relPath, out);
        }
    }
}
