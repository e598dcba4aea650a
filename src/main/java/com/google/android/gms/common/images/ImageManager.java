/*
 * Final class whose fields hold a static Object and HashSet shared by all instances, plus an
 * Android Context, Handler, executor and three maps.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.ed;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {

	static final Object a = new Object();
    static HashSet b = new HashSet();
    Context c;
    Handler d;
    ExecutorService e;
    ed g;
    b f;
    /**
     * These maps are raw types, so their keys and values are unchecked.
     */
    Map h;
    Map i;
    Map j;
}
