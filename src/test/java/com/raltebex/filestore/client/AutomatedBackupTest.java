/*
 * Tests the client's unattended side against the shared test server, using a fresh client
 * configuration in a temporary folder for each test. GreenMail is started before each test and
 * stopped after it. The first test builds a selected backup set, saves the configuration and runs
 * FileStore.runAutomatedBackup. It then checks the stored copies, the single log record, the log
 * file name and the messages sent to each recipient. The second test calls LogMailSender.send
 * directly with mail.send.* properties, first with a wrong SMTP password and then with the right
 * one.
 */
package com.raltebex.filestore.client;

import static com.raltebex.filestore.client.ServerBackupTest.select;
import static com.raltebex.filestore.client.ServerBackupTest.stored;
import static com.raltebex.filestore.client.ServerBackupTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.raltebex.filestore.TestServer;
import com.raltebex.filestore.util.FSLogRecord;
import com.raltebex.filestore.util.FileProperties;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The headless automated backup of the selected backup sets (FileStore.main's
 * run without its System.exit) and the mailing of its log through the SMTP server of the
 * configuration, here GreenMail on port 25 of this machine.
 */
public class AutomatedBackupTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private FileStoreConfig config;
    private GreenMail mail;

    @Before
    public void setUp() throws Exception {
        config = TestServer.config(tmp.newFolder("client"));
        // Started fresh before every test, so getReceivedMessages only ever holds what that test
        // sent.
        mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @After
    public void tearDown() {
        mail.stop();
        // A backup run saves filestore.cfg in the working directory; deleting it here keeps later
        // tests from finding a saved configuration.
        new File("filestore.cfg").delete();
    }

    /** The text of the message's single body part, with the line ends of the file. */
    private static String body(MimeMessage m) throws Exception {
        // Only the first body part is read, and CRLF is turned into LF so the text can be compared
        // with the log file's own bytes.
        return ((String)((Multipart)m.getContent()).getBodyPart(0).getContent()).replace("\r\n", "\n");
    }

    /** Makes docs the one root folder, ticked in daily.set, the one set selected for automated backups. */
    public static void selectDailySet(FileStoreConfig config, File docs) throws Exception {
        config.setProperty("rootDirs", docs.getPath());
        // Saves a set named daily.set in which docs is ticked, through ServerBackupTest's select
        // helper.
        select(config, true, new FileProperties(docs.getPath(), 0L)).saveBackupSet("daily.set");
        // The automated run reads fs_selected_sets.xml in the backup-set folder for the names of
        // the sets to back up, here a one-element ArrayList.
        XMLEncoder os = new XMLEncoder(new FileOutputStream(new File(config.getProperty("backupSetDirectory"), "fs_selected_sets.xml")));
        os.writeObject(new ArrayList(Arrays.asList("daily.set")));
        os.close();
    }

    @Test
    public void headlessRunBacksUpTheSelectedSetsAndMailsTheLog() throws Exception {
        File docs = tmp.newFolder("docs");
        write(new File(docs, "a.txt"), 5000, 1);
        write(new File(docs, "sub/b.txt"), 300, 2);
        config.setProperty("mailClientLogs", "true");
        config.setProperty("SMTPServer", "127.0.0.1");
        config.setProperty("logFrom", "filestore@example.com");
        // Two recipients separated by "|", which is why two received messages are expected further
        // down.
        config.setProperty("logRecipients", "ops@example.com|boss@example.com");
        selectDailySet(config, docs);
        // a client set up by the wizard, whose sets need no conversion
        config.setProperty("selectedSetsConverted", "true");
        config.setProperty("backupSetsConverted", "true");
        config.setProperty("backupSetsConverted2", "true");
        // FileStore's constructor loads this saved file.
        config.saveConfiguration();
        FileStore.reseller = "raltebex";

        FileStore fs = new FileStore();
        // Removed after FileStore is built, so the later existence check proves the automated run
        // saved the configuration itself.
        new File("filestore.cfg").delete();
        // false and null are passed straight to the run, whose summary string is compared.
        assertEquals("Backup completed with no errors.", fs.runAutomatedBackup(false, null));

        File stored = stored(docs);
        assertArrayEquals(Files.readAllBytes(new File(docs, "sub/b.txt").toPath()),
            Files.readAllBytes(new File(stored, "sub/b.txt").toPath()));
        assertTrue(new File(stored, "a.txt").exists());
        File logs = new File(config.getProperty("logDirectory"));
        ArrayList records = FSBackupStatistics.loadLogRecords(logs.getPath());
        // One run leaves exactly one record in the backup records file.
        assertEquals(1, records.size());
        FSLogRecord record = (FSLogRecord)records.get(0);
        assertTrue(record.getAutomated());
        // Both written files, a.txt and sub/b.txt, count as uploaded.
        assertEquals(2, record.getUploaded());
        File log = new File(logs, record.getLogFile());
        // The log name is dt_backup_ followed by eight digits, an underscore, four digits and
        // .html.
        assertTrue(log.getName(), log.getName().matches("dt_backup_\\d{8}_\\d{4}\\.html"));
        assertTrue(new File(logs, "fs_backup_records.dat").exists());
        assertTrue(new File("filestore.cfg").exists());

        // Waits up to 5000 ms for both messages, one per recipient.
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(2, received.length);
        assertTrue(received[0].getSubject(), received[0].getSubject().startsWith("Auto backup log from testhost ("));
        assertEquals("filestore@example.com", received[0].getFrom()[0].toString());
        String text = body(received[0]);
        assertTrue(text, text.contains("Starting automated backup") && text.contains("*** END OF SUMMARY ***"));
        // The mailed text must be a leading part of the saved HTML log.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").startsWith(text));
    }

    @Test
    public void logMailedWithSMTPAuthentication() throws Exception {
        // Registers the login fsuser with password fspass for that mailbox, so GreenMail demands
        // SMTP authentication from the sender.
        mail.setUser("ops@example.com", "fsuser", "fspass");
        File log = tmp.newFile("dt_backup_01012026_0200.html");
        Files.write(log.toPath(), "<html>\n<body>\nBackup completed\n</body>\n</html>\n".getBytes("UTF-8"));
        Properties p = new Properties();
        p.setProperty("mail.send.from", "filestore@example.com");
        p.setProperty("mail.send.subject", "Auto backup log from testhost");
        p.setProperty("mail.send.to", "ops@example.com");
        p.setProperty("mail.send.host", "127.0.0.1");
        p.setProperty("mail.send.auth", "true");
        p.setProperty("mail.send.user", "fsuser");
        p.setProperty("mail.send.pass", "wrong");
        // The wrong password must end in AuthenticationFailedException with nothing delivered, so
        // the count of one below proves only the second send arrived.
        try {
            LogMailSender.send(p, log);
            fail("sent with a wrong SMTP password");
        } catch (AuthenticationFailedException e) { }

        p.setProperty("mail.send.pass", "fspass");
        LogMailSender.send(p, log);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        assertEquals(1, mail.getReceivedMessages().length);
        // With authentication passing, the body is the whole log file unchanged.
        assertEquals(new String(Files.readAllBytes(log.toPath()), "UTF-8"), body(mail.getReceivedMessages()[0]));
    }
}
