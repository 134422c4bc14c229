/*
 * Drives the installer window end to end against the built installer folder under
 * target/installer. Each install builds a private installer folder with two mod jars, a
 * pack.properties and a link to the built helper, presses Install, and waits until the button is
 * enabled again. It then checks the status text and the Minecraft folder, using SetupTest's
 * helpers for the expected servers.dat bytes and profile JSON. A separate test renders the preview
 * image and switches the language.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(120)
class GuiTest {

    /**
     * These tests need a build that has already produced target/installer with helper/ and
     * forge-installer.jar.
     */
    static final Path BUILT = Paths.get("target/installer").toAbsolutePath();

    @TempDir
    Path tmp;

    /** Presses Install in an installer folder of the test's own with the built helper, and waits for the outcome. */
    Gui install(boolean withForge, String folder) throws Exception {
        Path home = tmp.resolve("installer");
        // Only the first call in a test builds the folder; a later call in the same test reuses it
        // and sees any installer copied in before.
        if (!Files.exists(home)) {
            SetupTest.jar(home.resolve("mods/create.jar"), "create", "1");
            SetupTest.jar(home.resolve("mods/jei.jar"), "jei", "1");
            Files.writeString(home.resolve("pack.properties"),
                    "name=DanaServer\nforge_version=" + SetupTest.FORGE + "\naddress=play.example.org\n");
            // The link makes the window run the built helper from this test's own folder.
            Files.createSymbolicLink(home.resolve("helper"), BUILT.resolve("helper"));
        }
        // Without this copy the folder has no forge-installer.jar, which the failing test relies
        // on.
        if (withForge) Files.copy(BUILT.resolve("forge-installer.jar"), home.resolve("forge-installer.jar"));
        Gui ui = new Gui(home);
        ui.panel();
        ui.folder.setText(folder);
        ui.runInstall();
        do {
            Thread.sleep(50);
            // invokeAndWait with an empty task returns only after the events queued before it have
            // run, so each check reads the button after the window's updates.
            SwingUtilities.invokeAndWait(() -> { });
        } while (!ui.install.isEnabled());
        // One more pass lets updates queued with the button's re-enabling, such as status and log
        // text, land before they are read.
        SwingUtilities.invokeAndWait(() -> { });
        return ui;
    }

    @Test
    void installSetsUpForgeModsServerAndProfile() throws Exception {
        Path mc = tmp.resolve(".minecraft");
        Gui ui = install(true, mc.toString());
        // The log text is the failure message, so a failed run shows what the installer printed.
        assertEquals(Gui.t("done", "DanaServer", SetupTest.FORGE), ui.status.getText(), ui.log.getText());
        assertTrue(Files.exists(mc.resolve("versions/" + SetupTest.FORGE + "/" + SetupTest.FORGE + ".json")));
        assertTrue(Files.exists(mc.resolve("mods/create.jar")) && Files.exists(mc.resolve("mods/jei.jar")));
        assertArrayEquals(SetupTest.serversDat(new String[] { "DanaServer", "play.example.org" }),
                Files.readAllBytes(mc.resolve("servers.dat")));
        // profiles strips all whitespace, so the compact text matches however the file was
        // indented.
        assertTrue(SetupTest.profiles(mc).contains("\"name\":\"DanaServer\""));
    }

    @Test
    void installFailsOnAnEmptyFolderOrWithoutTheForgeInstaller() throws Exception {
        Gui ui = install(false, "");
        assertEquals(Gui.t("failed"), ui.status.getText());
        assertTrue(ui.log.getText().contains("ERROR: "), ui.log.getText());
        // The second call reuses the folder that still has no forge-installer.jar, so a valid
        // folder fails too.
        assertEquals(Gui.t("failed"), install(false, tmp.resolve(".minecraft").toString()).status.getText());
    }

    @Test
    void previewAndLanguage() throws Exception {
        Path png = tmp.resolve("preview.png");
        // Arguments are the installer folder, the PNG to write and a third option; the image must
        // come out 640 by 600.
        Gui.main(new String[] { BUILT.toString(), png.toString(), "bg" });
        BufferedImage image = ImageIO.read(png.toFile());
        assertEquals(List.of(640, 600), List.of(image.getWidth(), image.getHeight()));

        Gui.bg = false;
        Gui ui = new Gui(BUILT);
        ui.panel();
        // Index 1 switches the window's texts to the second language, checked on the title and the
        // Install button.
        ui.lang.setSelectedIndex(1);
        assertEquals("Влез в DanaServer", ui.title.getText());
        assertEquals("Инсталирай", ui.install.getText());
        Gui.bg = false;
    }
}
