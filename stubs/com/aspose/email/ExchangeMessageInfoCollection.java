// Stand-in for the Aspose Email class com.aspose.email.ExchangeMessageInfoCollection, written from its caller
// FetchMailHelperAspose: the listed messages, iterated in order.
package com.aspose.email;

import java.util.ArrayList;

public class ExchangeMessageInfoCollection extends ArrayList<ExchangeMessageInfo> {
}
