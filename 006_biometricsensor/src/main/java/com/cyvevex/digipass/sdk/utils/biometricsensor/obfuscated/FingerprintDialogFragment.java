package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.animation.LayoutTransition;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;

/**
 * Fragment that shows the fingerprint dialog.
 */
public final class FingerprintDialogFragment extends DialogFragment {
    // Verifier that will be used to obtain user's fingerprint.
    private FingerprintVerifier      verifier;
    // Class containing information about the ui of the fingerprint dialog
    private BiometricSensorSDKDialogParams dialogParams;
    // Text view used to display information to the user like an authentication failed error.
    private TextView                 statusText;
    // Time at which the status text was last shown
    private long lastStatusMillis = 0L;

    public FingerprintDialogFragment() {
        // Empty constructor is required for DialogFragment
    }

    /**
     * Non-default constructor: after recreation by the framework these fields are unset;
     * setRetainInstance keeps them on configuration changes.
     */
    public FingerprintDialogFragment(FingerprintVerifier verifier, BiometricSensorSDKDialogParams dialogParams) {
        this.verifier = verifier;
        this.dialogParams = dialogParams;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps verifier and dialogParams across rotation, which is
        // necessary because they are not saved in the bundle.
        this.setRetainInstance(true);
        // Re-created by the framework after the process was killed, through the no-argument
        // constructor: no scan drives it any more, so it closes.
        if (this.verifier == null) {
            this.dismiss();
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Remove dialog title
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Prevent the dialog to close if user touches outside of it.
        this.getDialog().setCanceledOnTouchOutside(false);

        // Create layout params for every elements used to display the dialog
        ViewGroup.LayoutParams mainLayoutParams           = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams headerLayoutParams      = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams iconLayoutParams      = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams buttonsLayoutParams    = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams statusTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Int value initialising the padding to 12dp
        int spaceDpSize = this.dpToPx(12);
        // Int value initialising the marging to 24dp
        int marginDpSize = this.dpToPx(24);

        /* ****** Create the elements that will contain the dialog ui ******* */

        // Main layout containing all the dialog elements (Icon, Title, StatusText and buttons)
        LinearLayout mainLayout = new LinearLayout(this.getActivity());
        mainLayout.setLayoutParams(mainLayoutParams);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(this.dialogParams.getBackgroundColor());
        // Title and Icon layout
        RelativeLayout headerLayout = new RelativeLayout(this.getActivity());
        headerLayoutParams.setMargins(marginDpSize, spaceDpSize, marginDpSize, 0);
        headerLayout.setLayoutParams(headerLayoutParams);

        // Define the dialog Icon
        ImageView iconImage = new ImageView(this.getActivity());
        iconImage.setId(View.generateViewId());
        if (this.dialogParams.isIconUsed()) {
            // The icon is looked up by drawable name at run time; an unknown name gives id 0 and
            // so no image.
            iconImage.setImageResource(this.getActivity().getResources().getIdentifier(this.dialogParams.getIconName(), "drawable", this.getActivity().getPackageName()));
            int iconDpSize = this.dpToPx(40);
            iconImage.setMaxHeight(iconDpSize);
            iconImage.setMaxWidth(iconDpSize);
            iconImage.setVisibility(View.VISIBLE);
            int iconMarginDpSize = this.dpToPx(20);
            iconLayoutParams.setMargins(0, 0, iconMarginDpSize, iconMarginDpSize);
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            iconImage.setLayoutParams(iconLayoutParams);
            headerLayout.addView(iconImage);
        } else {
            iconImage.setVisibility(View.GONE);
        }

        // Define the dialog title
        TextView descriptionText = new TextView(this.getActivity());
        descriptionText.setTextColor(this.dialogParams.getTextColor());
        descriptionText.setText(this.dialogParams.getDescriptionText());
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // END_OF refers to the icon id even when the icon is GONE and not added to the header, in
        // which case the rule has no anchor.
        descriptionLayoutParams.addRule(RelativeLayout.END_OF, iconImage.getId());
        descriptionText.setLayoutParams(descriptionLayoutParams);
        headerLayout.addView(descriptionText);

        // Layout containing all the buttons (fallback and cancel)
        LinearLayout buttonsLayout = new LinearLayout(this.getActivity());
        buttonsLayoutParams.setMargins(spaceDpSize, 0, spaceDpSize, spaceDpSize);
        buttonsLayout.setLayoutParams(buttonsLayoutParams);
        buttonsLayout.setGravity(Gravity.END);

        // If the fallback mechanism is use add a new button to the fingerprint ui
        if (this.dialogParams.isFallbackMechanismUsed()) {
            Button fallbackButton;
            // Before Lollipop the plain Button style is used; from Lollipop the numeric style
            // attribute is applied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                fallbackButton = new Button(this.getActivity());
            else
                fallbackButton = new Button(this.getActivity(), null, 16974425);
            fallbackButton.setTextColor(this.dialogParams.getTextColor());
            fallbackButton.setPadding(spaceDpSize, 0, spaceDpSize, 0);
            fallbackButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            fallbackButton.setTypeface(null, Typeface.BOLD);
            fallbackButton.setText(this.dialogParams.getFallbackMechanismButtonText());
            fallbackButton.setOnClickListener(new View.OnClickListener() {
                // Instance of the fingerprint fragment used by the listener.
                private FingerprintDialogFragment fragment = FingerprintDialogFragment.this;

                @Override
                public void onClick(final View view) {
                    // Fallback leaves the scan running; only the verifier decides what to dismiss
                    // and report.
                    this.fragment.verifier.onFallbackRequested();
                }
            });
            buttonsLayout.addView(fallbackButton);
        }
        // Add the cancel button to the fingerprint ui
        Button cancelButton;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            cancelButton = new Button(this.getActivity());
        else
            cancelButton = new Button(this.getActivity(), null, 16974425);
        cancelButton.setTextColor(this.dialogParams.getTextColor());
        cancelButton.setText(this.dialogParams.getCancelButtonText());
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        cancelButton.setTypeface(null, Typeface.BOLD);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            // Instance of the fingerprint fragment used by the listener.
            private FingerprintDialogFragment fragment = FingerprintDialogFragment.this;

            @Override
            public void onClick(final View view) {
                // Cancel only dismisses the dialog; the scan is then stopped by onDestroyView
                // calling verifier.cancel().
                this.fragment.verifier.dismissDialog();
            }
        });
        buttonsLayout.addView(cancelButton);

        // Layout where will be display dialog information
        LinearLayout messageLayout = new LinearLayout(this.getActivity());
        LayoutTransition transition = new LayoutTransition();
        messageLayout.setLayoutTransition(transition);
        messageLayout.setGravity(Gravity.CENTER);
        statusTextLayoutParams.setMargins(marginDpSize, 0, marginDpSize, 0);
        // Define the status text
        this.statusText = new TextView(this.getActivity());
        // INVISIBLE rather than GONE keeps space reserved so the dialog does not resize when a
        // message appears.
        this.statusText.setVisibility(View.INVISIBLE);
        this.statusText.setTextColor(this.dialogParams.getFailTextColor());
        this.statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        messageLayout.addView(this.statusText);

        mainLayout.addView(headerLayout);
        mainLayout.addView(messageLayout, statusTextLayoutParams);
        mainLayout.addView(buttonsLayout);

        return mainLayout;
    }

    /**
     * Sets the status text.
     *
     * @param message Message to set as status text.
     */
    public final void showStatusText(final String message) {
        // The timestamp lets an older hide timer tell that a newer message is showing.
        this.lastStatusMillis = System.currentTimeMillis();

        // Set the status text
        this.statusText.setText(message);
        this.statusText.setVisibility(View.VISIBLE);

        // Hide the status text after 2s unless a newer message was shown meanwhile
        this.statusText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides only if no message came within the last 2000 ms, e.g. a message at 0 ms
                // and another at 1500 ms keeps the text until 3500 ms.
                if (System.currentTimeMillis() - FingerprintDialogFragment.this.lastStatusMillis >= 2000)
                    FingerprintDialogFragment.this.statusText.setVisibility(View.INVISIBLE);
            }
        }, 2000L);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Any teardown of the dialog view also stops the scan, so it cannot keep listening with no
        // UI, except when the activity is recreated for a configuration change.
        if (this.getActivity() == null || !this.getActivity().isChangingConfigurations())
            this.verifier.cancel();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // If the session ended while the app was paused, the leftover dialog is closed on return.
        if (!this.verifier.isListening())
            this.verifier.dismissDialog();
    }

    // Converts a size from dp to px
    private int dpToPx(final int dp) {
        // Rounds down by int cast, e.g. 12 dp at density 2.625 gives 31 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }


}
