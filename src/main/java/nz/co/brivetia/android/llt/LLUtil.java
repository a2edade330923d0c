package nz.co.brivetia.android.llt;

import android.util.Patterns;

/**
 * Small app-wide helpers.
 */
public class LLUtil {

    /**
     * The stored API base URL followed by the endpoint, e.g. "/users/7.json".
     */
    public static String getApiUrlForEndpoint(String endpoint) {
        return LLLocalSettingsManager.sharedManager().getApiBaseUrl() + endpoint;
    }

    public static boolean isEmailAddressValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
