// Stand-in for the Aspose Email class com.aspose.email.MailQuery, written from its callers.
package com.aspose.email;

public class MailQuery {
}
