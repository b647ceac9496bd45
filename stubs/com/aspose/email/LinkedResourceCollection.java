// Stand-in for the Aspose Email class com.aspose.email.LinkedResourceCollection, written from its caller
// FetchMailHelperAspose: the resources a message's html body links by Content-ID.
package com.aspose.email;

import java.util.ArrayList;

public class LinkedResourceCollection extends ArrayList<LinkedResource> {
}
