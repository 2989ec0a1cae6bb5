/*
 * Mutable pair of a name and its area strings, both starting empty.
 */
package tech.telbebex.livechat.app.api

class CityBean {
    var area: ArrayList<String> = arrayListOf()
    var name: String = ""
}
