/*
 * Serializes a user as "name:flag" text, where flag 1 marks the current user.
 */
package com.solvavex.collection.data.local

data class User(
    val name: String,
    val isMe: Boolean = false,
) {
    override fun toString(): String = "$name:${if (isMe) "1" else "0"}"

    companion object {
        fun parse(s: String): User {
            val parts = s.split(":", limit = 2)
            val name = parts[0].trim()
            // A missing or non-"1" suffix gives false, so "Ann" parses to User("Ann", false).
            val isMe = parts.getOrNull(1)?.trim() == "1"
            return User(name, isMe)
        }
    }
}
