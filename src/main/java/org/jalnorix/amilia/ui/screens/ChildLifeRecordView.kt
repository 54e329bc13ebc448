/*
 * Holds the text for one displayed record, with optional phone, email, document and maps fields.
 */
package org.jalnorix.amilia.ui.screens

data class ChildLifeRecordView(
    val title: String,
    val subtitle: String,
    val details: List<String>,
    val time: String,
    val phone: String = "",
    val email: String = "",
    val documentTitle: String = "",
    val mapsQuery: String = "",
    val documentUrl: String = ""
)
