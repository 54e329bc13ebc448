/*
 * Lists five child stages, each with a Bulgarian display label.
 */
package org.jalnorix.amilia.ui.screens

enum class NativeChildStage(val label: String) {
    BABY("Бебе"),
    TODDLER("Малко дете"),
    KINDERGARTEN("Детска градина"),
    SCHOOL("Ученик"),
    TEEN("Тийн")
}
