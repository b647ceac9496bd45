// Stand-in for the Aspose Email class com.aspose.email.EWSClient, written from its callers: the
// mailbox is a folder of .eml files (the mailbox URI), its inbox being that folder; each message's
// unique URI is its file path, and deleting a message deletes the file. The user, password and
// domain are not checked.
package com.aspose.email;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.stream.Stream;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class EWSClient implements IEWSClient {

    private final Path inbox;

    private EWSClient(Path inbox) {
        this.inbox = inbox;
    }

    /** Opens the mailbox kept in the folder mailboxUri; IllegalArgumentException if there is no such folder. */
    public static IEWSClient getEWSClient(String mailboxUri, String username, String password, String domain) {
        Path inbox = Paths.get(mailboxUri).toAbsolutePath();
        if (!Files.isDirectory(inbox)) throw new IllegalArgumentException("No mailbox folder " + inbox);
        return new EWSClient(inbox);
    }

    @Override
    public MailboxInfo getMailboxInfo() {
        return inbox::toString;
    }

    @Override
    public ExchangeMessageInfoCollection listMessages(String folderUri, MailQuery query, boolean recursive) throws Exception {
        ExchangeMessageInfoCollection list = new ExchangeMessageInfoCollection();
        try (Stream<Path> s = Files.list(Paths.get(folderUri))) {
            for (Path p : (Iterable<Path>) s.filter(f -> f.toString().endsWith(".eml")).sorted()::iterator) {
                if (query.matches(read(p))) list.add(new ExchangeMessageInfo(p.toString()));
            }
        }
        return list;
    }

    @Override
    public MailMessage fetchMessage(String uniqueUri) throws Exception {
        return new MailMessage(read(Paths.get(uniqueUri)));
    }

    @Override
    public void deleteMessage(String uniqueUri) throws Exception {
        Files.delete(Paths.get(uniqueUri));
    }

    /** Nothing is held open between calls. */
    @Override
    public void dispose() {
    }

    private static MimeMessage read(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()), in);
            return m;
        }
    }
}
