/*
 * A base for section callbacks that can send the user to sign in to a service again. Subclasses
 * supply the current activity, and openServiceLogin posts a Runnable through
 * FlipboardManager.runOnUi that starts ServiceLoginActivity for the named service.
 */
package flipboard.service;

import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ServiceLoginActivity;

import java.util.Map;

public abstract class ServiceLoginCallback implements
        AppStorage.SectionCallback<Map<String, Object>> {
    protected abstract FlipboardActivity getCurrentActivity();

    public void openServiceLogin(final String service,
                                 final String userNotificationDetails) {
        FlipboardManager.requireInstance().runOnUi(new Runnable() {
            @Override
            public void run() {
                FlipboardActivity currentActivity = getCurrentActivity();
                // The activity is looked up when the Runnable runs, not when it is posted; if none
                // is current or it is no longer active, nothing is opened.
                if (currentActivity == null || !currentActivity.isActive()) {
                    return;
                }
                Intent i = new Intent(currentActivity,
                        ServiceLoginActivity.class);
                i.putExtra("service", service);
                i.putExtra("extra_usage_login_opened_from",
                        "usageSocialLoginOriginRelogin");
                currentActivity.startActivity(i);
            }
        });
    }
}
