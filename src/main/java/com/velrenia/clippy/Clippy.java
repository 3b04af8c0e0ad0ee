/*
 * Runs a desktop tool that captures the system clipboard into named in-memory buffers and moves
 * that content to files, to an SMTP mail recipient, or to another instance listening on TCP port
 * 25479. The constructor loads SMTP settings from clippy.cfg in the home folder, starts a daemon
 * accept thread and then opens the main window. Each incoming connection gets its own importer
 * thread that reads name/content pairs and prepends them as buffers. Buffers live in two parallel
 * lists kept index-aligned by synchronized methods, because importer threads and the Swing thread
 * both change them. Menu actions pass through a short one-shot timer, and calcMenus recomputes
 * which items are enabled after every radio, list, text or settings change; exports open a modal
 * dialog for the target and then hand the network work to a background exporter thread.
 */
package com.velrenia.clippy;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownServiceException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.DataFormatException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MutableComboBoxModel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.filechooser.FileFilter;

/**
 * Application for transferring the contents of the system clipboard.
 *
 * <p>Your clipboard can be exported to one of the following targets.
 *
 * <ul>
 * <li>Another <em>Clippy</em> running on another computer at a known
 * network address.
 * <li>SMTP e-mail recipient
 * <li>Buffer entry
 * <li>File
 * </ul>
 * </p>
 *
 */
public class Clippy implements ClipboardOwner {
    /**
     * Used both by the local server socket and by exporters connecting to another instance, so
     * every instance must agree on it.
     */
    public static final int CLIPPY_PORT = 25479;
    /**
     * Keys in the SMTP properties; the same keys are read by the exporter, the options dialog and
     * calcMenus, and saved to clippy.cfg.
     */
    private static final String FROM_PROP = "from";
    private static final String SERVER_PROP = "server";
    private static final String PORT_PROP = "port";
    /**
     * Fallbacks used whenever the server or port property is absent; 25 is the standard SMTP port.
     */
    private static final String DEFAULT_SERVER = "localhost";
    private static final String DEFAULT_PORT = "25";
    private static final String CLIPPY_CFG = "clippy.cfg";
    /**
     * Short date-and-time format in the default locale, used to name buffers captured from the
     * clipboard.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    private static final String FILE_EXT = "clpy";
    /**
     * File chooser filter that shows directories, so folders stay navigable, plus any name that
     * isClippyFile accepts.
     */
    private static final FileFilter FILE_FILTER = new FileFilter() {
            public boolean accept(File f) {
                return f.isDirectory() || isClippyFile(f.getName());
            }
            public String getDescription() {
                return "Clipboard contents";
            }
        };
    
    /**
     * Set by the constructor; goAway clears it before shutting the server down, so a second call
     * to goAway skips the shutdown.
     */
    private ClippyServer itsServer = null;
    private MainFrame itsMainFrame = null;
    /**
     * Histories of targets typed into export dialogs, one for mail addresses and one for host
     * names; they outlive each dialog, so earlier targets reappear in the next one.
     */
    private DefaultComboBoxModel itsMailHistory = new DefaultComboBoxModel();
    private DefaultComboBoxModel itsExportHistory = new DefaultComboBoxModel();
    /**
     * Buffer contents, index-aligned with itsTransferNames; index 0 is always the most recently
     * added entry. Entries may be null when an imported object was neither Transferable nor
     * String.
     */
    private ArrayList itsTransferDatas = new ArrayList();
    /**
     * Display names for the buffers; this is also the model of the buffer combo box, so every
     * insert or removal updates the window and fires list events into calcMenus.
     */
    private DefaultComboBoxModel itsTransferNames = new DefaultComboBoxModel();
    /**
     * SMTP settings; each setProperty fires a property change that makes the main window recompute
     * its menus.
     */
    private LiveProperties itsSmtpProperties = new LiveProperties();
    
    /**
     * Daemon thread that accepts connections from other instances and starts one importer per
     * connection; being a daemon it does not keep the JVM alive by itself.
     */
    private class ClippyServer extends Thread {
        private ServerSocket itsServerSocket = null;
        private boolean itsLive = true; // so we can turn it off
        
        /**
         * Binding happens here, so a port already in use surfaces as an IOException in the Clippy
         * constructor, which shows it and exits before any window opens.
         */
        public ClippyServer() throws IOException {
            super("ClippyServer");
            setDaemon(true);
            itsServerSocket = new ServerSocket(CLIPPY_PORT);
        }
        
        /**
         * The loop ends only when accept throws; unbind closes the server socket to force exactly
         * that.
         */
        public void run() {
            try {
                while (itsLive) {
                    Socket aClient = itsServerSocket.accept();
                    new ClippyImporter(aClient).start(); // each client
                            // is handled by its own importer thread
                }
            } catch (Exception e) {
                // After unbind the exception from the closed socket is expected, so it is reported
                // only while the server is still meant to be running.
                if (itsLive) {
                    showException(e);
                }
            }
        }
        
        /**
         * Order matters: itsLive is cleared before the socket is closed so that run treats the
         * resulting exception as a normal shutdown instead of showing an error.
         */
        public void unbind() {
            itsLive = false;
            try {
                interrupt();
                itsServerSocket.close();
            } catch (IOException e) {
                showException(e);
            }
        }
        
    }
    
    /**
     * Reads one stream of buffers from a single connected peer, then closes the socket whether or
     * not reading succeeded.
     */
    private class ClippyImporter extends Thread {
        private Socket itsClientSocket;
        
        public ClippyImporter(Socket clientSocket) {
            super("ClippyImporter");
            itsClientSocket = clientSocket;
        }
        
        public void run() {
            InputStream anInputStream = null;
            
            try {
                anInputStream = itsClientSocket.getInputStream();
                // The peer's host name becomes the prefix of every imported buffer name, for
                // example "hostA: notes".
                getBuffersFromStream(anInputStream, itsClientSocket.getInetAddress().getHostName());
            } catch (IOException e) {
                showException(e);
            } finally {
                try {
                    itsClientSocket.close();
                } catch (IOException e) {}
            }
        }
    }
    
    /**
     * Sends one transferable either as an SMTP mail message or, serialized, to another instance;
     * the target, mode, data and name are fixed at construction.
     */
    private class ClippyExporter extends Thread {
        private String itsRemote;
        private String itsName;
        private boolean itUsesMail;
        private Transferable itsData;
        
        public ClippyExporter(String remote, boolean usesMail,
                Transferable data, String name) {
            super("ClippyExporter");
            itsRemote = remote; // either email address or host name
            itsName = name;
            itUsesMail = usesMail;
            itsData = data;
        }
        
        /**
         * Null data does nothing. On either path a success dialog follows only if no exception was
         * thrown; I/O and flavor failures are reported through showException.
         */
        public void run() {
            if (itsData != null) {
                try {
                    if (itUsesMail) {
                        // Mail needs plain text, so non-text content fails here with
                        // UnsupportedFlavorException before any connection is opened.
                        String aMessage = convertToText(itsData);
                        Socket aSocket = new Socket(
                                itsSmtpProperties.getProperty(SERVER_PROP, DEFAULT_SERVER),
                                Integer.parseInt(itsSmtpProperties.getProperty(PORT_PROP, DEFAULT_PORT)));
                        OutputStreamWriter aServerWriter = new OutputStreamWriter(aSocket.getOutputStream());
                        BufferedReader aServerReader = new BufferedReader(new InputStreamReader(aSocket.getInputStream()));
                        // The server greeting must begin with a 2xx or 3xx reply code; anything
                        // else, or a closed connection, raises UnknownServiceException carrying
                        // the greeting as its message.
                        String aHeader = aServerReader.readLine();
                        
                        if (aHeader != null && (aHeader.startsWith("2") || aHeader.startsWith("3"))) {
                            String aHost = aSocket.getLocalAddress().getHostName();
                            Calendar aNow = Calendar.getInstance();
                            TimeZone aZone = aNow.getTimeZone();
                            // Current zone offset including daylight saving, converted from
                            // milliseconds to minutes.
                            int anOffset = aZone.getOffset(aNow.getTimeInMillis()) / 60000;
                            // Turns minutes into the signed HHMM digits of a mail Date header:
                            // +330 gives 5*100+30 = 530, printed "+0530"; -330 gives -500-30 =
                            // -530, printed "-0530"; zero prints "+0000".
                            anOffset = anOffset / 60 * 100 + anOffset % 60;
                            // US locale keeps day and month names in English, as mail date headers
                            // expect, whatever the default locale is.
                            String aTime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US).format(aNow.getTime())
                                    + new DecimalFormat("+0000;-0000").format(anOffset);
                            String aFrom = itsSmtpProperties.getProperty(FROM_PROP);
                            
                            // Each command waits for one reply line and throws on anything but 2xx
                            // or 3xx, so a rejection stops the remaining commands from being sent.
                            smtpCommand("HELO " + aHost + "\r\n", aServerWriter, aServerReader);
                            smtpCommand("MAIL FROM:" + aFrom + "\r\n", aServerWriter, aServerReader);
                            smtpCommand("RCPT TO:" + itsRemote + "\r\n", aServerWriter, aServerReader);
                            smtpCommand("DATA\r\n", aServerWriter, aServerReader);
                            
                            StringBuffer aData = new StringBuffer();
                            
                            aData.append("From: " + aFrom + "\r\n");
                            aData.append("Date: " + aTime + "\r\n");
                            aData.append("To: " + itsRemote + "\r\n");
                            // The subject always names the local host and appends the export name
                            // only when one was entered.
                            aData.append("Subject: Clippy from " + aHost);
                            
                            if (itsName.length() > 0) {
                                aData.append(": " + itsName);
                            }
                            
                            aData.append("\r\n\r\n");
                            
                            // aMessage is reused as the per-line variable while the body is
                            // rebuilt line by line.
                            BufferedReader aMessageReader = new BufferedReader(new StringReader(aMessage));
                            
                            while ((aMessage = aMessageReader.readLine()) != null) {
                                // Dot-stuffing: a body line starting with "." gets an extra dot so
                                // the server cannot mistake it for the end of the message, e.g.
                                // ".end" is sent as "..end".
                                if (aMessage.startsWith(".")) {
                                    aData.append('.');
                                }
                                
                                // readLine strips whatever terminator each line had, so every line
                                // is re-terminated with CRLF as SMTP requires.
                                aData.append(aMessage + "\r\n");
                            }
                            
                            // The lone dot ends the DATA section; headers, body and terminator go
                            // out in one write, after which a single reply is read.
                            aData.append("\r\n.\r\n");
                            smtpCommand(aData.toString(), aServerWriter, aServerReader);
                            smtpCommand("QUIT\r\n", aServerWriter, aServerReader);
                            aSocket.close();
                        } else {
                            throw new UnknownServiceException(aHeader);
                        }
                    } else {
                        // Peer path: one name/content pair is written, and closing the stream
                        // makes the receiving importer hit end of stream, which ends its read
                        // loop.
                        Socket aSocket = new Socket(itsRemote, CLIPPY_PORT);
                        ObjectOutputStream anObjectStream = new ObjectOutputStream(aSocket.getOutputStream());

                        putContentToStream(anObjectStream, itsData, itsName);
                        anObjectStream.close();
                        aSocket.close();
                    }

                    // The target shown is the final one, including any mail domain added by the
                    // export dialog.
                    JOptionPane.showMessageDialog(itsMainFrame, "Exported to " + itsRemote,
                            "Export Success", JOptionPane.INFORMATION_MESSAGE);
                } catch (IOException e) {
                    showException(e);
                } catch (UnsupportedFlavorException e) {
                    showException(e);
                }
            }
        }
        
        /**
         * Writes one command, flushes so the server sees it immediately, then reads exactly one
         * reply line and checks its first digit.
         */
        public void smtpCommand(String command, OutputStreamWriter serverWriter, BufferedReader serverReader) throws IOException {
            serverWriter.write(command);
            serverWriter.flush();

            String aResponse = serverReader.readLine();

            // A null reply means the server closed the connection; by precedence the test reads
            // "null, or neither 2 nor 3".
            if (aResponse == null || !aResponse.startsWith("2") && !aResponse.startsWith("3")) {
                throw new UnknownServiceException(aResponse);
            }
        }
    }
    
    /**
     * Main window: three radio buttons choose the source (clipboard, selected buffer, or named
     * file) and the second menu swaps between a Clipboard menu and a Buffer/File menu to act on
     * that source.
     */
    private class MainFrame extends JFrame
            implements ItemListener, ListDataListener, PropertyChangeListener,
            ActionListener, DocumentListener {
        private JRadioButton itsClipboardRadio = new JRadioButton("Current clipboard",
                true);
        private JRadioButton itsBufferRadio = new JRadioButton("Buffer:", true);
        private JComboBox itsBufferChoice = new JComboBox(itsTransferNames);
        private JRadioButton itsFileRadio = new JRadioButton("File:", false);
        private JTextField itsFileName = new JTextField();
        private JButton itsFileBrowser = new JButton("Browse...");
        private JMenuItem itsLoadMenu = new JMenuItem("Load Buffers...");
        private JMenuItem itsSaveMenu = new JMenuItem("Save Buffers...");
        private JMenuItem itsOptionsMenu = new JMenuItem("Options...");
        private JMenuItem itsExitMenu = new JMenuItem("Exit");
        private JMenu itsClipboardMenu = new JMenu("Clipboard");
        private JMenuItem itsViewClipboardMenu = new JMenuItem("View");
        private JMenuItem itsExportClipboardToBufferMenu = new JMenuItem("Copy to Buffer");
        private JMenuItem itsExportClipboardToFileMenu = new JMenuItem("Copy to File...");
        private JMenuItem itsExportClipboardToMailMenu = new JMenuItem("Send to E-mail...");
        private JMenuItem itsExportClipboardToSocketMenu = new JMenuItem("Send to Another Clippy...");
        /**
         * calcMenus relabels this menu "Buffer" or "File" depending on which radio is selected,
         * because its items then act on a buffer or on the named file.
         */
        private JMenu itsBufferMenu = new JMenu("Buffer");
        private JMenuItem itsViewBufferMenu = new JMenuItem("View");
        private JMenuItem itsImportMenu = new JMenuItem("Copy to Clipboard");
        private JMenuItem itsExportBufferToMailMenu = new JMenuItem("Send to E-mail...");
        private JMenuItem itsExportBufferToSocketMenu = new JMenuItem("Send to Another Clippy...");
        private JMenuItem itsDeleteMenu = new JMenuItem("Delete");
        
        public MainFrame() {
            super("Clippy");
            getContentPane().setLayout(new GridBagLayout());
                    
            GridBagConstraints aConstraints = new GridBagConstraints();

            // Layout rows: clipboard radio alone; buffer radio with the buffer combo; file radio
            // with the file field and browse button. REMAINDER ends each row, and only the growing
            // components get horizontal weight.
            aConstraints.insets = new Insets(12, 12, 0, 12);
            aConstraints.anchor = GridBagConstraints.CENTER;
            aConstraints.fill = GridBagConstraints.HORIZONTAL;
            aConstraints.gridx = GridBagConstraints.RELATIVE;

            ButtonGroup aChoiceGroup = new ButtonGroup();

            // When a selected button joins a group that already has a selection it is deselected,
            // so although two radios start selected the window opens with the clipboard source
            // chosen.
            aChoiceGroup.add(itsClipboardRadio);
            aChoiceGroup.add(itsBufferRadio);
            aChoiceGroup.add(itsFileRadio);
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aConstraints.weightx = 1.0;
            getContentPane().add(itsClipboardRadio, aConstraints);
            aConstraints.gridwidth = 1;
            aConstraints.weightx = 0.0;
            getContentPane().add(itsBufferRadio, aConstraints);
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aConstraints.weightx = 1.0;
            getContentPane().add(itsBufferChoice, aConstraints);
            // The final row also gets a bottom inset so the window has a margin under it.
            aConstraints.insets = new Insets(12, 12, 12, 12);
            aConstraints.gridwidth = 1;
            aConstraints.weightx = 0.0;
            getContentPane().add(itsFileRadio, aConstraints);
            aConstraints.weightx = 1.0;
            getContentPane().add(itsFileName, aConstraints);
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aConstraints.weightx = 0.0;
            itsFileBrowser.addActionListener(this);
            getContentPane().add(itsFileBrowser, aConstraints);

            // Only the application menu is added to the bar here; calcMenus appends either the
            // Clipboard or the Buffer menu as the second menu.
            JMenu anAppMenu = new JMenu("Clippy");

            anAppMenu.setMnemonic('y');
            itsLoadMenu.setMnemonic('L');
            itsLoadMenu.addActionListener(this);
            anAppMenu.add(itsLoadMenu);
            itsSaveMenu.setMnemonic('S');
            itsSaveMenu.addActionListener(this);
            anAppMenu.add(itsSaveMenu);
            anAppMenu.addSeparator();
            itsOptionsMenu.setMnemonic('O');
            itsOptionsMenu.addActionListener(this);
            anAppMenu.add(itsOptionsMenu);
            anAppMenu.addSeparator();
            itsExitMenu.setMnemonic('x');
            itsExitMenu.addActionListener(this);
            anAppMenu.add(itsExitMenu);
            
            itsClipboardMenu = new JMenu("Clipboard");
            itsClipboardMenu.setMnemonic('C');
            itsViewClipboardMenu.setMnemonic('V');
            itsViewClipboardMenu.addActionListener(this);
            itsClipboardMenu.add(itsViewClipboardMenu);
            itsClipboardMenu.addSeparator();
            itsExportClipboardToBufferMenu.setMnemonic('B');
            itsExportClipboardToBufferMenu.addActionListener(this);
            itsClipboardMenu.add(itsExportClipboardToBufferMenu);
            itsExportClipboardToFileMenu.setMnemonic('F');
            itsExportClipboardToFileMenu.addActionListener(this);
            itsClipboardMenu.add(itsExportClipboardToFileMenu);
            itsExportClipboardToMailMenu.setMnemonic('M');
            itsExportClipboardToMailMenu.addActionListener(this);
            itsClipboardMenu.add(itsExportClipboardToMailMenu);
            itsExportClipboardToSocketMenu.setMnemonic('A');
            itsExportClipboardToSocketMenu.addActionListener(this);
            itsClipboardMenu.add(itsExportClipboardToSocketMenu);
            
            itsViewBufferMenu.setMnemonic('V');
            itsViewBufferMenu.addActionListener(this);
            itsBufferMenu.add(itsViewBufferMenu);
            itsBufferMenu.addSeparator();
            itsImportMenu.setMnemonic('C');
            itsImportMenu.addActionListener(this);
            itsBufferMenu.add(itsImportMenu);
            itsExportBufferToMailMenu.setMnemonic('M');
            itsExportBufferToMailMenu.addActionListener(this);
            itsBufferMenu.add(itsExportBufferToMailMenu);
            itsExportBufferToSocketMenu.setMnemonic('A');
            itsExportBufferToSocketMenu.addActionListener(this);
            itsBufferMenu.add(itsExportBufferToSocketMenu);
            itsBufferMenu.addSeparator();
            itsDeleteMenu.setMnemonic('D');
            itsDeleteMenu.addActionListener(this);
            itsBufferMenu.add(itsDeleteMenu);

            JMenuBar anAppMenuBar = new JMenuBar();

            anAppMenuBar.add(anAppMenu);
            setJMenuBar(anAppMenuBar);
            // Every listener registered here ends in calcMenus; dispose removes each of them
            // again.
            itsClipboardRadio.addItemListener(this);
            itsBufferRadio.addItemListener(this);
            itsFileRadio.addItemListener(this);
            itsBufferChoice.addItemListener(this);
            itsFileName.getDocument().addDocumentListener(this);
            itsTransferNames.addListDataListener(this);
            itsSmtpProperties.addPropertyChangeListener(this);
            
            // Closing the window runs the overridden dispose, which exits the program; activation
            // recomputes menus because the clipboard may have changed while another window had
            // focus.
            addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent event) {
                        dispose();
                    }
                    
                    public void windowActivated(WindowEvent event) {
                        calcMenus();
                    }
                });
            
            // Menus are computed before pack so the second menu exists when the window size is
            // calculated; the width is then padded by 120 pixels.
            calcMenus();
            pack();
            setSize(getSize().width + 120, getSize().height);
            setVisible(true);
        }
        
        /**
         * All listener callbacks below simply recompute menu and field states.
         */
        public void itemStateChanged(ItemEvent event) {
            calcMenus();
        }
        
        public void intervalRemoved(ListDataEvent event) {
            calcMenus();
        }
        
        public void intervalAdded(ListDataEvent event) {
            calcMenus();
        }
        
        public void contentsChanged(ListDataEvent event) {
            calcMenus();
        }
        
        public void propertyChange(PropertyChangeEvent event) {
            calcMenus();
        }
        
        public void removeUpdate(DocumentEvent event) {
            calcMenus();
        }
        
        public void insertUpdate(DocumentEvent event) {
            calcMenus();
        }
        
        public void changedUpdate(DocumentEvent event) {
            calcMenus();
        }
        
        /**
         * Recomputes enabled states from the current source radio, the buffer selection, the file
         * field and the From setting; it is called after nearly every change, so it must stay
         * cheap and side-effect free apart from the selection fix-up.
         */
        public void calcMenus() {
            int anItemCount = itsBufferChoice.getItemCount();
            int aSelectedIndex = itsBufferChoice.getSelectedIndex();
            
            // When buffers exist but none is selected, such as right after the first one arrives,
            // index 0 is selected; setSelectedIndex fires an item event that re-enters calcMenus,
            // which then finds a selection.
            if (anItemCount > 0 && aSelectedIndex < 0) {
                aSelectedIndex = 0;
                itsBufferChoice.setSelectedIndex(aSelectedIndex);
            }
            
            // Mail needs a From value containing '@'; with no setting the empty default gives
            // false.
            boolean aValidMail = itsSmtpProperties.getProperty(FROM_PROP, "").indexOf('@') >= 0;
            
            itsExportClipboardToMailMenu.setEnabled(aValidMail);

            JMenuBar anAppMenuBar = getJMenuBar();

            if (itsClipboardRadio.isSelected()) { // remove buffer menu, add clipboard menu?
                // The menus are swapped only when the wanted one is not already on the bar, so
                // repeated calls do not keep removing and re-adding it.
                if (itsClipboardMenu.getParent() != anAppMenuBar) {
                    anAppMenuBar.remove(itsBufferMenu);
                    anAppMenuBar.add(itsClipboardMenu);
                    anAppMenuBar.repaint();
                }
                
                itsFileName.setEnabled(false);
                itsFileBrowser.setEnabled(false);
                
                boolean hasClipboard = false;
                boolean isSerializable = false;
                boolean hasText = false;
                
                // Probes the clipboard: any exception leaves the remaining flags false.
                // hasClipboard needs non-null contents, and hasText needs a successful conversion
                // to a string.
                try {
                    Transferable aTransferable = getClipboardContents();
                    hasClipboard = true;
                    isSerializable = aTransferable instanceof Serializable;
                    convertToText(aTransferable);
                    hasText = true;
                } catch (Exception e) {}
                
                itsViewClipboardMenu.setEnabled(hasText);
                itsExportClipboardToBufferMenu.setEnabled(hasClipboard);
                itsExportClipboardToFileMenu.setEnabled(hasText);
                itsExportClipboardToMailMenu.setEnabled(aValidMail && hasText);
                // Sending to a peer writes either the serialized object or its text, so either
                // capability is enough.
                itsExportClipboardToSocketMenu.setEnabled(isSerializable || hasText);
            } else { // remove clipboard menu, add buffer menu?
                if (itsBufferMenu.getParent() != anAppMenuBar) {
                    anAppMenuBar.remove(itsClipboardMenu);
                    anAppMenuBar.add(itsBufferMenu);
                    anAppMenuBar.repaint();
                }
                
                if (itsBufferRadio.isSelected()) {
                    itsBufferMenu.setText("Buffer");
                    itsBufferMenu.setMnemonic('B');
                    itsBufferChoice.setEnabled(true);
                    itsFileName.setEnabled(false);
                    itsFileBrowser.setEnabled(false);
                    
                    // The fix-up above ensures this is true whenever the combo has any item.
                    boolean aHasSelection = aSelectedIndex >= 0;
                    
                    // Saving writes all buffers but is only offered in buffer mode with entries;
                    // file mode disables it, and clipboard mode leaves its last state unchanged.
                    itsSaveMenu.setEnabled(aHasSelection && anItemCount > 0);
                    itsViewBufferMenu.setEnabled(aHasSelection);
                    itsExportBufferToMailMenu.setEnabled(aValidMail && aHasSelection);
                    itsExportBufferToSocketMenu.setEnabled(aHasSelection);
                    itsImportMenu.setEnabled(aHasSelection);
                    itsDeleteMenu.setEnabled(aHasSelection);
                } else {
                    itsBufferMenu.setText("File");
                    itsBufferMenu.setMnemonic('F');
                    itsBufferChoice.setEnabled(false);
                    itsFileName.setEnabled(true);
                    itsFileBrowser.setEnabled(true);
                    
                    String aFileName = itsFileName.getText();
                    // An empty path is treated as missing without touching the file system.
                    boolean aExistsFile = aFileName.length() > 0 && new File(aFileName).exists();
                    
                    itsSaveMenu.setEnabled(false);
                    itsViewBufferMenu.setEnabled(aExistsFile);
                    itsExportBufferToMailMenu.setEnabled(aValidMail && aExistsFile);
                    itsExportBufferToSocketMenu.setEnabled(aExistsFile);
                    itsImportMenu.setEnabled(aExistsFile);
                    itsDeleteMenu.setEnabled(aExistsFile);
                }
            }
        }
        
        /**
         * Menu items are deferred through a timer; the timer and the browse button land in the
         * dispatch chain below, which compares sources by identity.
         */
        public void actionPerformed(ActionEvent event) {
            Object aSource = event.getSource();
            
            if (aSource instanceof JMenuItem) { // force a delay so the
                    // menu can close before doing the action
                DelayActionTimer aTimer = new DelayActionTimer(event, this);
                aTimer.start();
            } else { // handle the post-timer action or a button
                // The timer fires with itself as the source, so the original menu item is
                // recovered from the stored event.
                if (aSource instanceof DelayActionTimer) {
                    aSource = ((DelayActionTimer)aSource).getEvent().getSource();
                }
                
                // Button clicks arrive directly, without a timer.
                if (aSource == itsFileBrowser) {
                    JFileChooser aFileLoader = new JFileChooser();
                    
                    if (aFileLoader.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                        try {
                            // Setting the text fires document events, which recompute the File
                            // menu against the chosen path.
                            itsFileName.setText(aFileLoader.getSelectedFile().getCanonicalPath());
                        } catch (IOException e) {
                            showException(e);
                        }
                    }
                } else if (aSource == itsOptionsMenu) {
                    new OptionsDialog(this);
                } else if (aSource == itsLoadMenu) {
                    getBuffersFromFile();
                } else if (aSource == itsSaveMenu) {
                    putBuffersToFile();
                } else if (aSource == itsExitMenu) {
                    dispose();
                } else if (aSource == itsViewClipboardMenu) {
                    viewCurrentClipboard();
                } else if (aSource == itsViewBufferMenu) {
                    if (itsBufferRadio.isSelected()) {
                        int aSelectedIndex = itsBufferChoice.getSelectedIndex();
                        
                        if (aSelectedIndex >= 0) {
                            viewBuffer(aSelectedIndex);
                        }
                    } else {
                        viewFile(itsFileName.getText());
                    }
                } else if (aSource == itsExportClipboardToBufferMenu) {
                    try {
                        // Names the new buffer "Clipboard at: " followed by the current short date
                        // and time; it is inserted at index 0.
                        putContentToBuffer(getClipboardContents(), "Clipboard at",
                                DATE_FORMAT.format(new Date()));
                    } catch (DataFormatException e) {
                        showException(e);
                    }
                } else if (aSource == itsExportClipboardToFileMenu) {
                    // Writes the clipboard text with FileWriter, so the default charset is used
                    // and an existing file is overwritten.
                    JFileChooser aFileSaver = new JFileChooser();
                    
                    if (aFileSaver.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        try {
                            File aFile = aFileSaver.getSelectedFile();
                            String aText = convertToText(getClipboardContents());
                            FileWriter aFileWriter = new FileWriter(aFile);
                            
                            aFileWriter.write(aText);
                            aFileWriter.close();
                            // Pointing the file field at the written file lets the File menu act
                            // on it straight away.
                            itsFileName.setText(aFile.getCanonicalPath());
                        } catch (Exception e) {
                            showException(e);
                        }
                    }
                } else if (aSource == itsExportClipboardToMailMenu) {
                    exportCurrentClipboard(true);
                } else if (aSource == itsExportBufferToMailMenu) {
                    if (itsBufferRadio.isSelected()) {
                        exportSelectedBuffer(true);
                    } else {
                        exportFile(itsFileName.getText(), true);
                    }
                } else if (aSource == itsExportClipboardToSocketMenu) {
                    exportCurrentClipboard(false);
                } else if (aSource == itsExportBufferToSocketMenu) {
                    if (itsBufferRadio.isSelected()) {
                        exportSelectedBuffer(false);
                    } else {
                        exportFile(itsFileName.getText(), false);
                    }
                } else if (aSource == itsImportMenu) {
                    if (itsBufferRadio.isSelected()) {
                        int aSelectedIndex = itsBufferChoice.getSelectedIndex();
                        
                        if (aSelectedIndex >= 0) {
                            copyBufferToClipboard(aSelectedIndex);
                        }
                    } else {
                        copyFileToClipboard(itsFileName.getText());
                    }
                } else if (aSource == itsDeleteMenu) {
                    if (itsBufferRadio.isSelected()) {
                        int aSelectedIndex = itsBufferChoice.getSelectedIndex();
                        
                        if (aSelectedIndex >= 0) {
                            forgetBuffer(aSelectedIndex);
                        }
                    } else {
                        String aFileName = itsFileName.getText();
                        
                        // File.delete reports failure by returning false rather than throwing, so
                        // the failure is turned into an error dialog here.
                        if (! new File(aFileName).delete()) {
                            showException(new Exception("Could not delete " + aFileName + "."));
                        }
                    }
                }
            }
        }
        
        /**
         * Does nothing when no buffer is selected.
         */
        public void exportSelectedBuffer(boolean usesMail) {
            int aSelectedIndex = itsBufferChoice.getSelectedIndex();

            if (aSelectedIndex >= 0) {
                exportBuffer(aSelectedIndex, usesMail);
            }
        }
        
        /**
         * Listeners are detached first, then the window is released, then goAway stops the server
         * and exits the JVM, so both the Exit menu and closing the window end the program.
         */
        public void dispose() {
            itsClipboardRadio.removeItemListener(this);
            itsBufferRadio.removeItemListener(this);
            itsFileRadio.removeItemListener(this);
            itsBufferChoice.removeItemListener(this);
            itsFileName.getDocument().removeDocumentListener(this);
            itsTransferNames.removeListDataListener(this);
            itsSmtpProperties.removePropertyChangeListener(this);
            super.dispose();
            goAway();
        }
    }
    
    /**
     * Modal dialog for the From address, SMTP server and port; the constructor blocks in
     * setVisible until the dialog closes.
     */
    private class OptionsDialog extends JDialog
            implements ActionListener {
        private JTextField itsFromAddress = new JTextField(32);
        private JTextField itsSmtpServer = new JTextField(32);
        private JTextField itsSmtpPort = new JTextField(32);
        private JButton itsOkButton = new JButton("OK");
        private JButton itsCancelButton = new JButton("Cancel");
        
        public OptionsDialog(JFrame parent) {
            super(parent, "Mail Options", true);
            
            Container aDialogContent = getContentPane();
            
            aDialogContent.setLayout(new GridBagLayout());

            GridBagConstraints aConstraints = new GridBagConstraints();

            aConstraints.insets = new Insets(12, 12, 0, 12);
            aConstraints.anchor = GridBagConstraints.NORTH;
            aConstraints.fill = GridBagConstraints.HORIZONTAL;
            aConstraints.gridx = GridBagConstraints.RELATIVE;
            aConstraints.gridwidth = 1;
            aConstraints.weightx = 0.0;
            aConstraints.weighty = 0.0;
            aDialogContent.add(new Label("From:"), aConstraints);
            aConstraints.weightx = 1.0;
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aDialogContent.add(itsFromAddress, aConstraints);
            aConstraints.gridwidth = 1;
            aConstraints.weightx = 0.0;
            aDialogContent.add(new Label("SMTP Server:"), aConstraints);
            aConstraints.weightx = 1.0;
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aDialogContent.add(itsSmtpServer, aConstraints);
            aConstraints.gridwidth = 1;
            aConstraints.weightx = 0.0;
            // The last field row takes the extra vertical space so the button row stays at the
            // bottom.
            aConstraints.weighty = 1.0;
            aDialogContent.add(new Label("SMTP Port:"), aConstraints);
            aConstraints.weightx = 1.0;
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aDialogContent.add(itsSmtpPort, aConstraints);
            
            Box aButtonBox = Box.createHorizontalBox();

            aButtonBox.add(Box.createHorizontalGlue());
            aButtonBox.add(itsOkButton);
            aButtonBox.add(Box.createHorizontalGlue());
            aButtonBox.add(itsCancelButton);
            aButtonBox.add(Box.createHorizontalGlue());
            aConstraints.insets = new Insets(12, 12, 12, 12);
            aDialogContent.add(aButtonBox, aConstraints);
            
            // Only the From and port fields get this listener, because the server field does not
            // affect whether OK is allowed.
            DocumentListener aDocumentListener = new DocumentListener() {
                    public void removeUpdate(DocumentEvent event) {
                        calcOkButton();
                    }
                    
                    public void insertUpdate(DocumentEvent event) {
                        calcOkButton();
                    }
                    
                    public void changedUpdate(DocumentEvent event) {
                        calcOkButton();
                    }
                };
                
            // Fields are filled before the listener is attached, and calcOkButton then sets the
            // initial OK state once.
            itsFromAddress.setText(itsSmtpProperties.getProperty(FROM_PROP, ""));
            itsSmtpServer.setText(itsSmtpProperties.getProperty(SERVER_PROP, DEFAULT_SERVER));
            itsSmtpPort.setText(itsSmtpProperties.getProperty(PORT_PROP, DEFAULT_PORT));
            itsFromAddress.getDocument().addDocumentListener(aDocumentListener);
            itsSmtpPort.getDocument().addDocumentListener(aDocumentListener);
            itsOkButton.addActionListener(this);
            itsCancelButton.addActionListener(this);
            calcOkButton();
            pack();
            setVisible(true);
        }
        
        public void calcOkButton() {
            boolean aValidAddress = true;
            String anEmailAddress = itsFromAddress.getText();
            int anAtSymbol = anEmailAddress.indexOf('@');
            
            if (anEmailAddress.length() < 3 || anAtSymbol <= 0 ||
                    anAtSymbol == anEmailAddress.length() - 1) {
                aValidAddress = false;
            }
            
            String aPortAddress = itsSmtpPort.getText();
            
            // An empty port is allowed here; actionPerformed substitutes the default port on OK.
            if (aPortAddress.length() > 0) {
                try {
                    int aPort = Integer.parseInt(aPortAddress);
                    
                    if (aPort < 0 || aPort > 65535) {
                        aValidAddress = false;
                    }
                } catch (NumberFormatException e) {
                    aValidAddress = false;
                }
            }
            
            itsOkButton.setEnabled(aValidAddress);
        }
        
        /**
         * OK stores each setting, where every setProperty also triggers calcMenus in the main
         * window, then writes the file; Cancel only closes. Save failures are printed, not shown.
         */
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == itsOkButton) {
                String anEmailAddress = itsFromAddress.getText();
                int anAtSymbol = anEmailAddress.indexOf('@');
                
                // OK is only enabled for a valid address, so anAtSymbol is at least 1 here.
                itsSmtpProperties.setProperty(FROM_PROP, anEmailAddress);

                String aSmtpServer = itsSmtpServer.getText();

                if (aSmtpServer.length() == 0) {
                    aSmtpServer = anEmailAddress.substring(anAtSymbol + 1);
                }

                itsSmtpProperties.setProperty(SERVER_PROP, aSmtpServer);

                String aSmtpPort = itsSmtpPort.getText();

                if (aSmtpPort.length() == 0) {
                    aSmtpPort = DEFAULT_PORT;
                }

                itsSmtpProperties.setProperty(PORT_PROP, aSmtpPort);

                // The same home-folder file that loadConfig reads at startup.
                File aHomeFolder = new File(System.getProperty("user.home"));
                File aPropertyFile = new File(aHomeFolder, CLIPPY_CFG);
                
                try {
                    OutputStream anOutputStream = new FileOutputStream(aPropertyFile);
                    
                    // Writes every property, not only the three edited here, under a comment
                    // header.
                    itsSmtpProperties.store(anOutputStream, "Clippy settings");
                    anOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            dispose();
        }
    }
    
    /**
     * Modal dialog asking for a target and an optional export name; its editable combo uses the
     * shared mail or host history, so earlier targets can be picked again.
     */
    private class ExportDialog extends JDialog
            implements ActionListener {
        private boolean itUsesMail;
        private Transferable itsData;
        private JComboBox itsTarget;
        private JTextField itsTargetName = new JTextField(32);
        private JButton itsOkButton = new JButton("OK");
        private JButton itsCancelButton = new JButton("Cancel");
        
        public ExportDialog(JFrame parent, boolean usesMail, Transferable data,
                String name) {
            // The title combines the mode and the source name, e.g. "Mail Clipboard".
            super(parent, (usesMail ? "Mail " : "Transfer ") + name, true);
            
            itUsesMail = usesMail;
            itsTarget = new JComboBox(usesMail ? itsMailHistory : itsExportHistory);
            itsData = data;
            itsTarget.setEditable(true);
            
            Container aDialogContent = getContentPane();

            aDialogContent.setLayout(new GridBagLayout());

            GridBagConstraints aConstraints = new GridBagConstraints();

            aConstraints.insets = new Insets(12, 12, 0, 12);
            aConstraints.anchor = GridBagConstraints.NORTH;
            aConstraints.fill = GridBagConstraints.HORIZONTAL;
            aConstraints.gridx = GridBagConstraints.RELATIVE;
            aConstraints.gridwidth = 1;
            aConstraints.weightx = 0.0;
            aDialogContent.add(new Label("To:"), aConstraints);
            aConstraints.weightx = 1.0;
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aDialogContent.add(itsTarget, aConstraints);
            aConstraints.gridwidth = 1;
            aConstraints.weightx = 0.0;
            aConstraints.weighty = 1.0;
            aDialogContent.add(new Label("As:"), aConstraints);
            aConstraints.gridwidth = GridBagConstraints.REMAINDER;
            aConstraints.weightx = 1.0;
            aDialogContent.add(itsTargetName, aConstraints);
            
            Box aButtonBox = Box.createHorizontalBox();

            aButtonBox.add(Box.createHorizontalGlue());
            aButtonBox.add(itsOkButton);
            aButtonBox.add(Box.createHorizontalGlue());
            aButtonBox.add(itsCancelButton);
            aButtonBox.add(Box.createHorizontalGlue());
            aConstraints.insets = new Insets(12, 12, 12, 12);
            aDialogContent.add(aButtonBox, aConstraints);
            itsOkButton.addActionListener(this);
            itsCancelButton.addActionListener(this);
            pack();
            setVisible(true);
        }
        
        /**
         * OK validates the target, may complete a mail address, moves it to the top of the history
         * and starts the exporter; Cancel, or OK with a valid target, closes the dialog.
         */
        public void actionPerformed(ActionEvent event) {
            if (event.getSource() == itsOkButton) {
                String aTarget = (String)itsTarget.getSelectedItem();

                // Returning here keeps the dialog open so the user can enter a target.
                if (aTarget == null || aTarget.length() == 0) {
                    JOptionPane.showMessageDialog(this, "Please specify target",
                            "Export error", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                if (itUsesMail) {
                    if (aTarget.indexOf('@') < 0) {
                        String aFromAddress = itsSmtpProperties.getProperty(FROM_PROP);

                        if (aFromAddress != null) {
                            int anAtSymbol = aFromAddress.indexOf('@');

                            if (anAtSymbol >= 0) {
                                aTarget += aFromAddress.substring(anAtSymbol);
                            }
                        }
                    }
                }

                // shift the target recipient to the top of the list
                MutableComboBoxModel aModel = (MutableComboBoxModel)itsTarget.getModel();

                // Removes earlier copies of the target, ignoring case, scanning downward so each
                // removal cannot shift entries that are still to be checked.
                for (int anIndex = aModel.getSize(); anIndex >= 0; --anIndex) {
                    if (aTarget.equalsIgnoreCase((String)aModel.getElementAt(anIndex))) {
                        aModel.removeElementAt(anIndex);
                    }
                }

                // The exporter runs on its own thread, so the dialog closes without waiting for
                // the network.
                aModel.insertElementAt(aTarget, 0);
                (new ClippyExporter(aTarget, itUsesMail,
                        itsData, itsTargetName.getText())).start();
            }
            
            dispose();
        }
    }
    
    /**
     * Order matters: look and feel before any component, settings before the window so its first
     * menu state reflects them, and the server before the window so a bind failure exits early.
     */
    public Clippy() {
        try { // use the system look and feel if possible
            // The platform look and feel is optional; failure keeps the Swing default.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception e) {
            // nevermind, use the default
        }
        
        try {
            // A missing file is already handled inside loadConfig; other read errors are ignored
            // here and the defaults apply.
            loadConfig();
        } catch (IOException e) { // never mind
        }
        
        try {
            // If the port is in use or the window fails, the error is shown and goAway ends the
            // program.
            itsServer = new ClippyServer();
            itsServer.start();
            itsMainFrame = new MainFrame();
        } catch (Exception e) {
            showException(e);
            goAway();
        }
    }
    
    /**
     * Stops the server thread if one is running and then always exits the JVM with status 0.
     */
    public void goAway() { // shutdown server and quit
        if (itsServer != null) {
            ClippyServer aServer = itsServer;
            
            // The field is cleared before unbinding so any later call skips the shutdown.
            itsServer = null;
            aServer.unbind();
            
            try {
                // Waits for the accept loop to notice the closed socket and finish.
                aServer.join();
            } catch (InterruptedException e) {} // we're out of here anyway
        }
        
        System.exit(0);
    }
    
    
    /**
     * Returns the contents of the local clipboard.
     *
     * @return the transferable data from the clipboard
     * @throws DataFormatException if empty or nontransferable
     */
    public Transferable getClipboardContents() throws DataFormatException {
        // Passes this as the requestor. A null result becomes a DataFormatException, so callers
        // handle a single checked failure.
        Transferable aData = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
        
        if (aData == null) {
            throw new DataFormatException("Cannot read clipboard.");
        }
        
        return aData;
    }
    
    /**
     * Converts transferable data to text and displays in a window.
     *
     * @param newData the data to display and convert
     * @param name the name of the data
     * @throws UnsupportedFlavorException if not Unicode
     * @throws IOException if an I/O exception occurs
     */
    public void viewContent(Transferable newData, String name)
            throws UnsupportedFlavorException, IOException {
        // Conversion errors propagate before any window is created.
        String aText = convertToText(newData);
        
        viewText(aText, name);
    }
    
    /**
     * Converts a file to text and displays in a window.
     *
     * @param name the name of the file to display and convert
     */
    public void viewFile(String name)  {
        try {
            // The file's own name becomes the window title.
            String aText = readFileIntoString(name);
            
            viewText(aText, name);
        } catch (IOException e) {
            showException(e);
        }
    }
    
    /**
     * Displays specified text in a window.
     *
     * @param text the text to display
     * @param title the title for window
     */
    public void viewText(String text, String title) {
        // Null text shows nothing; each call opens a new frame, and since JFrame hides on close by
        // default, closing it only hides that frame.
        if (text != null) {
            JFrame aFrame = new JFrame(title);
            
            aFrame.getContentPane().add(new JScrollPane(new JTextArea(text)));
            aFrame.setSize(new Dimension(300, 200));
            aFrame.setVisible(true);
        }
    }
    
    /**
     * Converts the specified transferable data to plain text.
     *
     * @param newData the transferable data
     * @return the text of the transferable data
     * @throws UnsupportedFlavorException if not Unicode
     * @throws IOException if an I/O exception occurs
     */
    public String convertToText(Transferable newData)
            throws IOException, UnsupportedFlavorException {
        // Only the string flavor is accepted; anything else throws UnsupportedFlavorException,
        // which calcMenus uses as its test for text.
        return (String)newData.getTransferData(DataFlavor.stringFlavor);
    }
    
    /**
     * Converts the current clipboard contents to text and displays it.
     *
     */
    public void viewCurrentClipboard() {
        try {
            viewContent(getClipboardContents(), "Clipboard");
        } catch (Exception e) {
            showException(e);
        }
    }
    
    /**
     * Converts a buffer to text and displays it.
     *
     * @param index the 0-based index of a buffer entry to view
     * @throws IndexOutOfBoundsException if the buffer is illegal
     */
    public synchronized void viewBuffer(int index) {
        // An invalid index throws IndexOutOfBoundsException; synchronization keeps the content and
        // its name from different entries apart while importers add buffers.
        Transferable aTransferData = (Transferable)itsTransferDatas.get(index);
        
        if (aTransferData != null) {
            try {
                // Failures, including non-text content, are shown rather than thrown.
                viewContent(aTransferData, (String)itsTransferNames.getElementAt(index));
            } catch (Exception e) {
                showException(e);
            }
        }
    }
    
    /**
     * Transfers the clipboard to either mail or socket exporter.
     *
     * @param usesMail <code>true</code> if mail is used
     */
    public void exportCurrentClipboard(boolean usesMail) {
        try {
            // An unreadable clipboard is reported and no dialog opens.
            new ExportDialog(itsMainFrame, usesMail,
                    getClipboardContents(), "Clipboard");
        } catch (DataFormatException e) {
            showException(e);
        }
    }
    
    /**
     * Transfers the content of a buffer to either mail or socket exporter.
     *
     * @param index the 0-based buffer index
     * @param usesMail <code>true</code> if mail is used
     * @throws IndexOutOfBoundsException if buffer is invalid
     */
    public synchronized void exportBuffer(int index, boolean usesMail) {
        // Null entries are skipped; the name at the same index becomes the dialog title and export
        // name.
        Transferable aTransferData = (Transferable)itsTransferDatas.get(index);
        
        if (aTransferData != null) {
            new ExportDialog(itsMainFrame, usesMail,
                    aTransferData, (String)itsTransferNames.getElementAt(index));
        }
    }
    
    /**
     * Transfers the content of a file to either mail or socket exporter.
     *
     * @param name the name of the file
     * @param usesMail <code>true</code> if mail is used
     */
    public void exportFile(String name, boolean usesMail) {
        try {
            // The file text is wrapped as a plain string transferable, and the file name doubles
            // as the export name.
            new ExportDialog(itsMainFrame, usesMail,
                    new StringSelection(readFileIntoString(name)), name);
        } catch (IOException e) {
            showException(e);
        }
    }
    
    /**
     * Reads a file into a string.
     *
     * @param name the name of the file
     * @return file text
     * @throws IOException if an I/O error occurs
     */
    public static String readFileIntoString(String name) throws IOException {
        // Reads 1024 characters at a time through FileReader, so the default charset applies; an
        // empty file yields "".
        char[] aBuffer = new char[1024];
        BufferedReader aReader = new BufferedReader(new FileReader(name), aBuffer.length);
        StringBuffer aContent = new StringBuffer();
        int aCharsRead;
        
        try {
            // read returns -1 at end of file; the reader is closed even if a read fails.
            while ((aCharsRead = aReader.read(aBuffer, 0, aBuffer.length)) >= 0) {
                aContent.append(aBuffer, 0, aCharsRead);
            }
        } finally {
            aReader.close();
        }
        
        return aContent.toString();
    }
    
    /**
     * Copies the specified buffer content to the clipboard.
     *
     * @param index the 0-based index of the buffer
     * @throws IndexOutOfBoundsException if the buffer is invalid
     */
    public synchronized void copyBufferToClipboard(int index) {
        // Throws IndexOutOfBoundsException for a bad index; a null entry is passed on as it is.
        Transferable aContent = (Transferable)itsTransferDatas.get(index);
        
        copyContentToClipboard(aContent);
    }
    
    /**
     * Copies the specified file content to the clipboard.
     *
     * @param name the name of the file to load
     */
    public void copyFileToClipboard(String name) {
        try {
            // A missing or unreadable file is shown as an error and the clipboard is left
            // unchanged.
            Transferable aContent = new StringSelection(readFileIntoString(name));
            
            copyContentToClipboard(aContent);
        } catch (IOException e) {
            showException(e);
        }
    }
    
    /**
     * Copies the specified transferable data to the clipboard.
     *
     * @param data the transferable clipboard data
     */
    public void copyContentToClipboard(Transferable data) {
        // Passing this as owner means lostOwnership is called when another program replaces the
        // contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, this);
        JOptionPane.showMessageDialog(itsMainFrame, "Copied to clipboard",
                "Import Success", JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Loads the content of a file into one or more buffers.
     *
     * <p>Each buffer entry is either text or else a serialized
     * <code>Transferable</code> object that preserves its type.</p>
     */
    public void getBuffersFromFile() {
        // The chooser is filtered to directories and Clippy files.
        JFileChooser aFileLoader = new JFileChooser();
        
        aFileLoader.setFileFilter(FILE_FILTER);
        
        if (aFileLoader.showOpenDialog(itsMainFrame) == JFileChooser.APPROVE_OPTION) {
            File aFile = aFileLoader.getSelectedFile();
            InputStream anInputStream = null;
            
            try {
                anInputStream = new FileInputStream(aFile);
                // The file name prefixes each loaded buffer, e.g. "saved.clpy: notes".
                getBuffersFromStream(anInputStream, aFile.getName());
            } catch (IOException e) {
                showException(e);
            } finally {
                if (anInputStream != null) {
                    try {
                        anInputStream.close();
                    } catch (IOException e) {}
                }
            }
        }
    }
    
    /**
     * Saves the content of each buffer into a file.
     *
     * <p>Each buffer is serialized.</p>
     *
     * @see #putContentToStream(java.io.ObjectOutputStream, java.awt.datatransfer.Transferable, java.lang.String)
     */
    public synchronized void putBuffersToFile() {
        // Synchronized so the buffer lists cannot change while they are written out.
        JFileChooser aFileSaver = new JFileChooser();
        
        aFileSaver.setFileFilter(FILE_FILTER);
        
        if (aFileSaver.showSaveDialog(itsMainFrame) == JFileChooser.APPROVE_OPTION) {
            // A missing Clippy extension is appended: "notes" becomes "notes.clpy" and "notes.txt"
            // becomes "notes.txt.clpy".
            String aFileName = aFileSaver.getSelectedFile().getPath();
            
            if (! isClippyFile(aFileSaver.getSelectedFile().getName())) {
                aFileName += "." + FILE_EXT;
            }
            
            OutputStream anOutputStream = null;
            ObjectOutputStream anObjectStream = null;
            
            try {
                anOutputStream = new FileOutputStream(aFileName);
                anObjectStream = new ObjectOutputStream(anOutputStream);
                
                // Buffers are written newest first, and a buffer that cannot be converted is
                // reported while the loop continues with the rest.
                for (int i = 0; i < itsTransferDatas.size(); i++) {
                    Transferable aTransferData = (Transferable)itsTransferDatas.get(i);
                    // toString on the stored name, which putContentToBuffer always builds as a
                    // string.
                    String aName = itsTransferNames.getElementAt(i).toString();
                    
                    try {
                        putContentToStream(anObjectStream, aTransferData, aName);
                    } catch (UnsupportedFlavorException e) {
                        showException(e);
                    }
                }
                
                // Closing the object stream also closes the file stream; the finally block closes
                // both again, with errors ignored.
                anObjectStream.close();
            } catch (IOException e) {
                showException(e);
            } finally {
                // Runs on every path, so a failure mid-write still releases the file.
                if (anOutputStream != null) {
                    if (anObjectStream != null) {
                        try {
                            anObjectStream.close();
                        } catch (IOException e) {}
                    }
                    
                    try {
                        anOutputStream.close();
                    } catch (IOException e) {}
                }
            }
        }
    }
    
    /**
     * Copies one or more clipboard entries from a stream.
     *
     * @param anInputStream the source stream of transferable data
     * @param sourceName the name of the source
     */
    public void getBuffersFromStream(InputStream anInputStream, String sourceName) {
        // Reads name/content pairs until the stream ends, adding each as a buffer; used both for
        // socket imports and for loading saved files.
        ObjectInputStream anObjectStream = null;
        
        try {
            anObjectStream = new ObjectInputStream(anInputStream);
            // The filter accepts java.lang.String and rejects every other class; a rejected object
            // throws InvalidClassException, an IOException reported by the catch below.
            anObjectStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;!*"));
            
            while (true) { // terminates on EOF
                Transferable aBufferContent = null;
                String aBufferName = (String)anObjectStream.readObject();
                // Content that is neither Transferable nor String leaves aBufferContent null,
                // which is still stored; viewBuffer and exportBuffer skip such entries.
                Object aContent = anObjectStream.readObject();
                
                if (aContent instanceof Transferable) {
                    aBufferContent = (Transferable)aContent;
                } else if (aContent instanceof String) {
                    aBufferContent = new StringSelection((String)aContent);
                }
                
                // Each pair is inserted at index 0, so order reverses: a stream holding X then Y
                // ends with buffers [Y, X].
                putContentToBuffer(aBufferContent, sourceName, aBufferName);
            }
        } catch (EOFException e) { // we'll assume that EOF occurs on the
                // buffer name -- this is how we terminate the loop
        } catch (ClassNotFoundException e) {
            showException(e);
        } catch (IOException e) {
            showException(e);
        } finally {
            try {
                if (anObjectStream != null) {
                    anObjectStream.close();
                }
            } catch (IOException e) {}
        }
    }
    
    /**
     * Writes one clipboard entry to a stream.
     *
     * @param anObjectStream the destination stream of serialized transferable data
     * @param newTransferable the transferable data to copy
     * @param name the name of transferable data
     * @throws IOException if an I/O error occurs
     * @throws NotSerializableException if buffer is not serializable
     */
    public void putContentToStream(ObjectOutputStream anObjectStream,
            Transferable newTransferable, String name)
            throws IOException, NotSerializableException,
            UnsupportedFlavorException {
        // Serializable transferables are written as they are, with the class name as the default
        // name; others become their text, named by length when unnamed, e.g. 42 characters gives
        // "42 characters".
        String aBufferName = name;
        Object aContent;
        
        if (newTransferable instanceof Serializable) {
            aContent = newTransferable;
            
            if (aBufferName.length() == 0) {
                aBufferName = newTransferable.getClass().getName();
            }
        } else {
            aContent = convertToText(newTransferable);
            
            if (aBufferName.length() == 0) {
                aBufferName = ((String)aContent).length() + " characters";
            }
        }
        
        // The name always precedes the content, the order getBuffersFromStream reads them in.
        anObjectStream.writeObject(aBufferName);
        anObjectStream.writeObject(aContent);
        // Flushing makes a socket peer receive the pair at once, without waiting for close.
        anObjectStream.flush();
    }
    
    /**
     * Adds a clipboard entry.
     *
     * @param newContent the object to add
     * @param aPrefix the context or source
     * @param aName the name of the buffer
     */
    public synchronized void putContentToBuffer(Transferable newContent,
            String aPrefix, String aName) {
        // Both lists receive the new entry at index 0 together, so indices stay aligned; the name
        // is "prefix: name", e.g. "hostA: notes".
        String aBufferName = aPrefix + ": " + aName;
        
        itsTransferDatas.add(0, newContent);
        itsTransferNames.insertElementAt(aBufferName, 0);
    }
    
    /**
     * Removes a clipboard entry.
     *
     * @param index the 0-based index of a buffer entry to remove
     */
    public synchronized void forgetBuffer(int index) {
        // Removing from both lists at the same index keeps them aligned; list events from the name
        // model trigger calcMenus.
        itsTransferDatas.remove(index);
        itsTransferNames.removeElementAt(index);
    }
    
    public void lostOwnership(Clipboard aClipboard, Transferable aContents) {
        // nothing we do about it!
    }
    
    /**
     * A missing file clears the settings so every getProperty falls back to its default; any other
     * I/O error is passed to the caller.
     */
    public void loadConfig() throws IOException {
        try {
            File aHomeFolder = new File(System.getProperty("user.home"));
            File aPropertyFile = new File(aHomeFolder, CLIPPY_CFG);
            InputStream anInputStream = new FileInputStream(aPropertyFile);
            
            itsSmtpProperties.load(anInputStream);
            anInputStream.close();
        } catch (FileNotFoundException e) {
            itsSmtpProperties.clear();
        }
    }
    
    /**
     * Prints the stack trace and shows the message in a dialog; it is called from worker threads
     * as well as from the window.
     */
    public void showException(Exception e) {
        e.printStackTrace(); // catch all problems
        JOptionPane.showMessageDialog(itsMainFrame, e.getMessage(), "Clippy Error",
                JOptionPane.ERROR_MESSAGE);
    }
    
    /**
     * One-shot 100 ms timer that delivers the saved event to the listener; the listener sees the
     * timer itself as the source.
     */
    public class DelayActionTimer extends Timer {
        private ActionEvent itsEvent;
        
        DelayActionTimer(ActionEvent aPostponedEvent, ActionListener aListener) {
            super(100, aListener);
            setRepeats(false);
            itsEvent = aPostponedEvent;
        }
        
        public ActionEvent getEvent() { return itsEvent; }
    }
    
    /**
     * Supports included
     * {@link java.beans.PropertyChangeSupport PropertyChangeSupport}.
     *
     * @see java.beans.PropertyChangeSupport
     */
    private class LiveProperties extends Properties {
        /**
         * The properties object is the event source; PropertyChangeSupport fires nothing when the
         * old and new values are equal and non-null.
         */
        private PropertyChangeSupport itsChangeSupport = new PropertyChangeSupport(this);
        
        /**
         * Stores the value, fires a change carrying the previous value, and returns that previous
         * value like Properties.setProperty does.
         */
        public Object setProperty(String key, String value) {
            Object anOld = super.setProperty(key, value);
            
            itsChangeSupport.firePropertyChange(key, anOld, value);
            return anOld;
        }
        
        void addPropertyChangeListener(PropertyChangeListener listener) {
            itsChangeSupport.addPropertyChangeListener(listener);
        }
        
        void removePropertyChangeListener(PropertyChangeListener listener) {
            itsChangeSupport.removePropertyChangeListener(listener);
        }
    }
    
    public static void main(String[] args) { new Clippy(); }
    
    /**
     * Identifies supported Clippy file extension.
     *
     * @param fileName name of file
     */
    private static boolean isClippyFile(String fileName) {
        // Accepts names whose last extension equals "clpy" ignoring case: "a.CLPY" passes, while
        // ".clpy" (dot first) and "a." (dot last) fail.
        int anExtensionPos = fileName.lastIndexOf('.');
        
        return anExtensionPos > 0 && anExtensionPos < fileName.length() - 1 &&
                fileName.substring(anExtensionPos +
                1).toLowerCase().equals(FILE_EXT);
    }
}
