/*
 * Drives the edit-profile screen: it fills the name and email fields and the avatar from a profile
 * that must be handed in through setUserProfile before the view is created, since initView reads
 * it straight away. A submit can come from the toolbar button, the on-screen button or an editor
 * action on the confirm field, and all three run the same onSubmit checks. The first check that
 * fails shows an error dialog, and when that dialog closes the keyboard reopens on the field at
 * fault. When every check passes, an update request is sent carrying the profile id and any
 * cropped avatar path, and the success callback shows a toast and navigates back.
 */
package nz.co.brivetia.android.llt.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import nz.co.brivetia.android.llt.LLUtil;
import nz.co.brivetia.android.llt.api.LLApiUpdateProfileRequest;
import nz.co.brivetia.android.llt.data.LLDataUserProfile;

/**
 * Acting as the update request's callback means only a successful update reaches this class,
 * through onProfileUpdated.
 */
public class LLFragmentEditProfile extends LLBaseFragment implements LLApiUpdateProfileRequest.LLApiUpdateProfileRequestCallback {

    private EditText mEditFirstName;
    private EditText mEditLastName;
    private EditText mEditEmail;
    private EditText mEditPassword;
    private EditText mEditPasswordConfirm;

    private ImageView mImageAvatar;

    /**
     * Local path of the cropped image picked in this session; it stays null until the user picks
     * one and is passed to the request as it stands.
     */
    private String mAvatarImageFile;

    /**
     * Needed by initView for the field values and avatar URL, and by onSubmit for the id, so it
     * must be set before onCreateView runs.
     */
    private LLDataUserProfile mProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity.setTitle("Edit Profile");
        mActivity.enableMenu();

        mActivity.setToolbarButton("Submit", 0);
        mActivity.setToolbarButtonAction(new Runnable() {
            @Override
            public void run() {
                onSubmit();
            }
        });

        View view = inflater.inflate(getLayoutId("fragment_edit_profile"), container, false);

        initView(view);
        setListeners(view);

        return view;
    }

    /**
     * After the base class picks and crops an image, the preview is loaded from the local path and
     * that path is kept for the next submit.
     */
    @Override
    protected void onSelectedImageFile(String croppedFile) {
        super.onSelectedImageFile(croppedFile);

        mImageAvatar.setImageURI(Uri.parse(croppedFile));

        mAvatarImageFile = croppedFile;
    }

    private void initView(View view) {

        mEditFirstName = (EditText) view.findViewById(getViewId("edit_first_name"));
        mEditLastName = (EditText) view.findViewById(getViewId("edit_last_name"));
        mEditEmail = (EditText) view.findViewById(getViewId("edit_email"));
        mEditPassword = (EditText) view.findViewById(getViewId("edit_password"));
        mEditPasswordConfirm = (EditText) view.findViewById(getViewId("edit_password_confirm"));
        mImageAvatar = (ImageView) view.findViewById(getViewId("image_avatar"));

        // The password fields are not filled, so they start empty, and onSubmit accepts an empty
        // password.
        mEditFirstName.setText(mProfile.firstName);
        mEditLastName.setText(mProfile.lastName);
        mEditEmail.setText(mProfile.email);

        loadImageFromUrl(mImageAvatar, null, mProfile.avatarImageUrl);
    }

    private void setListeners(View view) {

        // user clicks enter on the password
        mEditPasswordConfirm.setOnEditorActionListener(mEditSubmitActionListener);

        view.findViewById(getViewId("button_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmit();
            }
        });

        view.findViewById(getViewId("button_change_picture")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.hideKeyboard();
                pickImage();
            }
        });
    }

    /**
     * Runs onSubmit for any editor action on the confirm field, whatever the actionId; returning
     * false leaves the action's default handling to the framework.
     */
    private TextView.OnEditorActionListener mEditSubmitActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView textEditor, int actionId, KeyEvent event) {

            onSubmit();

            return false;
        }
    };

    public void setUserProfile(LLDataUserProfile profile) {
        mProfile = profile;
    }

    /**
     * Checks run in a fixed order and only the first failure is reported. Every value is trimmed
     * first, passwords included, so "  abc  " is checked as "abc".
     */
    private void onSubmit() {

        final String firstName = mEditFirstName.getText().toString().trim();
        final String lastName = mEditLastName.getText().toString().trim();
        final String email = mEditEmail.getText().toString().trim();
        final String pass = mEditPassword.getText().toString().trim();
        final String passConfirm = mEditPasswordConfirm.getText().toString().trim();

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

            mEditEmail.requestFocus();
        } else if ( ! LLUtil.isEmailAddressValid(email) ) {
            showErrorDialog(getStringById("error_invalid_email"), new Runnable() {
                @Override
                public void run() {
                    mActivity.showKeyboard(mEditEmail);
                }
            });
        } else if (pass.length() > 0 && pass.length() < 6) {
            showErrorDialog(getStringById("error_pass_too_short"), new Runnable() {
                @Override
                public void run() {
                    // Both password fields are cleared so the user types the pair again from
                    // scratch.
                    mEditPassword.setText("");
                    mEditPasswordConfirm.setText("");

                    mActivity.showKeyboard(mEditPassword);
                }
            });
        } else if ( ! pass.equals(passConfirm) ) {
            showErrorDialog(getStringById("error_pass_do_not_match"), new Runnable() {
                @Override
                public void run() {
                    mEditPassword.setText("");
                    mEditPasswordConfirm.setText("");

                    mActivity.showKeyboard(mEditPassword);
                }
            });
        } else {
            // The request reports back to this fragment and identifies the profile by the id of
            // the object set through setUserProfile.
            LLApiUpdateProfileRequest req = new LLApiUpdateProfileRequest(mActivity, this, mProfile.id);

            if ( mImageAvatar != null ) {
                // mAvatarImageFile is still null here when no new picture was picked.
                req.setAvatarImageFile(mAvatarImageFile);
            }

            // The arguments are in the order email, first name, last name, password, not in the
            // order of the fields on screen.
            req.startRequestWithProfileInfo(email, firstName, lastName, pass);
        }
    }

    @Override
    public void onProfileUpdated() {

        // The toast is created with the activity as its context, so it stays visible after
        // navigateBack removes this screen.
        Toast.makeText(mActivity, "update successful", Toast.LENGTH_LONG).show();

        mActivity.navigateBack();
    }
}
