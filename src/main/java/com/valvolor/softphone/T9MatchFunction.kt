/*
 * Scores one contact pair against the dialled digits and returns the score with the name and phone
 * unchanged, so callers can filter and sort the triples. The checks run in a fixed order and the
 * first one that matches wins. A phone prefix beats a phone substring, which beats a name match.
 */
package com.valvolor.softphone

/**
 * Scores a (name, phone) contact against the dialled digits.
 * 0 = a phone variant starts with one of [candidates], 1 = a phone variant
 * contains one of them, 3 = the name's T9 digits contain [expected],
 * 9 = no match or the phone digits equal [expected].
 */
internal class T9MatchFunction(
    private val expected: String,
    private val candidates: Set<String>,
    private val activity: MainActivity,
) : (Pair<String, String>) -> Triple<Int, String, String> {
    override fun invoke(entry: Pair<String, String>): Triple<Int, String, String> {
        val (name, phone) = entry
        val digitsOnly = phone.filter { it.isDigit() }
        // The second variant drops leading zeros, so "0123" is also tried as "123" and the
        // candidate "12" counts as a prefix.
        val numVariants = listOf(digitsOnly, digitsOnly.trimStart('0'))
        // Characters with no t9Map entry are dropped, not kept as gaps.
        val nameT9 = name.lowercase()
            .mapNotNull { c -> activity.t9Map[c] }
            .joinToString("")
        val score = when {
            digitsOnly == expected -> 9
            candidates.any { c -> numVariants.any { it.startsWith(c) } } -> 0
            candidates.any { c -> numVariants.any { it.contains(c) } } -> 1
            expected.length >= 2 && expected in nameT9 -> 3
            else -> 9
        }
        return Triple(score, name, phone)
    }
}
