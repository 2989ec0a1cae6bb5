/*
 * Picker item that shows its name and holds a list of CityBean children.
 */
package tech.telbebex.livechat.app.api

import com.contrarywind.interfaces.IPickerViewData

class JsonBean : IPickerViewData {
    var name: String = ""

    var city: ArrayList<CityBean> = arrayListOf()

    override fun getPickerViewText(): String = name
}
