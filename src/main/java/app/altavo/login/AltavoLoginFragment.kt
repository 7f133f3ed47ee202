/*
 * Shows a host picker for one configured ActivityPub service and hands a chosen host to the
 * service login activity. onAttach resolves the service from the fragment's argument through
 * ServiceRegistry, and onCreateView draws the selector from that configuration and the view
 * model's state. A submitted host is passed with the service id to the view model's verifyHost,
 * whose callback builds and launches the login intent. An OK result is handed back to the host
 * activity. Create the fragment through newInstance, since requireArguments throws if no arguments
 * were set.
 */
package app.altavo.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.vectorResource
import androidx.fragment.app.viewModels
import activitypub.ActivityPubLoginViewModel
import ads.HelpshiftManager
import flipboard.activities.BaseFragment
import flipboard.activities.ServiceLoginActivity
import theme.AppTheme

public class AltavoLoginFragment : BaseFragment() {

  private val viewModel by viewModels<ActivityPubLoginViewModel>()

  private lateinit var serviceConfiguration: ServiceConfiguration

  /**
   * Assigned as a property initializer so registration happens during construction, before the
   * fragment is started, as the Activity Result API requires.
   */
  private val loginLauncher: ActivityResultLauncher<Intent> =
      registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::onLoginResult)

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // Unknown service ids close the host activity.
    val service =
        ServiceRegistry.services[requireArguments().getString("extra_service_id")] ?: run {
          activity?.finish()
          return
        }
     serviceConfiguration =  service
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?,
  ): View {
    val context = requireContext()

    return ComposeView(context).apply {

      setContent {
        AppTheme {

          val uiState = viewModel.uiState

          val service = serviceConfiguration
          // Positional order: state, logo, tint, hint, description, host-submit callback, then
          // cancel callback.
          InstanceSelectorScreen(
              uiState, ImageVector.vectorResource(service.logoRes),
              colorResource(id = service.color), service.hint, service.description,
              { hostName -> onVerifyHost(hostName) }, viewModel::cancelLogin,
          )
          // The same helpTag is also sent as the login's opened-from extra in startLogin.
          helpButton { HelpshiftManager.showHelpshiftChat(requireActivity(), service.helpTag) }

        }

        }
    }
  }

  /**
   * Receiver is the ComposeView, so the callback passes it on and its context builds the intent.
   */
  private fun ComposeView.onVerifyHost(hostName: String) {
    viewModel.verifyHost(serviceConfiguration.id, hostName) { serviceName ->
      startLogin(this, hostName, serviceName)
    }
  }

  private fun startLogin(view: ComposeView, hostName: String, serviceName: String) {
    // For "altavo" and host "altavo.social" the extras are service "altavo", service_host
    // "altavo.social" and opened-from "service_connect_altavo".
    val intent = Intent(view.context, ServiceLoginActivity::class.java).apply {
      putExtra("service", serviceConfiguration.id)
      putExtra("service_host", hostName)
      putExtra("extra_usage_login_opened_from", serviceConfiguration.helpTag)
    }
    loginLauncher.launch(intent)
  }

  // A successful login closes the host activity.
  private fun onLoginResult(result: ActivityResult) {
    // Any other result code, such as a cancel, keeps the picker open so another host can be tried.
    if (result.resultCode == Activity.RESULT_OK) {
      // The screen that opened the picker hears the login's result.
      activity?.setResult(Activity.RESULT_OK, result.data)
      activity?.finish()
    }
  }

  public companion object {
    @JvmStatic
    public fun newInstance(serviceId: String): AltavoLoginFragment {
      return AltavoLoginFragment().apply {
        arguments = Bundle().apply { putString("extra_service_id", serviceId) }
      }
    }
  }


}
