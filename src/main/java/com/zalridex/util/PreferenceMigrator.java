/*
 * Moves values stored under old SharedPreferences keys to new keys. It can also swap an old
 * default for a new one and turn a stored boolean into a string. Callers first register rules
 * through the add methods, each of which checks the rule and that the old key is stored at that
 * moment, then call upgrade(). upgrade() copies values, carries over unmapped values of renamed
 * keys and removes the old keys in one edit. The three sets are state built during registration
 * and migration, and nothing in the class clears them.
 */
package com.zalridex.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;

public final class PreferenceMigrator {
    /**
     * Registered rules, deduplicated by MigrationRule.equals, so a rule with the same source and
     * target key, default and type is kept only once.
     */
    private final Collection<MigrationRule> entries = new HashSet<>();
    /**
     * Old keys of rules whose source and target keys differ; upgrade() removes them at the end.
     */
    private final Collection<String> keysToRemove = new HashSet<>();
    /**
     * Target keys that received the new default in migrate(). The second pass of upgrade() skips
     * these so the mapped default is not overwritten.
     */
    private final Collection<String> keysMapped = new HashSet<>();
    private final SharedPreferences prefs;

    public PreferenceMigrator(SharedPreferences pref) {
        prefs = pref;
    }

    /**
     * Returns the stored value as text, or null when the key is missing or reading throws, for
     * example when getBoolean meets a value stored as a string and throws ClassCastException.
     */
    private String readValue(MigrationRule.PrefEntry entry) {
        String strValue = null;

        try {
            if (!prefs.contains(entry.key)) {
                return null;
            }

            switch (entry.type) {
                case BOOLEAN:
                    strValue = Boolean.toString(prefs.getBoolean(entry.key, false));
                    break;
                case STRING:
                    strValue = prefs.getString(entry.key, "");
                    break;
            }
        } catch (Exception e) {
            return null;
        }

        return strValue;
    }

    /**
     * Each call uses its own editor and apply(). A BOOLEAN target parses the text, so anything but
     * "true" (in any letter case) is stored as false.
     */
    private void writeValue(MigrationRule.PrefEntry entry, String value) {
        try {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit == null) {
                return;
            }

            String keyAlias = entry.key;

            switch (entry.type) {
                case BOOLEAN:
                    edit.putBoolean(keyAlias, Boolean.parseBoolean(value));
                    break;
                case STRING:
                    edit.putString(keyAlias, value);
                    break;
            }

            edit.apply();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Accepts a rule only if prefs exists, the rule changes something, its old key is stored now
     * and no equal rule is already registered. needsMigration() must run first because it fills
     * sameKey and bothPresent, which migrate() and upgrade() read later.
     */
    private boolean register(MigrationRule rule) {
        if (prefs == null) {
            return false;
        }

        // Given everything is defined, are there any changes?
        if (!rule.needsMigration()) {
            return false;
        }

        // Does the key actually exists?
        String key = rule.source.key;
        boolean hasKey = prefs.contains(key);

        if (!hasKey) {
            return false;
        }

        // Have we seen this entry before?
        boolean isUnique = entries.add(rule);

        if (!isUnique) {
            return false;
        }

        // Can we clean up the old key?
        if (!rule.sameKey) {
            keysToRemove.add(key);
        }

        return true;
    }

    /**
     * Builds a rule with explicit types; only addBooleanMigration uses it, with a BOOLEAN source
     * and a STRING target.
     */
    private boolean addEntry(String sourceKey, String sourceDefault, PrefType sourceType, String targetKey, String targetDefault, PrefType targetType) {
        MigrationRule rule = new MigrationRule();
        rule.source.key = sourceKey;
        rule.source.defaultValue = sourceDefault;
        rule.source.type = sourceType;
        rule.target.key = targetKey;
        rule.target.defaultValue = targetDefault;
        rule.target.type = targetType;
        return register(rule);
    }

    /**
     * Writes to the target in one of two ways. Without defaults the value is copied; with both
     * defaults only a value equal to the old default is replaced. An empty or unreadable source
     * value leaves the target untouched.
     */
    private void migrate(MigrationRule rule) {
        if (prefs == null) {
            return;
        }

        if (rule == null) {
            return;
        }

        String value = readValue(rule.source);

        if (TextUtils.isEmpty(value)) {
            return;
        }

        // Without defaults the stored value is copied as it is.
        if (!rule.bothPresent) {
            writeValue(rule.target, value);
            return;
        }

        // Only a value equal to the old default is mapped to the new default.
        if (value.equals(rule.source.defaultValue)) {
            // For example, with old default "false" and new default "off", a stored "false"
            // becomes "off". Any other stored value is left to upgrade().
            writeValue(rule.target, rule.target.defaultValue);
            keysMapped.add(rule.target.key);
        }
    }

    /**
     * The three passes must stay in this order. Mapping defaults fills keysMapped, which the
     * second pass needs in order to skip mapped targets. Old keys are removed last because both
     * earlier passes read them.
     */
    public final void upgrade() {
        if (prefs == null) {
            return;
        }

        for (MigrationRule vEntry : entries) {
            migrate(vEntry);
        }

        // A renamed key whose value no rule maps keeps that value under the new key of the same
        // type, as its old key is removed below.
        for (MigrationRule vEntry : entries) {
            String value = readValue(vEntry.source);
            // Types must match, so rules whose types differ, such as those from
            // addBooleanMigration, are not copied here. For example, with defaults "no" then "off"
            // on STRING keys, a stored "yes" is copied to the new key unchanged.
            if (vEntry.bothPresent && !vEntry.sameKey && vEntry.source.type == vEntry.target.type
                    && !keysMapped.contains(vEntry.target.key) && !TextUtils.isEmpty(value)) {
                writeValue(vEntry.target, value);
            }
        }

        // Clean up old keys
        if (!keysToRemove.isEmpty()) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                for (String key : keysToRemove) {
                    edit.remove(key);
                }

                edit.apply();
            }
        }
    }

    /**
     * Plain rename with no defaults and STRING on both sides, so migrate() copies the stored text
     * as it is. Returns false when the keys are equal or the old key is absent.
     */
    public final boolean addStringEntry(String oldKey, String newKey) {
        MigrationRule rule = new MigrationRule();
        rule.source.key = oldKey;
        rule.target.key = newKey;
        return register(rule);
    }

    /**
     * Both defaults or neither must be given: needsMigration() rejects a rule with only one of
     * them.
     */
    public final boolean addMigration(String oldKey, String oldDefault, String newKey, String newDefault) {
        MigrationRule rule = new MigrationRule();
        rule.source.key = oldKey;
        rule.source.defaultValue = oldDefault;
        rule.target.key = newKey;
        rule.target.defaultValue = newDefault;
        return register(rule);
    }

    /**
     * The old boolean default becomes "true" or "false", so it can be compared with the stored
     * value read as text.
     */
    public final boolean addBooleanMigration(String oldKey, boolean oldDefault, String newKey, String newDefault) {
        return addEntry(oldKey, Boolean.toString(oldDefault), PrefType.BOOLEAN, newKey, newDefault, PrefType.STRING);
    }

    public static final class MigrationRule {
        public final PrefEntry target = new PrefEntry();
        public final PrefEntry source = new PrefEntry();
        boolean sameKey = true;
        private boolean sameValue = true;
        boolean bothPresent = false;

        /**
         * Needs both keys and either both defaults or neither, then reports whether the key or the
         * default changes. For example, key "a" with default "1" becoming key "a" with default "2"
         * gives sameKey true and sameValue false, so the result is true. Equal keys without
         * defaults give false. As a side effect it sets sameKey, sameValue and bothPresent.
         */
        public final boolean needsMigration() {
            boolean oldKey = source.hasKey();
            boolean newKey = target.hasKey();
            boolean oldDef = source.hasDefault();
            boolean newDef = target.hasDefault();

            if (!(oldKey && newKey)) {
                return false;
            } else if (!oldDef || newDef) {
                if (oldDef || !newDef) {
                    bothPresent = oldDef && newDef;
                    sameKey = source.key.equals(target.key);
                    sameValue = bothPresent ? source.defaultValue.equals(target.defaultValue) : true;
                    return !sameKey || !sameValue;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Compares only the source and target entries, not the flags set by needsMigration().
         */
        @Override
        public final boolean equals(Object o) {
            if (o == null) {
                return false;
            } else if (o == this) {
                return true;
            } else if (!(o instanceof MigrationRule)) {
                return false;
            } else {
                MigrationRule vTest = (MigrationRule) o;
                boolean srcEquals = source == null ? vTest.source == null : source.equals(vTest.source);
                boolean tgtEquals = target == null ? vTest.target == null : target.equals(vTest.target);
                return srcEquals && tgtEquals;
            }
        }

        @Override
        public final int hashCode() {
            int hashCode = 0;
            hashCode = (hashCode * 31) + (source == null ? 0 : source.hashCode());
            hashCode = (hashCode * 31) + (target == null ? 0 : target.hashCode());
            return hashCode;
        }

        /**
         * A key with its default text and the type used to read and write it; the type is STRING
         * unless set.
         */
        public static final class PrefEntry {
            public PrefType type = PrefType.STRING;
            public String defaultValue = null;
            public String key = null;

            public final boolean hasKey() {
                return !TextUtils.isEmpty(key);
            }

            public final boolean hasDefault() {
                return !TextUtils.isEmpty(defaultValue);
            }

            @Override
            public final boolean equals(Object o) {
                if (o == null) {
                    return false;
                } else if (o == this) {
                    return true;
                } else if (!(o instanceof PrefEntry)) {
                    return false;
                } else {
                    PrefEntry vTest = (PrefEntry) o;

                    boolean keyT = TextUtil.equalsOrBothEmpty(key, vTest.key);
                    if (!keyT) {
                        return false;
                    }
                    boolean valT = TextUtil.equalsOrBothEmpty(defaultValue, vTest.defaultValue);
                    if (!valT) {
                        return false;
                    }
                    boolean tpeT = type.equals(vTest.type);

                    return tpeT;
                }
            }

            @Override
            public final int hashCode() {
                int hashCode = 0;

                hashCode = (hashCode * 13) + (key == null ? 0 : key.hashCode());
                hashCode = (hashCode * 13) + (defaultValue == null ? 0 : defaultValue.hashCode());
                hashCode = (hashCode * 13) + (type == null ? 0 : type.hashCode());

                return hashCode;
            }
        }
    }

    public enum PrefType {
        STRING,
        BOOLEAN,
    }
}
