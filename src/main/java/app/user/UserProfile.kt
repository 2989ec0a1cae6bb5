/*
 * Contract exposing a user's id, avatar string and integer gender.
 */
package app.user

interface UserProfile {
    fun userId(): String
    fun avatar(): String
    fun gender(): Int
}
