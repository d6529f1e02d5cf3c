/*
 * Keeps triples scored under 9, dropping non-matches.
 */
package com.valvolor.softphone

internal object ScoreBelowNineFilter : (Triple<Int, String, String>) -> Boolean {
    override fun invoke(entry: Triple<Int, String, String>): Boolean = entry.first < 9
}
