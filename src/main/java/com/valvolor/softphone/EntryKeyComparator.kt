/*
 * Only the score is compared, so entries with equal scores compare as equal whatever their name or
 * phone.
 */
package com.valvolor.softphone

/** Orders scored entries by their score (the first component), lowest first. */
internal class EntryKeyComparator : Comparator<Triple<Int, String, String>> {
    override fun compare(o1: Triple<Int, String, String>, o2: Triple<Int, String, String>): Int =
        compareValues(o1.first, o2.first)
}
