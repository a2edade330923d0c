/*
 * Collects sign-up details, checks them in a fixed order and, when all pass, starts an
 * account-creation request and shows a loading indicator. onSubmit is reached from the
 * create-account button or from the editor action on the confirm-password field. The first failing
 * check shows an error dialog whose callback refocuses the relevant field, and the later checks
 * are skipped. The request reports back to this fragment, whose response handling comes from
 * LLFragmentAuth. The two external login buttons delegate to inherited login methods, and the two
 * legal links open the in-app web browser screen with a title and address.
 */
package nz.co.brivetia.android.llt.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.api.LLApiAuthRequest;

public class LLFragmentSignup extends LLFragmentAuth {

    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditPasswordConfirm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity.disableMenu();
        mActivity.setTitle(getStringById("title_signup"));
        mActivity.setToolbarButton(null, 0);

        View view = inflater.inflate(getLayoutId("fragment_signup"), container, false);

        // initView must run before setListeners, because setListeners attaches a listener to a
        // field that initView looks up.
        initView(view);
        setListeners(view);

        view.findViewById(getViewId("btn_facebook")).setOnClickListener(mOnClickFacebook);
        view.findViewById(getViewId("btn_twitter")).setOnClickListener(mOnClickTwitter);
        view.findViewById(getViewId("btn_create_account")).setOnClickListener(mOnClickCreateAccount);
        view.findViewById(getViewId("link_terms_of_use")).setOnClickListener(mOnClickTermsOfUse);
        view.findViewById(getViewId("link_privacy_policy")).setOnClickListener(mOnClickPrivacyPolicy);

        return view;
    }

    private void initView(View view) {
        mEditFirstName = (EditText)view.findViewById(getViewId("edit_first_name"));
        mEditLastName = (EditText)view.findViewById(getViewId("edit_last_name"));
        mEditEmail = (EditText)view.findViewById(getViewId("edit_email"));
        mEditPassword = (EditText)view.findViewById(getViewId("edit_password"));
        mEditPasswordConfirm = (EditText)view.findViewById(getViewId("edit_password_confirm"));
    }

    private void setListeners(View view) {
        mEditPasswordConfirm.setOnEditorActionListener(mEditSubmitActionListener);
    }

    /**
     * Every field, passwords included, is trimmed before checking, so a password with surrounding
     * spaces is judged and sent without them.
     */
    private void onSubmit() {
        String firstName = mEditFirstName.getText().toString().trim();
        String lastName = mEditLastName.getText().toString().trim();
        String email = mEditEmail.getText().toString().trim();
        String pass = mEditPassword.getText().toString().trim();
        String passConfirm = mEditPasswordConfirm.getText().toString().trim();

        // Checks stop at the first failure, in this order: first name, last name, email presence
        // and format, then password presence, length and match.
        if (firstName.length() == 0) {
            showErrorDialog(getStringById("error_empty_first_name"), new Runnable() {
                @Override
                public void run() {
                    mActivity.showKeyboard(mEditFirstName);
                }
            });
        } else if (lastName.length() == 0) {
            showErrorDialog(getStringById("error_empty_last_name"), new Runnable() {
                @Override
                public void run() {
                    mActivity.showKeyboard(mEditLastName);
                }
            });
        } else if (email.length() == 0) {
            showErrorDialog(getStringById("error_empty_email"), new Runnable() {
                @Override
                public void run() {
                    mActivity.showKeyboard(mEditEmail);
                }
            });
            // Unlike the other branches, this also moves focus to the email field straight away,
            // before the dialog callback runs.
            mEditEmail.requestFocus();
        } else if (!LLUtil.isEmailAddressValid(email)) {
            showErrorDialog(getStringById("error_invalid_email"), new Runnable() {
                @Override
                public void run() {
                    mActivity.showKeyboard(mEditEmail);
                }
            });
        } else if (pass.length() == 0) {
            showErrorDialog(getStringById("error_empty_pass"), new Runnable() {
                @Override
                public void run() {
                    // Each password failure clears both password fields, so the user must re-enter
                    // both.
                    mEditPassword.setText("");
                    mEditPasswordConfirm.setText("");
                    mActivity.showKeyboard(mEditPassword);
                }
            });
        } else if (pass.length() < 6) {
            showErrorDialog(getStringById("error_pass_too_short"), new Runnable() {
                @Override
                public void run() {
                    mEditPassword.setText("");
                    mEditPasswordConfirm.setText("");
                    mActivity.showKeyboard(mEditPassword);
                }
            });
        } else if (!pass.equals(passConfirm)) {
            showErrorDialog(getStringById("error_pass_do_not_match"), new Runnable() {
                @Override
                public void run() {
                    mEditPassword.setText("");
                    mEditPasswordConfirm.setText("");
                    mActivity.showKeyboard(mEditPassword);
                }
            });
        } else {
            // The fragment itself is the callback, and the loading indicator is shown after the
            // request starts.
            final LLApiAuthRequest req = new LLApiAuthRequest(mActivity, this);
            req.startRequestWithSignupInfo(email, firstName, lastName, pass);

            showLoading();
        }
    }

    /** LISTENERS **/

    private TextView.OnEditorActionListener mEditSubmitActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textEditor, int actionId, KeyEvent event) {
            onSubmit();
            return false;
        }
    };

    private View.OnClickListener mOnClickFacebook = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doFacebookLogin();
        }
    };

    private View.OnClickListener mOnClickTwitter = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            doTwitterLogin();
        }
    };

    private View.OnClickListener mOnClickCreateAccount = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onSubmit();
        }
    };

    private View.OnClickListener mOnClickTermsOfUse = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            LLFragmentWebBrowser webBrowser = (LLFragmentWebBrowser)mActivity.navigateToScreen(LLMainActivity.Screen.WEB_BROWSER);
            // navigateToScreen may return null here; the title and address are set directly on the
            // returned fragment's fields after navigation, and only when it is not null.
            if (webBrowser != null) {
                webBrowser.mTitle = getStringById("title_terms_of_use");
                webBrowser.mUrl = "http://www.listings.example/p/support/legal-stuff/web-mobile-terms-of-use?mobile_app=true";
            }
        }
    };

    private View.OnClickListener mOnClickPrivacyPolicy = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same pattern as the terms link, using the privacy policy title and address.
            LLFragmentWebBrowser webBrowser = (LLFragmentWebBrowser)mActivity.navigateToScreen(LLMainActivity.Screen.WEB_BROWSER);
            if (webBrowser != null) {
                webBrowser.mTitle = getStringById("title_privacy_policy");
                webBrowser.mUrl = "http://www.listings.example/p/support/legal-stuff/privacy-security-policy";
            }
        }
    };
}
