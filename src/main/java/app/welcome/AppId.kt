/*
 * Data class holding an app's package name and display name.
 */
package app.welcome

data class AppId(
    /**
     * 包名
     */
    val packageName: String,
    /**
     * App 显示名称
     */
    val name: String
) {

    /**
     * Replaces the generated toString, and labels the output App.
     */
    override fun toString(): String = "App(packageName=$packageName, name=$name)"
}
