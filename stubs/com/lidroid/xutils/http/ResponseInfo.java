// Stand-in for xUtils' ResponseInfo: handed to onSuccess when a request ends (the app reads nothing from it).
package com.lidroid.xutils.http;

/**
 * Empty here; in xUtils it carries the result and the response headers.
 */
public class ResponseInfo<T> {
}
