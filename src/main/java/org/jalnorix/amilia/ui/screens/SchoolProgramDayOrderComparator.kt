package org.jalnorix.amilia.ui.screens

class SchoolProgramDayOrderComparator : Comparator<String> {
    /**
     * Day names are ranked by dayOrder() rather than alphabetically.
     */
    override fun compare(a: String, b: String): Int = compareValues(a.dayOrder(), b.dayOrder())
}
