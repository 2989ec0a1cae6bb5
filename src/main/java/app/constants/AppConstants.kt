/*
 * Declares AppConstants as an empty class with no members.
 */
package app.constants

class AppConstants
