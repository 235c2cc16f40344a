/*
 * Sends an email whose address, subject and body come from string resources, read through the
 * application context, while the caller's own context is passed on to EmailSender.
 */
package com.mivorio.dev658544.app960989;

import android.content.Context;
import android.content.res.Resources;

public class Email30380 {

  public void runIntent(Context context) {
    Context applicationContext = context.getApplicationContext();
    Resources resources = applicationContext.getResources();

    EmailSender.sendEmail(
            context,
            resources.getString(R.string.Email30380_address),
            resources.getString(R.string.Email30380_subject),
            resources.getString(R.string.Email30380_text));
  }
}
