// Stand-in for the obfuscated image-loader singleton com.a.a.b.c_2: a() is the instance, a(d_2) initialises it with a configuration.
package com.a.a.b;

public class c_2 {
    private static final c_2 instance = new c_2();
    private d_2 configuration;

    public static c_2 a() {
        return instance;
    }

    public void a(d_2 configuration) {
        this.configuration = configuration;
    }
}
