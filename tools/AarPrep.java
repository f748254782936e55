import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step (run by Maven with java's single-file launcher): Maven puts no AAR on a class path, so this
 * explodes every AAR of a folder into explodeDir/NAME/ and unpacks the classes of its classes.jar and
 * libs/*.jar into the given class folder, which Maven puts on the compile and test class paths.
 * Usage: java tools/AarPrep.java AAR_DIR EXPLODE_DIR CLASSES_DIR
 */
public class AarPrep {

    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) {
            return;
        }
        Path explode = Path.of(args[1]);
        Path classes = Path.of(args[2]);
        Files.createDirectories(classes);
        for (File aar : aars) {
            String name = aar.getName().substring(0, aar.getName().length() - 4);
            Path dir = explode.resolve(name);
            Path stamp = dir.resolve(".done");
            // An AAR is skipped only when its .done stamp is at least as new as the AAR file and
            // its marker still exists in the class folder, so a cleaned class folder is refilled
            // even though the exploded copy is still there.
            if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).toMillis() >= aar.lastModified()
                    && Files.exists(classes.resolve(".aar-" + name))) {
                continue;
            }
            // Every entry is extracted here, not just classes, because the later resource step
            // reads res and AndroidManifest.xml from this folder; existing files are overwritten,
            // but files left by an older copy of the AAR are not removed.
            unzip(aar, dir, false);
            File[] jars = dir.resolve("libs").toFile().listFiles((d, n) -> n.endsWith(".jar"));
            unzipIfThere(dir.resolve("classes.jar").toFile(), classes);
            if (jars != null) {
                for (File jar : jars) {
                    unzipIfThere(jar, classes);
                }
            }
            // Both markers are written only after all unpacking has succeeded, so a run that
            // throws partway repeats that AAR next time.
            Files.writeString(stamp, "");
            Files.writeString(classes.resolve(".aar-" + name), "");
        }
    }

    private static void unzipIfThere(File jar, Path to) throws IOException {
        if (jar.isFile()) {
            unzip(jar, to, true);
        }
    }

    private static void unzip(File zip, Path to, boolean classesOnly) throws IOException {
        try (ZipFile zf = new ZipFile(zip)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry e = entries.nextElement();
                // Directory entries are skipped because createDirectories below makes every parent
                // folder a file needs.
                if (e.isDirectory() || (classesOnly && !e.getName().endsWith(".class"))) {
                    continue;
                }
                // An entry whose normalized path ends up outside the target folder, such as one
                // starting with ../, is skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                try (InputStream in = zf.getInputStream(e)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
