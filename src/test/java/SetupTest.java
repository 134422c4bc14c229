/*
 * Tests Setup's steps on temporary folders: mod syncing, servers.dat editing, launcher profile
 * naming and folder checks. The static helpers build mod jars and expected servers.dat bytes by
 * hand, and GuiTest reuses them. Each test checks exact output, either printed lines, file names
 * and bytes, or whitespace-stripped JSON.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SetupTest {

    /**
     * Used as the Forge version id, the version folder name and the profile's lastVersionId.
     */
    static final String FORGE = "1.20.1-forge-47.4.22";

    @TempDir
    Path dir;

    /** A jar with the mod id in its mods.toml (none when null) and the content. */
    static Path jar(Path file, String modId, String content) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            if (modId != null) {
                zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
                // Written in the form MOD_ID matches, so Setup.modId reads back this id.
                zip.write(("[[mods]]\nmodId=\"" + modId + "\"\n").getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("content.txt"));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** servers.dat with an entry per {name, ip}; a third item adds Minecraft's other tags, the icon first. */
    static byte[] serversDat(String[]... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Root compound type 10, a two-byte empty name, then a list tag 9 whose name has length 7.
        out.write(new byte[] { 10, 0, 0, 9, 0, 7 });
        out.writeBytes("servers");
        // The list's element type is 10, a compound, and its count is the number of entries.
        out.writeByte(10);
        out.writeInt(entries.length);
        for (String[] entry : entries) {
            for (int i = 0; i < entry.length; i++) {
                // Each string is a type 8 tag with its name and value, in name, ip, icon order,
                // which matches the order addServer puts name and ip.
                out.writeByte(8);
                out.writeUTF(new String[] { "name", "ip", "icon" }[i]);
                out.writeUTF(entry[i]);
            }
            if (entry.length > 2) {
                // A byte tag 1 whose name has length 14, and then at 521 its value 1, followed by
                // an int array tag 11 whose name has length 3; together they check that byte and
                // int array tags survive a read and write.
                out.write(new byte[] { 1, 0, 14 });
                out.writeBytes("acceptTextures");
                out.write(new byte[] { 1, 11, 0, 3 });
                out.writeBytes("ids");
                out.writeInt(1);
                out.writeInt(-7);
            }
            // Ends the entry compound; the byte at 528 ends the root.
            out.writeByte(0);
        }
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static String profiles(Path dir) throws IOException {
        // Strips all whitespace so comparisons ignore tuneProfiles' indenting.
        return Files.readString(dir.resolve("launcher_profiles.json")).replaceAll("\\s", "");
    }

    @Test
    void installModsReplacesOnlyTheServersOldModsAndTheRemovedOnes() throws Exception {
        Path server = dir.resolve("server");
        Path mods = dir.resolve("mc/mods");
        jar(server.resolve("create.jar"), "create", "new");
        jar(server.resolve("jei-2.jar"), "jei", "new");
        jar(server.resolve("ftb.jar"), "ftbchunks", "new");
        jar(mods.resolve("jei-1.jar"), "jei", "old");
        Files.copy(server.resolve("create.jar"), mods.resolve("create-renamed.jar"));
        jar(mods.resolve("ftb.jar"), "ftbteams", "old");
        jar(mods.resolve("dropped.jar"), "dropped", "old");
        jar(mods.resolve("own.jar"), "minimap", "old");
        jar(mods.resolve("plain.jar"), null, "old");

        PrintStream realOut = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured to check the summary lines, and finally restores System.out even when
        // installMods throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            Setup.installMods(dir.resolve("mc"), server, List.of("dropped"));
        } finally {
            System.setOut(realOut);
        }

        assertEquals("Server mods: 3 (2 added or updated, 1 already up to date).\nKept 2 of your own mods.\n"
                + "Moved 3 old mods to " + dir.resolve("mc/mods-backup") + ".\n", printed.toString(StandardCharsets.UTF_8));
        assertEquals(List.of("create-renamed.jar", "ftb.jar", "jei-2.jar", "own.jar", "plain.jar"),
                Setup.jars(mods).stream().map(p -> p.getFileName().toString()).toList());
        // The user's old ftb.jar has been replaced by the server's bytes under the same name.
        assertEquals(-1, Files.mismatch(server.resolve("ftb.jar"), mods.resolve("ftb.jar")));
        assertEquals(3, Setup.jars(dir.resolve("mc/mods-backup")).size());
    }

    @Test
    void addServerPutsTheServerFirstAndKeepsOtherEntriesWhole() throws Exception {
        // With no servers.dat, the file is created holding the one entry.
        Setup.addServer(dir, "DanaServer", "play.example.org", List.of());
        assertArrayEquals(serversDat(new String[] { "DanaServer", "play.example.org" }),
                Files.readAllBytes(dir.resolve("servers.dat")));

        // Friends carries an icon and extra tags that must come back byte for byte; the other two
        // are dropped, one by the old address and one by the address, each ignoring case.
        Files.write(dir.resolve("servers.dat"), serversDat(
                new String[] { "Friends", "friends.example.net", "aWNvbg==" },
                new String[] { "Dana (old)", "Old.Example.org" },
                new String[] { "Dana", "PLAY.example.org" }));
        Setup.addServer(dir, "DanaServer", "play.example.org", List.of("old.example.org"));
        assertArrayEquals(serversDat(new String[] { "DanaServer", "play.example.org" },
                new String[] { "Friends", "friends.example.net", "aWNvbg==" }),
                Files.readAllBytes(dir.resolve("servers.dat")));
    }

    @Test
    void tuneProfilesNamesTheForgeProfileOrAddsOne() throws Exception {
        // Whitespace, a false, a decimal 1.50, an array, a null and a number check that untouched
        // values keep their text.
        Files.writeString(dir.resolve("launcher_profiles.json"), "{\"profiles\": {\n"
                + "  \"a1\": {\"lastVersionId\": \"latest-release\", \"name\": \"\"},\n"
                + "  \"b2\": {\"icon\": \"Furnace\", \"lastVersionId\": \"" + FORGE + "\", \"name\": \"forge\"}},\n"
                + " \"settings\": {\"snapshots\": false, \"ratio\": 1.50, \"size\": [854, 480], \"x\": null}, \"version\": 3}");
        Setup.tuneProfiles(dir, FORGE, "DanaServer");
        // Only b2, whose lastVersionId is the Forge version, is renamed; a1 and settings come back
        // unchanged.
        assertEquals("{\"profiles\":{\"a1\":{\"lastVersionId\":\"latest-release\",\"name\":\"\"},"
                + "\"b2\":{\"icon\":\"Furnace\",\"lastVersionId\":\"" + FORGE + "\",\"name\":\"DanaServer\"}},"
                + "\"settings\":{\"snapshots\":false,\"ratio\":1.50,\"size\":[854,480],\"x\":null},\"version\":3}",
                profiles(dir));

        Files.writeString(dir.resolve("launcher_profiles.json"), "{\"profiles\":{}}");
        // A name with quotes, a backslash and Cyrillic letters checks the quoting on write and the
        // unescaping on the next read.
        Setup.tuneProfiles(dir, FORGE, "Дана\"Сървър\"\\");
        // With no matching profile a forge entry is added, its keys in name, type, lastVersionId
        // order.
        String forge = "{\"profiles\":{\"forge\":{\"name\":\"%s\",\"type\":\"custom\",\"lastVersionId\":\"" + FORGE + "\"}}}";
        assertEquals(String.format(forge, "Дана\\\"Сървър\\\"\\\\"), profiles(dir));
        // The next run reads back what this one wrote.
        Setup.tuneProfiles(dir, FORGE, "DanaServer");
        // The renamed entry is still the only profile, so an existing match is renamed and no
        // second profile is added.
        assertEquals(String.format(forge, "DanaServer"), profiles(dir));
    }

    @Test
    void prepareRefusesWhatIsNoFolderAndReadiesANewOne() throws Exception {
        // Both paths are relative, so prepare refuses them before creating anything.
        assertThrows(IOException.class, () -> Setup.prepare(Paths.get("")));
        assertThrows(IOException.class, () -> Setup.prepare(Paths.get("minecraft")));
        Files.writeString(dir.resolve("file"), "");
        IOException e = assertThrows(IOException.class, () -> Setup.prepare(dir.resolve("file")));
        // The error names the path, so the log shows which input was wrong.
        assertTrue(e.getMessage().contains(dir.resolve("file").toString()));

        // Missing parent folders are created, and the new folder gets a launcher_profiles.json
        // with empty profiles.
        Setup.prepare(dir.resolve("new/.minecraft"));
        assertEquals("{\"profiles\":{}}", profiles(dir.resolve("new/.minecraft")));
    }
}
