/*
 * Holds the texts and visibility flags of an alert dialog, with defaults for the message and both
 * buttons; the three flags start false and are set after construction, since the constructor takes
 * only texts.
 */
package app.ui.dialog

class AlertViewModel(
    @JvmField var title: String = "",
    @JvmField var message: String = "提示信息",
    @JvmField var confirmText: String = "确定",
    @JvmField var cancelText: String = "取消"
) {
    @JvmField var showConfirm = false

    @JvmField var showCancel = false

    @JvmField var hideMessage = false

    /**
     * Only the four texts count; models that differ only in showConfirm, showCancel or
     * hideMessage compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return this === other || other is AlertViewModel
                && title == other.title
                && message == other.message
                && confirmText == other.confirmText
                && cancelText == other.cancelText
    }

    /**
     * Built from the same four texts as equals, so models that are equal always hash alike; the
     * flags are left out to match.
     */
    override fun hashCode(): Int {
        var code = title.hashCode()
        code = code * 31 + message.hashCode()
        code = code * 31 + confirmText.hashCode()
        return code * 31 + cancelText.hashCode()
    }

    override fun toString(): String {
        return "AlertViewModel(title=$title, message=$message, confirmText=$confirmText, cancelText=$cancelText)"
    }

}
