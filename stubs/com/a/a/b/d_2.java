// Stand-in for the obfuscated image-loader configuration class com.a.a.b.d_2 (built from a Context).
package com.a.a.b;

import android.content.Context;

public class d_2 {
    final Context context;

    private d_2(Context context) {
        this.context = context;
    }

    public static d_2 a(Context context) {
        return new d_2(context.getApplicationContext());
    }
}
