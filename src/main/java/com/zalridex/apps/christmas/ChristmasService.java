/*
 * Wallpaper service whose preference migration comes entirely from Main.PreferencesMigration.
 */
package com.zalridex.apps.christmas;

public class ChristmasService extends Main.PreferencesMigration {
}
