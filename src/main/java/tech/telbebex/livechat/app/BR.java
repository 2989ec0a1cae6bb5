package tech.telbebex.livechat.app;

/**
 * Variable ids of the bindings in app.ui.binding, written by hand: the bindings accept them as literals.
 */
public class BR {
    /**
     * These must stay equal to the literals in the bindings; changing one side alone breaks the
     * match.
     */
    public static final int _all = 0;
    public static final int indicator = 7;
    public static final int value = 8;
}
