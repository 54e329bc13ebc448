/*
 * Orders subjects by display name ignoring case, lowercasing both names in the default locale
 * before comparing them.
 */
package org.jalnorix.amilia.data.repo

import java.util.Locale

import org.jalnorix.amilia.data.db.entity.SubjectEntity

internal class SubjectDisplayNameComparator : Comparator<SubjectEntity> {
    override fun compare(a: SubjectEntity, b: SubjectEntity): Int =
        compareValues(
            a.displayName.lowercase(Locale.getDefault()),
            b.displayName.lowercase(Locale.getDefault()),
        )
}
