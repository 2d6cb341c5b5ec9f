/*
 * Build step run by exec-maven-plugin (java tools/Aars.java TARGET SRC_MAIN FRAMEWORK_RES): Maven puts no
 * AAR on a class path, so this unzips each AAR's classes.jar into target/classes (the test-only AARs into
 * target/test-classes), extracts the AARs' res/ folders and runs aapt, which writes R for the app and for
 * each library package and the resource table (target/resources.ap_) that Robolectric loads.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aars {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), main = Paths.get(args[1]);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", main.resolve("AndroidManifest.xml").toString(), "-I", args[2],
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", main.resolve("res").toString()));
        List<String> packages = new ArrayList<>();
        Set<String> mainAars = new HashSet<>();
        for (File aar : list(target.resolve("aar/main"))) {
            mainAars.add(aar.getName());
            Path res = target.resolve("aar-res").resolve(aar.getName());
            unpack(aar, target.resolve("classes"), res);
            if (Files.isDirectory(res.resolve("res")) && list(res.resolve("res")).length > 0) {
                cmd.add("-S");
                cmd.add(res.resolve("res").toString());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                        .matcher(Files.readString(res.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        for (File aar : list(target.resolve("aar/all"))) {
            if (!mainAars.contains(aar.getName())) unpack(aar, target.resolve("test-classes"), null);
        }
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        Files.createDirectories(target.resolve("generated-sources/r"));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    private static File[] list(Path dir) {
        File[] files = dir.toFile().listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** Unzips classes.jar of the AAR into classesDir and, when resDir is given, its manifest and res/ there. */
    private static void unpack(File aar, Path classesDir, Path resDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().equals("classes.jar")) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (!c.isDirectory() && c.getName().endsWith(".class")) copy(jar, classesDir.resolve(c.getName()));
                        }
                    }
                } else if (resDir != null && !e.isDirectory()
                        && (e.getName().startsWith("res/") || e.getName().equals("AndroidManifest.xml"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        copy(in, resDir.resolve(e.getName()));
                    }
                }
            }
        }
    }

    private static void copy(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }
}
