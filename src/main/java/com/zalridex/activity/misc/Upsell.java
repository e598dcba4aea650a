/*
 * Shows a list of promotional items built from two parallel resource arrays of captions and
 * images, and offers buttons to close, open this app's market page, or open a more-apps page.
 * onCreate first reads a force-launch flag from the launching intent and a last-shown timestamp
 * from the activity's private preferences, then builds the items with buildUpsellList and
 * readResourceIds and hands them to a ListView through UpsellAdapter. Any exception during setup
 * finishes the activity.
 */
package com.zalridex.activity.misc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.zalridex.ResourceIds;
import com.zalridex.util.TextUtil;
import com.zalridex.wallpaper.WallpaperIntents;

import java.util.ArrayList;
import java.util.List;

public class Upsell extends Activity {
	
	private List buildUpsellList() {
		List idListCaption = this.readResourceIds(ResourceIds.ArrayRes.upsell_caption_array);
		List idListImage = this.readResourceIds(ResourceIds.ArrayRes.upsell_image_array);

		int nCaptions = idListCaption.size();
		int nImages = idListImage.size();
		// The longer array sets the item count and the shorter one is padded with id 0; for
		// example, 3 captions and 2 images give 3 items, the third with image id 0, kept only if
		// isValid accepts it.
		int nItems = nCaptions > nImages ? nCaptions : nImages;
		List upsellList = new ArrayList();
		
		for (int idx = 0; idx < nItems; ++idx) {
			int idCaption = 0;
			if (idx < nCaptions) {
				idCaption = (Integer)idListCaption.get(idx);
			}
			int idImage = 0;
			if (idx < nImages) {
				idImage = (Integer)idListImage.get(idx);
			}
			UpsellItem upsellItem = new UpsellItem(this, idCaption, idImage);
			if (upsellItem.isValid()) {
				upsellList.add(upsellItem);
			}
		}
		return upsellList;
	}

	private List readResourceIds(int resArrayId) {
		List idList = new ArrayList();
		TypedArray array = getResources().obtainTypedArray(resArrayId);
		if (array != null) {
			int len = array.length();
			for (int idx = 0; idx < len; ++idx) {
				int id = array.getResourceId(idx, 0);
				// Entries that are not resources come back as 0 and are dropped, so the two lists
				// can shift out of step by index.
				if (id > 0) {
					idList.add(id);
				}
			}
			// The TypedArray must be recycled after reading, and only when obtained.
			array.recycle();
		}
		return idList;
	}

	public void onClick_Cancel(View view) {
		finish();
	}

	public void onClick_Continue(View view) {
		// The URL is the market prefix string with this app's package name appended.
		String marketUrl = TextUtil.getResourceString(this, ResourceIds.StringRes.MarketURL_Google) + getPackageName();
		Intent marketIntent = new Intent();
		marketIntent.setAction(Intent.ACTION_VIEW);
		marketIntent.setData(Uri.parse(marketUrl));
		WallpaperIntents.tryStart(this, marketIntent);
		finish();
	}

	public void onClick_MoreApps(View view) {
		Intent devPageIntent = WallpaperIntents.marketIntent(WallpaperIntents.moreAppsUri());
		WallpaperIntents.tryStart(this, devPageIntent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			boolean forceLaunch = false;
			Intent intent = getIntent();
			if (intent != null) {
				forceLaunch = intent.getBooleanExtra("key_upsell_force_launch", false);
			}
			
			// Starting true makes missing preferences count as being on cooldown.
			boolean onCooldown = true;
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				onCooldown = false;
				Time time = new Time();
				time.setToNow();
				long currentTime = time.normalize(false);
				long cooldownTime = currentTime - 14400000L; // 4 hours
				// Defaulting to cooldownTime makes a first run compare equal, not greater, so it
				// is shown; a value shown 1 hour ago is currentTime minus 3,600,000, which exceeds
				// cooldownTime and means cooldown.
				long lastShowTime = prefs.getLong("key_upsell_last_show_time", cooldownTime);
				if (lastShowTime > cooldownTime) {
					onCooldown = true;
				} else {
					// The timestamp is stored only outside the cooldown, so a forced launch during
					// cooldown does not restart the window.
					SharedPreferences.Editor editor = prefs.edit();
					if (editor != null) {
						editor.putLong("key_upsell_last_show_time", currentTime);
						editor.commit();
					}
				}
			}
			if (onCooldown && !forceLaunch) {
				setResult(RESULT_CANCELED);
				finish();
			}
			
			LayoutInflater layoutInflater = getLayoutInflater();
			View view = layoutInflater.inflate(ResourceIds.Layout.upsell_shell, null);
			if (view == null) {
				finish();
				return;
			}
			
			ListView listView = (ListView) view.findViewById(ResourceIds.Id.upsell_scrollview);
			if (listView == null) {
				finish();
				return;
			}

			List upsellList = this.buildUpsellList();
			if (upsellList.isEmpty()) {
				finish();
				return;
			}
			
			UpsellAdapter upsellAdapter = new UpsellAdapter(this, this, upsellList);
			listView.setAdapter(upsellAdapter);

			// requestWindowFeature has to run before setContentView, which sets the order of these
			// calls.
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			setTitle(ResourceIds.StringRes.UpsellTitle);
			setContentView(view);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, ResourceIds.DrawableRes.icon);

		} catch (Exception e) {
			finish();
		}
	}
}
