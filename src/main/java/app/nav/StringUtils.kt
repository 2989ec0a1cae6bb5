/*
 * Null-or-empty string check, exposed to Java as StringUtils.isNullOrEmpty.
 */
@file:JvmName("StringUtils")

package app.nav

fun isNullOrEmpty(string: String?): Boolean {
    return string == null || string.length == 0
}
