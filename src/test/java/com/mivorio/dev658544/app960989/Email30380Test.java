/*
 * Checks that Email30380.runIntent starts an ACTION_SENDTO activity with a mailto URI and the
 * address, subject and body taken from its three string resources. It also checks that the
 * new-task flag is added only when the context passed in is not an activity.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Email30380Test {
    @Test
    public void sendsEmailIntentWithItsThreeStrings() {
        // setup() drives the activity through create, start and resume; activities it starts are
        // recorded by its shadow rather than launched.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Email30380().runIntent(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        assertEquals(activity.getString(R.string.Email30380_address),
                intent.getData().getSchemeSpecificPart());
        assertEquals(activity.getString(R.string.Email30380_subject),
                intent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email30380_text),
                intent.getStringExtra(Intent.EXTRA_TEXT));
        // Masking with FLAG_ACTIVITY_NEW_TASK isolates that one bit, so other flags on the intent
        // cannot fail the check; from an activity, the email app stays in the caller's task.
        assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // From a context that is not an activity, the email app gets a task of its own.
        Application app = RuntimeEnvironment.getApplication();
        new Email30380().runIntent(app);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
