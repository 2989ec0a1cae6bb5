/*
 * Click listener that copies the text of tvLocalDev into etBaseUrl, replacing whatever that field
 * held.
 */
package app.welcome

import android.view.View
import app.ui.binding.EditFormBinding

class LocalDevUrlFiller(
    private val binding: EditFormBinding
) : View.OnClickListener {

    override fun onClick(v: View?) {
        binding.etBaseUrl.setText(binding.tvLocalDev.text.toString())
    }
}
