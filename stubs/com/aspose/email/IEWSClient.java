// Stand-in for the Aspose Email class com.aspose.email.IEWSClient, written from its callers.
package com.aspose.email;

public interface IEWSClient {

    MailboxInfo getMailboxInfo();

    ExchangeMessageInfoCollection listMessages(String folderUri, MailQuery query, boolean recursive);

    MailMessage fetchMessage(String uniqueUri);

    void deleteMessage(String uniqueUri);

    void dispose();

    /** What getMailboxInfo reports about the mailbox. */
    interface MailboxInfo {
        String getInboxUri();
    }
}
