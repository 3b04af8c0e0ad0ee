/*
 * Tests one Clippy instance end to end through its Swing interface. Before the tests, the setup
 * writes clippy.cfg into a private home directory, starts an in-process Wiser SMTP server and
 * installs a SecurityManager that records System.exit instead of ending the JVM. It then calls
 * Clippy.main and keeps the "Clippy" frame. The ordered tests share that frame and its state: the
 * sender saved in test 2 is used by later mails, and buffers made early are selected, viewed,
 * sent, saved and deleted later, so the Order values must stay as they are. The static helpers
 * poll for windows and components by their visible text, run changes on the event dispatch thread,
 * click asynchronously and dismiss dialogs, returning what those dialogs showed.
 */
package com.velrenia.clippy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/** Drives one Clippy, started as main starts it, through its window, menus and dialogs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClippyTest {
    /**
     * Canonical directory target/home, used as user.home; every file the tests create or choose
     * lives here.
     */
    static File HOME;
    /**
     * Port Wiser listens on; it is also written into clippy.cfg, so the Options dialog shows it
     * and mail is sent to the in-process server.
     */
    static final int SMTP_PORT = 2525;
    /**
     * Written by whichever thread calls System.exit (the event thread or the second main thread)
     * and read by the test thread, hence volatile. Null means no exit has been seen, so tests
     * reset it to null before each exit they expect.
     */
    static volatile Integer exitStatus;
    /**
     * Holds every message the server accepted; tests read the last one.
     */
    static Wiser smtp;
    /**
     * Main window, the root for all button, field and menu lookups.
     */
    static JFrame frame;
    static String localHost;

    @BeforeAll
    static void start() throws Exception {
        // Canonical so the test paths match the paths Clippy shows in its File field, for example
        // the getCanonicalPath comparison in clipboardCopiesToFile.
        HOME = new File("target/home").getCanonicalFile();
        HOME.mkdirs();
        // No from key is written, so test 1 starts with mailing disabled; server and port are what
        // test 2 expects the dialog to load.
        Files.writeString(new File(HOME, "clippy.cfg").toPath(), "server=localhost\nport=" + SMTP_PORT + "\n");
        // Set before Clippy.main so the clippy.cfg just written is the one test 2 expects Clippy
        // to read and rewrite.
        System.setProperty("user.home", HOME.getPath());
        localHost = InetAddress.getByName("127.0.0.1").getHostName();
        // The accepter returns false for any recipient starting with "blocked@", which gives test
        // 8 its refusal.
        smtp = Wiser.accepter((from, to) -> !to.startsWith("blocked@")).port(SMTP_PORT);
        smtp.start();
        System.setSecurityManager(new SecurityManager() { // sees Clippy's System.exit without ending the tests
            public void checkPermission(Permission permission) {}
            // Recording the status and then throwing unwinds the exiting call instead of stopping
            // the JVM; the empty checkPermission lets every other operation through.
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
        // main returns once the window is set up; the frame is then polled for by its title until
        // it shows.
        Clippy.main(new String[0]);
        frame = (JFrame) window("Clippy");
    }

    @AfterAll
    static void stop() {
        // Removing the manager restores normal exit handling once all tests are done.
        System.setSecurityManager(null);
        smtp.stop();
    }

    @Test
    @Order(1)
    void clipboardMailNeedsValidFrom() throws Exception {
        setClipboard("hello");
        // Selects Buffer and then Current clipboard, then waits for the Clipboard menu to enable
        // View before checking that mailing still needs a sender.
        click(button(frame, "Buffer:"));
        click(button(frame, "Current clipboard"));
        await(() -> item("Clipboard", "View").isEnabled());
        assertFalse(item("Clipboard", "Send to E-mail...").isEnabled());
        click(item("Clippy", "Options..."));
        Window options = window("Mail Options");
        // The field is found through the AWT Label that precedes it and is set on the event
        // thread.
        edt(() -> ((JTextField) after(options, "From:")).setText("me@example.org"));
        click(button(options, "OK"));
        await(() -> item("Clipboard", "Send to E-mail...").isEnabled());
    }

    @Test
    @Order(2)
    void optionsAreLoadedCheckedAndSaved() throws Exception {
        click(item("Clippy", "Options..."));
        Window options = window("Mail Options");
        JTextField from = (JTextField) after(options, "From:");
        JTextField port = (JTextField) after(options, "SMTP Port:");
        AbstractButton ok = button(options, "OK");
        assertEquals("localhost", ((JTextField) after(options, "SMTP Server:")).getText()); // from clippy.cfg
        assertEquals(String.valueOf(SMTP_PORT), port.getText());
        // isEnabled is read right after invokeAndWait returns, so the test expects OK's state to
        // be updated synchronously by setText.
        edt(() -> from.setText("nobody"));
        assertFalse(ok.isEnabled());
        edt(() -> {
            from.setText("tester@example.org");
            port.setText("twenty-five");
        });
        assertFalse(ok.isEnabled());
        edt(() -> port.setText(String.valueOf(SMTP_PORT)));
        assertTrue(ok.isEnabled());
        click(ok);
        await(() -> !options.isShowing());
        // Reads the saved file back to check that from was added while server and port kept the
        // values written in start.
        Properties cfg = new Properties();
        try (FileReader reader = new FileReader(new File(HOME, "clippy.cfg"))) {
            cfg.load(reader);
        }
        assertEquals("tester@example.org", cfg.getProperty("from"));
        assertEquals("localhost", cfg.getProperty("server"));
        assertEquals(String.valueOf(SMTP_PORT), cfg.getProperty("port"));
    }

    @Test
    @Order(3)
    void clipboardCopiesToBuffer() throws Exception {
        setClipboard("first buffer");
        // The count is taken first because copying happens asynchronously; the new buffer is
        // expected at index 0.
        int before = bufferNames().size();
        click(item("Clipboard", "Copy to Buffer"));
        await(() -> bufferNames().size() > before);
        assertTrue(bufferNames().get(0).startsWith("Clipboard at: "));
    }

    @Test
    @Order(4)
    void clipboardCopiesToFile() throws Exception {
        File out = new File(HOME, "out.txt");
        String path = out.getCanonicalPath();
        setClipboard("file text");
        click(item("Clipboard", "Copy to File..."));
        // The copy is seen to finish when the File field shows the canonical path of the chosen
        // file.
        choose(out);
        await(() -> fileField().getText().equals(path));
        assertEquals("file text", Files.readString(out.toPath()));
    }

    @Test
    @Order(5)
    void viewShowsClipboardBufferAndFile() throws Exception {
        setClipboard("seen text");
        click(item("Clipboard", "View"));
        assertEquals("seen text", viewed("Clipboard"));
        click(button(frame, "Buffer:"));
        // Index 0 holds the newest buffer, here the "first buffer" copy from test 3.
        edt(() -> buffers().setSelectedIndex(0));
        click(item("Buffer", "View"));
        assertEquals("first buffer", viewed(bufferNames().get(0)));
        // The helper types the path into the File field; the view window is expected to be titled
        // with that path.
        String path = file("viewed.txt", "file to view");
        click(button(frame, "File:"));
        click(item("File", "View"));
        assertEquals("file to view", viewed(path));
    }

    @Test
    @Order(6)
    void bufferAndFileCopyToClipboard() throws Exception {
        click(button(frame, "Buffer:"));
        edt(() -> buffers().setSelectedIndex(0));
        click(item("Buffer", "Copy to Clipboard"));
        // Copying to the clipboard is confirmed by a dialog titled "Import Success".
        assertEquals("Copied to clipboard", answer("Import Success"));
        assertEquals("first buffer", clipboard());
        file("copied.txt", "from a file");
        click(button(frame, "File:"));
        click(item("File", "Copy to Clipboard"));
        assertEquals("Copied to clipboard", answer("Import Success"));
        assertEquals("from a file", clipboard());
    }

    @Test
    @Order(7)
    void clipboardMailsToSmtpServer() throws Exception {
        // The line starting with a dot and the LF endings check that the mailed body arrives
        // unchanged apart from CRLF line ends.
        setClipboard("first line\n.dotted line\n");
        click(button(frame, "Current clipboard"));
        click(item("Clipboard", "Send to E-mail..."));
        send(window("Mail Clipboard"), "friend", "notes");
        assertEquals("Exported to friend@example.org", answer("Export Success"));
        // The last message received is the one this click sent.
        WiserMessage message = smtp.getMessages().get(smtp.getMessages().size() - 1);
        MimeMessage mime = message.getMimeMessage();
        assertEquals("tester@example.org", message.getEnvelopeSender());
        assertEquals("friend@example.org", message.getEnvelopeReceiver());
        assertEquals("tester@example.org", mime.getHeader("From", null));
        assertEquals("friend@example.org", mime.getHeader("To", null));
        assertEquals("Clippy from " + localHost + ": notes", mime.getSubject());
        // Pattern: three-letter day, two-digit day of month, three-letter month, four-digit year,
        // eight digits and colons for the time, then a signed four-digit zone offset.
        assertTrue(mime.getHeader("Date", null).matches("\\w{3}, \\d\\d \\w{3} \\d{4} [\\d:]{8} [+-]\\d{4}"));
        // The blank line, CRLF CRLF, separates the headers from the body, so the body must start
        // right after it.
        assertTrue(new String(message.getData()).contains("\r\n\r\nfirst line\r\n.dotted line\r\n"));
    }

    @Test
    @Order(8)
    void refusedMailIsReported() throws Exception {
        file("mailed.txt", "refused");
        click(button(frame, "File:"));
        click(item("File", "Send to E-mail..."));
        // The Mail dialog for a file is titled "Mail " followed by the path in the File field.
        send(window("Mail " + fileField().getText()), "blocked@example.org", "");
        // The server's refusal of a blocked@ recipient is expected to be shown as a 5xx reply.
        assertTrue(answer("Clippy Error").startsWith("5"));
    }

    @Test
    @Order(9)
    void transferReachesThisClippy() throws Exception {
        click(button(frame, "Buffer:"));
        edt(() -> buffers().setSelectedIndex(0));
        int before = bufferNames().size();
        click(item("Buffer", "Send to Another Clippy..."));
        Window transfer = window("Transfer " + bufferNames().get(0));
        // OK with an empty To must give an error; the same dialog stays open and is then filled.
        click(button(transfer, "OK"));
        assertEquals("Please specify target", answer("Export error"));
        send(transfer, "localhost", "");
        assertEquals("Exported to localhost", answer("Export Success"));
        await(() -> bufferNames().size() > before);
        // Without an As name, the buffer is named after the sender host and its length; "first
        // buffer" has 12 characters.
        assertEquals(localHost + ": 12 characters", bufferNames().get(0));
        edt(() -> buffers().setSelectedIndex(0));
        click(item("Buffer", "View"));
        assertEquals("first buffer", viewed(bufferNames().get(0)));
        file("sent.txt", "sent file");
        click(button(frame, "File:"));
        click(item("File", "Send to Another Clippy..."));
        send(window("Transfer " + fileField().getText()), "localhost", "named");
        assertEquals("Exported to localhost", answer("Export Success"));
        await(() -> bufferNames().get(0).equals(localHost + ": named"));
        int count = bufferNames().size();
        // Acts as a raw peer on Clippy's receiver port, sending serialized objects directly.
        try (ObjectOutputStream peer = new ObjectOutputStream(new Socket("localhost", Clippy.CLIPPY_PORT).getOutputStream())) {
            peer.writeObject("not text");
            peer.writeObject(new Date()); // no String: refused, not made a buffer
        }
        // Only dismisses the error; its text is not checked.
        answer("Clippy Error");
        assertEquals(count, bufferNames().size());
    }

    @Test
    @Order(10)
    void buffersSaveAndLoad() throws Exception {
        click(button(frame, "Buffer:"));
        List<String> names = bufferNames();
        File saved = new File(HOME, "saved.clpy");
        saved.delete();
        click(item("Clippy", "Save Buffers..."));
        // The name is chosen without an extension, and the saved file is expected to be
        // saved.clpy.
        choose(new File(HOME, "saved"));
        await(saved::exists);
        click(item("Clippy", "Load Buffers..."));
        choose(saved);
        // Loading adds every saved buffer, so the list doubles.
        await(() -> bufferNames().size() == 2 * names.size());
        List<String> loaded = new ArrayList<>();
        // Each expected name gets the "saved.clpy: " prefix and is inserted at the front, so the
        // list is reversed: names [a, b] give [saved.clpy: b, saved.clpy: a] at the top.
        for (String name : names) {
            loaded.add(0, "saved.clpy: " + name);
        }
        assertEquals(loaded, bufferNames().subList(0, names.size()));
    }

    @Test
    @Order(11)
    void browseFillsFileAndEnablesItsMenu() throws Exception {
        click(button(frame, "File:"));
        // A path to a missing file must disable every File menu item checked below.
        edt(() -> fileField().setText(new File(HOME, "missing.txt").getPath()));
        for (String name : new String[] {"View", "Copy to Clipboard", "Send to E-mail...",
                "Send to Another Clippy...", "Delete"}) {
            assertFalse(item("File", name).isEnabled(), name);
        }
        File browsed = new File(HOME, "browsed.txt");
        Files.writeString(browsed.toPath(), "browsed");
        click(button(frame, "Browse..."));
        choose(browsed);
        // browsed sits under the canonical HOME, so getPath already equals the path the chooser
        // reports.
        await(() -> fileField().getText().equals(browsed.getPath()));
        assertTrue(item("File", "View").isEnabled());
    }

    @Test
    @Order(12)
    void deleteRemovesBufferOrFile() throws Exception {
        click(button(frame, "Buffer:"));
        edt(() -> buffers().setSelectedIndex(0));
        List<String> names = bufferNames();
        click(item("Buffer", "Delete"));
        // Deleting index 0 must leave the remaining buffers in their original order.
        await(() -> bufferNames().equals(names.subList(1, names.size())));
        File doomed = new File(file("doomed.txt", "doomed"));
        click(button(frame, "File:"));
        click(item("File", "Delete"));
        await(() -> !doomed.exists());
        // A folder that still contains a child cannot be deleted, so an error naming the folder is
        // expected.
        File folder = new File(HOME, "full");
        new File(folder, "inside").mkdirs();
        edt(() -> fileField().setText(folder.getPath()));
        click(item("File", "Delete"));
        assertEquals("Could not delete " + folder.getPath() + ".", answer("Clippy Error"));
    }

    @Test
    @Order(13)
    void secondStartQuitsAndClosingStopsReceiver() throws Exception {
        // Connecting confirms that the first instance's receiver is listening before the second
        // start.
        new Socket("localhost", Clippy.CLIPPY_PORT).close();
        exitStatus = null;
        // The second main runs on its own thread because its exit throws the SecurityException
        // from start; it is expected to find the port taken, show an error and exit with 0.
        Thread second = new Thread(() -> {
            try {
                Clippy.main(new String[0]);
            } catch (SecurityException e) { // its System.exit
            }
        });
        second.start();
        answer("Clippy Error");
        second.join(10000);
        assertEquals(0, exitStatus);
        assertTrue(frame.isShowing());
        exitStatus = null;
        // The close event is sent on the event thread, and exit 0 must follow; the receiver port
        // must then refuse connections.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(0, await(() -> exitStatus));
        assertThrows(ConnectException.class, () -> new Socket("localhost", Clippy.CLIPPY_PORT));
        exitStatus = null;
        // The frame object and its menu remain after the close because the exit threw, so Exit can
        // still be clicked.
        click(item("Clippy", "Exit"));
        assertEquals(0, await(() -> exitStatus));
    }

    // the helper: finds windows and components by their text, clicks and answers them

    interface Probe<T> {
        T get() throws Exception;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds). Null and Boolean.FALSE mean "not
     * yet"; any other value is returned, so await(() -> exitStatus) yields the Integer status.
     */
    static <T> T await(Probe<T> probe) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static void edt(Runnable action) throws Exception {
        // Blocks until the action has run on the event thread, so later reads see its effects.
        SwingUtilities.invokeAndWait(action);
    }

    static void click(AbstractButton button) {
        // invokeLater keeps a modal dialog opened by the click from blocking the test thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    static <T extends Component> T find(Container root, Class<T> type, String text) {
        // A JMenu's items live in its popup, so getMenuComponents is needed; getComponents would
        // not list them.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component child : children) {
            // Depth-first search. A null text matches the first component of the type; otherwise
            // only button text is compared.
            if (type.isInstance(child) && (text == null
                    || child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container root, String text) throws Exception {
        // Polled because buttons may appear only after a window opens.
        return await(() -> find(root, AbstractButton.class, text));
    }

    static JMenuItem item(String menu, String text) throws Exception {
        return await(() -> {
            JMenu found = find(frame.getJMenuBar(), JMenu.class, menu);
            // Returns null, and keeps polling, until both the menu and its item are present.
            return found == null ? null : find(found, JMenuItem.class, text);
        });
    }

    /** The showing window with this title, or the one holding a file chooser when title is null. */
    static Window window(String title) throws Exception {
        return await(() -> {
            for (Window window : Window.getWindows()) {
                // Only frames and dialogs have titles; any other window gets null and never
                // matches a title.
                String name = window instanceof Frame ? ((Frame) window).getTitle()
                        : window instanceof Dialog ? ((Dialog) window).getTitle() : null;
                if (window.isShowing() && (title == null ? find(window, JFileChooser.class, null) != null
                        : title.equals(name))) {
                    return window;
                }
            }
            return null;
        });
    }

    /** The component that follows the label with this text. */
    static Component after(Window window, String label) {
        // Labels are AWT Labels, and the target must be the next component in the content pane's
        // order.
        Component[] children = ((RootPaneContainer) window).getContentPane().getComponents();
        for (int i = 0; i < children.length - 1; i++) {
            if (children[i] instanceof Label && label.equals(((Label) children[i]).getText())) {
                return children[i + 1];
            }
        }
        // A missing label fails the test, naming the label.
        throw new AssertionError(label);
    }

    /** Closes the message dialog with this title and returns its message. */
    static String answer(String title) throws Exception {
        Window dialog = window(title);
        // valueOf turns the option pane's message object into the text compared by the tests.
        String message = String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
        click(button(dialog, "OK"));
        // Waits until the dialog has closed so the next lookup cannot find it again.
        await(() -> !dialog.isShowing());
        return message;
    }

    static void choose(File file) throws Exception {
        // window(null) finds whichever showing window holds a file chooser.
        JFileChooser chooser = find(window(null), JFileChooser.class, null);
        edt(() -> {
            chooser.setSelectedFile(file);
            // approveSelection acts as if the user had confirmed the chosen file.
            chooser.approveSelection();
        });
    }

    /** Fills a Mail or Transfer dialog's To and As and clicks its OK. */
    static void send(Window dialog, String to, String as) throws Exception {
        edt(() -> {
            ((JComboBox<?>) after(dialog, "To:")).setSelectedItem(to);
            ((JTextField) after(dialog, "As:")).setText(as);
        });
        // The fields are filled on the event thread first, so OK acts on the new values.
        click(button(dialog, "OK"));
    }

    static String viewed(String title) throws Exception {
        Window view = window(title);
        String text = find(view, JTextArea.class, null).getText();
        // Disposing the view window keeps later title searches from matching it.
        edt(view::dispose);
        return text;
    }

    /** Writes a file and types its path into the File field. */
    static String file(String name, String text) throws Exception {
        File file = new File(HOME, name);
        Files.writeString(file.toPath(), text);
        // The path is typed on the event thread, and the same path is returned for later
        // comparisons.
        edt(() -> fileField().setText(file.getPath()));
        return file.getPath();
    }

    static JTextField fileField() {
        // The first text field found depth-first in the frame is treated as the File field.
        return find(frame, JTextField.class, null);
    }

    static JComboBox<?> buffers() {
        // The first combo box in the frame is treated as the buffer list.
        return find(frame, JComboBox.class, null);
    }

    static List<String> bufferNames() {
        List<String> names = new ArrayList<>();
        // Copies the combo's items in display order, newest first.
        for (int i = 0; i < buffers().getItemCount(); i++) {
            names.add((String) buffers().getItemAt(i));
        }
        return names;
    }

    static void setClipboard(String text) {
        // A null owner means the tests get no notice when the clipboard content is replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    static String clipboard() throws Exception {
        // Reads the clipboard as plain text; fails if it holds no string.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }
}
