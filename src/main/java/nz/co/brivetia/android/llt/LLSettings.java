package nz.co.brivetia.android.llt;

import java.util.Arrays;
import java.util.List;

/**
 * Fixed build settings: the Facebook app identity and the API server used until another one is
 * stored through LLLocalSettingsManager.setApiBaseUrl.
 */
public class LLSettings {

    public static final String FACEBOOK_APP_ID = "000000000000000";

    /**
     * Asked for when the Facebook session is opened for publishing.
     */
    public static final List<String> FACEBOOK_PERMISSIONS = Arrays.asList("publish_actions");

    public static final String DEFAULT_API_BASE_URL = "http://api.shop-app.example/api/v1";
}
