package app.geofence

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import com.netmera.NetmeraLogger

internal object InAppReviewHelper {

    /**
     * Asks Play for a review flow and launches it on the activity. The outcome is only logged:
     * Play does not tell whether a review was actually shown.
     */
    fun requestReview(activity: Activity, logger: NetmeraLogger) {
        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                // launchReviewFlow needs the ReviewInfo that only a successful request gives.
                // Completion is logged whether or not a review appeared.
                reviewManager.launchReviewFlow(activity, request.result).addOnCompleteListener {
                    logger.i("In-app review flow was completed!")
                }
            } else {
                // A failed task with no exception logs "null" as the reason.
                logger.e("In-app review cannot be requested. Reason :: ${request.exception?.localizedMessage}")
            }
        }
    }
}
