// Stand-in for the App Invites service: the invite is a plain text share (ACTION_SEND), and the
// invitation ids are read from a String[] extra of the result Intent.
package com.google.android.gms.appinvite;

import android.content.Intent;

public class AppInviteInvitation {

    /** The String[] extra of a result Intent that holds the ids of the sent invitations. */
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.INVITATION_IDS";

    /** The ids the result Intent carries; an empty array when it carries none or data is null. */
    public static String[] getInvitationIds(int resultCode, Intent data) {
        String[] ids = data == null ? null : data.getStringArrayExtra(EXTRA_INVITATION_IDS);
        return ids == null ? new String[0] : ids;
    }

    public static final class IntentBuilder {

        private final CharSequence title;
        private CharSequence message;

        public IntentBuilder(CharSequence title) {
            this.title = title;
        }

        public IntentBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /** An ACTION_SEND text/plain Intent: the title as EXTRA_TITLE and EXTRA_SUBJECT, the message as EXTRA_TEXT. */
        public Intent build() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            return intent;
        }
    }
}
