/*
 * Holds one badge's progress; it is earned once value reaches goal.
 */
package com.solvavex.collection.ui.festive

data class BadgeState(
    val id: String,
    val icon: String,
    val label: String,
    val hint: String,
    val value: Int,
    val goal: Int,
) {
    val earned: Boolean get() = value >= goal
}
