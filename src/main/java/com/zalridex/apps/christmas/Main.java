/*
 * Holds the Christmas wallpaper's preference handling: an upgrade path for saved settings, and a
 * set of rules tying each setting to the scene choice that uses it. PreferencesMigration runs four
 * batches. Each batch builds a fresh PreferenceMigrator over the same SharedPreferences, registers
 * its entries and then calls upgrade(), so a later batch is built only after the earlier upgrade()
 * calls return. Settings checks each incoming key against the choice lists below, using the
 * reader's matchesAny on the scene key that governs it.
 */
package com.zalridex.apps.christmas;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalridex.wallpaper.BaseWallpaperService;
import com.zalridex.settings.wallpaper.WallpaperSettings;
import com.zalridex.util.PreferenceMigrator;

import java.util.Arrays;

public final class Main {
	/**
	 * Because migratePreferences is final, subclasses such as ChristmasService inherit this
	 * upgrade path and cannot replace it.
	 */
	public static class PreferencesMigration extends BaseWallpaperService {
		@Override
		public final void migratePreferences(final SharedPreferences p) {

			// First batch: stocking, santa note and mantel picture frame keys.
			PreferenceMigrator m = new PreferenceMigrator(p);

			// stockings and santa note
			m.addStringEntry("texturefont_left_stocking", "texturefont_stocking_#1");
			m.addStringEntry("texturefont_middle_stocking_and_note", "texturefont_stocking_#2");
			m.addStringEntry("texturefont_right_stocking", "texturefont_stocking_#3");
			// texturefont_middle_stocking_and_note is listed a second time here, so one old key is
			// registered both for texturefont_stocking_#2 and for the note signature key.
			m.addStringEntry("texturefont_middle_stocking_and_note", "texturefont_santa_note_signature");
			m.addStringEntry("modelswap_picture_frame", "modelswap_mantel_picture_frame");
			// Runs this batch before the next one is built. The variable m is then reused for a
			// new migrator.
			m.upgrade();

			// Second batch: renamed toggles and swaps, both mantel frame file choosers,
			// conversions from boolean toggles to choices, and per-slot light and ornament values.
			m = new PreferenceMigrator(p);

			m.addStringEntry("modeltoggle_fireplace_lights", "modeltoggle_fireplace_trimmings");
			m.addStringEntry("modeltoggle_poinsettia_plants", "modeltoggle_plants");
			m.addStringEntry("modeltoggle_wreath", "modeltoggle_indoor_wreath");

			m.addStringEntry("modelswap_light_style", "modelswap_general_light_animation_style");

			m.addStringEntry("filechooser_texture_mantel_picture_frame-128x128", "filechooser_texture_right_mantel_picture_frame-128x128");
			// As with the stocking key, one old file chooser key is listed for both the right and
			// the left mantel frame keys.
			m.addStringEntry("filechooser_texture_mantel_picture_frame-128x128", "filechooser_texture_left_mantel_picture_frame-128x128");

			// addBooleanMigration takes a toggle key and a boolean, then a swap key and a choice
			// string. The table frame line below has the same shape, with 'Portrait' as the
			// choice.
			m.addBooleanMigration("modeltoggle_train", true, "modelswap_toy_train", "Interactive Train");

			m.addBooleanMigration("modeltoggle_table_picture_frame", true, "modelswap_table_picture_frame", "Portrait");

			// Light colours keep their key and change only the value. Each of the four slots is
			// listed once per colour, with a first value carrying colour and slot number and a
			// second value holding only the colour, e.g. 'Red Light #3' and 'Red' for
			// texturegroup_light_color_#3.
			m.addMigration("texturegroup_light_color_#1", "White Light #1", "texturegroup_light_color_#1", "White");
			m.addMigration("texturegroup_light_color_#2", "White Light #2", "texturegroup_light_color_#2", "White");
			m.addMigration("texturegroup_light_color_#3", "White Light #3", "texturegroup_light_color_#3", "White");
			m.addMigration("texturegroup_light_color_#4", "White Light #4", "texturegroup_light_color_#4", "White");
			m.addMigration("texturegroup_light_color_#1", "Red Light #1", "texturegroup_light_color_#1", "Red");
			m.addMigration("texturegroup_light_color_#2", "Red Light #2", "texturegroup_light_color_#2", "Red");
			m.addMigration("texturegroup_light_color_#3", "Red Light #3", "texturegroup_light_color_#3", "Red");
			m.addMigration("texturegroup_light_color_#4", "Red Light #4", "texturegroup_light_color_#4", "Red");
			m.addMigration("texturegroup_light_color_#1", "Green Light #1", "texturegroup_light_color_#1", "Green");
			m.addMigration("texturegroup_light_color_#2", "Green Light #2", "texturegroup_light_color_#2", "Green");
			m.addMigration("texturegroup_light_color_#3", "Green Light #3", "texturegroup_light_color_#3", "Green");
			m.addMigration("texturegroup_light_color_#4", "Green Light #4", "texturegroup_light_color_#4", "Green");
			m.addMigration("texturegroup_light_color_#1", "Yellow Light #1", "texturegroup_light_color_#1", "Yellow");
			m.addMigration("texturegroup_light_color_#2", "Yellow Light #2", "texturegroup_light_color_#2", "Yellow");
			m.addMigration("texturegroup_light_color_#3", "Yellow Light #3", "texturegroup_light_color_#3", "Yellow");
			m.addMigration("texturegroup_light_color_#4", "Yellow Light #4", "texturegroup_light_color_#4", "Yellow");
			m.addMigration("texturegroup_light_color_#1", "Blue Light #1", "texturegroup_light_color_#1", "Blue");
			m.addMigration("texturegroup_light_color_#2", "Blue Light #2", "texturegroup_light_color_#2", "Blue");
			m.addMigration("texturegroup_light_color_#3", "Blue Light #3", "texturegroup_light_color_#3", "Blue");
			m.addMigration("texturegroup_light_color_#4", "Blue Light #4", "texturegroup_light_color_#4", "Blue");

			// Ornaments work the other way round. One shared key and value is listed with each of
			// the four tree ornament slots, #1 to #4, as its second key.
			m.addMigration("texturegroup_ornaments", "Red Ornament", "texturegroup_tree_ornament_#1", "Red");
			m.addMigration("texturegroup_ornaments", "Red Ornament", "texturegroup_tree_ornament_#2", "Red");
			m.addMigration("texturegroup_ornaments", "Red Ornament", "texturegroup_tree_ornament_#3", "Red");
			m.addMigration("texturegroup_ornaments", "Red Ornament", "texturegroup_tree_ornament_#4", "Red");

			m.addMigration("texturegroup_ornaments", "Gold Ornament", "texturegroup_tree_ornament_#1", "Gold");
			m.addMigration("texturegroup_ornaments", "Gold Ornament", "texturegroup_tree_ornament_#2", "Gold");
			m.addMigration("texturegroup_ornaments", "Gold Ornament", "texturegroup_tree_ornament_#3", "Gold");
			m.addMigration("texturegroup_ornaments", "Gold Ornament", "texturegroup_tree_ornament_#4", "Gold");

			m.addMigration("texturegroup_ornaments", "Blue Ornament", "texturegroup_tree_ornament_#1", "Blue");
			m.addMigration("texturegroup_ornaments", "Blue Ornament", "texturegroup_tree_ornament_#2", "Blue");
			m.addMigration("texturegroup_ornaments", "Blue Ornament", "texturegroup_tree_ornament_#3", "Blue");
			m.addMigration("texturegroup_ornaments", "Blue Ornament", "texturegroup_tree_ornament_#4", "Blue");

			m.addMigration("texturegroup_ornaments", "Spiral Ornament", "texturegroup_tree_ornament_#1", "Spiral");
			m.addMigration("texturegroup_ornaments", "Spiral Ornament", "texturegroup_tree_ornament_#2", "Spiral");
			m.addMigration("texturegroup_ornaments", "Spiral Ornament", "texturegroup_tree_ornament_#3", "Spiral");
			m.addMigration("texturegroup_ornaments", "Spiral Ornament", "texturegroup_tree_ornament_#4", "Spiral");
			m.upgrade();

			// Third batch: the bird toggle with false is paired with the 'None' choice, and the
			// corner setting value 'No Tree' with 'Interactive TV'.
			m = new PreferenceMigrator(p);
			m.addBooleanMigration("modeltoggle_bird", false, "modelswap_bird", "None");
			// corner interactive tv
			m.addMigration("modelswap_corner_setting", "No Tree", "modelswap_corner_setting", "Interactive TV");
			m.upgrade();

			// Fourth batch: the 'Empty Mug' value of modelswap_mug is paired with the same value
			// under modelswap_table_object, the key that tableObjectChoices below is checked
			// against.
			m = new PreferenceMigrator(p);
			m.addMigration("modelswap_mug", "Empty Mug", "modelswap_table_object", "Empty Mug");
			m.upgrade();
		}
	}

	/**
	 * For each preference passed to applyPreference, tests whether the scene option that uses that
	 * key is selected. The arrays below are the choice lists handed to matchesAny.
	 */
	public static class Settings extends WallpaperSettings {
		/**
		 * Boxed true, passed as the Object choice for the mailbox toggle.
		 */
		private static final Boolean[] mailboxToggleChoice = new Boolean [] {true};

		private static final String[] santaNoteChoice = new String [] {
			"Custom Note"
		};

		private static final String[] tableObjectChoices = new String [] {
			"Snow Globe", "Steaming Mug", "Empty Mug"
		};

		private static final String[] snowGlobeChoice = new String [] {
			"Snow Globe"
		};

		private static final String[] wallFrameChoice = new String [] {
			"Wall Picture Frame"
		};

		private static final String[] mantelRightFrameChoices = new String [] {
			"Portrait", "Landscape"
		};

		private static final String[] mantelLeftFrameChoices = new String [] {
			"Landscape Picture Frame", "Portrait Picture Frame"
		};

		private static final String[] tablePictureFrameChoices = new String [] {
			"Portrait", "Landscape"
		};

		/**
		 * Lines up index by index with stockingTextureKeys. The three '3 Stockings' entries let
		 * slots #1 to #3 match every count, because a slice taken from index 0, 1 or 2 still
		 * starts with '3 Stockings' and runs up to '6 Stockings'.
		 */
		private final static String[] stockingCounts = new String [] {
			"3 Stockings", "3 Stockings", "3 Stockings",
			"4 Stockings", "5 Stockings", "6 Stockings"
		};

		/**
		 * Texture keys for stockings #1 to #6. Index c here pairs with stockingCounts[c].
		 */
		private final static String[] stockingTextureKeys = new String [] {
			"texturefont_stocking_#1", "texturefont_stocking_#2", "texturefont_stocking_#3",
			"texturefont_stocking_#4", "texturefont_stocking_#5", "texturefont_stocking_#6"
		};

		@Override
		public final void applyPreference(final PreferenceReader rdr, final String key, final Object value) {
			// Each return below only ends the checks. The finally block still passes rdr, key and
			// value to the superclass.
			try {
				int sc = stockingTextureKeys.length;
				// Scans from the last slot down, and a key matches at most one index since the six
				// keys differ. Example: key texturefont_stocking_#5 gives c = 4, so the choices
				// are copyOfRange(stockingCounts, 4, 6) = {'5 Stockings', '6 Stockings'}.
				for (int c = sc - 1; c >= 0; --c) {
					if (TextUtils.equals(stockingTextureKeys[c], key)) {
						if (rdr.matchesAny("modelswap_number_of_stockings", Arrays.copyOfRange(stockingCounts, c, stockingCounts.length))) {
							return;
						}
					}
				}

				// Both mailbox text keys depend on the mailbox toggle holding true.
				if (TextUtils.equals("texturefont_mailbox_name", key) || TextUtils.equals("texturefont_mailbox_number", key)) {
					if (rdr.matchesAny("modeltoggle_mailbox", mailboxToggleChoice)) return;
				}

				// The custom note text and its signature go with the 'Custom Note' choice only.
				if (TextUtils.equals("texturefont_santa_custom_note", key) || TextUtils.equals("texturefont_santa_note_signature", key)) {
					if (rdr.matchesAny("modelswap_santa_note", santaNoteChoice)) return;
				}

				// The shared mug and snow globe text relates to the snow globe and either mug.
				if (TextUtils.equals("texturefont_mug_and_snow_globe", key)
					&& rdr.matchesAny("modelswap_table_object", tableObjectChoices)) {
					return;
				}

				// The snow globe image goes with the snow globe alone, a narrower list than the
				// one for the shared text key above.
				if (TextUtils.equals("filechooser_texture_snow_globe-128x128", key)
					&& rdr.matchesAny("modelswap_table_object", snowGlobeChoice)) {
					return;
				}

				if (TextUtils.equals("filechooser_texture_wall_picture_frame-256x256", key)
					&& rdr.matchesAny("modelswap_wall_decoration", wallFrameChoice)) {
					return;
				}

				// The right mantel frame image accepts either frame orientation. The left one
				// below is checked against modelswap_mantle_object with its own choice strings.
				if (TextUtils.equals("filechooser_texture_right_mantel_picture_frame-128x128", key)
					&& rdr.matchesAny("modelswap_mantel_picture_frame", mantelRightFrameChoices)) {
					return;
				}

				if (TextUtils.equals("filechooser_texture_left_mantel_picture_frame-128x128", key)
					&& rdr.matchesAny("modelswap_mantle_object", mantelLeftFrameChoices)) {
					return;
				}

				if (TextUtils.equals("filechooser_texture_table_picture_frame-128x128", key)
					&& rdr.matchesAny("modelswap_table_picture_frame", tablePictureFrameChoices)) {
					return;
				}
			} finally {
				// Runs on every path, including the early returns and any exception thrown by
				// matchesAny.
				super.applyPreference(rdr, key, value);
			}
		}
	}
}
