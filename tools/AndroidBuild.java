/*
 * Turns the compile-scope AARs and the app's res, assets and manifest into the inputs that aapt v1
 * and Robolectric need, in one ordered main() run. Static fields are shared state: loadFramework
 * fills fw from an aapt dump, collectMacros fills macros, and copyFiltered reads both while it
 * adds to stubAttrs, plusIds and dropped. main() writes stub_attrs.xml and its log lines from that
 * state only after every library is copied. After packaging, parseR reads both the checked-in and
 * the generated app R.java so main() can compare ids, and checkLibrarySymbols scans library
 * bytecode for R.txt names the table lacks.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Android resource step for a Maven build without the Android Gradle plugin.
 * Run by maven-antrun-plugin as <java sourcefile="tools/AndroidBuild.java" fork="true"> with the
 * manifest-merger jars on the class path. Arguments are key=value pairs (see main()).
 *
 * 1. unzips every AAR that maven-dependency-plugin copied (compile scope: aar-files/, test scope:
 *    test-aar-files/) and extracts its classes.jar and libs/*.jar into classes/ (test-classes/);
 * 2. copies each AAR's res/ into res-libs/, made digestible for aapt v1 against the API-29
 *    framework-res.apk: folders qualified -vNN with NN > framework API are dropped, <macro> tags are
 *    expanded, android: attrs the framework lacks become local stub attrs in declare-styleables and
 *    are dropped from styles/XML attributes;
 * 3. merges the app manifest with the libraries' manifests (com.android.manifmerger);
 * 4. writes values/public.xml pinning the id of the checked-in R.java for each resource that src/main/res defines;
 * 5. runs aapt package, generating R for the library packages (not for the app, whose R.java is
 *    checked in; its ids are compared with the packaged table);
 * 6. writes com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidBuild {
    /**
     * Filled from the key=value arguments; a repeated key keeps its last value. Keys read are
     * buildDir, baseDir, aapt (default "aapt"), frameworkRes and appPackage.
     */
    static Map<String, String> opt = new HashMap<>();
    /**
     * build receives every output folder and file; base is the project folder that holds src/main.
     */
    static Path build, base;
    static int frameworkApi = 29;
    static Set<String> fw = new HashSet<>();            // "attr/foo", "color/bar" ... of framework-res
    /**
     * Macro name -> trimmed body, pooled over all libraries; a name defined twice keeps the body
     * read last.
     */
    static Map<String, String> macros = new HashMap<>();
    /**
     * android: attr names the framework lacks; a TreeSet, so stub_attrs.xml lists them sorted.
     */
    static Set<String> stubAttrs = new TreeSet<>();
    static Set<String> plusIds = new TreeSet<>();       // every @+id/x: declared up front, aapt v1 rejects forward @id refs
    /**
     * What copyFiltered removed -> how many times, used only for the log.
     */
    static Map<String, Integer> dropped = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        // Only the first '=' splits, so a value may contain '='; an argument without '=' makes
        // indexOf return -1 and substring throw.
        for (String a : args) { int i = a.indexOf('='); opt.put(a.substring(0, i), a.substring(i + 1)); }
        // buildDir and baseDir have no default, so a missing one makes Path.of fail with a
        // NullPointerException.
        build = Path.of(opt.get("buildDir"));
        base = Path.of(opt.get("baseDir"));
        String aapt = opt.getOrDefault("aapt", "aapt");
        String frameworkRes = opt.get("frameworkRes");
        String appPackage = opt.get("appPackage");

        long t0 = System.currentTimeMillis();
        // Only the compile-scope folders are returned; test-scope AARs contribute class files and
        // nothing else.
        List<Path> libs = unpack(build.resolve("aar-files"), build.resolve("aars"), build.resolve("classes"));
        unpack(build.resolve("test-aar-files"), build.resolve("test-aars"), build.resolve("test-classes"));
        log("unpacked " + libs.size() + " AARs in " + (System.currentTimeMillis() - t0) + " ms");

        // Must come before copyFiltered, which keeps, renames or drops each android: attr
        // according to fw.
        loadFramework(aapt, frameworkRes);

        // --- resources of the libraries
        Path resLibs = build.resolve("res-libs");
        deleteTree(resLibs);
        List<Path> libRes = new ArrayList<>();
        // Macros of all libraries are gathered before any copy, so one library's @macro/ reference
        // can resolve to a macro that another library defines.
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            collectMacros(res);
        }
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            if (!Files.isDirectory(res)) continue;
            // Each library gets its own folder, named after its unpacked AAR folder, and later one
            // -S argument.
            Path out = resLibs.resolve(lib.getFileName());
            copyFiltered(res, out);
            libRes.add(out);
        }
        // stubAttrs and plusIds are complete only once the loop above has copied every library, so
        // this file is written after it.
        Path stubs = build.resolve("res-stubs/values");
        Files.createDirectories(stubs);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String a : stubAttrs)
            sb.append("  <attr name=\"android_").append(a).append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
        for (String id : plusIds) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        sb.append("</resources>\n");
        Files.writeString(stubs.resolve("stub_attrs.xml"), sb.toString());
        log("stubbed framework attrs missing from API " + frameworkApi + ": " + stubAttrs);
        log("dropped: " + dropped);

        // --- app resources + public.xml from the checked-in R.java
        Path appRes = build.resolve("res-app");
        deleteTree(appRes);
        copyTree(base.resolve("src/main/res"), appRes);
        Path rJava = base.resolve("src/main/java/" + appPackage.replace('.', '/') + "/R.java");
        // Keys are "type/name", for example "layout/main"; every styleable entry gets -1 rather
        // than an id.
        Map<String, Integer> pinned = parseR(rJava);
        Set<String> defined = definedNames(appRes);
        // definedNames never yields a styleable name, so all styleable entries are removed here,
        // together with any name that src/main/res no longer defines, such as an id/old_button
        // left in R.java after its layout line went away. Removed names are neither pinned nor
        // compared after packaging.
        pinned.keySet().removeIf(k -> !defined.contains(k));
        Files.createDirectories(appRes.resolve("values"));
        Files.writeString(appRes.resolve("values/public.xml"), publicXml(pinned));

        // --- assets
        Path assets = build.resolve("merged-assets");
        deleteTree(assets);
        Files.createDirectories(assets);
        // Copies overwrite: libraries go in file-name order and the app's assets last, so an app
        // file wins over a library file with the same path.
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("assets"))) copyTree(lib.resolve("assets"), assets);
        if (Files.isDirectory(base.resolve("src/main/assets"))) copyTree(base.resolve("src/main/assets"), assets);

        // --- manifest
        Path merged = build.resolve("merged-manifest/AndroidManifest.xml");
        List<Path> libManifests = libs.stream().map(l -> l.resolve("AndroidManifest.xml")).filter(Files::exists).collect(Collectors.toList());
        mergeManifests(base.resolve("src/main/AndroidManifest.xml"), libManifests, merged, appPackage);

        // --- aapt
        Set<String> extra = new TreeSet<>();
        // Only libraries with a non-empty R.txt get an R class, named by their manifest package;
        // the TreeSet merges libraries that share a package.
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) extra.add(manifestPackage(lib.resolve("AndroidManifest.xml")));
        }
        // The app's R is checked in and compared below, so aapt must not add it as an extra
        // package.
        extra.remove(appPackage);
        Path gen = build.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path apk = build.resolve("resources.ap_");
        // aapt gives the -S folders priority from left to right, so the app's res, listed first,
        // overrides library resources of the same name. --auto-add-overlay lets the later folders
        // add resources that the first lacks.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", merged.toString(), "-S", appRes.toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.addAll(List.of("-S", build.resolve("res-stubs").toString(), "-A", assets.toString(), "-I", frameworkRes,
                "-F", apk.toString(), "-J", gen.toString(), "--extra-packages", String.join(":", extra)));
        // The exact command line is saved, so packaging can be rerun by hand when it fails.
        Files.writeString(build.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        long t1 = System.currentTimeMillis();
        run(cmd, build.resolve("aapt.log"));
        log("aapt package took " + (System.currentTimeMillis() - t1) + " ms; R for " + extra.size() + " library packages");

        // the app's R is checked in: compare, then delete aapt's copy
        Path genAppR = gen.resolve(appPackage.replace('.', '/') + "/R.java");
        Map<String, Integer> got = parseR(genAppR);
        List<String> bad = new ArrayList<>();
        // For a mismatch, for example pinned 0x7f0b0001 but packaged 0x7f0b0002, the entry reads
        // "layout/main want 0x7f0b0001 got 0x7f0b0002". A name aapt did not emit reads "got none".
        for (var e : pinned.entrySet()) if (!e.getValue().equals(got.get(e.getKey()))) bad.add(e.getKey() + " want 0x" + Integer.toHexString(e.getValue()) + " got " + (got.get(e.getKey()) == null ? "none" : "0x" + Integer.toHexString(got.get(e.getKey()))));
        if (!bad.isEmpty()) throw new IllegalStateException("ids differ from checked-in R.java: " + bad);
        // Deleting it leaves the checked-in R.java as the only app R under the build.
        Files.delete(genAppR);
        log("all " + pinned.size() + " ids of the checked-in R.java match the packaged table");
        // The app's generated R covers the whole packaged table, library resources included, so
        // its keys serve as the table.
        checkLibrarySymbols(libs, got.keySet());

        // --- Robolectric
        Path cfg = build.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + merged + "\nandroid_merged_assets=" + assets
                + "\nandroid_resource_apk=" + apk + "\nandroid_custom_package=" + appPackage + "\n");
        log("done in " + (System.currentTimeMillis() - t0) + " ms");
    }

    static void log(String s) { System.out.println("[android-build] " + s); }

    // ---------------------------------------------------------------- AARs
    static List<Path> unpack(Path files, Path into, Path classes) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.isDirectory(files)) return out;
        List<Path> aars;
        try (var s = Files.list(files)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = into.resolve(name);
            deleteTree(dir);
            unzip(Files.newInputStream(aar), dir, n -> true);
            Files.createDirectories(classes);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (var s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path j : jars)
                unzip(Files.newInputStream(j), classes, n -> !n.equals("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
            out.add(dir);
        }
        return out;
    }

    interface NameFilter { boolean ok(String n); }

    /**
     * Closes the given stream when done. An entry name that normalizes outside dir, such as
     * "../x", fails the startsWith test and is skipped, as is any name the filter rejects.
     */
    static void unzip(InputStream in, Path dir, NameFilter f) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (!f.ok(e.getName())) continue;
                Path p = dir.resolve(e.getName()).normalize();
                if (!p.startsWith(dir)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                Files.createDirectories(p.getParent());
                // ZipInputStream stops at the end of the current entry, so the copy writes only
                // that entry's bytes.
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---------------------------------------------------------------- framework symbols
    static void loadFramework(String aapt, String frameworkRes) throws Exception {
        // aapt prints one "spec resource 0x… android:type/name:" line per resource, and the
        // pattern keeps "type/name", for example "attr/textColor". Output is read to the end
        // before waitFor, so a full pipe cannot stall the process.
        Process p = new ProcessBuilder(aapt, "dump", "resources", frameworkRes).redirectErrorStream(true).start();
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+/[^:]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find()) fw.add(m.group(1));
            }
        }
        p.waitFor();
        // With an empty set, every android: attr would count as missing and be renamed or dropped,
        // so the build stops instead.
        if (fw.isEmpty()) throw new IllegalStateException("no symbols read from " + frameworkRes);
        log(fw.size() + " framework symbols read from " + frameworkRes);
    }

    static boolean fwHas(String typeSlashName) { return fw.contains(typeSlashName); }

    // ---------------------------------------------------------------- resource filtering
    static final Pattern MACRO = Pattern.compile("\\s*<macro name=\"([^\"]+)\">(.*?)</macro>", Pattern.DOTALL);
    // <attr name="android:x"/> in a declare-styleable; aapt2 also accepts a (redundant) format="..." on it, aapt v1 calls that a redefinition
    static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr\\s+(?:format=\"[^\"]*\"\\s+)?name=\"android:([A-Za-z0-9_]+)\"(?:\\s+format=\"[^\"]*\")?\\s*/>");
    // aapt2 shorthand <id name="x"/>; aapt v1 wants <item type="id" name="x"/>
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * The whitespace before the item is part of the match, so a removed item leaves no blank line;
     * with DOTALL, .*? stops at the item's own </item>, even across lines.
     */
    static final Pattern STYLE_ITEM = Pattern.compile("\\s*<item name=\"android:([A-Za-z0-9_]+)\"[^>]*>.*?</item>", Pattern.DOTALL);
    /**
     * The whitespace before the attribute is part of the match, so removal keeps the tag well
     * formed. xmlns:android never matches, because no whitespace comes directly before its
     * "android".
     */
    static final Pattern XML_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"[^\"]*\"");
    /**
     * Group 1 is ? or @, group 2 the optional type and group 3 the name; ?android:textColor has no
     * type and is looked up as attr/textColor.
     */
    static final Pattern FW_REF = Pattern.compile("([?@])android:(?:([a-z]+)/)?([A-Za-z0-9_.]+)");
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_]+)");
    // aapt v1: "Fraction types not allowed" in <dimen>, but <item type="dimen">30%</item> is fine
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen name=\"([^\"]+)\">\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    /**
     * Takes the number of a -vNN qualifier that ends the folder name or is followed by another
     * qualifier. For example, values-night-v31 gives 31, while a folder without such a qualifier
     * is never dropped.
     */
    static final Pattern VERSION_Q = Pattern.compile("-v(\\d+)(?=$|-)");

    static void collectMacros(Path res) throws IOException {
        try (var s = Files.walk(res)) {
            for (Path p : s.filter(x -> x.toString().endsWith(".xml") && x.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
                Matcher m = MACRO.matcher(Files.readString(p));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
    }

    static String expandMacros(String s) {
        // Repeats so that a body naming another macro resolves as well, and ten rounds bound a
        // cycle. An unknown macro stays as written and keeps the loop going for all ten rounds.
        // quoteReplacement keeps '$' and '\' in a body literal.
        for (int i = 0; i < 10 && s.contains("@macro/"); i++) {
            s = MACRO_REF.matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group(0))));
        }
        return s;
    }

    static void count(String what) { dropped.merge(what, 1, Integer::sum); }

    static void copyFiltered(Path res, Path out) throws IOException {
        List<Path> dirs;
        try (var s = Files.list(res)) { dirs = s.filter(Files::isDirectory).collect(Collectors.toList()); }
        for (Path d : dirs) {
            String dn = d.getFileName().toString();
            Matcher vq = VERSION_Q.matcher(dn);
            // Only subfolders of res are handled. A folder above frameworkApi is skipped whole and
            // counted by its qualifiers, so values-v31 counts as "folder *-v31" and
            // drawable-night-v31 as "folder *-night-v31".
            if (vq.find() && Integer.parseInt(vq.group(1)) > frameworkApi) { count("folder " + dn.replaceAll("^[a-z]+-", "*-")); continue; }
            boolean values = dn.startsWith("values");
            List<Path> files;
            try (var s = Files.list(d)) { files = s.collect(Collectors.toList()); }
            Path od = out.resolve(dn);
            Files.createDirectories(od);
            for (Path f : files) {
                Path of = od.resolve(f.getFileName().toString());
                // Files that are not XML, such as images, are copied unchanged.
                if (!f.toString().endsWith(".xml")) { Files.copy(f, of, StandardCopyOption.REPLACE_EXISTING); continue; }
                String x = Files.readString(f);
                if (values) {
                    // aapt v1 has no <macro>, so the definitions are removed from the copy;
                    // collectMacros has already stored their bodies.
                    x = MACRO.matcher(x).replaceAll("");
                    x = ID_TAG.matcher(x).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    // For example, <dimen name="w">30%</dimen> becomes <item name="w"
                    // type="dimen">30%</item>.
                    x = FRACTION_DIMEN.matcher(x).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
                    // An attr the framework has is written back without any format. One it lacks
                    // is renamed android_<name> and recorded, so stub_attrs.xml defines it.
                    x = STYLEABLE_ATTR.matcher(x).replaceAll(m -> {
                        if (fwHas("attr/" + m.group(1))) return Matcher.quoteReplacement("<attr name=\"android:" + m.group(1) + "\"/>");
                        stubAttrs.add(m.group(1));
                        return Matcher.quoteReplacement("<attr name=\"android_" + m.group(1) + "\"/>");
                    });
                    // Style items that set an attr the framework lacks are removed and counted;
                    // the others stay as they were.
                    x = STYLE_ITEM.matcher(x).replaceAll(m -> {
                        if (fwHas("attr/" + m.group(1))) return Matcher.quoteReplacement(m.group(0));
                        count("style item android:" + m.group(1));
                        return "";
                    });
                } else {
                    // In layouts, drawables and other non-values files, attributes the framework
                    // lacks are removed and counted.
                    x = XML_ATTR.matcher(x).replaceAll(m -> {
                        if (fwHas("attr/" + m.group(1))) return Matcher.quoteReplacement(m.group(0));
                        count("xml attribute android:" + m.group(1));
                        return "";
                    });
                }
                // Expansion runs after the filters above, so text inserted from a macro body is
                // not filtered; the @+id and reference scans below do see it.
                x = expandMacros(x);
                // Runs over every XML file, values or not, so an id first created anywhere in a
                // library is declared in stub_attrs.xml.
                Matcher pi = PLUS_ID.matcher(x);
                while (pi.find()) plusIds.add(pi.group(1));
                // Unknown references only produce a warning, and aapt decides whether they fail;
                // id references are not checked.
                Matcher r = FW_REF.matcher(x);
                while (r.find()) {
                    String type = r.group(2) == null ? "attr" : r.group(2);
                    if (!type.equals("id") && !fwHas(type + "/" + r.group(3)))
                        System.out.println("[android-build] WARN unknown framework ref " + r.group(0) + " in " + f);
                }
                Files.writeString(of, x);
            }
        }
    }

    /**
     * A library's bytecode reads R fields named in its R.txt. Symbols that the packaged table lacks (e.g. because
     * they live only in a dropped -v31 folder, or a newer dependency removed them) become NoSuchFieldError at run
     * time if the bytecode uses them: fail when any missing name occurs in the library's class files.
     */
    static void checkLibrarySymbols(List<Path> libs, Set<String> table) throws IOException {
        int missing = 0;
        List<String> used = new ArrayList<>();
        for (Path lib : libs) {
            Path rtxt = lib.resolve("R.txt");
            if (!Files.exists(rtxt)) continue;
            Set<String> names = new TreeSet<>();
            // R.txt lines look like "int attr foo 0x7f040001" or "int[] styleable Bar { … }"; the
            // second and third fields form the key, for example "attr/foo".
            for (String l : Files.readAllLines(rtxt)) {
                String[] f = l.trim().split("\\s+");
                if (f.length >= 3 && !table.contains(f[1] + "/" + f[2])) names.add(f[2]);
            }
            if (names.isEmpty()) continue;
            // Missing names of a library without classes.jar are counted here, but no bytecode of
            // that library is scanned.
            missing += names.size();
            Path jar = lib.resolve("classes.jar");
            if (!Files.exists(jar)) continue;
            try (ZipInputStream z = new ZipInputStream(Files.newInputStream(jar))) {
                for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                    if (!e.getName().endsWith(".class")) continue;
                    // ISO-8859-1 maps each byte to exactly one char, so constant-pool strings of
                    // the class file can be searched as text.
                    String b = new String(z.readAllBytes(), StandardCharsets.ISO_8859_1);
                    for (String n : names)
                        if (b.contains(n) && Pattern.compile("[\\x00-\\x1f]" + Pattern.quote(n) + "(?![A-Za-z0-9_])").matcher(b).find())
                            used.add(lib.getFileName() + ": " + e.getName() + " names " + n);
                }
            }
        }
        // Every offending class and name is listed, not just the first.
        if (!used.isEmpty()) throw new IllegalStateException("library bytecode names resources missing from the table: " + used);
        log(missing + " R.txt symbols of the libraries are not in the table; no library class file names any of them");
    }

    // ---------------------------------------------------------------- R.java / public.xml
    static final Pattern STYLEABLE_FIELD = Pattern.compile("public static (?:final )?int(?:\\[\\])? (\\w+)\\s*=");

    /**
     * The outer "public final class R" is not static, so it does not match; type becomes the name
     * of each nested class. For example, "public static final int app_name=0x7f0e001b;" under
     * class string gives "string/app_name" -> 0x7f0e001b, while every int or int[] field in
     * styleable gets -1, since its value is not an id.
     */
    static Map<String, Integer> parseR(Path r) throws IOException {
        Map<String, Integer> out = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("public static (?:final )?class (\\w+)");
        Pattern fld = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);");
        for (String l : Files.readAllLines(r)) {
            Matcher c = cls.matcher(l);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = fld.matcher(l);
            if (f.find() && type != null && !type.equals("styleable"))
                out.put(type + "/" + f.group(1), Integer.decode(f.group(2)));
            else if (type != null && type.equals("styleable")) {
                Matcher sf = STYLEABLE_FIELD.matcher(l);
                if (sf.find()) out.put("styleable/" + sf.group(1), -1);
            }
        }
        return out;
    }

    /**
     * string-array and integer-array are caught by backtracking from "string" and are later mapped
     * to "array". Tags not listed here, such as <bool>, <integer>, <plurals> or <item type=…>,
     * yield no name, so their ids are not pinned.
     */
    static final Pattern VALUE_NAME = Pattern.compile("<(string|color|dimen|style|array|string-array|integer-array)\\s+name=\"([^\"]+)\"");

    /** "type/name" (R.java spelling) of every resource that the app's res/ folder defines */
    static Set<String> definedNames(Path res) throws IOException {
        Set<String> out = new HashSet<>();
        try (var s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The type is the folder name up to its first '-', so layout-land gives layout. A
                // file name is cut at its first dot, so ic_logo.9.png in drawable gives
                // drawable/ic_logo.
                String dir = f.getParent().getFileName().toString().replaceAll("-.*", "");
                String file = f.getFileName().toString();
                if (dir.equals("values")) {
                    Matcher m = VALUE_NAME.matcher(Files.readString(f));
                    while (m.find()) out.add(m.group(1).replaceAll(".*-", "") + "/" + m.group(2).replace('.', '_'));
                    continue;
                }
                out.add(dir + "/" + file.substring(0, file.indexOf('.')));
                if (file.endsWith(".xml")) {
                    Matcher m = PLUS_ID.matcher(Files.readString(f));
                    while (m.find()) out.add("id/" + m.group(1));
                }
            }
        }
        return out;
    }

    static String publicXml(Map<String, Integer> ids) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated from the checked-in R.java -->\n<resources>\n");
        for (var e : ids.entrySet()) {
            String[] tn = e.getKey().split("/");
            // R.java writes Theme.App as Theme_App, so style names get their dots back. For
            // example, style/Theme_App at 0x7f0f0001 becomes <public type="style" name="Theme.App"
            // id="0x7f0f0001"/>, with %08x padding to eight hex digits.
            String name = tn[0].equals("style") ? tn[1].replace('_', '.') : tn[1];
            sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], name, e.getValue()));
            // aapt v1 reads values before layouts: an @+id of a layout is declared up front
            if (tn[0].equals("id")) sb.append(String.format("  <item type=\"id\" name=\"%s\"/>%n", name));
        }
        return sb.append("</resources>\n").toString();
    }

    // ---------------------------------------------------------------- manifest
    static String manifestPackage(Path m) throws IOException {
        // Takes the first package="…" in the file's text; a manifest without one stops the build.
        Matcher x = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
        if (!x.find()) throw new IllegalStateException("no package in " + m);
        return x.group(1);
    }

    static void mergeManifests(Path main, List<Path> libs, Path out, String appPackage) throws Exception {
        Files.createDirectories(out.getParent());
        // com.android.manifmerger is on the class path (antrun plugin dependency)
        var logger = new com.android.utils.StdLogger(com.android.utils.StdLogger.Level.WARNING);
        var inv = com.android.manifmerger.ManifestMerger2.newMerger(main.toFile(), logger, com.android.manifmerger.ManifestMerger2.MergeType.APPLICATION);
        for (Path l : libs) inv.addLibraryManifest(l.toFile());
        // Fills ${applicationId} and ${packageName} in library manifests, for example
        // android:authorities="${applicationId}.provider", with the app package.
        inv.setPlaceHolderValue("applicationId", appPackage);
        inv.setPlaceHolderValue("packageName", appPackage);
        var report = inv.merge();
        // Only an error result stops the build; warnings go through the logger set to WARNING.
        if (report.getResult().isError()) {
            report.log(logger);
            throw new IllegalStateException("manifest merge failed: " + report.getLoggingRecords());
        }
        String doc = report.getMergedDocument(com.android.manifmerger.MergingReport.MergedManifestKind.MERGED);
        Files.writeString(out, doc);
        log("merged " + libs.size() + " library manifests into " + out);
    }

    // ---------------------------------------------------------------- misc
    static void run(List<String> cmd, Path logFile) throws Exception {
        // stdout and stderr go to the log file, so nothing is piped back; the log is echoed to the
        // console only on a non-zero exit code.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logFile.toFile()).start();
        int rc = p.waitFor();
        String out = Files.readString(logFile);
        if (rc != 0) {
            System.out.println(out);
            throw new IllegalStateException(cmd.get(0) + " failed with exit code " + rc + " (see " + logFile + ")");
        }
    }

    /**
     * Files.walk lists a folder before its contents, so target folders are created first. Existing
     * files are overwritten, so when several trees are copied into one target, the last copy wins.
     */
    static void copyTree(Path from, Path to) throws IOException {
        try (var s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else { Files.createDirectories(t.getParent()); Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    /**
     * Reverse path order puts each folder's contents before the folder itself, so every folder is
     * empty when it is deleted; a missing path is left alone.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
    }
}
