package com.zalridex.wallpaper.offer;

import android.preference.Preference;
import android.text.TextUtils;
import android.view.View;

import com.zalridex.billing.ItemRegistry;
import com.zalridex.util.BitmapScaler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * Create a relationship between preferences. The configuration between two preferences allows linking them by parent-child, value matching
 * or a combination of each.
 */
public abstract class PreferenceDelegate {
  private final Preference preference;
  public final ArrayList<DelegatingPreference> children = new ArrayList<DelegatingPreference>();
  public DelegatingPreference parent = null;
  /**
   * SELF_ONLY ignores the parent and the children when enabling the view.
   */
  public int mode = DependencyMode.SELF_ONLY;

  PreferenceDelegate(Preference pref) {
    this.preference = pref;
  }

  public abstract String getChildValue(int i);

  public abstract int getChildCount();

  private boolean matchesKey(String childKey, Collection<String> missingKeys) {
    if ( missingKeys != null ) {
      // Cleared first, so callers get only the tags from this lookup.
      missingKeys.clear();
    }

    String referenceKey = null;
    if ( preference != null ) {
      referenceKey = preference.getKey();
    }

    // no reference to test against
    if ( TextUtils.isEmpty(referenceKey) ) {
      return false; // key resolution failed
    }

    ItemRegistry registry = ItemRegistry.INSTANCE;
    if ( registry != null ) {
      return registry.collectTags(referenceKey, childKey, missingKeys);
    }

    return false; // key resolution failed
  }

  final boolean matchesChild(int i, Collection<String> missingKeys) {
    return matchesKey( getChildValue(i), missingKeys );
  }

  private boolean parentEnabled() {
    if ( parent != null ) {
      PreferenceDelegate delegate = parent.getDelegate();
      // Only the parent's key match counts. Its enabled flag and its own dependency mode are not
      // consulted.
      return delegate.isActive();
    }

    // With no parent here, or with no children below, the dependency check passes.
    return true;
  }

  private boolean childrenEnabled() {
    for ( int i = 0; i < children.size(); i++ ) {
      DelegatingPreference child = children.get(i);
      if ( !child.getDelegate().isActive() ) {
        return false;
      }
    }

    return true;
  }

  public final boolean isActive() {
    int children = getChildCount();

    // match against an empty value if there are no children
    if ( children == 0 ) {
      return matchesKey("", null);
    }

    // count the matching children
    int matches = 0;
    for ( int i = 0; i < children; i++ ) {
      if ( matchesChild(i, null) )
        matches++;

      // short-circuit if more than one child matches
      if ( matches > 1 )
        return true;
    }

    return false;
  }

  public final void applyState(View view) {
    // The row's own enabled flag is combined with the key match, so disabling the row always
    // disables the view.
    boolean enabled = isActive() && preference.isEnabled();

    // resolve dependency mode
    if ( mode == DependencyMode.SELF_AND_PARENT ) {
      enabled = enabled && parentEnabled();
    } else if ( mode == DependencyMode.SELF_AND_CHILDREN ) {
      enabled = enabled && childrenEnabled();
    }

    // update the view
    BitmapScaler.setEnabledRecursive(view, enabled);
  }

  public static final class DependencyMode {
    protected DependencyMode() {
    }

    public final static int SELF_ONLY = 1, SELF_AND_PARENT = 2, SELF_AND_CHILDREN = 3;
  }

  /**
   * Tracks the enabled value tags and the missing tags that are required to enable the preference.
   */
  public final class ChoiceState {
    /**
     * Non-static, so it must be created through a delegate instance, as in del.new ChoiceState(n).
     */
    final Collection<String> keys = new HashSet<String>();

    final boolean[] matched;

    public ChoiceState(int count) {
      matched = new boolean[count];
      for ( int i = 0; i < count; i++ ) {
        matched[i] = false;
      }
    }
  }
}
