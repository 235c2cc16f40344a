package com.mivorio.dev658544.app960989;

import android.app.Application;

/**
 * Stand-in for the base application class of the AirBop push-messaging service, which no package
 * registry serves. It adds nothing to Application.
 */
public class AirBopApplication extends Application {
}
