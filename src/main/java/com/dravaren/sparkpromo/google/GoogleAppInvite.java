/*
 * Connects to Google's App Invite service to look up an invitation that opened the app, and hands
 * its referral data to native code through invitationAccepted. It also starts the invite screen,
 * whose outcome returns through onActivityResult to the native invitationResult. checkInvitation
 * creates and keeps the GoogleApiClient; convertInvitation works only while that client exists,
 * and destroy or a connection failure releases it. The activity must forward its results to
 * onActivityResult so that request 2001, the code sendInvite uses, is handled. The promo code sent
 * as the invitation's deep link is the value later passed back to native code as promoCode.
 */
package com.dravaren.sparkpromo.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravaren.sparkpromo.IAppInviteEventListener;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;

/**
 * App invite to app event handler.
 */
public class GoogleAppInvite  implements
    GoogleApiClient.OnConnectionFailedListener,
    IAppInviteEventListener
{
    /**
     * Message tag.
     */
    private final String TAG = "GoogleAppInvite";

    /**
     * Parent activity.
     */
    private final Activity m_Activity;

    /**
     * Google api client.
     */
    private GoogleApiClient m_GoogleApiClient;

    /**
     * Invite request.
     */
    private final int REQUEST_INVITE = 2001;

    /**
     * Construct object.
     *
     * @param activity
     */
    public GoogleAppInvite(Activity activity)
    {
        m_Activity = activity;
    }

    /**
     * Release google api client.
     *
     * @return void
     */
    private void ReleaseGoogleApiClient()
    {
        // Unregisters the failure listener, disconnects and drops the client; with the field null,
        // convertInvitation and later calls skip their work, and a second call does nothing.
        if(m_GoogleApiClient != null) {
            m_GoogleApiClient.unregisterConnectionFailedListener(this);
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;
        }
    }

    /**
     * Check invitation result.
     *
     * @return void
     */
    public void checkInvitation()
    {
        // Create and connect a new client.
        try {
            // The builder registers this object for connection failures, so onConnectionFailed can
            // release the client again; an exception from building is only logged and leaves the
            // field as it was.
            m_GoogleApiClient = new GoogleApiClient.Builder(m_Activity)
                .addApi(AppInvite.API)
                .addOnConnectionFailedListener(this)
                .build();
            if (m_GoogleApiClient != null) {
                m_GoogleApiClient.connect();
            }
        }
        catch (Exception exception) {
            Log.e(TAG, "Creating of GoogleApiClient failed: " + exception.getMessage());
        }

        // The field is still null here when building threw, and the invitation check is then
        // skipped with only a log line.
        if (m_GoogleApiClient != null) {
            Log.i(TAG, "Checking invitation");

            try {
                // The false argument asks the API not to launch the deep link itself, so the link
                // is only read and forwarded below.
                PendingResult<AppInviteInvitationResult> result = AppInvite.AppInviteApi.getInvitation(m_GoogleApiClient, m_Activity, false);
                result.setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(AppInviteInvitationResult result) {
                        Log.i(TAG, "getInvitation:onResult:" + result.getStatus());

                        Intent intent = result.getInvitationIntent();
                        if (intent != null) {
                            // Only an intent carrying a referral is forwarded; the deep link
                            // becomes the promoCode argument, matching sendInvite, which stores
                            // the promo code as the deep link, and isOpenedFromPlayStore becomes
                            // isAutoInvite.
                            if (AppInviteReferral.hasReferral(intent)) {
                                String deepLink = AppInviteReferral.getDeepLink(intent);
                                String invitationId = AppInviteReferral.getInvitationId(intent);
                                boolean isAutoInvite = AppInviteReferral.isOpenedFromPlayStore(intent);

                                invitationAccepted(invitationId, deepLink, isAutoInvite);
                            }
                        }
                    }
                });
            }
            catch (Exception exception) {
                Log.e(TAG, "Checking invitation failed: " + exception.getMessage());
            }
        }
        else {
            Log.i(TAG, "Checking invitation skipped");
        }
    }

    /**
     * Convert invitation to user.
     *
     * @return void
     */
    public void convertInvitation(String invitationId)
    {
        // A client exists only after checkInvitation built one and before destroy or a connection
        // failure released it; otherwise the conversion is skipped and only logged.
        if (m_GoogleApiClient != null) {
            Log.i(TAG, "Invited user converted. Updating invitation.");

            try {
                AppInvite.AppInviteApi.convertInvitation(m_GoogleApiClient, invitationId);
            }
            catch (Exception exception) {
                Log.e(TAG, "Updating invitation failed: " + exception.getMessage());
            }
        }
        else {
            Log.i(TAG, "Invited user converted, but updating invitation was skipped.");
        }
    }

    /**
     * Destroy event handler and release elements.
     *
     * @return void
     */
    public void destroy()
    {
        ReleaseGoogleApiClient();
    }

    /**
     * Callback on invitation accepted.
     *
     * @return void
     */
    public native void invitationAccepted(String invitationId, String promoCode, boolean isAutoInvite);

    /**
     * Callback on invitation sent.
     *
     * @return void
     */
    public native void invitationResult(int returnCode, String sentTo);

    /**
     * Callback on activity result.
     *
     * @return void
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Results for other request codes are ignored, so this object can share the activity's
        // result stream with other handlers.
        if (requestCode == REQUEST_INVITE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // Get new invitation IDs.
                String[] invitationIds = AppInviteInvitation.getInvitationIds(resultCode, data);
                // Invitation ids are joined with commas, e.g. ids a and b become "a,b", and sent
                // with the OK code to native code.
                String invitees = TextUtils.join(",", invitationIds);

                Log.d(TAG, "Invitation sent to" + invitees);

                // Forward return code to native layer.
                invitationResult(resultCode, invitees);
            }
            else
            {
                // Any result other than OK, such as the user leaving the screen, is forwarded with
                // its code and an empty recipient string.
                Log.d(TAG, "Invitation send failed");

                // Forward return code to native layer.
                invitationResult(resultCode, "");
            }
        }
    }

    /**
     * Callback on connection failed.
     *
     * @return void
     */
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.e(TAG, "GoogleApiClient connection failed: " + connectionResult.getErrorMessage());
        // Releasing here means convertInvitation skips its update until checkInvitation builds a
        // new client.
        ReleaseGoogleApiClient();
    }

    /**
     * Send invitation to users to install app.
     *
     * @return void
     */
    public void sendInvite(String title, String message, String promoCode, String promoImageUrl, String callToActionTitle)
    {
        // The promo code is parsed as a Uri and set as the deep link, and the image URL as the
        // custom image.
        Intent intent = new AppInviteInvitation.IntentBuilder(title)
            .setMessage(message)
            .setDeepLink(Uri.parse(promoCode))
            .setCustomImage(Uri.parse(promoImageUrl))
            .setCallToActionText(callToActionTitle)
            .build();

        // Without an activity no screen is shown, so no result arrives and invitationResult is not
        // called for this invite.
        if (m_Activity != null) {
            Log.d(TAG, "Show App Invite screen.");
            m_Activity.startActivityForResult(intent, REQUEST_INVITE);
        }

    }
}
