/*
 * Builds the consent window at runtime from the policy: one tappable text for each link and one
 * checkbox for each toggle, added in list order. The checkboxes are kept in a list that runs
 * parallel to policy.Toggles, which lets the button match each box to its key. The static
 * resultCallback must be set before the activity starts if the answer is to be received.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldanix.promotion.Dto.ClickableLinkDto;
import com.veldanix.promotion.Dto.PopUpWindowDto;
import com.veldanix.promotion.Dto.ToggleDto;
import com.veldanix.promotion.Unity3d.BoolResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The consent window. It shows GdprHelper's policy; its button stores each toggle under the
 * toggle's key and the opt-in (true only when every toggle is checked), closes the window and
 * reports the opt-in to resultCallback.
 */
public class PopUpActivity extends Activity {

    /**
     * Static, so it can be set before the window opens. It stays set after the window closes.
     */
    public static BoolResultCallback resultCallback = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup);

        // The policy is read once, when the window is created. GdprHelper must already hold one,
        // because its fields are used without null checks.
        final PopUpWindowDto policy = GdprHelper.getInstance().getPopUpWindow();
        ((TextView) findViewById(R.id.popup_title)).setText(policy.Title);
        ((TextView) findViewById(R.id.popup_text)).setText(policy.Text);

        LinearLayout links = findViewById(R.id.popup_links);
        for (final ClickableLinkDto link : policy.Links) {
            TextView linkView = new TextView(this);
            linkView.setText(link.Text);
            linkView.setTextColor(0xFF1A5FB4);
            // Opens the link's URL with ACTION_VIEW and leaves the choice of app to the system.
            linkView.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.Url))));
            links.addView(linkView);
        }

        LinearLayout toggles = findViewById(R.id.popup_toggles);
        // Index i here matches index i of policy.Toggles, because the same loop fills both.
        final List<CheckBox> checkBoxes = new ArrayList<>();
        for (ToggleDto toggle : policy.Toggles) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(toggle.Text);
            checkBox.setChecked(toggle.DefaultValue);
            toggles.addView(checkBox);
            checkBoxes.add(checkBox);
        }

        TextView button = findViewById(R.id.popup_button);
        button.setText(policy.ButtonText);
        button.setOnClickListener(v -> {
            // Starts as true, so a policy with no toggles stores and reports true. With toggle A
            // checked and toggle B unchecked, optIn goes true, then true & true = true, then true
            // & false = false.
            boolean optIn = true;
            for (int i = 0; i < checkBoxes.size(); i++) {
                // Each toggle's own choice is stored under its Key before the combined opt-in is
                // stored.
                Utils.savePlayerPreference(this, policy.Toggles.get(i).Key, checkBoxes.get(i).isChecked());
                optIn &= checkBoxes.get(i).isChecked();
            }
            // The combined answer is committed before the window closes, so it is stored even when
            // no callback is set.
            Utils.savePlayerPreference(this, GdprHelper.SHARED_PREFS_GDPR_OPTIN_KEY, optIn);
            finish();
            // The callback runs after finish() has been requested.
            if (resultCallback != null) {
                resultCallback.OnResult(optIn);
            }
        });
    }
}
