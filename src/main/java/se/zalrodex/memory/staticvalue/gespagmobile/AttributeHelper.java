package se.zalrodex.memory.staticvalue.gespagmobile;

/**
 * Reads the page selection of a print job: the kind of range asked for and the odd/even page list.
 */
public class AttributeHelper {

    private int calculatedLastPage = 0;

    /**
     * 0 when no range is given (whole document, odd/even only), 1 for a range such as "1-4,7,9",
     * 2 for a single page such as "3". The highest page named in a range is kept as the calculated
     * last page.
     */
    public int printRangeType(String printPages) {
        calculatedLastPage = 0;
        String pages = printPages == null ? "" : printPages.replace(" ", "");
        if (pages.matches("\\d+")) {
            calculatedLastPage = Integer.parseInt(pages);
            return 2;
        }
        if (!pages.matches("\\d+(-\\d+)?(,\\d+(-\\d+)?)*")) {
            return 0;
        }
        for (String part : pages.split("[,-]")) {
            calculatedLastPage = Math.max(calculatedLastPage, Integer.parseInt(part));
        }
        return 1;
    }

    /**
     * The pages 1..lastPage as "1,3,5" for "odd", "2,4" for "even", every page otherwise.
     */
    public String printOddEvenPages(String pageSet, int lastPage) {
        int first = "even".equalsIgnoreCase(pageSet) ? 2 : 1;
        int step = "odd".equalsIgnoreCase(pageSet) || first == 2 ? 2 : 1;
        StringBuilder sb = new StringBuilder();
        for (int p = first; p <= lastPage; p += step) {
            sb.append(sb.length() > 0 ? "," : "").append(p);
        }
        return sb.toString();
    }

    public int getCalculatedLastPage() {
        return calculatedLastPage;
    }
}
