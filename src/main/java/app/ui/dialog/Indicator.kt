/*
 * Mutable flag marking whether one indicator item is the current one.
 */
package app.ui.dialog

data class Indicator(var current: Boolean)
