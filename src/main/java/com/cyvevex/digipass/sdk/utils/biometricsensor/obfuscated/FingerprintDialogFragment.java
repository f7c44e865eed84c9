/*
 * Builds a fingerprint prompt dialog in code, without layout files: a header with an optional icon
 * and a description, an error line, a cancel button, and an optional fallback button, all styled
 * from BiometricSensorSDKDialogParams. It never starts a scan itself; its button actions go to its
 * FingerprintController. Its lifecycle callbacks keep dialog and scan in step: teardown cancels
 * the scan, and resume closes the dialog once the scan is over.
 */
package com.cyvevex.digipass.sdk.utils.biometricsensor.obfuscated;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cyvevex.digipass.sdk.utils.biometricsensor.BiometricSensorSDKDialogParams;

@Deprecated
public class FingerprintDialogFragment extends DialogFragment {

    /**
     * Null only when the framework re-created the fragment through the empty constructor; onCreate
     * dismisses it in that case.
     */
    private FingerprintController controller;
    private BiometricSensorSDKDialogParams dialogParams;

    private TextView errorView;
    /**
     * Time of the latest showError call, compared by the delayed hide so that only the newest
     * message's timer hides the line.
     */
    private long lastErrorTime = 0;

    public FingerprintDialogFragment() {
        // Empty constructor is required for DialogFragment
    }

    /**
     * Normal construction path; controller and params are held in fields, not arguments, so they
     * outlive a configuration change only through setRetainInstance.
     */
    @SuppressLint("ValidFragment")
    public FingerprintDialogFragment(FingerprintController controller,
                                     BiometricSensorSDKDialogParams dialogParams) {
        this.controller = controller;
        this.dialogParams = dialogParams;
    }

    /**
     * Converts density-independent pixels to pixels, truncating; at density 2.0, 24 dp gives 48
     * px, and at 1.5, 25 dp gives 37.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so controller and dialogParams stay
        // set when the activity is recreated.
        setRetainInstance(true);
        // Re-created by the framework after the process was killed, through the no-argument
        // constructor: no scan drives it any more, so it closes.
        if (controller == null) {
            dismiss();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the title bar; requestFeature must run before the window's content is set, which
        // is why it happens at the start of view creation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);

        // Dialog view creation code :

        // Back panel :
        LinearLayout back_panel = new LinearLayout(getActivity());
        back_panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        back_panel.setOrientation(LinearLayout.VERTICAL);
        back_panel.setBackgroundColor(dialogParams.getBackgroundColor());

        // Header :
        RelativeLayout header = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        headerLayoutParams.setMargins(dpToPx(24), dpToPx(12), dpToPx(24), 0);
        header.setLayoutParams(headerLayoutParams);

        // Icon :
        ImageView icon = new ImageView(getActivity());

        // A generated id lets the description be placed END_OF the icon.
        icon.setId(View.generateViewId());

        if (dialogParams.isIconUsed()) {
            // The icon is looked up by drawable name in the host app's package; getIdentifier
            // returns 0 when no such drawable exists.
            icon.setImageResource(getActivity().getResources().getIdentifier(dialogParams.getIconName(), "drawable", getActivity().getPackageName()));
            int icon_size = dpToPx(40);
            icon.setMaxHeight(icon_size);
            icon.setMaxWidth(icon_size);
            icon.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams icon_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The edge inset value is 20
            int inset = dpToPx(20);
            // Example: at density 2.0 the icon gets 40 px of space on its end side and below it.
            icon_param.setMargins(0, 0, inset, inset);
            icon_param.addRule(RelativeLayout.ALIGN_PARENT_START);
            icon_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            icon.setLayoutParams(icon_param);
            header.addView(icon);
        } else {
            icon.setVisibility(View.GONE);
        }

        // Description :
        TextView description = new TextView(getActivity());
        description.setTextColor(dialogParams.getTextColor());
        description.setText(dialogParams.getDescriptionText());
        description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        RelativeLayout.LayoutParams description_param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        description_param.addRule(RelativeLayout.END_OF, icon.getId());
        description.setLayoutParams(description_param);
        header.addView(description);

        // Buttons
        RelativeLayout buttons = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPx(12), 0, dpToPx(12), dpToPx(12));
        buttons.setLayoutParams(layoutParams);
        buttons.setGravity(Gravity.END);

        Button cancel_button = new Button(getActivity(), null, 16974425);
        cancel_button.setId(ViewCompat.generateViewId());
        cancel_button.setTextColor(dialogParams.getTextColor());
        cancel_button.setGravity(Gravity.END);
        // The max width value is 120
        cancel_button.setMaxWidth(dpToPx(120));
        cancel_button.setText(dialogParams.getCancelButtonText());
        cancel_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        cancel_button.setTypeface(null, Typeface.BOLD);
        // Only closes the dialog; its teardown then cancels the scan, and FingerprintAuthenticator
        // reports the cancellation once ERROR_CANCELED arrives.
        cancel_button.setOnClickListener(v -> controller.dismissDialog());
        RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        cancelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        buttons.addView(cancel_button, cancelLayoutParams);

        // The fallback button is added only when enabled; it sits on the start side and ends
        // before the cancel button.
        if (dialogParams.isFallbackMechanismUsed()) {
            Button fallback_button = new Button(getActivity(), null, 16974425);
            fallback_button.setTextColor(dialogParams.getTextColor());
            fallback_button.setPaddingRelative(0, 0, dpToPx(12), 0);
            fallback_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            fallback_button.setTypeface(null, Typeface.BOLD);
            fallback_button.setGravity(Gravity.END);
            fallback_button.setText(dialogParams.getFallbackMechanismButtonText());
            // Fallback goes through the controller, which closes this dialog and keeps the
            // cancellation that follows from being reported.
            fallback_button.setOnClickListener(v -> controller.requestFallback());
            RelativeLayout.LayoutParams fallbackLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fallbackLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            fallbackLayoutParams.addRule(RelativeLayout.START_OF, cancel_button.getId());
            cancelLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            buttons.addView(fallback_button, fallbackLayoutParams);
        }

        LinearLayout message = new LinearLayout(getActivity());
        // Animates the error line as it turns visible or invisible.
        message.setLayoutTransition(new LayoutTransition());
        message.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams messageLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLayoutParams.setMargins(dpToPx(24), 0, dpToPx(24), 0);

        errorView = new TextView(getActivity());
        // INVISIBLE, not GONE, keeps the line's height reserved, so the dialog does not change
        // size when an error appears.
        errorView.setVisibility(View.INVISIBLE);
        errorView.setTextColor(dialogParams.getFailTextColor());
        errorView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        message.addView(errorView);

        back_panel.addView(header);
        back_panel.addView(message, messageLayoutParams);
        back_panel.addView(buttons);

        return back_panel;
    }

    /**
     * Shows a message for about two seconds, and a newer message restarts the period. Example:
     * errors come at 0 ms and 1500 ms; the first timer fires at 2000 ms and sees 500 ms elapsed,
     * so the line stays; the second fires at 3500 ms and hides it.
     */
    public void showError(String message) {
        lastErrorTime = System.currentTimeMillis();
        errorView.setText(message);
        errorView.setContentDescription(message);

        errorView.setVisibility(View.VISIBLE);
        // Announces the message to accessibility services; focusability is then enabled so the
        // delayed requestFocus can move focus to it.
        errorView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        errorView.setFocusable(true);
        errorView.setFocusableInTouchMode(true);

        errorView.postDelayed(() -> errorView.requestFocus(), 100);
        errorView.postDelayed(() -> {
            if (System.currentTimeMillis() - lastErrorTime >= 2000) {
                errorView.setVisibility(View.INVISIBLE);
            }
        }, 2000);
    }

    /**
     * Any teardown of the dialog view, including the cancel button, cancels the running scan,
     * except when the activity is recreated for a configuration change.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null activity counts as not changing configuration, so the scan is cancelled; during a
        // rotation the retained fragment keeps the scan running.
        if (getActivity() == null || !getActivity().isChangingConfigurations()) {
            controller.cancel();
        }
    }

    @Override
    public void onResume() {
        // Closes a dialog whose scan has already ended, for example one coming back after the
        // error or success was delivered.
        super.onResume();
        if(!controller.isRunning()) {
            controller.dismissDialog();
        }
    }
}
