// Stand-in for the Aspose Email class com.aspose.email.IEWSClient (an Exchange Web Services mailbox
// client), written from its callers: FetchMailHelperAspose, EwsPull and Connector. Here the one kind
// of client is EWSClient.
package com.aspose.email;

public interface IEWSClient {

    MailboxInfo getMailboxInfo();

    /** The messages of folderUri that query matches, in name order; recursive is not used here. */
    ExchangeMessageInfoCollection listMessages(String folderUri, MailQuery query, boolean recursive) throws Exception;

    MailMessage fetchMessage(String uniqueUri) throws Exception;

    void deleteMessage(String uniqueUri) throws Exception;

    void dispose();

    /** What getMailboxInfo reports about the mailbox. */
    interface MailboxInfo {
        String getInboxUri();
    }
}
