// Stand-in for the device's saved-password store, the provider behind the Credential Manager
// (androidx.credentials) that Google Play services is on a device: not available here. The manifest
// names it as the app's credential provider (the meta-data the provider's own library declares); it
// keeps the email and password the app saves (in the device's file of saved passwords, one per email),
// and asked for one it shows the device's plain picker over the asking screen: a tap on a saved email
// hands that login back, Cancel (or nothing saved) is the store's refusal.
package passwordstore

import android.app.AlertDialog
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.CancellationSignal
import android.os.IBinder
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import java.util.concurrent.Executor

class SavedPasswordStore(private val context: Context) : CredentialProvider {

    private val saved get() = context.getSharedPreferences("device_saved_passwords", Context.MODE_PRIVATE)

    override fun isAvailableOnDevice(): Boolean = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        if (request !is CreatePasswordRequest) return executor.execute { callback.onError(CreateCredentialUnsupportedException()) }
        saved.edit().putString(request.id, request.password).apply()
        executor.execute { callback.onResult(CreatePasswordResponse()) }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val emails = saved.all.keys.sorted()
        if (emails.isEmpty() || request.credentialOptions.none { it is GetPasswordOption }) {
            return executor.execute { callback.onError(NoCredentialException()) }
        }
        AlertDialog.Builder(context)
            .setTitle("Sign in with a saved password?")
            .setItems(emails.toTypedArray()) { _, which ->
                val email = emails[which]
                executor.execute { callback.onResult(GetCredentialResponse(PasswordCredential(email, saved.getString(email, null).orEmpty()))) }
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { executor.execute { callback.onError(GetCredentialCancellationException()) } }
            .show()
    }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }
}

/** The manifest's service entry whose meta-data names the provider (androidx.credentials.CREDENTIAL_PROVIDER_KEY). */
class SavedPasswordStoreHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
