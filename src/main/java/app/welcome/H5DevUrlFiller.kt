/*
 * Click listener that copies the text of tvH5Dev into etH5Url, replacing whatever that field held.
 */
package app.welcome

import android.view.View
import app.ui.binding.EditFormBinding

class H5DevUrlFiller(
    private val binding: EditFormBinding
) : View.OnClickListener {

    override fun onClick(v: View?) {
        binding.etH5Url.setText(binding.tvH5Dev.text.toString())
    }
}
