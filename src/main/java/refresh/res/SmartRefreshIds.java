/*
 * Holds resource IDs for refresh spinner styles and for the child views of the classic header and
 * footer, written as literal numbers.
 */
package refresh.res;

public final class SmartRefreshIds {
    public static final int FixedBehind = 2131230726;
    public static final int FixedFront = 2131230727;
    public static final int MatchLayout = 2131230730;
    public static final int Scale = 2131230737;
    public static final int Translate = 2131230740;
    public static final int srl_classics_arrow = 2131231270;
    public static final int srl_classics_center = 2131231271;
    public static final int srl_classics_progress = 2131231272;
    public static final int srl_classics_title = 2131231273;
    public static final int srl_classics_update = 2131231274;
}
