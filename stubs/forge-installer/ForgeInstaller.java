import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the Forge installer, which can't be had here: it downloads nothing and
 * only writes the version file that the real one leaves in the Minecraft folder.
 * Called as {@code --installClient <dir>}. A release replaces forge-installer.jar with the real one.
 */
public class ForgeInstaller {

    public static void main(String[] args) throws Exception {
        if (args.length != 2 || !args[0].equals("--installClient")) {
            System.out.println("Usage: --installClient <minecraft folder>");
            System.exit(1);
        }
        Path dir = Paths.get(args[1]);
        if (!Files.exists(dir.resolve("launcher_profiles.json"))) {
            System.out.println("There is no launcher_profiles.json in " + dir + ". Run the Minecraft launcher once first.");
            System.exit(1);
        }
        byte[] json;
        try (InputStream in = ForgeInstaller.class.getResourceAsStream("/version.json")) {
            json = in.readAllBytes();
        }
        Matcher id = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"").matcher(new String(json, "UTF-8"));
        if (!id.find()) {
            System.out.println("version.json names no id.");
            System.exit(1);
        }
        Path target = dir.resolve("versions").resolve(id.group(1)).resolve(id.group(1) + ".json");
        Files.createDirectories(target.getParent());
        Files.write(target, json);
        System.out.println("Installed " + id.group(1) + " into " + target);
        System.exit(0);
    }
}
