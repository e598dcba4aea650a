/*
 * List preference whose dialog greys out and blocks the entries its delegate does not match. Each
 * entry label is a child value, which the delegate checks against this preference's key in the
 * item registry. showDialog first records, per entry, whether it matched and which tags were
 * missing. onPrepareDialogBuilder then installs an adapter that disables unmatched rows and a
 * listener that commits a tap at once. onDialogClosed stores the chosen entry value.
 */
package com.zalridex.wallpaper.offer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.HashSet;
import java.util.Set;

public final class ListDelegatePreference extends ListPreference implements DelegatingPreference {
	final class ListEntryAdapter extends ArrayAdapter<CharSequence> {
		final PreferenceDelegate delegate;
		
		public ListEntryAdapter(Context context, CharSequence[] entries, PreferenceDelegate delegate, boolean simpleListItem) {
			// Honeycomb and later use the plain single-choice list item; earlier versions use the
			// dialog's single-choice layout.
			super(context, simpleListItem ? android.R.layout.simple_list_item_single_choice : 
				android.R.layout.select_dialog_singlechoice, entries);
			this.delegate = delegate;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			/* Disable items individually */
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// The same check that greys the item out in getView, so a greyed item can't be picked.
			return delegate != null && delegate.matchesChild(position, null);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			if ( view != null ) {
				// A null delegate disables every row.
				boolean enabled = delegate != null ? delegate.matchesChild(position, null) : false;
				view.setEnabled(enabled);
			}

			return view;
		}
	};
	
	/**
	 * Index of the chosen entry, or -1 for none. It is set from the stored value when the dialog
	 * is built and updated on each tap.
	 */
	int selectedIndex = -1;
	private final PreferenceDelegate delegate = new ListEntryDelegate(this);
	
	public ListDelegatePreference(Context context) {
		super(context);
	}

	@Override
	public void notifyStateChanged() {
		notifyChanged();
	}

	@Override
	public PreferenceDelegate getDelegate() {
		return delegate;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		delegate.applyState(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		CharSequence[] values = getEntryValues();
		// The bounds check rejects a value not in the list (index -1) and stray indexes; for
		// example, index 2 with two entry values is ignored.
		if ( positiveResult && values != null && selectedIndex >= 0 && selectedIndex < values.length ) {
			String selected = values[selectedIndex].toString();
			// The change listener can veto the new value; setValue persists it only when the
			// listener agrees.
			if ( callChangeListener(selected) ) {
				setValue(selected);
			}
		}
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// Preselects the row of the stored value, or no row when that value is absent.
		selectedIndex = findIndexOfValue(getValue());
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedIndex = which;
				// A tap acts like pressing OK. The dialog records a positive result, which
				// onDialogClosed reads after the dismiss below, so no confirm button is needed.
				ListDelegatePreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		};
		
		/* Use the simple single choice list item layout on Honeycomb and later. */
		boolean simpleChoiceItem = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		
		CharSequence[] entries = getEntries();
		ListEntryAdapter adapter = new ListEntryAdapter(getContext(), entries, delegate, simpleChoiceItem);
		// Setting this adapter replaces the entry list super installed, so the delegate-aware rows
		// are the ones shown.
		builder.setSingleChoiceItems(adapter, selectedIndex, listener);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		PreferenceDelegate del = delegate;
		int children = delegate.getChildCount();
		Set<String> collectedTags = new HashSet<String>();
		PreferenceDelegate.ChoiceState choice = del.new ChoiceState(children);
		
		for ( int i = 0; i < children; i++ ) {
			collectedTags.clear();
			// The set is cleared on each pass, so only the tags missing for the current unmatched
			// entry are merged into choice.keys.
			boolean enabled = del.matchesChild(i, collectedTags);
			choice.matched[i] = enabled;
			if ( !enabled ) {
				choice.keys.addAll(collectedTags);
			}
		}
		
		super.showDialog(state);
	}
	
	protected final class ListEntryDelegate extends PreferenceDelegate {
		ListEntryDelegate(Preference pref) {
			super(pref);
		}

		@Override
		public String getChildValue(int index) {
			// Child values are the entry labels, not the entry values, so matching works on the
			// text the user sees.
			CharSequence[] entries = ListDelegatePreference.this.getEntries();
			// An index past the end yields null, which is then handed to the registry as the child
			// key.
			if ( index < entries.length ) {
				return entries[index].toString();
			}
			return null;
		}

		@Override
		public int getChildCount() {
			return ListDelegatePreference.this.getEntries().length;
		}
	};
}
