/*
 * Enumerates 26 fixed screen modes; reordering constants changes their ordinal values and
 * declaration order.
 */
package org.jalnorix.amilia.ui

enum class ScreenMode { LOGIN, SUBJECT_PICKER, HOME, TODDLER_DAY, FEEDING, SLEEP, DIAPER, WALK, PLAY, HEALTH, PUMPING, GROWTH, KINDERGARTEN, SCHOOL, CONTACTS, EXPENSES, DOCUMENTS, PLACES, CLOTHES, ACTIVITY, TIMELINE, KESH, INSIGHTS, SETTINGS, GALLERY, NOTIFICATIONS }
