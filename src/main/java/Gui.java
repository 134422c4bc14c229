/*
 * Shows a Swing window that installs a modded game setup into a chosen folder, with English or
 * Bulgarian text taken from the TEXT table according to the shared bg flag. The constructor loads
 * pack.properties from the home folder, and start or main then builds the panel; relabel fills in
 * the text only after every control exists. The Install button hands the work to a background
 * thread. That thread routes System.out into the log, calls the Setup steps in a fixed order, and
 * runs runForge in a child Java process when the version file is absent. Results return to the
 * event thread through append and setStatus, and main renders the same panel off-screen into a PNG
 * filled with sample content.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The installer window: language choice, an install button, a log, and a folder picker.
 */
public class Gui {

    // { key, English, Bulgarian }
    static final String[][] TEXT = {
        { "title",      "Join %s",                                                  "Влез в %s" },
        { "intro",
            "Installs Minecraft Java 1.20.1 with Forge and the server's mods, "
          + "and adds the server to your multiplayer list.\n\n"
          + "Close Minecraft and the launcher first, and stay online: Forge downloads "
          + "about 100 MB. Your own mods stay; only older versions of the server's mods "
          + "are moved to a backup folder.",
            "Инсталира Minecraft Java 1.20.1 с Forge и модовете на сървъра и добавя "
          + "сървъра в Multiplayer.\n\nПърво затвори Minecraft и лаунчера и остани с интернет: "
          + "Forge изтегля около 100 MB. Твоите модове остават; само по-старите версии "
          + "на модовете на сървъра се преместват в резервна папка." },
        { "folder",     "Minecraft folder",                                         "Папка на Minecraft" },
        { "change",     "Change…",                                                  "Смени…" },
        { "install",    "Install",                                                  "Инсталирай" },
        { "installing", "Installing…",                                              "Инсталиране…" },
        { "step1",      "Checking your Minecraft folder…",                          "Проверка на папката на Minecraft…" },
        { "step2",      "Installing Forge %s. This takes 1–3 minutes…",             "Инсталиране на Forge %s. Отнема 1–3 минути…" },
        { "step2skip",  "Forge %s is already installed.",                           "Forge %s вече е инсталиран." },
        { "step3",      "Installing the mods and adding the server…",               "Инсталиране на модовете и добавяне на сървъра…" },
        { "done",
            "Done. Open your launcher, choose %s (or %s) and press Play. "
          + "The server is at the top of Multiplayer.",
            "Готово. Отвори лаунчера, избери %s (или %s) и натисни Play. "
          + "Сървърът е най-отгоре в Multiplayer." },
        { "failed",
            "Something went wrong. Check your internet, close Minecraft and try again. "
          + "If it keeps failing, send Dana a screenshot of this window.",
            "Нещо се обърка. Провери интернета, затвори Minecraft и опитай пак. Ако продължава, "
          + "прати на Dana снимка на този прозорец." },
        { "guide",      "Open the guide",                                           "Отвори ръководството" },
        { "close",      "Close",                                                    "Затвори" },
        { "pick",       "Choose your Minecraft folder",                             "Избери папката на Minecraft" },
    };

    /**
     * Selects column 2 of each TEXT row in t() when true and column 1 when false. It is set from
     * the locale by start, from args[2] by main, and from the language box at runtime.
     */
    static boolean bg;

    /**
     * Scans the rows in order, so the first row with a matching key wins, then passes the args to
     * String.format; for example, t("title", "X") gives "Join X" in English. A key with no row
     * comes back unchanged and unformatted.
     */
    static String t(String key, Object... args) {
        for (String[] row : TEXT) {
            if (row[0].equals(key)) {
                return String.format(bg ? row[2] : row[1], args);
            }
        }
        return key;
    }

    // Colours
    static final Color BG        = new Color(0x0F0F0E);
    static final Color RAISED    = new Color(0x1D1D1A);
    static final Color LINE      = new Color(0x383733);
    static final Color TEXT_C    = new Color(0xECEBE6);
    static final Color MUTED     = new Color(0x9A978E);
    static final Color GREEN     = new Color(0x7CC24E);
    static final Color GREEN_INK = new Color(0x102008);
    static final Color RED       = new Color(0xFF8E87);

    /**
     * Folder that holds pack.properties, guide.html, the mods folder, the helper classpath and
     * forge-installer.jar, all of which are resolved from it in this class.
     */
    final Path home;
    /**
     * Filled once by the constructor and only read afterwards; the keys used are name,
     * forge_version, address, old_addresses and remove_ids, and a missing key reads as null.
     */
    final Properties pack = new Properties();

    /**
     * These widgets stay null until panel() runs, and relabel, append, setStatus and runInstall
     * all dereference them.
     */
    JFrame frame;
    JLabel title, folderLabel;
    JTextArea intro, status;
    JTextField folder;
    JButton change, install, guide, close;
    JTextArea log;
    JComboBox<String> lang;

    Gui(Path home) throws IOException {
        this.home = home;
        // The file is read as UTF-8 so the Cyrillic or other non-ASCII values load intact; an
        // IOException propagates, so no window is built without the pack.
        try (Reader r = Files.newBufferedReader(home.resolve("pack.properties"), StandardCharsets.UTF_8)) {
            pack.load(r);
        }
    }

    public static void start(Path home) throws Exception {
        // Only the locale's language code is checked, so any region of Bulgarian starts in
        // Bulgarian and every other language starts in English.
        bg = Locale.getDefault().getLanguage().equals("bg");
        final Gui ui = new Gui(home);
        // The Gui is constructed on the calling thread, but build runs on the event thread;
        // invokeAndWait blocks until the frame is visible.
        SwingUtilities.invokeAndWait(ui::build);
    }

    static Path defaultMinecraftDir() {
        // The empty default means a missing os.name matches neither branch and falls through to
        // the home-folder path.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        Path home = Paths.get(System.getProperty("user.home"));
        if (os.contains("mac")) return home.resolve("Library/Application Support/minecraft");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            // APPDATA is preferred when set; without it, the usual roaming folder under the user's
            // home is assumed.
            return appData != null ? Paths.get(appData, ".minecraft")
                                   : home.resolve("AppData/Roaming/.minecraft");
        }
        return home.resolve(".minecraft");
    }

    /** A grass block drawn from code. */
    static Image grassIcon(int pixels) {
        int green = 0x6AA83F, greenLight = 0x82C454, greenDrip = 0x5A9234, dirt = 0x866043;
        // An 8 by 8 grid of RGB colour values without alpha, listed from the top row down.
        int[][] art = {
            { green, greenLight, green, green, green, green, greenLight, green },
            { green, green, green, green, greenLight, green, green, green },
            { green, dirt, green, green, dirt, green, dirt, green },
            { dirt, dirt, greenDrip, dirt, dirt, dirt, dirt, greenDrip },
            { dirt, dirt, dirt, dirt, 0x6B4A32, dirt, dirt, dirt },
            { dirt, 0x6B4A32, dirt, 0x9A7352, dirt, dirt, 0x9A7352, dirt },
            { dirt, dirt, dirt, dirt, dirt, 0x6B4A32, dirt, dirt },
            { dirt, dirt, 0x6B4A32, dirt, dirt, dirt, dirt, dirt },
        };
        BufferedImage image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < pixels; y++) {
            for (int x = 0; x < pixels; x++) {
                // Each pixel maps to an art cell by integer scaling: with pixels = 32, rows 0–3
                // give (y*8)/32 = 0 and rows 4–7 give 1, so each cell covers 4 by 4 pixels. OR-ing
                // 0xFF000000 makes every pixel fully opaque.
                image.setRGB(x, y, 0xFF000000 | art[(y * 8) / pixels][(x * 8) / pixels]);
            }
        }
        return image;
    }

    /**
     * Builds a read-only, unfocusable, transparent text area that serves as a multi-line label
     * that wraps at word boundaries.
     */
    static JTextArea wrapping(Color color, float size, int style) {
        JTextArea area = new JTextArea();
        area.setEditable(false);
        area.setFocusable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setBorder(null);
        area.setForeground(color);
        // A fresh JLabel supplies the current look and feel's label font, which is then restyled
        // to the requested style and size.
        area.setFont(new JLabel().getFont().deriveFont(style, size));
        return area;
    }

    /**
     * The primary button is green with dark text and a green outline, and other buttons use the
     * raised colour; every button gets 8 by 16 pixels of padding inside a one-pixel line.
     */
    static JButton button(String text, boolean primary) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 13f));
        b.setForeground(primary ? GREEN_INK : TEXT_C);
        b.setBackground(primary ? GREEN : RAISED);
        b.setOpaque(true);
        b.setContentAreaFilled(true);
        b.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(primary ? GREEN : LINE),
                BorderFactory.createEmptyBorder(8, 16, 8, 16)));
        b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return b;
    }

    /**
     * Must run on the event thread, as start arranges through invokeAndWait.
     */
    void build() {
        frame = new JFrame(pack.getProperty("name"));
        frame.setIconImage(grassIcon(64));
        // Closing the window ends the JVM, as the Close button does, even while the install thread
        // is running.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(panel());
        frame.setSize(640, 600);
        frame.setMinimumSize(new Dimension(520, 520));
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /** Renders the window with sample content into a PNG instead of showing it. */
    public static void main(String[] args) throws Exception {
        // args[0] is the home folder, args[1] is the output PNG path, and an optional args[2]
        // equal to "bg" switches to Bulgarian.
        bg = args.length > 2 && args[2].equals("bg");
        Gui ui = new Gui(Paths.get(args[0]));
        // The panel is never shown in a window, so lay it out by hand before printing.
        JPanel panel = ui.panel();
        // The log and status exist only after panel() has built them, so the sample content is set
        // afterwards.
        ui.log.setText(
            "Minecraft folder: /home/alex/.minecraft\n"
          + "Forge 1.20.1-forge-47.4.22 is already installed.\n"
          + "Server mods: 21 (3 added or updated, 18 already up to date).\n"
          + "Kept 2 of your own mods.");
        ui.status.setText(t("done", "DanaServer", "1.20.1-forge-47.4.22"));
        ui.status.setForeground(GREEN);
        // fitText reads the panel's width, so the size has to be set before it runs; 640 by 600
        // matches the image below and the window size in build.
        panel.setSize(640, 600);
        ui.fitText(panel);
        // A second pass repeats the layout using the sizes the first pass assigned.
        layout(panel);
        layout(panel);
        BufferedImage image = new BufferedImage(640, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // printAll paints the panel and all its children into the image without the panel needing
        // to be on screen.
        panel.printAll(g);
        ImageIO.write(image, "png", new File(args[1]));
    }

    /** Sizes components by hand, since a Component drawn off-screen never lays itself out. */
    static void layout(Component c) {
        // The parent is laid out before its children, so each child already has its bounds when it
        // places its own components.
        c.doLayout();
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                layout(child);
            }
        }
    }

    JPanel panel() {
        try {
            // Switches to the cross-platform look and feel so the custom colours appear the same
            // on every system; if this fails, the current look and feel is kept.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception ignored) {
        }

        JPanel content = new JPanel(new GridBagLayout());
        content.setBackground(BG);
        content.setBorder(BorderFactory.createEmptyBorder(22, 24, 20, 24));
        // The same constraints object is reused for every row because GridBagLayout copies it on
        // add. Any field left unchanged carries over to later rows.
        GridBagConstraints g = new GridBagConstraints();
        g.gridx = 0;
        g.fill = GridBagConstraints.HORIZONTAL;
        g.weightx = 1;
        g.anchor = GridBagConstraints.WEST;

        // Title row, with a language switch on the right.
        JPanel head = new JPanel(new BorderLayout(12, 0));
        head.setOpaque(false);
        JLabel icon = new JLabel(new ImageIcon(grassIcon(32)));
        title = new JLabel();
        title.setForeground(TEXT_C);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 20f));
        lang = new JComboBox<>(new String[] { "English", "Български" });
        lang.setSelectedIndex(bg ? 1 : 0);
        // Switching language updates bg and re-runs relabel, but the log and status text keep the
        // language they were written in.
        lang.addActionListener(e -> { bg = lang.getSelectedIndex() == 1; relabel(); });
        head.add(icon, BorderLayout.WEST);
        head.add(title, BorderLayout.CENTER);
        head.add(lang, BorderLayout.EAST);
        g.gridy = 0;
        content.add(head, g);

        intro = wrapping(MUTED, 13f, Font.PLAIN);
        g.gridy = 1;
        g.insets = new Insets(14, 0, 16, 0);
        content.add(intro, g);

        folderLabel = new JLabel();
        folderLabel.setForeground(MUTED);
        g.gridy = 2;
        g.insets = new Insets(0, 0, 6, 0);
        content.add(folderLabel, g);

        JPanel folderRow = new JPanel(new BorderLayout(8, 0));
        folderRow.setOpaque(false);
        // Starts with the usual game folder for this OS; the user can edit it or pick another with
        // Change.
        folder = new JTextField(defaultMinecraftDir().toString());
        folder.setBackground(new Color(0x0A0A09));
        folder.setForeground(TEXT_C);
        folder.setCaretColor(TEXT_C);
        folder.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(LINE), BorderFactory.createEmptyBorder(7, 8, 7, 8)));
        // Buttons are created with empty text, and relabel fills in their captions later.
        change = button("", false);
        change.addActionListener(e -> pickFolder());
        folderRow.add(folder, BorderLayout.CENTER);
        folderRow.add(change, BorderLayout.EAST);
        g.gridy = 3;
        g.insets = new Insets(0, 0, 14, 0);
        content.add(folderRow, g);

        install = button("", true);
        install.addActionListener(e -> runInstall());
        g.gridy = 4;
        // With NONE and the WEST anchor, the Install button keeps its natural size on the left
        // instead of stretching across the row.
        g.fill = GridBagConstraints.NONE;
        g.insets = new Insets(0, 0, 14, 0);
        content.add(install, g);

        // Ten rows by sixty columns is the log's preferred size; the scroll pane below shows more
        // lines on demand.
        log = new JTextArea(10, 60);
        log.setEditable(false);
        log.setLineWrap(true);
        log.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        log.setBackground(new Color(0x0A0A09));
        log.setForeground(new Color(0xCFCCC3));
        log.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        JScrollPane scroll = new JScrollPane(log);
        scroll.setBorder(BorderFactory.createLineBorder(LINE));
        g.gridy = 5;
        g.fill = GridBagConstraints.BOTH;
        // Only the log row has a vertical weight, so it absorbs all the extra height when the
        // window grows.
        g.weighty = 1;
        g.insets = new Insets(0, 0, 12, 0);
        content.add(scroll, g);

        status = wrapping(TEXT_C, 13f, Font.BOLD);
        g.gridy = 6;
        g.fill = GridBagConstraints.HORIZONTAL;
        // The weight is reset here, so the status row and the button row after it stay at their
        // preferred height.
        g.weighty = 0;
        g.insets = new Insets(0, 0, 10, 0);
        content.add(status, g);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttons.setOpaque(false);
        guide = button("", false);
        guide.addActionListener(e -> openGuide());
        close = button("", false);
        close.addActionListener(e -> System.exit(0));
        buttons.add(guide);
        buttons.add(close);
        // The button row inherits HORIZONTAL fill, zero vertical weight and the 10-pixel bottom
        // inset set for the status row.
        g.gridy = 7;
        content.add(buttons, g);

        // Runs only after every labelled control exists, because relabel sets text on all of them.
        relabel();
        content.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // Every resize gives the wrapping areas the new width so they report the height
                // that width needs.
                fitText(content);
            }
        });
        return content;
    }

    /**
     * A wrapping text area reports its one-line width as its preferred size, which
     * makes the window demand more room than it needs. Giving each text area the
     * content width lets it report the height that width needs.
     */
    void fitText(JPanel content) {
        Insets in = content.getInsets();
        // The content insets are subtracted first: a 640-wide panel with 24-pixel side borders
        // gives 592. The width never drops below 200, even before the panel has a size.
        int width = Math.max(200, content.getWidth() - in.left - in.right);
        for (JTextArea a : new JTextArea[] { intro, status }) {
            // The height is set to Short.MAX_VALUE so it never limits the wrap calculation; only
            // the width matters.
            a.setSize(width, Short.MAX_VALUE);
        }
        // revalidate queues a new layout that uses the preferred heights now derived from these
        // widths.
        content.revalidate();
    }

    void relabel() {
        String name = pack.getProperty("name");
        title.setText(t("title", name));
        intro.setText(t("intro"));
        folderLabel.setText(t("folder"));
        change.setText(t("change"));
        // While the button is disabled during an install, its text is left alone so it keeps
        // saying it is installing.
        if (install.isEnabled()) {
            install.setText(t("install"));
        }
        guide.setText(t("guide"));
        close.setText(t("close"));
    }

    void pickFolder() {
        // The dialog opens at whatever path the field holds, and cancelling leaves the field
        // unchanged.
        JFileChooser chooser = new JFileChooser(folder.getText());
        chooser.setDialogTitle(t("pick"));
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Minecraft folders start with a dot, so the dialog has to show them.
        chooser.setFileHidingEnabled(false);
        if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
            folder.setText(chooser.getSelectedFile().getPath());
        }
    }

    void openGuide() {
        File guide = home.resolve("guide.html").toFile();
        try {
            // The system browser is tried first. If that is not supported or it throws, the code
            // falls through to running a command.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(guide.toURI());
                return;
            }
        } catch (Exception ignored) {
        }
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            // The fallback uses "open" on macOS and "xdg-open" everywhere else; if the process
            // cannot start, the error is ignored.
            new ProcessBuilder(os.contains("mac") ? "open" : "xdg-open", guide.getPath()).start();
        } catch (IOException ignored) {
        }
    }

    /**
     * May be called from any thread, because the change to the text area is queued onto the event
     * thread.
     */
    void append(String line) {
        SwingUtilities.invokeLater(() -> {
            log.append(line + "\n");
            int lines = log.getLineCount();
            if (lines > 600) {
                try {
                    log.replaceRange("", 0, log.getLineEndOffset(lines - 600));
                } catch (Exception ignored) {
                }
            }
            // Moving the caret to the end keeps the scroll pane showing the newest line.
            log.setCaretPosition(log.getDocument().getLength());
        });
    }

    /**
     * Queued onto the event thread like append, so the install thread can report progress safely.
     */
    void setStatus(String text, Color color) {
        SwingUtilities.invokeLater(() -> {
            status.setText(text);
            status.setForeground(color);
        });
    }

    void runInstall() {
        // The folder is read and trimmed on the event thread before the worker starts, and the
        // inputs are then locked so it cannot change mid-run.
        Path dir = Paths.get(folder.getText().trim());
        install.setEnabled(false);
        change.setEnabled(false);
        folder.setEnabled(false);
        install.setText(t("installing"));
        // Clears the previous run's output so the log only shows this attempt.
        log.setText("");

        new Thread(() -> {
            // The current System.out is saved so the finally block can put it back whether the
            // steps succeed or throw.
            PrintStream realOut = System.out;
            // Everything the installer prints is routed to the log panel, line by line.
            PrintStream capture = new PrintStream(new OutputStream() {
                final ByteArrayOutputStream line = new ByteArrayOutputStream();

                @Override
                public void write(int b) {
                    // Bytes are collected until a newline and then decoded as one UTF-8 line, so a
                    // multi-byte character split across write calls is still decoded whole.
                    if (b == '\n') {
                        append(line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    } else {
                        line.write(b);
                    }
                }
            }, true, StandardCharsets.UTF_8);

            boolean ok = false;
            try {
                // From here until the finally block, anything printed to System.out, including
                // output from the Setup calls, lands in the log.
                System.setOut(capture);
                String name = pack.getProperty("name");
                String forgeVersion = pack.getProperty("forge_version");

                setStatus(t("step1"), TEXT_C);
                // The steps run in a fixed order: prepare, the runForge step if needed,
                // installMods, addServer, then tuneProfiles. An exception from any of them skips
                // the rest.
                Setup.prepare(dir);

                // Forge counts as installed when its version file is already there.
                boolean hasForge = Files.exists(dir.resolve("versions")
                        .resolve(forgeVersion).resolve(forgeVersion + ".json"));
                if (hasForge) {
                    append(t("step2skip", forgeVersion));
                } else {
                    setStatus(t("step2", forgeVersion), TEXT_C);
                    runForge(dir, forgeVersion);
                }

                setStatus(t("step3"), TEXT_C);
                Setup.installMods(dir, home.resolve("mods"),
                        Setup.list(pack.getProperty("remove_ids")));
                Setup.addServer(dir, name, pack.getProperty("address"),
                        Setup.list(pack.getProperty("old_addresses")));
                Setup.tuneProfiles(dir, forgeVersion, name);

                ok = true;
            } catch (Throwable e) {
                append("ERROR: " + e);
            } finally {
                System.setOut(realOut);
            }
            // The lambda below needs an effectively final copy of ok.
            final boolean finished = ok;
            SwingUtilities.invokeLater(() -> {
                install.setText(t("install"));
                install.setEnabled(true);
                change.setEnabled(true);
                folder.setEnabled(true);
                if (finished) {
                    // setStatus queues its own update, so the final status appears just after the
                    // buttons are re-enabled.
                    setStatus(t("done", pack.getProperty("name"), pack.getProperty("forge_version")), GREEN);
                } else {
                    setStatus(t("failed"), RED);
                }
            });
        }, "install").start();
    }

    /** Runs the helper's Forge step in a separate Java process and copies its output to the log. */
    void runForge(Path dir, String forgeVersion) throws Exception {
        // Uses the java binary of the running JVM, so the child runs on the same Java
        // installation.
        String javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child process runs the Setup class from home/helper with the single argument
        // "forge".
        ProcessBuilder pb = new ProcessBuilder(javaBin, "-cp", home.resolve("helper").toString(), "Setup", "forge");
        // The folder, the installer jar and the version reach the child through three environment
        // variables rather than through arguments.
        pb.environment().put("DANA_MC", dir.toString());
        pb.environment().put("DANA_FORGE", home.resolve("forge-installer.jar").toString());
        pb.environment().put("DANA_VERSION", forgeVersion);
        // Standard error is merged into standard output so one reader drains both; otherwise a
        // full, unread error pipe could stall the child.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try (BufferedReader out = new BufferedReader(
                new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // Reading until end of stream means the loop ends only when the child closes its
            // output, normally when it exits.
            while ((line = out.readLine()) != null) {
                append(line);
            }
        }
        // A non-zero exit code becomes an exception, which runInstall catches and turns into the
        // failed status.
        if (process.waitFor() != 0) {
            throw new IllegalStateException("Forge did not install");
        }
    }
}
