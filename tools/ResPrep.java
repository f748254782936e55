/*
 * Makes the resources apk and the R classes that Robolectric tests need, outside the Android
 * Gradle plugin. main first runs pinIds, so that ids stay the same as in the committed R.java. It
 * then returns early if the apk is newer than every input. Otherwise it builds one aapt command
 * from the app's res and assets plus a rewritten copy of each exploded AAR's res, and runs it. It
 * compiles the generated R sources into the class folder and writes the Robolectric config last.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Build step (run by Maven with java's single-file launcher): packages src/main/res together with the
 * exploded AARs' res through Debian's aapt, makes the R classes of the app, of every library package
 * and of the extra packages, compiles them into the class folder, and writes the file Robolectric reads
 * to find the manifest and the resources apk.
 * The AARs' res are copied with four rewrites that aapt v1 needs (see README).
 * Usage: java tools/ResPrep.java AAPT FRAMEWORK_APK SRC_MAIN AAR_EXPLODED_DIR TARGET_DIR EXTRA_PACKAGES
 */
public class ResPrep {

    /**
     * Matches a self-closing <id name="x"/> element; copyRes turns each match into <item type="id"
     * name="x"/>.
     */
    private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    private static final Pattern STYLEABLE = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL);
    /**
     * Group 1 is the attr name; the element is either self-closing or runs lazily to its first
     * closing </attr>, so nested enum or flag children stay inside the match.
     */
    private static final Pattern ATTR = Pattern.compile("<attr\\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    /**
     * Matches only the opening tag of an attr whose name starts with android:; copyRes strips the
     * format attribute from that tag.
     */
    private static final Pattern ANDROID_ATTR_FORMAT = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        String aapt = args[0];
        String framework = args[1];
        Path srcMain = Path.of(args[2]);
        Path aarDir = Path.of(args[3]);
        Path target = Path.of(args[4]);
        // The optional sixth argument is a comma-separated list of extra packages that also get an
        // R class.
        String extra = args.length > 5 ? args[5] : "";
        Path manifest = srcMain.resolve("AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        Path gen = target.resolve("generated-sources/r");
        Path classes = target.resolve("classes");
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        if (!Files.exists(manifest)) {
            return;
        }
        // This must run before the freshness test. pinIds rewrites public.xml only when its text
        // changes, so an unchanged set of ids leaves the res timestamps alone and the test below
        // can still skip the build.
        pinIds(srcMain.resolve("java/cz/jaldenix/lovcivrcholu/R.java"), srcMain.resolve("res"));
        // The build is skipped when the apk and the app's R.class exist and res, the manifest and
        // the AAR folder are all older than the apk. newest looks two levels deep, so
        // res/layout/main.xml counts, but files inside aar/NAME/res do not; for the AARs, their
        // .done stamps and manifests stand in for them.
        if (Files.exists(apk) && Files.exists(classes.resolve("cz/jaldenix/lovcivrcholu/R.class"))
                && newest(srcMain.resolve("res")) < Files.getLastModifiedTime(apk).toMillis()
                && Files.getLastModifiedTime(manifest).toMillis() < Files.getLastModifiedTime(apk).toMillis()
                && newest(aarDir) < Files.getLastModifiedTime(apk).toMillis()) {
            // The config is written even when nothing is rebuilt, because the test-classes folder
            // may have been cleaned on its own.
            writeConfig(config, manifest, apk);
            return;
        }

        // -m and -J make aapt write R.java sources under gen, in package folders; -F writes the
        // packaged resources; -I gives the framework apk the resources link against;
        // --auto-add-overlay lets a later -S folder add resources that earlier folders lack.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-F", apk.toString(), "-J", gen.toString()));
        if (Files.isDirectory(srcMain.resolve("res"))) {
            cmd.add("-S");
            cmd.add(srcMain.resolve("res").toString());
        }
        if (Files.isDirectory(srcMain.resolve("assets"))) {
            cmd.add("-A");
            cmd.add(srcMain.resolve("assets").toString());
        }
        Set<String> packages = new HashSet<>();
        for (String p : extra.split(",")) {
            if (!p.isBlank()) {
                packages.add(p.trim());
            }
        }
        File[] aars = aarDir.toFile().listFiles(File::isDirectory);
        if (aars != null) {
            // Sorting keeps the order of the -S folders, and so which AAR wins on a clash, the
            // same from run to run.
            java.util.Arrays.sort(aars);
            Path copies = target.resolve("aar-res");
            for (File aar : aars) {
                Path res = aar.toPath().resolve("res");
                Path aarManifest = aar.toPath().resolve("AndroidManifest.xml");
                if (!Files.isDirectory(res) || !Files.exists(aarManifest)) {
                    continue;
                }
                // The package attribute of the AAR's manifest names the package whose R class must
                // also be generated; an AAR without one adds its res but gets no R of its own.
                Matcher m = PACKAGE.matcher(Files.readString(aarManifest));
                if (m.find()) {
                    packages.add(m.group(1));
                }
                Path copy = copies.resolve(aar.getName());
                copyRes(res, copy);
                // The app's res was added first; aapt lets the first matching -S folder, from left
                // to right, take precedence, so the app overrides library resources of the same
                // name.
                cmd.add("-S");
                cmd.add(copy.toString());
            }
        }
        // The app's R already comes from its own manifest, so its package is kept out of the extra
        // list even if the sixth argument names it.
        packages.remove("cz.jaldenix.lovcivrcholu");
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        // gen is emptied first so that R sources of packages no longer present are not compiled
        // below.
        deleteTree(gen);
        Files.createDirectories(gen);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        // Every .java file under gen is compiled into the same class folder that holds the
        // unpacked AAR classes, targeting release 17.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString(), "--release", "17"));
        try (Stream<Path> files = Files.walk(gen)) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> javac.add(f.toString()));
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler.run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compiling the R classes failed");
        }
        writeConfig(config, manifest, apk);
    }

    /**
     * Writes res/values/public.xml so that every resource res/ defines keeps the id that the committed
     * R.java gives it (ids used with @+id in layouts are declared there too: aapt pins only declared ids).
     */
    private static void pinIds(Path committedR, Path res) throws IOException {
        if (!Files.exists(committedR) || !Files.isDirectory(res)) {
            return;
        }
        java.util.Map<String, String> ids = new java.util.HashMap<>();
        String type = null;
        // Tracks the R inner class each line falls in and records type/name to hex id; for
        // example, int app_name = 0x7f0b0001; inside class string gives string/app_name. Lines in
        // attr and styleable are left out, so those types are never pinned.
        for (String line : Files.readAllLines(committedR)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            Matcher f = Pattern.compile("static final int (\\w+) = (0x[0-9a-f]+);").matcher(line);
            if (c.find()) {
                type = c.group(1);
            } else if (f.find() && !"attr".equals(type) && !"styleable".equals(type)) {
                ids.put(type + "/" + f.group(1), f.group(2));
            }
        }
        java.util.TreeMap<String, String> pins = new java.util.TreeMap<>();
        Set<String> layoutIds = new java.util.TreeSet<>();
        Path publicXml = res.resolve("values/public.xml");
        try (Stream<Path> files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (Files.isDirectory(f) || f.equals(publicXml)) {
                    continue;
                }
                // Qualifiers are cut from the folder name, so layout-land becomes layout and
                // values-cs becomes values. Files outside values are keyed by their name up to the
                // first dot, so drawable/btn.9.png becomes drawable/btn.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                String file = f.getFileName().toString();
                if (!dir.equals("values")) {
                    pins.put(dir + "/" + file.substring(0, file.indexOf('.')), null);
                    if (file.endsWith(".xml")) {
                        // Every @+id/name found in any XML file outside values is collected, not
                        // only those in layouts.
                        Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(Files.readString(f));
                        while (m.find()) {
                            layoutIds.add(m.group(1));
                        }
                    }
                    continue;
                }
                // Values files are scanned only for these tags; every kind of array counts as
                // array, and item type="id" counts as id.
                Matcher m = Pattern.compile("<(string|color|dimen|style|string-array|integer-array|array|bool|integer|plurals|item type=\"id\")\\s+name=\"([^\"]+)\"")
                        .matcher(Files.readString(f));
                while (m.find()) {
                    String t = m.group(1).endsWith("array") ? "array" : m.group(1).startsWith("item") ? "id" : m.group(1);
                    pins.put(t + "/" + m.group(2), null);
                }
            }
        }
        for (String id : layoutIds) {
            pins.put("id/" + id, null);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- Written by tools/ResPrep.java: the ids of the committed R.java for the resources res/ defines. -->\n<resources>\n");
        // A layout id is declared only if the committed R.java already has it; a new id stays
        // undeclared and aapt numbers it freely.
        for (String id : layoutIds) {
            if (ids.containsKey("id/" + id)) {
                sb.append("    <item type=\"id\" name=\"").append(id).append("\"/>\n");
            }
        }
        for (String key : pins.keySet()) {
            // Dots are swapped for underscores only for the lookup, because R fields use
            // underscores. For example, style/Theme.App is found as style/Theme_App, while
            // public.xml keeps the dotted name.
            String value = ids.get(key.replace('.', '_'));
            // A resource that the committed R.java does not list gets no public entry, and aapt
            // assigns its id.
            if (value != null) {
                String[] tn = key.split("/");
                sb.append("    <public type=\"").append(tn[0]).append("\" name=\"").append(tn[1])
                        .append("\" id=\"").append(value).append("\"/>\n");
            }
        }
        sb.append("</resources>\n");
        // public.xml is written only when its text differs, so that its timestamp does not make
        // the freshness test in main rebuild every time.
        if (!Files.exists(publicXml) || !Files.readString(publicXml).equals(sb.toString())) {
            Files.createDirectories(publicXml.getParent());
            Files.writeString(publicXml, sb.toString());
        }
    }

    /**
     * Absolute paths let Robolectric find the manifest and apk whatever its working directory; the
     * custom package makes it load the app's R.
     */
    private static void writeConfig(Path config, Path manifest, Path apk) throws IOException {
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=cz.jaldenix.lovcivrcholu\n");
    }

    /** Copies one AAR's res folder, rewritten where aapt v1 refuses what newer tools accept. */
    private static void copyRes(Path from, Path to) throws IOException {
        // The old copy is deleted first so that files removed from the AAR do not linger and get
        // packaged.
        deleteTree(to);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path out = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(out);
                    continue;
                }
                if (!f.toString().endsWith(".xml")) {
                    Files.copy(f, out);
                    continue;
                }
                String text = Files.readString(f, StandardCharsets.UTF_8);
                // Only folders whose names start with values hold resource definitions, so the
                // three values rewrites apply only there. Layouts and other XML files get the @id/
                // to @+id/ rewrite instead, so that an id is created even where it is only
                // referenced.
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    text = ID_TAG.matcher(text).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    // The tag text is quoted before it is used as a replacement, so a $ or
                    // backslash inside the tag is copied literally.
                    text = ANDROID_ATTR_FORMAT.matcher(text).replaceAll(t -> Matcher.quoteReplacement(t.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                    text = dropDuplicateAttrs(text);
                } else {
                    text = text.replace("\"@id/", "\"@+id/");
                }
                Files.writeString(out, text, StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Within each declare-styleable block, only the first attr of each name is kept. For example,
     * a block listing android:text twice keeps the first of the two. Text outside the blocks is
     * copied unchanged by appendReplacement and appendTail.
     */
    private static String dropDuplicateAttrs(String text) {
        Matcher block = STYLEABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (block.find()) {
            Set<String> seen = new HashSet<>();
            Matcher attr = ATTR.matcher(block.group());
            StringBuilder inner = new StringBuilder();
            while (attr.find()) {
                attr.appendReplacement(inner, seen.add(attr.group(1)) ? Matcher.quoteReplacement(attr.group()) : "");
            }
            attr.appendTail(inner);
            block.appendReplacement(sb, Matcher.quoteReplacement(inner.toString()));
        }
        block.appendTail(sb);
        return sb.toString();
    }

    /**
     * Gives the newest modification time among the folder itself, its children and their children,
     * or 0 when the folder does not exist, so a missing input never forces a rebuild.
     */
    private static long newest(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return 0;
        }
        try (Stream<Path> files = Files.walk(dir, 2)) {
            return files.mapToLong(f -> f.toFile().lastModified()).max().orElse(0);
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse path order puts children before their parents, so each folder is already
            // empty when its turn to be deleted comes.
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
