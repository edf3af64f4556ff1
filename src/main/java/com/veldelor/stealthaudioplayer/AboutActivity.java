/*
 * Shows the About screen as a Fragment. onCreate turns on its options menu, onCreateOptionsMenu
 * hides the search and folder-up items, and onCreateView inflates the layout and fills in the
 * version from the package manager. sentInviteIntent builds an app-invite intent from a fixed
 * title and message.
 */
package com.veldelor.stealthaudioplayer;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.appinvite.AppInviteInvitation;

/**
 * The About screen (a Fragment despite its name): the app's name, its version and what it does.
 */
public class AboutActivity extends Fragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called and can hide the items this screen
        // does not use.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.folderUpButton).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_fragment, container, false);
        // Stays empty if the package lookup fails, so the label then reads only "Version ".
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.tvVersion)).setText("Version " + version);
        return rootView;
    }

    /**
     * The intent that starts the invitation screen; the drawer starts it for a result.
     */
    static Intent sentInviteIntent() {
        // The title and message are fixed text, so every invitation sent from the drawer carries
        // the same words.
        return new AppInviteInvitation.IntentBuilder("Invite friends")
                .setMessage("Listen to audio and video privately through your phone's earpiece with Stealth Player.")
                .build();
    }
}
