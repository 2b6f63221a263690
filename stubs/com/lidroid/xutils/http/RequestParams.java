// Stand-in for xUtils' RequestParams: the app only passes null for it.
package com.lidroid.xutils.http;

public class RequestParams {
}
