/*
 * Literal resource IDs for the classic refresh footer and header layouts.
 */
package refresh.res;

public final class SmartRefreshStyleIds {
    public static final int srl_classics_footer = 2131427486;
    public static final int srl_classics_header = 2131427487;
}
