/*
 * Immutable data holder for a user id, nickname, gender, type and numeric id, each with a default
 * value.
 */
package app.gift

data class GiftParams(
    val userId: String = "",
    val nickname: String = "",
    val gender: Int = 1,
    val type: Int = 1,
    val bizId: Long = 0,
)
