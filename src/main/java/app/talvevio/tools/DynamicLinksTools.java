/*
 * Builds an App Invite intent whose title is the app's label, with a message from string
 * resources, a fixed deep link and a custom image. The caller must start the returned intent
 * itself.
 */
package app.talvevio.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import app.talvevio.R;

import com.google.android.gms.appinvite.AppInviteInvitation;

public class DynamicLinksTools {
    public static Intent getInviteIntent(Context context) {

        Uri linkUri = Uri.parse("https://links.example/invite");
        String linkMessage = context.getString(R.string.firebase_invitation_message);
        PackageManager pm = context.getPackageManager();
        // The label comes from the application info through the package manager, so it matches the
        // installed app's displayed name.
        String appLabel = context.getApplicationInfo().loadLabel(pm).toString();
        return new AppInviteInvitation
                .IntentBuilder(appLabel)
                .setMessage(linkMessage)
                .setDeepLink(linkUri)
                .setCustomImage(Uri.parse("https://lh3.googleusercontent.com/Mb_hB32BnCb65UqJlZOXmW24p81o9kb72YEJ3tRdU-WBnW65xkDvF6F8INFsJ4OLkgs=s360-rw"))
                .build();
    }
}
