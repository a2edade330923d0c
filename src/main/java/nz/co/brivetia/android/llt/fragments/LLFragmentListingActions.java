/*
 * Shows a listing's name, address, phone and website, and wires five action areas: love, share,
 * call, website and directions. setListing must be called before the view is created, because
 * onCreateView and every click handler read mListing. Share, call and website each build an Intent
 * for the system to handle, and any exception thrown becomes an error dialog. Directions builds a
 * maps URL from the device location and the listing location, and shows a toast if the maps
 * activity cannot start. The details tab only navigates back.
 */
package nz.co.brivetia.android.llt.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import nz.co.brivetia.android.llt.LLMainActivity;
import nz.co.brivetia.android.llt.data.LLDataListing;
import nz.co.brivetia.android.llt.location.LLLocationManager;

public class LLFragmentListingActions extends LLBaseFragment {

    protected static final String TAG = LLFragmentListingActions.class.getSimpleName();

    private LLDataListing mListing;

    /**
     * Opens the love screen and passes it this listing.
     */
    private View.OnClickListener mOnLoveClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            LLFragmentLove f = (LLFragmentLove) mActivity.navigateToScreen(LLMainActivity.Screen.LOVE_STEP2);
            f.setData(mListing);
        }
    };

    private View.OnClickListener mOnShareClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // Sends plain text through a chooser. The text is the listing name, a space, then
                // its short URL; for example, name "Cafe" and short URL "u" give "Cafe u".
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = mListing.getListingName() + " " + mListing.getShortUrl();
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                mActivity.startActivity(Intent.createChooser(sharingIntent, "Share via"));
            } catch (Exception e) {
                showErrorDialog(e.getLocalizedMessage());
            }
        }
    };

    private View.OnClickListener mOnCallClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in, so no call
                // permission is needed. The phone string is appended to "tel:" as it stands.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + mListing.getPhone()));
                mActivity.startActivity(callIntent);
            } catch (Exception e) {
                showErrorDialog(e.getLocalizedMessage());
            }
        }
    };

    private View.OnClickListener mOnWebsiteClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            try {
                String url = mListing.getWebsite();

                if (url == null) {
                    url = mListing.getWebsite();
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                // A null url makes Uri.parse throw, and the catch below turns that into an error
                // dialog.
                i.setData(Uri.parse(url));
                mActivity.startActivity(i);

            } catch (Exception e) {
                showErrorDialog(e.getLocalizedMessage());
            }

        }
    };

    private View.OnClickListener mOnDirectionsClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {

                final LatLng location = LLLocationManager.sharedManager().getLocation();
                final LatLng dst = mListing.getLocation();

                // Both ends of the route are needed. If either one is missing, it is only logged
                // and nothing opens.
                if (location == null) {

                    Log.e(TAG, "Cannot get our location");

                } else if (dst == null) {

                    Log.e(TAG, "Cannot get the listing location");

                } else {

                    // saddr and daddr each take the form "lat,long"; for example, -36.85,174.76 to
                    // -36.84,174.77 gives saddr=-36.85,174.76&daddr=-36.84,174.77. The unary plus
                    // before dst.latitude leaves the value unchanged.
                    final Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse("http://maps.google.com/maps?saddr=" + location.latitude + "," + location.longitude + "&daddr=" +
                                    +dst.latitude + "," + dst.longitude));

                    // Pins the intent to the maps app's activity. If that app is missing,
                    // startActivity throws and the catch shows the toast.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");

                    mActivity.startActivity(intent);
                }

            } catch (Exception e) {
                Toast.makeText(mActivity, "Cannot start the map. Make sure that Google Map is installed", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity.setTitle("Actions");
        mActivity.setToolbarButton(null, 0);
        mActivity.enableMenu();

        View view = inflater.inflate(getLayoutId("fragment_listing_actions"), container, false);

        view.findViewById(getViewId("tab_details")).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.navigateBack();
            }
        });

        TextView tv = (TextView) view.findViewById(getViewId("text_name"));
        tv.setText(mListing.getListingName());

        tv = (TextView) view.findViewById(getViewId("text_address"));
        tv.setText(mListing.getFormattedAddress());

        tv = (TextView) view.findViewById(getViewId("text_phone"));
        tv.setText(mListing.getPhone());

        tv = (TextView) view.findViewById(getViewId("website_link"));
        tv.setText(mListing.getWebsite());

        view.findViewById(getViewId("container_love_it")).setOnClickListener(mOnLoveClick);
        view.findViewById(getViewId("container_share")).setOnClickListener(mOnShareClick);
        view.findViewById(getViewId("container_call")).setOnClickListener(mOnCallClick);
        view.findViewById(getViewId("container_website")).setOnClickListener(mOnWebsiteClick);
        view.findViewById(getViewId("container_directions")).setOnClickListener(mOnDirectionsClick);

        return view;
    }

    public void setListing(LLDataListing listing) {
        mListing = listing;
    }

}
