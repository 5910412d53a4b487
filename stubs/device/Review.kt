/*
 * Stand-in for the Play Store's in-app review service, which does not run under Robolectric: it
 * hands on to the review library's own FakeReviewManager.
 */
package app.geofence.device

import android.content.Context
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ReviewManagerFactory::class)
class ShadowReviewManagerFactory {
    companion object {
        /**
         * Unlike the real factory, this manager never shows a review dialog.
         */
        @JvmStatic
        @Implementation
        fun create(context: Context): ReviewManager = FakeReviewManager(context)
    }
}
