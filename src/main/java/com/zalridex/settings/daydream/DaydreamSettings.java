/*
 * Concrete subclass of DreamPreferenceActivity that declares no members of its own.
 */
package com.zalridex.settings.daydream;

import com.zalridex.util.DreamPreferenceActivity;

public class DaydreamSettings extends DreamPreferenceActivity {

}
