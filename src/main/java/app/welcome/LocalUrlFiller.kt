/*
 * Click listener that copies the text of tvLocal into etBaseUrl, replacing whatever that field
 * held.
 */
package app.welcome

import android.view.View
import app.ui.binding.EditFormBinding

class LocalUrlFiller(
    private val binding: EditFormBinding
) : View.OnClickListener {

    override fun onClick(v: View?) {
        binding.etBaseUrl.setText(binding.tvLocal.text.toString())
    }
}
