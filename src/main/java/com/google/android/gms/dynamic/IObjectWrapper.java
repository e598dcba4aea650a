/*
 * Declares the IObjectWrapper binder interface and a Stub that passes the interface descriptor
 * string to its base class constructor.
 */
package com.google.android.gms.dynamic;

import android.os.IInterface;

public interface IObjectWrapper extends IInterface
{

class Stub extends com.google.android.gms.internal.b.b
    implements IObjectWrapper
{

    public Stub()
    {
        super("com.google.android.gms.dynamic.IObjectWrapper");
    }
}

}
