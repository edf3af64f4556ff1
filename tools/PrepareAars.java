/*
 * main walks the AAR list once, extracting each archive and its class files while appending that
 * AAR's resource folders to an aapt command it builds as it goes. The command runs only after
 * every AAR is handled, and the properties file is written only if aapt exits with 0. split turns
 * the path lists into entries, unzip and unzipClasses extract archives, and copy writes each
 * entry. Class files of the same name from a later AAR overwrite earlier ones, because every AAR
 * copies into the same shared folders.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by the pom: Maven puts no AAR on a class path, so this unpacks each AAR, puts its
 * classes into target/classes (test-only AARs into target/test-classes), makes R and the resource
 * table with Debian's aapt, and writes the test_config.properties that Robolectric reads.
 * Arguments: project dir, the main AARs and all AARs (each a path list as Maven prints it).
 */
public class PrepareAars {

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File target = new File(base, "target");
        // A missing argument counts as an empty list, so with no AARs aapt still runs on the app's
        // own manifest and res.
        List<String> mainAars = split(args.length > 1 ? args[1] : "");
        List<String> allAars = split(args.length > 2 ? args[2] : "");
        File aarDir = new File(target, "aars");
        File classes = new File(target, "classes");
        File testClasses = new File(target, "test-classes");

        // -f overwrites existing output, -m writes R under package folders below -J, and
        // --auto-add-overlay lets later -S folders add resources the app lacks.
        List<String> command = new ArrayList<>();
        command.add("aapt");
        command.add("package");
        command.add("-f");
        command.add("-m");
        command.add("--auto-add-overlay");
        command.add("-M");
        command.add(new File(base, "src/main/AndroidManifest.xml").getPath());
        command.add("-I");
        command.add("/usr/share/android-framework-res/framework-res.apk");
        command.add("-S");
        // The app's res is the first -S, and aapt prefers the first match, so on a name clash the
        // app's resources win over an AAR's.
        command.add(new File(base, "src/main/res").getPath());
        List<String> assets = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        int n = 0;
        for (String aar : allAars) {
            // Each AAR gets a numbered folder, since two of them share a file name.
            File dir = new File(aarDir, String.valueOf(n++));
            unzip(new File(aar), dir);
            // Membership is an exact string match, so an AAR must appear with the same path in
            // both arguments to count as main.
            boolean forMain = mainAars.contains(aar);
            File into = forMain ? classes : testClasses;
            unzipClasses(new File(dir, "classes.jar"), into);
            // Jars bundled under libs go to the same class folder as the AAR's classes.jar;
            // listFiles gives null when there is no libs folder.
            File[] libs = new File(dir, "libs").listFiles();
            if (libs != null) {
                for (File lib : libs) {
                    if (lib.getName().endsWith(".jar")) {
                        unzipClasses(lib, into);
                    }
                }
            }
            // Test-only AARs add classes but no resources, assets or packages to aapt.
            if (!forMain) {
                continue;
            }
            File res = new File(dir, "res");
            if (res.isDirectory()) {
                command.add("-S");
                command.add(res.getPath());
            }
            File asset = new File(dir, "assets");
            if (asset.isDirectory()) {
                assets.add(asset.getPath());
            }
            File manifest = new File(dir, "AndroidManifest.xml");
            if (manifest.isFile()) {
                // Takes the first package="..." in the manifest text, so package="a.b" gives a.b;
                // a manifest without one adds nothing, and the set drops repeats.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest.toPath()));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (String asset : assets) {
            command.add("-A");
            command.add(asset);
        }
        // Makes aapt also write an R class for each library package, joined by colons, e.g.
        // a.b:c.d.
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        File generated = new File(target, "generated-sources/r");
        generated.mkdirs();
        File apk = new File(target, "resources.ap_");
        command.add("-J");
        command.add(generated.getPath());
        command.add("-F");
        command.add(apk.getPath());
        // inheritIO sends aapt's output and errors to the build's own console.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        File config = new File(testClasses, "com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        Files.writeString(config.toPath(),
                "android_merged_manifest=" + new File(base, "src/main/AndroidManifest.xml").getAbsolutePath() + "\n"
                        + "android_resource_apk=" + apk.getAbsolutePath() + "\n"
                        + "android_custom_package=com.veldelor.stealthaudioplayer\n");
    }

    /**
     * Splits on the platform path separator, trims each part and drops blanks, so on Linux "a.aar:
     * :b.aar" gives [a.aar, b.aar].
     */
    private static List<String> split(String paths) {
        List<String> out = new ArrayList<>();
        for (String p : paths.split(File.pathSeparator)) {
            if (!p.trim().isEmpty()) {
                out.add(p.trim());
            }
        }
        return out;
    }

    private static void unzip(File zip, File dir) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = z.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                File out = new File(dir, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                } else {
                    copy(z.getInputStream(e), out);
                }
            }
        }
    }

    private static void unzipClasses(File jar, File dir) throws IOException {
        // A missing jar is skipped quietly, so an AAR without classes.jar still passes.
        if (!jar.isFile()) {
            return;
        }
        try (ZipFile z = new ZipFile(jar)) {
            Enumeration<? extends ZipEntry> entries = z.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Only class files are kept; resources and other entries inside the jar are left
                // out.
                if (!e.isDirectory() && e.getName().endsWith(".class")) {
                    copy(z.getInputStream(e), new File(dir, e.getName()));
                }
            }
        }
    }

    private static void copy(InputStream in, File out) throws IOException {
        // Parent folders are made here because an entry may come before its folder's entry, or
        // have none.
        out.getParentFile().mkdirs();
        // Listing the entry stream in the try closes it along with the output file.
        try (InputStream is = in; FileOutputStream os = new FileOutputStream(out)) {
            is.transferTo(os);
        }
    }
}
