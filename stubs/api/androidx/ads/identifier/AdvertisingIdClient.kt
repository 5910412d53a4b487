/*
 * Stand-in for androidx.ads:ads-identifier (not served here), which asks the device's advertising-id
 * provider. This plays that provider: by default one is present, its id is a random UUID made once
 * per process and ad tracking is not limited; a host or test may set all three.
 */
package androidx.ads.identifier

import android.content.Context
import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID

class AdvertisingIdInfo(val id: String, val isLimitAdTrackingEnabled: Boolean)

object AdvertisingIdClient {
    @JvmStatic var providerAvailable = true
    @JvmStatic var id: String = UUID.randomUUID().toString()
    @JvmStatic var limitAdTracking = false

    @JvmStatic
    fun isAdvertisingIdProviderAvailable(context: Context): Boolean = providerAvailable

    /**
     * Resolved at once here; the library answers later, from the provider.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): ListenableFuture<AdvertisingIdInfo> =
        ResolvableFuture.create<AdvertisingIdInfo>().apply { set(AdvertisingIdInfo(id, limitAdTracking)) }
}
