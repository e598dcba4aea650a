/*
 * The constructor scans the subclass's public fields once, wraps each one in FieldData, keeps only
 * the valid entries and XORs their key hashes into a hex field hash. Read calls OnReadBegin, then
 * fills each field from the bundle, then checks IsValid and calls OnReadSuccess. Write checks
 * IsValid, calls OnWriteBegin, copies each field and then calls OnWriteSuccess. Both stop at the
 * first field that fails and return false, so any fields already handled keep their new values.
 */
package com.zalridex.util;

import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies public non-final boolean, int, long, float, double and String fields of the subclass to and
 * from a Bundle by reflection. Fields are keyed by declaring class name plus field name.
 */
public abstract class PrimitiveBundle {
    /**
     * A valid entry holds its field and a key such as "a.b.Settings.speed". An invalid entry holds
     * a null field and an empty key.
     */
    static class FieldData {
        private final Field m_pField;
        private final String m_strKey;
        private final boolean m_bValid;

        public FieldData(Object obj, Field field) {
            String key = "";
            // When obj or field is null, f is null and f.getType throws, so the catch produces an
            // invalid entry.
            Field f = ((obj != null) && (field != null)) ? field : null;
            boolean bValid = false;

            try {
                Class<?> pType = f.getType();
                // A final field, such as a constant, cannot be read back, so it is not copied.
                if (!Modifier.isFinal(f.getModifiers()) && ((pType == boolean.class) || (pType == int.class) || (pType == long.class) || (pType == float.class) || (pType == double.class) || (pType == String.class))) {
                    // This reads the value only to probe access, so an unreadable field throws
                    // here and ends up invalid.
                    f.get(obj);
                    bValid = true;
                    key = f.getDeclaringClass().getCanonicalName() + "." + f.getName();
                } else {
                    f = null;
                }
            } catch (Exception e) {
                bValid = false;
                f = null;
                key = "";
            } finally {
                // The finally block assigns each final member exactly once, on the normal path and
                // on the exception path alike.
                this.m_bValid = bValid;
                this.m_pField = f;
                this.m_strKey = key;
            }
        }

        public Field GetField() {
            return this.m_pField;
        }

        public int GetHashCode() {
            return this.m_strKey.hashCode();
        }

        public boolean GetIsValid() {
            return this.m_bValid;
        }

        public String GetKey() {
            return this.m_strKey;
        }
    }

    private final String m_strFieldHash;
    private final FieldData[] m_aFields;

    protected PrimitiveBundle() {
        // getFields also returns public fields inherited from superclasses. Because keys use the
        // declaring class, equal field names from different classes still get distinct keys.
        Field[] aFields = getClass().getFields();
        List<FieldData> lst = new ArrayList(aFields.length);
        int iHash = 0;
        for (Field field : aFields) {
            FieldData data = new FieldData(this, field);
            if (data.GetIsValid()) {
                lst.add(data);
                // XOR is independent of order, but equal hashes cancel. For example, key hashes
                // 0x5 and 0x3 combine to 0x6, giving "6".
                iHash ^= data.GetHashCode();
            }
        }
        this.m_aFields = (FieldData[]) lst.toArray(new FieldData[lst.size()]);
        // A total of zero, whether from no valid fields or from cancelling hashes, gives an empty
        // string. Negative totals print as eight hex digits, so -1 becomes "ffffffff".
        this.m_strFieldHash = iHash != 0 ? Integer.toHexString(iHash) : "";
    }

    static private boolean ReadField(Bundle bundle, Object obj, FieldData data) {
        try {
            String strKey = data.GetKey();
            // A key missing from the bundle makes this return false, so Read succeeds only when
            // every field's key is present.
            if (bundle.containsKey(strKey)) {
                Field f = data.GetField();
                f.get(obj);
                Class<?> type = f.getType();
                if (type == Boolean.TYPE) {
                    f.setBoolean(obj, bundle.getBoolean(strKey));
                    return true;
                } else if (type == Integer.TYPE) {
                    f.setInt(obj, bundle.getInt(strKey));
                    return true;
                } else if (type == Long.TYPE) {
                    f.setLong(obj, bundle.getLong(strKey));
                    return true;
                } else if (type == Float.TYPE) {
                    f.setFloat(obj, bundle.getFloat(strKey));
                    return true;
                } else if (type == Double.TYPE) {
                    f.setDouble(obj, bundle.getDouble(strKey));
                    return true;
                } else if (type == String.class) {
                    // If the key maps to null, the String field is set to null.
                    f.set(obj, bundle.getString(strKey));
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // This is reached on any exception, or when the field type matches none of the branches.
        return false;
    }

    static private boolean WriteField(Bundle bundle, Object obj, FieldData data) {
        try {
            String strKey = data.GetKey();
            Field f = data.GetField();
            // The boxed value is used only by the String branch. The primitive branches read the
            // field again through their typed getters.
            Object oldValue = f.get(obj);
            Class<?> type = f.getType();
            if (type == Boolean.TYPE) {
                bundle.putBoolean(strKey, f.getBoolean(obj));
                return true;
            } else if (type == Integer.TYPE) {
                bundle.putInt(strKey, f.getInt(obj));
                return true;
            } else if (type == Long.TYPE) {
                bundle.putLong(strKey, f.getLong(obj));
                return true;
            } else if (type == Float.TYPE) {
                bundle.putFloat(strKey, f.getFloat(obj));
                return true;
            } else if (type == Double.TYPE) {
                bundle.putDouble(strKey, f.getDouble(obj));
                return true;
            } else if (type == String.class) {
                bundle.putString(strKey, (String) oldValue);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    protected final String GetFieldHash() {
        return this.m_strFieldHash;
    }

    /**
     * IsValid is checked after reading fields and before writing them. The hooks below default to
     * allowing and ignoring, so subclasses override them to veto or react.
     */
    protected boolean IsValid() {
        return true;
    }

    protected boolean OnReadBegin() {
        return true;
    }

    protected void OnReadSuccess() {
    }

    protected boolean OnWriteBegin() {
        return true;
    }

    protected void OnWriteSuccess() {
    }

    public final boolean Read(Intent intent) {
        // A null intent, or an intent whose getExtras is null, gives false.
        return intent != null ? Read(intent.getExtras()) : false;
    }

    public final boolean Read(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        FieldData[] aFields = this.m_aFields;
        // A subclass with no copyable fields always fails both Read and Write.
        if (this.m_aFields.length == 0) {
            return false;
        }
        if (!OnReadBegin()) {
            return false;
        }
        for (FieldData field : aFields) {
            // On failure, fields assigned before this one keep their new values and OnReadSuccess
            // is skipped.
            if (!ReadField(bundle, this, field)) {
                return false;
            }
        }
        // Validation runs after assignment, so a rejected read still leaves the fields changed.
        if (!IsValid()) {
            return false;
        }
        OnReadSuccess();
        return true;
    }

    public final boolean Write(Intent intent) {
        if (intent == null) {
            return false;
        }
        // Writing into a fresh bundle means the intent is touched only after every field has
        // succeeded.
        Bundle bundle = new Bundle();
        if (!Write(bundle)) {
            return false;
        }
        intent.putExtras(bundle);
        return true;
    }

    public final boolean Write(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        FieldData[] aFields = this.m_aFields;
        if (this.m_aFields.length == 0) {
            return false;
        }
        if (!IsValid()) {
            return false;
        }
        if (!OnWriteBegin()) {
            return false;
        }
        for (FieldData field : aFields) {
            // On failure, entries put before this one stay in the caller's bundle and
            // OnWriteSuccess is skipped.
            if (!WriteField(bundle, this, field)) {
                return false;
            }
        }
        OnWriteSuccess();
        return true;
    }
}
