/*
 * Maps each of five tab resource ids to its paired id, building a new map on every call.
 */
package com.valvolor.softphone

internal object TabIdPairs : () -> Map<Int, Int> {
    override fun invoke(): Map<Int, Int> = mapOf(
        R.id.tab_info to R.id.tabInfo,
        R.id.tab_settings to R.id.tabSettings,
        R.id.tab_history to R.id.tabHistory,
        R.id.tab_contacts to R.id.tabContacts,
        R.id.tab_dial to R.id.tabDial,
    )
}
