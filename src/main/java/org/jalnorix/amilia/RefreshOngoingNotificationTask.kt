/*
 * Suspending task that asks MainActivity to refresh its ongoing notification.
 */
package org.jalnorix.amilia

internal class RefreshOngoingNotificationTask(
    private val activity: MainActivity
) {
    suspend fun run() {
        activity.refreshOngoingNotification()
    }
}
