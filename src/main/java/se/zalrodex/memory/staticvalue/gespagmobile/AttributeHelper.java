package se.zalrodex.memory.staticvalue.gespagmobile;

public class AttributeHelper {

    public int printRangeType(String printPages) {
        throw new UnsupportedOperationException("Print job");
    }

    public String printOddEvenPages(String pageSet, int lastPage) {
        throw new UnsupportedOperationException("Print job");
    }

    public int getCalculatedLastPage() {
        throw new UnsupportedOperationException("Print job");
    }
}
