/*
 * Builder-style wrapper around one inflated popup layout. The set*Button calls configure labels
 * and click actions, and show() then builds a fresh AlertDialog around the same root view. Each
 * button runs its action and then calls dismiss(), which detaches the root so a later show() can
 * attach it again.
 */
package app.call

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import app.nav.UiUtils.dpToPx
import app.ui.binding.PopupBuyVipBinding

class BuyVipDialog constructor(val context: Context){
    val builder = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
    val binding = PopupBuyVipBinding.inflate(LayoutInflater.from(context))
    /**
     * Null until the first show(); each show() replaces it with a new dialog.
     */
    var dialog: AlertDialog? = null

    fun dismiss() {
        // 先把根视图从旧的父视图上移除，下次show时才能重新setView
        if (binding.root.parent != null){
            val p = binding.root.parent as ViewGroup
            p.removeView(binding.root)
        }
        this.dialog?.dismiss()
    }



    /**
     * A null action still closes the dialog, because the listener always calls dismiss().
     */
    fun setCancelButton(text: String = "取消", action: (() -> Unit)? = null): BuyVipDialog{
        this.binding.cancelButton.text = text
        this.binding.cancelButton.setOnClickListener(CancelClickListener(this, action))
        return this
    }

    fun setConfirmButton(text: String = "确定", action: (() -> Unit)? = null): BuyVipDialog{
        this.binding.confirmButton.text = text
        this.binding.confirmButton.setOnClickListener(ConfirmClickListener(this, action))
        return this
    }

    fun show() {
        builder.setView(binding.root)
        // Back and outside touches don't close it, so the buttons are the only way out.
        builder.setCancelable(false)
        dialog = builder.create()
        dialog?.window!!.setBackgroundDrawable(BitmapDrawable())  //空的BitmapDrawable作为透明背景

        dialog?.show()
        // The size is applied after show(), when the window exists; 241 by 225 dp are converted to
        // pixels.
        val lp = dialog?.window!!.attributes
        lp.width = dpToPx(241)
        lp.height = dpToPx(225)
        dialog?.window!!.attributes = lp
    }

}
