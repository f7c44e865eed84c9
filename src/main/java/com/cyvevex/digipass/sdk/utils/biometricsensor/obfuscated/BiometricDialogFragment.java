/*
 * Builds and runs a modal dialog that stays open while a biometric scan is running, with every
 * view created in code and styled from the params object. Button clicks and lifecycle events are
 * passed to the callback, which owns the scan. onResume closes the dialog if the scan has stopped,
 * and onDestroyView cancels the verification unless the activity is only changing configuration.
 * showMessage needs the failure text created by onCreateView, and it shares lastMessageTime with
 * its delayed hide task so that only the newest message controls when the text is hidden.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;

public class BiometricDialogFragment extends DialogFragment {

    /**
     * Receives the button actions and lifecycle events; it is null only when the framework
     * re-creates the fragment through the no-argument constructor.
     */
    private BiometricDialogCallback callback;
    private TextView failureText;
    /**
     * Supplies the colors, texts, icon name and feature flags that onCreateView reads, so it must
     * be set before the view is built.
     */
    private BiometricSensorSDKDialogParams params;
    /**
     * Wall-clock time in milliseconds of the latest showMessage call, read by the delayed hide
     * task to tell whether a newer message has arrived since.
     */
    private long lastMessageTime = 0;

    public BiometricDialogFragment() {
        // Empty constructor is required for DialogFragment
    }

    public BiometricDialogFragment(final BiometricDialogCallback callback, final BiometricSensorSDKDialogParams params) {
        this.callback = callback;
        this.params = params;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with its callback and params, across configuration changes.
        this.setRetainInstance(true);
        // Re-created by the framework after the process was killed, through the no-argument
        // constructor: no scan drives it any more, so it closes.
        if (this.callback == null) {
            this.dismiss();
        }
    }

    @Override
    @SuppressLint ("NewApi")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The window feature must be requested before the dialog's content is set, which happens
        // after this method returns the view.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Only the buttons close the dialog, because touches outside it are ignored.
        this.getDialog().setCanceledOnTouchOutside(false);

        final LinearLayout superLayout = new LinearLayout(this.getActivity());
        superLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        superLayout.setOrientation(LinearLayout.VERTICAL);
        superLayout.setBackgroundColor(this.params.getBackgroundColor());

        final RelativeLayout header = new RelativeLayout(this.getActivity());
        final LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(this.dpToPx(24), this.dpToPx(12), this.dpToPx(24), 0);
        header.setLayoutParams(headerParams);
        final ImageView logo = new ImageView(this.getActivity());
        // The id is generated even when the icon is not shown, because the message's END_OF rule
        // below refers to it.
        logo.setId(View.generateViewId());
        if (this.params.isIconUsed()) {
            // The drawable is looked up by name at runtime in the host app's package, so the icon
            // name must match a drawable resource there.
            logo.setImageResource(this.getActivity().getResources().getIdentifier(this.params.getIconName(), "drawable", this.getActivity().getPackageName()));
            final int logoSize = this.dpToPx(40);
            logo.setMaxHeight(logoSize);
            logo.setMaxWidth(logoSize);
            logo.setVisibility(View.VISIBLE);
            final RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int bottomMargin = this.dpToPx(20);
            // The end and bottom margins leave space between the icon and the description text
            // beside it.
            logoParams.setMargins(0, 0, bottomMargin, bottomMargin);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            logo.setLayoutParams(logoParams);
            header.addView(logo);
        } else {
            logo.setVisibility(View.GONE);
        }
        final TextView messageLabel = new TextView(this.getActivity());
        messageLabel.setTextColor(this.params.getTextColor());
        messageLabel.setText(this.params.getDescriptionText());
        messageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        final RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageParams.addRule(RelativeLayout.END_OF, logo.getId());
        messageLabel.setLayoutParams(messageParams);
        header.addView(messageLabel);

        final LinearLayout buttons = new LinearLayout(this.getActivity());
        final LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int margin = this.dpToPx(12);
        buttonLayoutParam.setMargins(margin, 0, margin, margin);
        buttons.setLayoutParams(buttonLayoutParam);
        // Buttons line up at the end edge in reading order, and the fallback button is added first
        // so it sits before the cancel button.
        buttons.setGravity(Gravity.END);
        if (this.params.isFallbackMechanismUsed()) {
            // 16974425 is a platform button style resource
            final Button useBackup = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new Button(this.getActivity())
                            : new Button(this.getActivity(), null, 16974425));
            useBackup.setTextColor(this.params.getTextColor());
            useBackup.setPadding(margin, 0, margin, 0);
            useBackup.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            useBackup.setTypeface(null, Typeface.BOLD);
            useBackup.setText(this.params.getFallbackMechanismButtonText());
            useBackup.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The dialog stays open here, so closing it is left to the callback.
                    BiometricDialogFragment.this.callback.onFallbackRequested();
                }
            });
            buttons.addView(useBackup);
        }

        final Button dismissDialog = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? new Button(this.getActivity())
                        : new Button(this.getActivity(), null, 16974425));
        dismissDialog.setTextColor(this.params.getTextColor());
        dismissDialog.setText(this.params.getCancelButtonText());
        dismissDialog.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        dismissDialog.setTypeface(null, Typeface.BOLD);
        dismissDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The fragment does not dismiss itself; if the callback dismisses it,
                // onDestroyView then cancels the running verification.
                BiometricDialogFragment.this.callback.dismissDialog();
            }
        });
        buttons.addView(dismissDialog);

        final LinearLayout failure = new LinearLayout(this.getActivity());
        // Animates the failure text as its visibility changes between shown and hidden.
        failure.setLayoutTransition(new LayoutTransition());
        failure.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams failureLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        failureLayoutParam.setMargins(this.dpToPx(24), 0, this.dpToPx(24), 0);
        this.failureText = new TextView(this.getActivity());
        // INVISIBLE rather than GONE keeps the row's space in the layout, so the dialog does not
        // jump in size when a message appears.
        this.failureText.setVisibility(View.INVISIBLE);
        this.failureText.setTextColor(this.params.getFailTextColor());
        this.failureText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        failure.addView(this.failureText);

        // The views stack from top to bottom in this order: header, failure line, buttons.
        superLayout.addView(header);
        superLayout.addView(failure, failureLayoutParam);
        superLayout.addView(buttons);

        return superLayout;
    }

    /**
     * This method touches views, so it must run on the main thread and only after onCreateView has
     * created failureText.
     */
    public void showMessage(final String message) {
        this.lastMessageTime = System.currentTimeMillis();
        this.failureText.setText(message);
        this.failureText.setContentDescription(message);
        this.failureText.setVisibility(View.VISIBLE);
        this.failureText.sendAccessibilityEvent(8);
        this.failureText.setFocusable(true);
        this.failureText.setFocusableInTouchMode(true);
        // Focus is requested 100 ms later so that the new visibility and focusable flags take
        // effect first.
        this.failureText.postDelayed(new Runnable() {
            @Override
            public void run() {
                BiometricDialogFragment.this.failureText.requestFocus();
            }
        }, 100);
        this.failureText.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A hide task only hides the text if no newer message has arrived. For example,
                // message A at 0 ms and message B at 1500 ms: A's task runs at 2000 ms, sees 500
                // ms elapsed and keeps B visible; B's task runs at 3500 ms, sees 2000 ms and hides
                // it.
                if (System.currentTimeMillis() - BiometricDialogFragment.this.lastMessageTime >= 2000) {
                    BiometricDialogFragment.this.failureText.setVisibility(View.INVISIBLE);
                }
            }
        }, 2000);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any teardown of the view, including dismissal, cancels the running verification, except
        // when the activity is recreated for a configuration change such as a rotation.
        if (this.getActivity() == null || !this.getActivity().isChangingConfigurations()) {
            this.callback.cancelVerification();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the scan ended while the fragment was paused, the dialog is closed as soon as it
        // comes back to the foreground.
        if (!this.callback.isRunning()) {
            this.callback.dismissDialog();
        }
    }

    /**
     * Scales by the display density and truncates to an int; for example, 12 dp at density 1.5
     * gives 18 px, and 24 dp at density 2.0 gives 48 px.
     */
    private int dpToPx(final int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }
}
