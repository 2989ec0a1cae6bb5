/*
 * Function object that, when invoked, only rejects the given activity's call.
 */
package app.call

class DismissAction constructor(val activity: CallActivity<*, *>): () -> Unit {
    override fun invoke() {
        activity.rejectCall()
    }

}
