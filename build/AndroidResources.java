// Build step, run by Maven (exec-maven-plugin, generate-sources) with the JDK's source launcher.
// Maven puts no AAR on a class path and there is no Android SDK here, so this step does the
// Android Gradle plugin's part with Debian's aapt (v1): it unpacks every library that the
// dependency plugin copied to target/libs into target/classes, rewrites the libraries' resources
// into the forms aapt v1 reads, links them with src/main/res, writes the R classes (the app's,
// and for each library package an R that inherits it) and Robolectric's test_config.properties.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Builds, from the jars and AARs in target/libs, what an Android build would otherwise leave in
 * target: class files unpacked into classes, library resources rewritten under aar-res, a linked
 * resources.ap_ and R sources from aapt, and the Robolectric properties file. main runs the steps
 * in order: each library is unpacked and its XML rewritten by forAaptV1, then one aapt run links
 * everything. writeRClasses must come after that run, because it edits the R.java that aapt has
 * just written. Every file goes out through write, which overwrites, so a class present in two
 * jars ends as the copy from the later jar in name order.
 */
public class AndroidResources {
    /**
     * Passed to aapt with -I, so android: attributes and framework resources resolve against this
     * framework-res.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Must match the manifest's package, since aapt writes R.java under that package's folder and
     * writeRClasses reads it from there.
     */
    static final String APP_PACKAGE = "br.social.qg";
    /**
     * Captures the name and value of a one-line macro definition plus the whitespace after it, so
     * removing a definition leaves no blank line; a value holding '<' does not match.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
    /**
     * Matches a whole attr start tag whose name is an android: attribute, e.g. <attr
     * name="android:textColor" format="color"/>.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr [^>]*name=\"android:[^>]*>");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    /**
     * Anchored to the start of the entry name: res/values-night-v31/x.xml yields 31, and
     * res/values/x.xml has no match.
     */
    static final Pattern API_LEVEL_FOLDER = Pattern.compile("^res/[^/]*-v(\\d+)/");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path classes = target.resolve("classes");
        Path generated = target.resolve("generated-sources/r");
        Path resourceApk = target.resolve("resources.ap_");
        Path manifest = Paths.get("src/main/AndroidManifest.xml").toAbsolutePath();
        // -f overwrites the previous ap_ and -m puts R.java in package folders under -J.
        // src/main/res is the first -S folder, so aapt prefers the app's resource where a library
        // defines the same one, and --auto-add-overlay lets the later -S folders add resources the
        // app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK_RES, "-J", generated.toString(),
                "-F", resourceApk.toString(), "-S", "src/main/res"));
        // A TreeSet keeps library packages unique and sorted, so a package found in two AARs gets
        // only one R.
        Set<String> libraryPackages = new TreeSet<>();
        List<Path> libs;
        try (Stream<Path> files = Files.list(target.resolve("libs"))) {
            // Sorting keeps both the class overwrites and the order of -S folders, and with it
            // resource precedence among libraries, the same from build to build.
            libs = files.sorted().toList();
        }
        for (Path lib : libs) {
            if (lib.toString().endsWith(".jar")) {
                unpackClasses(Files.readAllBytes(lib), classes);
                continue;
            }
            // Each AAR gets its own folder named after its file, so identical resource paths in
            // two libraries do not overwrite each other.
            Path libraryRes = target.resolve("aar-res").resolve(lib.getFileName().toString());
            // XML is held back until all of this library's macros are known; the TreeMap gives a
            // stable order.
            Map<String, String> resources = new TreeMap<>();
            try (ZipFile aar = new ZipFile(lib.toFile())) {
                for (ZipEntry entry : Collections.list(aar.entries())) {
                    String name = entry.getName();
                    byte[] data = aar.getInputStream(entry).readAllBytes();
                    // Both the main classes.jar and any jars bundled under libs/ go into the class
                    // output.
                    if (name.equals("classes.jar") || name.matches("libs/.*\\.jar")) {
                        unpackClasses(data, classes);
                    } else if (name.equals("R.txt") && data.length > 0) {
                        // The package comes from the AAR's own manifest, taken from the first
                        // package attribute found.
                        Matcher m = PACKAGE.matcher(new String(aar.getInputStream(aar.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) libraryPackages.add(m.group(1));
                    } else if (name.startsWith("res/") && !entry.isDirectory() && !isApi30OrLater(name)) {
                        if (name.endsWith(".xml")) {
                            resources.put(name, new String(data, StandardCharsets.UTF_8));
                        } else {
                            // Non-XML resources such as PNGs need no rewrite and are copied as
                            // they are.
                            write(libraryRes.resolve(name), data);
                        }
                    }
                }
            }
            // Macros are gathered over all of this library's XML first, because a reference may
            // sit in a different file from the definition; if a name is defined twice, the last
            // file in name order wins.
            Map<String, String> macros = new HashMap<>();
            for (String xml : resources.values()) {
                Matcher m = MACRO.matcher(xml);
                while (m.find()) macros.put(m.group(1), m.group(2));
            }
            for (Map.Entry<String, String> resource : resources.entrySet()) {
                String xml = forAaptV1(resource.getKey(), resource.getValue(), macros);
                write(libraryRes.resolve(resource.getKey()), xml.getBytes(StandardCharsets.UTF_8));
            }
            // Only a library that kept at least one resource becomes an -S folder; a library whose
            // resources were all API 30+ adds none.
            if (Files.isDirectory(libraryRes.resolve("res"))) aapt.addAll(List.of("-S", libraryRes.resolve("res").toString()));
        }
        // aapt's -J folder must exist before aapt runs.
        Files.createDirectories(generated);
        // inheritIO shows aapt's messages in the build output; a nonzero exit fails the step
        // before any R class is touched.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");
        writeRClasses(generated, libraryPackages);
        // Robolectric reads this file from the test class path under com/android/tools. It points
        // at the manifest and the ap_ just linked, and names the package whose R holds the ids.
        write(target.resolve("test-classes/com/android/tools/test_config.properties"),
                ("android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + resourceApk
                        + "\nandroid_custom_package=" + APP_PACKAGE + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Folders with qualifier -v30 and up use framework symbols that API 29's framework-res lacks. */
    static boolean isApi30OrLater(String name) {
        // For example, res/layout-v31/a.xml gives true, while res/drawable-v21/b.png and
        // res/values/c.xml give false.
        Matcher m = API_LEVEL_FOLDER.matcher(name);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /** Rewrites what aapt2 accepts and aapt v1 rejects. */
    static String forAaptV1(String name, String xml, Map<String, String> macros) {
        // Definitions are removed and each @macro/name reference is replaced by its collected
        // text; for example, a macro x defined as @color/y turns @macro/x into @color/y.
        xml = MACRO.matcher(xml).replaceAll("");
        for (Map.Entry<String, String> macro : macros.entrySet()) {
            xml = xml.replace("@macro/" + macro.getKey(), macro.getValue());
        }
        // Outside values folders, every @id/ becomes @+id/, so aapt v1 creates an id that a layout
        // only references instead of failing on it.
        if (!name.startsWith("res/values")) return xml.replace("@id/", "@+id/");
        // For attr tags that name an android: attribute, only the format attribute is removed;
        // quoteReplacement keeps any $ or \ in the tag literal.
        xml = ANDROID_ATTR.matcher(xml).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        // Three rewrites follow. <id name="a"/> becomes <item type="id" name="a"/>. A bare
        // android:lStar attr is deleted, since this framework lacks it. A dimen holding a percent
        // such as 50% becomes an item of type dimen.
        return xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
    }

    /** Makes the app's R extendable and gives every library package an R that inherits it. */
    static void writeRClasses(Path generated, Set<String> libraryPackages) throws IOException {
        Path appR = generated.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // aapt's nested classes are final; making them plain static classes lets each library R
        // extend them.
        String r = Files.readString(appR).replace("public static final class ", "public static class ");
        // core reads ColorStateListItem_android_lStar; the attribute is left out above, the index stays.
        r = r.replaceFirst("(public static final int ColorStateListItem_lStar\\s*=\\s*(\\d+);)",
                "$1\n        public static final int ColorStateListItem_android_lStar = $2;");
        // The alias copies the index, so ColorStateListItem_lStar = 3 gains
        // ColorStateListItem_android_lStar = 3; if aapt wrote no such field, nothing is added.
        Files.writeString(appR, r);
        List<String> types = new ArrayList<>();
        // The names are read from the edited text, so every nested class aapt wrote (string, id,
        // styleable and so on) is matched.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) types.add(m.group(1));
        for (String pkg : libraryPackages) {
            // Each library R gets one empty subclass per nested class of the app's R. Static
            // fields are inherited, so pkg.R.string.x names the app's R.string.x and holds the id
            // aapt linked.
            StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            for (String type : types) {
                java.append("    public static class ").append(type).append(" extends ")
                        .append(APP_PACKAGE).append(".R.").append(type).append(" {}\n");
            }
            write(generated.resolve(pkg.replace('.', '/')).resolve("R.java"),
                    java.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Copies every file of the jar into classes except module-info.class and META-INF files.
     * META-INF/services entries are kept, so service registrations reach the class path, and a
     * later jar's file replaces an earlier one at the same path.
     */
    static void unpackClasses(byte[] jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                boolean metaInf = name.startsWith("META-INF/") && !name.startsWith("META-INF/services/");
                if (!entry.isDirectory() && !metaInf && !name.endsWith("module-info.class")) {
                    write(classes.resolve(name), in.readAllBytes());
                }
            }
        }
    }

    /**
     * Creates missing parent folders; Files.write with no options creates the file or truncates an
     * existing one.
     */
    static void write(Path path, byte[] data) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, data);
    }
}
