/*
 * Stand-in for the FCM token service (it lives in Google Play services and Google's servers). The
 * real FirebaseMessaging is never built here; its token is issued once per process, and while the
 * device has no active network the token task fails as FCM's does. No call leaves this machine.
 */
package app.geofence.device

import android.net.ConnectivityManager
import com.google.android.datatransport.TransportFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {

    /**
     * The constructor does nothing here, so its arguments go unused.
     */
    @Implementation
    fun __constructor__(
        app: FirebaseApp?,
        iid: FirebaseInstanceIdInternal?,
        transportFactory: Provider<TransportFactory>?,
        subscriber: Subscriber?,
        @ClassName("com.google.firebase.messaging.Metadata") metadata: Any?,
        @ClassName("com.google.firebase.messaging.GmsRpc") gmsRpc: Any?,
        installations: FirebaseInstallationsApi?,
        taskExecutor: Executor?,
        initExecutor: Executor?,
        fileExecutor: Executor?
    ) {
    }

    @Implementation
    fun getToken(): Task<String> {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        return if (connectivity.activeNetworkInfo?.isConnected == true) {
            Tasks.forResult(token)
        } else {
            Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
        }
    }

    companion object {
        private val token = UUID.randomUUID().toString()
        private val messaging by lazy {
            val constructor = FirebaseMessaging::class.java.declaredConstructors.maxBy { it.parameterCount }
            constructor.isAccessible = true
            constructor.newInstance(*arrayOfNulls(constructor.parameterCount)) as FirebaseMessaging
        }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = messaging
    }
}
