// Stand-in for the Aspose Email class com.aspose.email.AttachmentCollection, written from its caller
// FetchMailHelperAspose: a message's attachments, iterated in order.
package com.aspose.email;

import java.util.ArrayList;

public class AttachmentCollection extends ArrayList<Attachment> {
}
