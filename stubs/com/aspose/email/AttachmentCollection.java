// Stand-in for the Aspose Email class com.aspose.email.AttachmentCollection, written from its callers.
package com.aspose.email;

import java.util.ArrayList;

public class AttachmentCollection extends ArrayList<Attachment> {
}
