/*
 * Prepares Android resources for a plain Maven build in a fixed order. Library AARs are unpacked
 * into the class folders and their res trees are copied aside and rewritten. A stub framework APK
 * is built once. aapt then generates R sources and a resource APK, and a properties file points
 * tests at them. A stamp file makes the unpacking and rewriting happen only on the first run,
 * while the package list and the resource folder list are rebuilt on every run. The static base
 * and target paths are set first in main and anchor its outputs.
 */
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec, generate-sources): unpacks the AARs that maven-dependency-plugin
 * copied to target/aar, makes their resources readable by Debian's aapt v1, builds a stub
 * "android" package for the framework names newer than framework-res.apk, runs aapt for R and the
 * resource APK, and writes Robolectric's test_config.properties.
 * Arguments: project folder, android-all jar, framework-res.apk.
 */
public class Android {
    /**
     * Set at the start of main; main resolves its output paths against target.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path androidAll = Paths.get(args[1]);
        String frameworkRes = args[2];

        // Absolute res folders of main-scope libraries, in sorted order; each becomes an -S option
        // after the app's own res.
        List<String> resDirs = new ArrayList<>();
        // Sorted and free of duplicates, so the colon-joined --extra-packages list is the same
        // from run to run.
        Set<String> packages = new TreeSet<>();
        Map<String, String> macros = new HashMap<>();
        Path stamp = target.resolve("aar/unpacked");
        // True only when no earlier run reached the point where the stamp is written.
        boolean fresh = !Files.exists(stamp);
        Set<String> mainNames = new HashSet<>();
        // main is scanned first so that mainNames is complete when the test set is scanned.
        for (String set : new String[]{"main", "test"}) {
            Path dir = target.resolve("aar/" + set);
            if (!Files.isDirectory(dir)) continue;
            Path classes = target.resolve(set.equals("main") ? "classes" : "test-classes");
            List<Path> aars = new ArrayList<>();
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) { ds.forEach(aars::add); }
            // Sorted so libraries are handled in the same order each run, which also fixes the
            // order of the -S folders.
            Collections.sort(aars);
            for (Path sub : aars) {
                String name = sub.getFileName().toString();
                // A test library with the same folder name as a main one is skipped, because its
                // classes were already unpacked from the main copy.
                if (set.equals("main")) mainNames.add(name);
                else if (mainNames.contains(name)) continue;
                Path aar;
                try (var files = Files.list(sub)) {
                    aar = files.filter(p -> p.toString().endsWith(".aar")).findFirst().orElse(null);
                }
                // Folders without an .aar file are skipped.
                if (aar == null) continue;
                Path res = target.resolve("aar-res/" + name);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // Class jars go into classes or test-classes so they join the compile
                        // classpath; test libraries contribute only these.
                        if (fresh && (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar")))) {
                            unzip(zip.getInputStream(e), classes);
                        } else if (fresh && set.equals("main") && n.startsWith("res/") && !e.isDirectory()) {
                            Path out = res.resolve(n);
                            Files.createDirectories(out.getParent());
                            Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                        } else if (set.equals("main") && n.equals("AndroidManifest.xml")) {
                            // The package is read on every run, fresh or not, so the
                            // extra-packages list is rebuilt even when unpacking is skipped.
                            String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                            ZipEntry rtxt = zip.getEntry("R.txt");
                            // Only a library that ships a non-empty R.txt gets an R class
                            // generated under its own package.
                            if (m.find() && rtxt != null && rtxt.getSize() > 0) packages.add(m.group(1));
                        }
                    }
                }
                // Checked on disk rather than against the copy step, so res copies left by an
                // earlier run still become -S folders.
                if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res").toString());
            }
        }
        if (fresh) {
            // All macros are collected before any rewrite, because rewrite strips the definitions
            // and a macro defined in one library may be used in another.
            for (String r : resDirs) collectMacros(Paths.get(r), macros);
            for (String r : resDirs) rewrite(Paths.get(r), macros);
            Files.createDirectories(stamp.getParent());
            // Written only after the rewrites finish, so a run that stops earlier unpacks again
            // next time.
            Files.writeString(stamp, "");
        }

        Path stubApk = target.resolve("android-stub/stub.apk");
        // Built once and reused on later runs.
        if (!Files.exists(stubApk)) buildStub(androidAll, frameworkRes, stubApk);

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // aapt takes the first match among the -S folders, so the app's own res, listed first,
        // wins over library values with the same name.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        // The stub supplies the newer android names and framework-res the rest; both are only
        // referenced, not packed into the APK.
        cmd.addAll(List.of("-I", stubApk.toString(), "-I", frameworkRes));
        // The app's own package is always part of the joined list.
        packages.add("moe.pogo.reactmap");
        cmd.addAll(List.of("--extra-packages", String.join(":", packages),
            "-J", rDir.toString(), "-F", apk.toString()));
        run(cmd);

        // Placed under test-classes so the file is on the test classpath at com/android/tools.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n" +
            "android_resource_apk=" + apk + "\n" +
            "android_custom_package=moe.pogo.reactmap\n");
    }

    /**
     * Copies every entry of a nested jar stream into dest, overwriting files that already exist.
     */
    static void unzip(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            Path out = dest.resolve(e.getName()).normalize();
            // An entry whose normalized path leaves dest, such as one starting with ../, is
            // skipped.
            if (!out.startsWith(dest)) continue;
            if (e.isDirectory()) { Files.createDirectories(out); continue; }
            Files.createDirectories(out.getParent());
            // Files.copy reads only to the end of the current entry, so the loop can move on to
            // the next one.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Sorting makes the processing order the same on every run.
     */
    static List<Path> xmlFiles(Path res) throws IOException {
        try (var files = Files.walk(res)) {
            return files.filter(p -> p.toString().endsWith(".xml")).sorted().toList();
        }
    }

    /**
     * DOTALL and the lazy body let one definition span several lines and still end at its own
     * closing tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path p : xmlFiles(res)) {
            // Only values folders are searched, including qualified ones such as values-v21.
            if (!p.getParent().getFileName().toString().startsWith("values")) continue;
            // Bodies are trimmed; a name that appears again in a later file replaces the earlier
            // body.
            Matcher m = MACRO.matcher(Files.readString(p));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    /** The rewrites aapt v1 needs in the libraries' resources. */
    static void rewrite(Path res, Map<String, String> macros) throws IOException {
        // s keeps the original text, so the file is written back only when t differs from it.
        for (Path p : xmlFiles(res)) {
            String s = Files.readString(p), t = s;
            // Definitions are dropped here; their bodies were already collected.
            t = MACRO.matcher(t).replaceAll("");
            // Each @macro/name reference becomes the collected body, and an unknown name is left
            // as written. quoteReplacement keeps any $ or backslash in a body literal.
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(t);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            t = sb.toString();
            // Both the self-closing form and the empty-pair form of an id declaration become an
            // item of type id.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*></id>", "<item type=\"id\" name=\"$1\"/>");
            // Redeclared android: attributes lose their format, whether it is written after the
            // name or before it.
            t = t.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            t = t.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
            // A dimen holding a plain number or percentage becomes a fraction item, for example
            // <dimen name="w">50%p</dimen> turns into <item type="dimen" format="fraction"
            // name="w">50%p</item>.
            t = t.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%p?)</dimen>",
                "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            // In layout files every @id reference becomes @+id, so an id that a layout names
            // without declaring it is created.
            if (p.getParent().getFileName().toString().startsWith("layout")) t = t.replace("=\"@id/", "=\"@+id/");
            if (!t.equals(s)) Files.writeString(p, t);
        }
    }

    /** A package "android" holding the public android.R names of android-all that framework-res lacks. */
    static void buildStub(Path androidAll, String frameworkRes, Path stubApk) throws Exception {
        // Collects the type/name pairs that framework-res already defines, taken from aapt's
        // resource dump.
        Set<String> known = new HashSet<>();
        Process dump = new ProcessBuilder("aapt", "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        // For a line containing resource 0x01010000 android:attr/foo, the key is attr/foo.
        Pattern line = Pattern.compile("resource 0x[0-9a-f]+ android:([a-z]+)/([^:\\s]+)");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(dump.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = line.matcher(l);
                if (m.find()) known.add(m.group(1) + "/" + m.group(2));
            }
        }
        // Waited for only after the output has been drained, so a full pipe cannot stall the dump.
        dump.waitFor();
        StringBuilder pub = new StringBuilder("<resources>\n"), defs = new StringBuilder("<resources>\n");
        // A null parent means only the jar's classes and the bootstrap classes are visible, not
        // this build's classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            // Each nested class of android.R, such as attr or style, is one resource type.
            for (Class<?> type : loader.loadClass("android.R").getClasses()) {
                String t = type.getSimpleName();
                Map<Integer, Integer> ranges = new HashMap<>();
                List<Field> fields = new ArrayList<>();
                for (Field f : type.getFields()) {
                    // Keeps static int fields whose top byte is 0x01, the framework package id.
                    if (f.getType() != int.class || !Modifier.isStatic(f.getModifiers()) || f.getInt(null) >>> 24 != 1) continue;
                    fields.add(f);
                    // Counts the fields per top 16 bits, that is, per package and type id pair.
                    ranges.merge(f.getInt(null) >>> 16, 1, Integer::sum);
                }
                if (fields.isEmpty()) continue;
                // The most common range is taken as the type's own, and fields outside it are
                // skipped; for example, if most attr ids start with 0x0101, main is 0x0101.
                int main = Collections.max(ranges.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (Field f : fields) {
                    int id = f.getInt(null);
                    String n = f.getName();
                    // Names that framework-res already has are skipped, so the stub adds only the
                    // missing ones.
                    if (id >>> 16 != main || known.contains(t + "/" + n)) continue;
                    // public pins each name to android-all's id, so compiled references match the
                    // ids in that jar.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, id));
                    defs.append("  ").append(placeholder(t, n)).append('\n');
                }
            }
        }
        // Flag values newer than framework-res for an attribute that it already has.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            // Builds one flag for each positive FOREGROUND_SERVICE_TYPE_ constant.
            StringBuilder flags = new StringBuilder();
            for (Field f : loader.loadClass("android.content.pm.ServiceInfo").getFields()) {
                String n = f.getName();
                if (!n.startsWith("FOREGROUND_SERVICE_TYPE_") || f.getInt(null) <= 0) continue;
                StringBuilder camel = new StringBuilder();
                // Drops the 24-character prefix and camel-cases the rest, for example
                // FOREGROUND_SERVICE_TYPE_SPECIAL_USE gives specialUse.
                for (String part : n.substring(24).toLowerCase(Locale.ROOT).split("_")) {
                    camel.append(camel.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
                }
                flags.append(String.format("<flag name=\"%s\" value=\"0x%08x\"/>", camel, f.getInt(null)));
            }
            // The attribute keeps android-all's id and is declared with the full flag list.
            int id = loader.loadClass("android.R$attr").getField("foregroundServiceType").getInt(null);
            pub.append(String.format("  <public type=\"attr\" name=\"foregroundServiceType\" id=\"0x%08x\"/>\n", id));
            defs.append("  <attr name=\"foregroundServiceType\">").append(flags).append("</attr>\n");
        }
        Path dir = stubApk.getParent();
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        Files.writeString(dir.resolve("res/values/defs.xml"), defs + "</resources>\n");
        Files.writeString(dir.resolve("AndroidManifest.xml"),
            "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x gives the stub the framework's package id, so the 0x01 ids pinned in public.xml fit
        // it.
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
            "-S", dir.resolve("res").toString(), "-F", stubApk.toString()));
    }

    static String placeholder(String type, String name) {
        switch (type) {
            case "attr": return "<attr name=\"" + name + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>";
            case "style": return "<style name=\"" + name + "\"/>";
            case "string": return "<string name=\"" + name + "\">" + name + "</string>";
            case "color": case "drawable": return "<item type=\"" + type + "\" name=\"" + name + "\">#00000000</item>";
            case "dimen": return "<dimen name=\"" + name + "\">0dp</dimen>";
            case "integer": return "<integer name=\"" + name + "\">0</integer>";
            case "bool": return "<bool name=\"" + name + "\">false</bool>";
            case "id": return "<item type=\"id\" name=\"" + name + "\"/>";
            case "array": return "<array name=\"" + name + "\"/>";
            default: return "<item type=\"" + type + "\" name=\"" + name + "\">@null</item>";
        }
    }

    /** Runs aapt, leaving out its warnings about the framework's resource table. */
    static void run(List<String> cmd) throws Exception {
        // Output and errors are merged and read line by line, so the process cannot block on a
        // full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                if (!l.startsWith("ResourceType W") && !l.startsWith("Invalid ID 0x00000000")) System.out.println(l);
            }
        }
        // A non-zero exit fails the build, naming only the first two words of the command, such as
        // aapt package.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd.subList(0, 2)));
    }
}
