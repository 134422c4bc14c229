/*
 * Carries out the installer's steps on a Minecraft folder: ready the folder, run the Forge
 * installer in a child Java process, sync the server's mod jars, put the server first in
 * servers.dat and name the launcher profile. main either runs only the Forge step, reporting
 * through the exit code, or opens the window. prepare writes the launcher_profiles.json that
 * tuneProfiles later reads and fails without. The NBT and JSON readers load into LinkedHashMaps,
 * so entries the installer does not touch are written back whole and in their first order.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The installer's steps. It runs from the installer folder's helper/ with only the JDK,
 * so it reads and writes JSON and NBT itself. What it prints goes to the window's log.
 */
public class Setup {

    /**
     * Group 1 is the quoted text after modId, with spaces allowed around '='; for modId="create"
     * it is create, and modId="" gives an empty id.
     */
    static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]*)\"");

    /** With "forge", the Forge step that Gui.runForge starts; otherwise the installer window. */
    public static void main(String[] args) throws Exception {
        // The exit code carries forge()'s answer to the parent process, 0 when the version file
        // exists and 1 otherwise; System.exit ends the run here, so no window opens.
        if (args.length > 0 && args[0].equals("forge")) System.exit(forge() ? 0 : 1);
        // toURI turns the code location into a path even when it holds spaces or non-ASCII
        // letters, and its parent is the installer folder that holds helper/.
        Path classes = Paths.get(Setup.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Gui.start(classes.getParent());
    }

    /** Runs the Forge installer on DANA_MC and tells whether DANA_VERSION's version file is there afterwards. */
    static boolean forge() throws Exception {
        // Folder, version id and installer jar come from the environment variables DANA_MC,
        // DANA_VERSION and DANA_FORGE, which the starting process sets.
        Path dir = Paths.get(System.getenv("DANA_MC"));
        String version = System.getenv("DANA_VERSION");
        // Starts the installer with the same Java runtime that runs this code, so no java is
        // needed on PATH.
        String javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // inheritIO passes the child's output to this process's own, and so on to the log; waitFor
        // blocks until the child exits. The exit code is only printed, never used as the result.
        int code = new ProcessBuilder(javaBin, "-jar", System.getenv("DANA_FORGE"), "--installClient", dir.toString())
                .inheritIO().start().waitFor();
        // Success is judged by the file: for DANA_VERSION 1.20.1-forge-47.4.22 it is
        // versions/1.20.1-forge-47.4.22/1.20.1-forge-47.4.22.json, and a file left by an earlier
        // run counts too.
        if (Files.exists(dir.resolve("versions").resolve(version).resolve(version + ".json"))) return true;
        System.out.println("The Forge installer ended with code " + code + " and did not install " + version + ".");
        return false;
    }

    /** A pack.properties comma list. */
    static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        // Null gives an empty list; items are trimmed and blank ones skipped, so " a, ,b ," gives
        // [a, b].
        for (String item : value == null ? new String[0] : value.split(",")) {
            if (!item.isBlank()) items.add(item.trim());
        }
        return items;
    }

    /**
     * Refuses a relative path such as "" or "minecraft" and an existing path that is not a folder,
     * then creates the folder with any missing parents.
     */
    static void prepare(Path dir) throws IOException {
        if (!dir.isAbsolute()) throw new IOException("Not a full folder path: \"" + dir + "\"");
        if (Files.exists(dir) && !Files.isDirectory(dir)) throw new IOException("Not a folder: " + dir);
        Files.createDirectories(dir);
        // The Forge installer refuses a folder that the launcher has never run in.
        Path profiles = dir.resolve("launcher_profiles.json");
        // An existing launcher_profiles.json is left untouched; only a new one is seeded with an
        // empty profiles object.
        if (!Files.exists(profiles)) Files.writeString(profiles, "{\"profiles\":{}}");
        System.out.println("Minecraft folder: " + dir);
    }

    static List<Path> jars(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            // Lists only the folder's direct entries, not subfolders, and keeps regular files
            // whose name ends in lowercase .jar. Sorting by path fixes the order across runs. A
            // missing folder makes Files.list throw.
            return files.filter(f -> f.toString().endsWith(".jar") && Files.isRegularFile(f)).sorted()
                    .collect(Collectors.toList());
        }
    }

    /** The first modId in the jar's META-INF/mods.toml, or null. */
    static String modId(Path jar) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry toml = zip.getEntry("META-INF/mods.toml");
            // A jar without mods.toml has no id, so installMods can match it only by file name.
            if (toml == null) return null;
            try (InputStream in = zip.getInputStream(toml)) {
                // The whole mods.toml is read as UTF-8 text and only the first match counts, so a
                // file declaring several mods yields its first id.
                Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return m.find() ? m.group(1) : null;
            }
        }
    }

    /**
     * Leaves each jar in mods that is byte-identical to a server jar. It moves to mods-backup
     * those that share a server jar's file name or mod id, or carry an id in removeIds, and keeps
     * the rest. Then it copies in each server jar that had no identical copy.
     */
    static void installMods(Path dir, Path serverMods, List<String> removeIds) throws IOException {
        List<Path> server = jars(serverMods);
        List<String> names = new ArrayList<>();
        // ids holds the removed ids plus every server jar's id; null ids from jars without
        // mods.toml are never added here.
        List<String> ids = new ArrayList<>(removeIds);
        for (Path jar : server) {
            names.add(jar.getFileName().toString());
            String id = modId(jar);
            if (id != null) ids.add(id);
        }
        Path mods = dir.resolve("mods");
        Path backup = dir.resolve("mods-backup");
        Files.createDirectories(mods);
        List<Path> upToDate = new ArrayList<>();
        int kept = 0, moved = 0;
        for (Path jar : jars(mods)) {
            Path same = null;
            for (Path s : server) {
                // Comparing sizes first skips reading the content of most jars; mismatch gives -1
                // only for identical bytes. A renamed copy such as create-renamed.jar still counts
                // as create.jar, and when several server jars match, the last one wins.
                if (Files.size(s) == Files.size(jar) && Files.mismatch(s, jar) == -1) same = s;
            }
            if (same != null) {
                // The user's identical copy keeps its own name and the server jar is not copied
                // beside it.
                upToDate.add(same);
            } else if (names.contains(jar.getFileName().toString()) || ids.contains(modId(jar))) {
                // mods-backup is created only when a jar is actually moved, so an install that
                // moves nothing leaves no empty folder.
                Files.createDirectories(backup);
                // A jar of the same name already in mods-backup is overwritten, so it holds only
                // the latest moved copy of each name.
                Files.move(jar, backup.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                moved++;
            } else {
                kept++;
            }
        }
        int added = 0;
        for (Path jar : server) {
            if (!upToDate.contains(jar)) {
                // Any non-identical jar with this name was already moved out above, so the copy
                // lands on a free name.
                Files.copy(jar, mods.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                added++;
            }
        }
        // With three server jars, one of them already present as an identical copy, this prints "3
        // (2 added or updated, 1 already up to date)".
        System.out.println("Server mods: " + server.size() + " (" + added + " added or updated, "
                + (server.size() - added) + " already up to date).");
        System.out.println("Kept " + kept + " of your own mods.");
        if (moved > 0) System.out.println("Moved " + moved + " old mods to " + backup + ".");
    }

    /** Puts the server first in servers.dat, an uncompressed NBT file, dropping its older entries. */
    @SuppressWarnings("unchecked")
    static void addServer(Path dir, String name, String address, List<String> oldAddresses) throws IOException {
        Path file = dir.resolve("servers.dat");
        // With no servers.dat, the root starts with an empty name and no tags, and the file is
        // created below.
        String rootName = "";
        Map<String, Object> root = new LinkedHashMap<>();
        if (Files.exists(file)) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
                // Tag type 10 is a compound in the NBT table; any other first byte is rejected
                // before parsing. The root name is read and written back unchanged.
                if (in.readByte() != 10) throw new IOException("Not a Minecraft server list: " + file);
                rootName = in.readUTF();
                root = (Map<String, Object>) readNbt(in, 10);
            }
        }
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", name);
        entry.put("ip", address);
        // The new entry comes first; the list is mutable so older entries can be appended after
        // it.
        List<Object> servers = new ArrayList<>(List.of(entry));
        // When servers is missing or not a list, the file ends up with the new entry alone.
        if (root.get("servers") instanceof List<?> old) {
            for (Object server : old) {
                // An old entry is dropped when its ip equals the address or an old address,
                // ignoring case. For address play.example.org and old address old.example.org,
                // both PLAY.example.org and Old.Example.org go. Entries without a string ip are
                // kept, and kept entries are written back with all their other tags.
                Object ip = server instanceof Map<?, ?> m ? m.get("ip") : null;
                boolean ours = ip instanceof String s && (s.equalsIgnoreCase(address)
                        || oldAddresses.stream().anyMatch(s::equalsIgnoreCase));
                if (!ours) servers.add(server);
            }
        }
        // put keeps servers at its first position among the root's tags, or adds it last in a new
        // file.
        root.put("servers", servers);
        // The whole file is rewritten, uncompressed, in the same layout that readNbt parses.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            out.writeByte(10);
            out.writeUTF(rootName);
            writeNbt(out, root);
        }
    }

    // NBT tag types by id: a value's Java type tells which tag it is written as.
    static final Class<?>[] NBT = { Void.class, Byte.class, Short.class, Integer.class, Long.class, Float.class,
        Double.class, byte[].class, String.class, List.class, Map.class, int[].class, long[].class };

    /**
     * Reads the payload of a tag whose type id the caller has already read: numbers as boxed
     * values, 7, 11 and 12 as arrays, 8 as a String, 9 as an ArrayList and 10 as a LinkedHashMap.
     * Type 0 and unknown ids throw.
     */
    static Object readNbt(DataInputStream in, int type) throws IOException {
        switch (type) {
            case 1: return in.readByte();
            case 2: return in.readShort();
            case 3: return in.readInt();
            case 4: return in.readLong();
            case 5: return in.readFloat();
            case 6: return in.readDouble();
            case 7: return in.readNBytes(in.readInt());
            case 8: return in.readUTF();
            case 9: {
                // A list stores one element type and an int count; with a count of 0 or less the
                // list is empty and the element type goes unused.
                int elementType = in.readByte();
                List<Object> list = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) list.add(readNbt(in, elementType));
                return list;
            }
            case 10: {
                Map<String, Object> compound = new LinkedHashMap<>();
                // A compound repeats type byte, name and payload until a 0 byte. For a repeated
                // name, the last value wins and keeps the first one's position.
                for (int t = in.readByte(); t != 0; t = in.readByte()) compound.put(in.readUTF(), readNbt(in, t));
                return compound;
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return a;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    /**
     * Returns the first NBT index from 1 whose class the value belongs to: a String gives 8, an
     * ArrayList 9 and a LinkedHashMap 10. These are the types readNbt produces, so each parsed
     * value maps back to its own tag id.
     */
    static int nbtType(Object value) {
        int type = 1;
        while (!NBT[type].isInstance(value)) type++;
        return type;
    }

    /**
     * Writes only a payload; a compound writes each member's type byte and name, and a list writes
     * its element type once. A value of any other Java type writes nothing.
     */
    static void writeNbt(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Byte b) out.writeByte(b);
        else if (value instanceof Short s) out.writeShort(s);
        else if (value instanceof Integer i) out.writeInt(i);
        else if (value instanceof Long l) out.writeLong(l);
        else if (value instanceof Float f) out.writeFloat(f);
        else if (value instanceof Double d) out.writeDouble(d);
        else if (value instanceof String s) out.writeUTF(s);
        else if (value instanceof byte[] a) {
            out.writeInt(a.length);
            out.write(a);
        } else if (value instanceof List<?> list) {
            // The element type is taken from the first element; an empty list is written with type
            // 0 and count 0.
            out.writeByte(list.isEmpty() ? 0 : nbtType(list.get(0)));
            out.writeInt(list.size());
            for (Object element : list) writeNbt(out, element);
        } else if (value instanceof Map<?, ?> compound) {
            for (Map.Entry<?, ?> tag : compound.entrySet()) {
                // Each member is written as type byte, name and payload, which is the order
                // readNbt's compound loop reads back.
                out.writeByte(nbtType(tag.getValue()));
                out.writeUTF((String) tag.getKey());
                writeNbt(out, tag.getValue());
            }
            // The 0 byte ends the compound, as readNbt's loop expects.
            out.writeByte(0);
        } else if (value instanceof int[] a) {
            out.writeInt(a.length);
            for (int i : a) out.writeInt(i);
        } else if (value instanceof long[] a) {
            out.writeInt(a.length);
            for (long l : a) out.writeLong(l);
        }
    }

    /** Names the launcher profiles of the Forge version after the pack, adding one when there is none. */
    @SuppressWarnings("unchecked")
    static void tuneProfiles(Path dir, String forgeVersion, String name) throws IOException {
        Path file = dir.resolve("launcher_profiles.json");
        // The top level is taken to be a JSON object; Files.readString fails when the file is
        // missing, which prepare prevents.
        Map<String, Object> root = (Map<String, Object>) new Json(Files.readString(file)).value();
        // A file without a profiles member gets an empty one, so the new profile below has a
        // place.
        Map<String, Object> profiles = (Map<String, Object>) root.computeIfAbsent("profiles", k -> new LinkedHashMap<>());
        boolean found = false;
        for (Object profile : profiles.values()) {
            // Every profile whose lastVersionId equals the Forge version is renamed, not only the
            // first; entries that are not objects are skipped.
            if (profile instanceof Map && forgeVersion.equals(((Map<String, Object>) profile).get("lastVersionId"))) {
                ((Map<String, Object>) profile).put("name", name);
                found = true;
            }
        }
        if (!found) {
            Map<String, Object> forge = new LinkedHashMap<>();
            forge.put("name", name);
            forge.put("type", "custom");
            forge.put("lastVersionId", forgeVersion);
            // The added profile goes under the key forge, taking the place of any entry already
            // under that key.
            profiles.put("forge", forge);
        }
        StringBuilder out = new StringBuilder();
        // The file is rewritten with two-space indenting, so its layout changes while key order
        // and the text of each number stay as read.
        Json.write(out, root, "");
        Files.writeString(file, out.append('\n'));
    }

    /** Just enough JSON for launcher_profiles.json: key order is kept, and numbers as they were written. */
    static final class Json {
        final String text;
        /**
         * Read position shared by all parse methods; each one starts at at and leaves it just past
         * what it consumed.
         */
        int at;

        Json(String text) {
            this.text = text;
        }

        /**
         * Skips whitespace and returns the next character without consuming it, or throws at the
         * end of the text.
         */
        char next() throws IOException {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
            if (at == text.length()) throw new IOException("The JSON ends too early");
            return text.charAt(at);
        }

        void expect(char c) throws IOException {
            if (next() != c) throw new IOException("Expected " + c + " in JSON at " + at);
            at++;
        }

        /**
         * Parses one value at at, recursing into objects and arrays. Numbers become BigDecimal,
         * which keeps their scale, so 1.50 is written back as 1.50 rather than 1.5. Text after the
         * top-level value is not checked.
         */
        Object value() throws IOException {
            char c = next();
            if (c == '{') {
                at++;
                Map<String, Object> object = new LinkedHashMap<>();
                while (next() != '}') {
                    // A comma is required before every member but the first, so in {"a":1,} the
                    // loop goes round again and string() throws on '}'.
                    if (!object.isEmpty()) expect(',');
                    String key = string();
                    expect(':');
                    // For a repeated key the last value wins and keeps the first one's position.
                    object.put(key, value());
                }
                at++;
                return object;
            }
            if (c == '[') {
                at++;
                List<Object> array = new ArrayList<>();
                while (next() != ']') {
                    if (!array.isEmpty()) expect(',');
                    array.add(value());
                }
                at++;
                return array;
            }
            if (c == '"') return string();
            // Literals are matched by their text; for the null element String.valueOf gives
            // "null", so null is returned for it.
            for (Object literal : new Object[] { true, false, null }) {
                if (text.startsWith(String.valueOf(literal), at)) {
                    at += String.valueOf(literal).length();
                    return literal;
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            if (start == at) throw new IOException("Unexpected " + c + " in JSON at " + at);
            return new BigDecimal(text.substring(start, at));
        }

        String string() throws IOException {
            expect('"');
            StringBuilder s = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    c = text.charAt(at++);
                    int escape = "bfnrt".indexOf(c);
                    // Example: for \n, n is at index 2 of "bfnrt" and becomes the third character,
                    // a newline; u is not in the list and falls through to the next check.
                    if (escape >= 0) c = "\b\f\n\r\t".charAt(escape);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
                        at += 4;
                    }
                }
                s.append(c);
            }
            return s.toString();
        }

        /**
         * Puts each member or element on its own line, two spaces deeper per level, as "key" :
         * value; an empty object or array stays {} or []. Other values are appended as text:
         * Boolean as true or false, null as null, BigDecimal as it was read.
         */
        static void write(StringBuilder out, Object value, String indent) {
            if (value instanceof Map || value instanceof List) {
                boolean object = value instanceof Map;
                Collection<?> items = object ? ((Map<?, ?>) value).entrySet() : (List<?>) value;
                String separator = "\n";
                out.append(object ? '{' : '[');
                for (Object item : items) {
                    out.append(separator).append(indent).append("  ");
                    if (item instanceof Map.Entry<?, ?> member) {
                        quote(out, (String) member.getKey());
                        out.append(" : ");
                        item = member.getValue();
                    }
                    write(out, item, indent + "  ");
                    separator = ",\n";
                }
                // For {"a":[1]} at indent "" the output is {, newline, two spaces, "a" : [,
                // newline, four spaces, 1, newline, two spaces, ], newline, }.
                out.append(items.isEmpty() ? "" : "\n" + indent).append(object ? '}' : ']');
            } else if (value instanceof String s) {
                quote(out, s);
            } else {
                out.append(value);
            }
        }

        static void quote(StringBuilder out, String s) {
            out.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            out.append('"');
        }
    }
}
