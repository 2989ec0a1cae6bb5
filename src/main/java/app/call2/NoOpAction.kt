package app.call2

object NoOpAction : () -> Unit {

    /**
     * Fits the () -> Unit type while doing nothing when invoked.
     */
    override fun invoke() {
        // do nothing
    }
}
