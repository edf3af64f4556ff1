/*
 * Shows an on/off screen for the app-wide mode and keeps three things in step: the
 * "universalAppEnabled" and "shouldShowPermanentNotification" flags in the "savedData"
 * preferences, MyUniversalAppSupportService, and a green or red background with an
 * "Enabled"/"Disabled" label. onActivityCreated reads both flags, sets the switches and the first
 * colour, and only then attaches listeners. Changing the main switch, or tapping the background,
 * goes through enableDisable, which saves the flag, stops the service, starts it again if enabled,
 * and animates the colour. The notification switch saves its flag and restarts the service only
 * while the mode is on.
 */
package com.veldelor.stealthaudioplayer;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class UniversalFragment extends Fragment {

    SharedPreferences sharedPreferences;
    TextView tvEnabledDisabled;
    Switch switchAllApps;
    int green;
    int red;
    LinearLayout llBackground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this fragment object across configuration changes, but onActivityCreated still
        // runs again and rebinds every view field to the new layout.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // findItem returns null for an id missing from the menu, so this assumes the host
        // activity's menu already holds both the search and folder-up items.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.folderUpButton).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.universal_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View rootView = getView();

        // Both flags are read from the same private "savedData" file that enableDisable and the
        // notification listener write to; the defaults are mode off and notification shown.
        sharedPreferences = getActivity().getSharedPreferences("savedData", Context.MODE_PRIVATE);
        boolean universalAppEnabled = sharedPreferences.getBoolean("universalAppEnabled", false);
        boolean shouldShowPermanentNotification = sharedPreferences.getBoolean("shouldShowPermanentNotification", true);
        tvEnabledDisabled = rootView.findViewById(R.id.tvEnabledDisabled);
        switchAllApps = rootView.findViewById(R.id.switchAllApps);
        // Restoring the state before the listener is attached below keeps enableDisable from
        // firing here, so opening the screen neither restarts the service nor plays the colour
        // animation.
        switchAllApps.setChecked(universalAppEnabled);

        llBackground = rootView.findViewById(R.id.llBackground);
        llBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flipping the switch in code still calls its change listener, so a tap on the
                // background takes the same path as touching the switch.
                switchAllApps.setChecked(!switchAllApps.isChecked());
            }
        });

        Switch switchPermanentNotification = rootView.findViewById(R.id.switchPermanentNotification);
        switchPermanentNotification.setChecked(shouldShowPermanentNotification);

        switchPermanentNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences.Editor spe = sharedPreferences.edit();
                spe.putBoolean("shouldShowPermanentNotification", b);
                spe.apply();

                // Restart the running service so it picks up the new notification setting
                if (sharedPreferences.getBoolean("universalAppEnabled", false)) {
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), MyUniversalAppSupportService.class));
                    getActivity().startService(new Intent(getActivity().getApplicationContext(), MyUniversalAppSupportService.class));
                }
            }
        });

        // Both colours are read here because enableDisable uses them as the start and end points
        // of its animation.
        green = getActivity().getResources().getColor(R.color.colorUniversalEnabled);
        red = getActivity().getResources().getColor(R.color.colorUniversalDisabled);

        // The first colour is set directly without animation, since nothing has changed yet.
        if (universalAppEnabled) {
            llBackground.setBackgroundColor(green);
            tvEnabledDisabled.setText("Enabled");
        } else {
            llBackground.setBackgroundColor(red);
            tvEnabledDisabled.setText("Disabled");
        }

        switchAllApps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                enableDisable(b);
            }
        });

    }

    /**
     * Saves the new state with apply(), which writes to disk in the background, and then drives
     * the service and the view from the isChecked argument instead of reading the saved value
     * back.
     */
    private void enableDisable(boolean isChecked) {
        SharedPreferences.Editor spe = sharedPreferences.edit();
        spe.putBoolean("universalAppEnabled", isChecked);
        spe.apply();

        // The service is always stopped first, so enabling it again gives a fresh start, while
        // disabling only leaves it stopped.
        getActivity().stopService(new Intent(getActivity().getApplicationContext(), MyUniversalAppSupportService.class));
        if (isChecked) {
            getActivity().startService(new Intent(getActivity().getApplicationContext(), MyUniversalAppSupportService.class));
        }

        if (isChecked) {
            ValueAnimator anim = new ValueAnimator();
            // ArgbEvaluator blends the alpha, red, green and blue channels separately, so over 300
            // ms the background passes through the colours between red and green rather than
            // through plain integer values.
            anim.setIntValues(red, green);
            anim.setEvaluator(new ArgbEvaluator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    llBackground.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                }
            });
            anim.setDuration(300);
            anim.start();
            tvEnabledDisabled.setText("Enabled");
        } else {

            ValueAnimator anim = new ValueAnimator();
            anim.setIntValues(green, red);
            anim.setEvaluator(new ArgbEvaluator());
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    llBackground.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                }
            });
            anim.setDuration(300);
            anim.start();
            tvEnabledDisabled.setText("Disabled");
        }
    }
}
