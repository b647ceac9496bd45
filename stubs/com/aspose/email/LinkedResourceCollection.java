// Stand-in for the Aspose Email class com.aspose.email.LinkedResourceCollection, written from its callers.
package com.aspose.email;

import java.util.ArrayList;

public class LinkedResourceCollection extends ArrayList<LinkedResource> {
}
