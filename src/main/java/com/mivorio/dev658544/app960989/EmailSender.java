/*
 * Builds a mailto SENDTO intent with subject and body extras and starts it, so only apps that
 * handle mailto links are offered.
 */
package com.mivorio.dev658544.app960989;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the user's email app on a new message to the given address.
 */
final class EmailSender {
    static void sendEmail(Context context, String address, String subject, String text) {
        // Uri.fromParts encodes the address as the scheme-specific part, so its characters are
        // escaped rather than read as URI syntax.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Started from a context that is not an activity, the email app needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
