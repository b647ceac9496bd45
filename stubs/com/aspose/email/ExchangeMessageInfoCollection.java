// Stand-in for the Aspose Email class com.aspose.email.ExchangeMessageInfoCollection, written from its callers.
package com.aspose.email;

import java.util.ArrayList;

public class ExchangeMessageInfoCollection extends ArrayList<ExchangeMessageInfo> {
}
