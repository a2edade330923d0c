/*
 * Builds the sign-in screen and checks the typed credentials before starting an authentication
 * request. Email and password are trimmed and checked in a fixed order, and the first failure
 * shows an error dialog that brings the keyboard back to the field at fault. Only input that
 * passes every check starts the request, with this fragment as its callback, and then shows the
 * loading state. The other buttons call the base-class social login helpers, open the signup
 * screen, or open the in-app web browser screen with a title and address set on the returned
 * fragment. The side menu is disabled while this screen is shown.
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

/**
 * Login screen. Email and password go through the Brivetia request. Facebook and Twitter use
 * doFacebookLogin and doTwitterLogin from the base class.
 */
public class LLFragmentLogin extends LLFragmentAuth 
{
  /**
   * Found in initView and read by onBrivetiaLogin whenever either the sign-in button or the
   * keyboard action fires.
   */
  private EditText                      mEditEmail;
  private EditText                      mEditPassword;
  
  public LLFragmentLogin()
  {
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, 
                           Bundle savedInstanceState) 
  {
    mActivity.setTitle( getStringById( "title_login" ) );
    mActivity.disableMenu();    
    mActivity.setToolbarButton( null, 0 );
    
    View view = inflater.inflate( getLayoutId( "fragment_login" ), 
                                  container, 
                                  false );  
    
    // initView must run first, since setListeners attaches a listener to mEditPassword.
    initView( view );
    setListeners( view );
    
    return view;
  }

  private void initView( View view )
  {
    mEditEmail = (EditText)view.findViewById( getViewId( "edit_email" ) );
    mEditPassword = (EditText)view.findViewById( getViewId( "edit_password" ) );
  }
  
  private void setListeners( View view )
  {
    // The keyboard action on the password field submits the form, the same as the sign-in button.
    mEditPassword.setOnEditorActionListener( mEditSubmitActionListener );
    
    view.findViewById( getViewId( "btn_facebook" ) ).setOnClickListener( mOnClickFacebook );
    view.findViewById( getViewId( "btn_twitter" ) ).setOnClickListener( mOnClickTwitter );
    view.findViewById( getViewId( "btn_signin" ) ).setOnClickListener( mOnClickLogin );
    view.findViewById( getViewId( "btn_new_user" ) ).setOnClickListener( mOnClickSignup );
    view.findViewById( getViewId( "link_forgot_password" ) ).setOnClickListener( mOnClickForgotPassword );
    view.findViewById( getViewId( "link_terms_of_use" ) ).setOnClickListener( mOnClickTermsOfUse );
    view.findViewById( getViewId( "link_privacy_policy" ) ).setOnClickListener( mOnClickPrivacyPolicy );
  }
  
//////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////
////  Event Handlers
//////////////////////////////////////////////////////////////////////////////////////////  
//////////////////////////////////////////////////////////////////////////////////////////
  
  private TextView.OnEditorActionListener mEditSubmitActionListener = new TextView.OnEditorActionListener() 
  {
    // Any editor action runs the same checks, whatever actionId it carries. Returning false
    // reports the action as not consumed, so the default handling still takes place.
    @Override
    public boolean onEditorAction( TextView textEditor, int actionId, KeyEvent event ) 
    {
      onBrivetiaLogin();
      return false;
    }
  };
  
  private View.OnClickListener mOnClickFacebook = new View.OnClickListener() 
  {
    @Override
    public void onClick( View v )
    {
      doFacebookLogin();
    }
  };
  
  private View.OnClickListener mOnClickTwitter = new View.OnClickListener() 
  {
    @Override
    public void onClick( View v )
    {
      doTwitterLogin();
    }
  };
  
  private View.OnClickListener mOnClickLogin = new View.OnClickListener() 
  {
    @Override
    public void onClick( View v )
    {
      onBrivetiaLogin();
    }
  };
  
  private View.OnClickListener mOnClickSignup = new View.OnClickListener()
  {
    @Override
    public void onClick( View v )
    {
      // Signup opens with no data passed to it.
      mActivity.navigateToScreen( LLMainActivity.Screen.SIGNUP );
    }
  };
  
  private View.OnClickListener mOnClickForgotPassword = new View.OnClickListener()
  {
    @Override
    public void onClick( View view )
    {
      LLFragmentWebBrowser f = (LLFragmentWebBrowser)mActivity.navigateToScreen( LLMainActivity.Screen.WEB_BROWSER );
      // navigateToScreen may give null here, in which case nothing is set. Otherwise the title
      // comes from a string resource and the address is a fixed string; the two handlers below
      // follow the same pattern.
      if( f != null )
      {
        f.mTitle = getStringById( "title_forgot_password" );
        f.mUrl = "http://www.shop-directory.example/account/password/new";
      }
    }
  };
  
  private View.OnClickListener mOnClickTermsOfUse = new View.OnClickListener()
  {
    @Override
    public void onClick( View view )
    {
      LLFragmentWebBrowser f = (LLFragmentWebBrowser)mActivity.navigateToScreen( LLMainActivity.Screen.WEB_BROWSER );
      if( f != null )
      {
        f.mTitle = getStringById( "title_terms_of_use" );
        f.mUrl = "http://www.shop-directory.example/p/support/legal-stuff/web-mobile-terms-of-use?mobile_app=true";
      }
    }
  };
  
  private View.OnClickListener mOnClickPrivacyPolicy = new View.OnClickListener()
  {
    @Override
    public void onClick( View view )
    {
      LLFragmentWebBrowser f = (LLFragmentWebBrowser)mActivity.navigateToScreen( LLMainActivity.Screen.WEB_BROWSER );
      if( f != null )
      {
        f.mTitle = getStringById( "title_privacy_policy" );
        f.mUrl = "http://www.shop-directory.example/p/support/legal-stuff/privacy-security-policy";
      }
    }
  };
  
//////////////////////////////////////////////////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////////////////
////  Internal Methods
//////////////////////////////////////////////////////////////////////////////////////////  
//////////////////////////////////////////////////////////////////////////////////////////
  
  private void onBrivetiaLogin()
  {
    // Both values are trimmed, so input of only spaces counts as empty and leading or trailing
    // spaces never reach the request.
    String email = mEditEmail.getText().toString().trim();
    String pass = mEditPassword.getText().toString().trim();
    
    // An email of three spaces trims to an empty string and stops here, so neither the format
    // check nor the password check runs.
    if( email.length() == 0 )
    {
      // The runnable passed to showErrorDialog puts the keyboard back on the email field.
      showErrorDialog( getStringById( "error_empty_email" ), new Runnable()
      {
        @Override
        public void run()
        {
          mActivity.showKeyboard( mEditEmail ); 
        }
      } );
    }
    else
    if( LLUtil.isEmailAddressValid( email ) == false )
    {
      showErrorDialog( getStringById( "error_invalid_email" ), new Runnable()
      {
        @Override
        public void run()
        {
          mActivity.showKeyboard( mEditEmail ); 
        }
      } );
    }
    else
    if( pass.length() == 0 )
    {
      // This check is reached only when the email is non-empty and valid, and it refocuses the
      // password field instead.
      showErrorDialog( getStringById( "error_empty_pass" ), new Runnable()
      {
        @Override
        public void run()
        {
          mActivity.showKeyboard( mEditPassword ); 
        }
      } );
    }
    else
    {
      // Reached only when all three checks pass, with this fragment passed as the request's
      // callback.
      LLApiAuthRequest req = new LLApiAuthRequest( mActivity, this );
      req.startRequestWithBrivetia( email, pass );
      // The loading state is shown after the request has been started.
      showLoading();
    }
  }
}
