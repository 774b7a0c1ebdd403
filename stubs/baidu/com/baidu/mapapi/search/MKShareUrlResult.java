/*
 * Stand-in for the Baidu map SDK's share-URL search result (com.baidu.mapapi.search.MKShareUrlResult).
 * The app makes no such search and reads nothing from it; the type is here for the listeners.
 */
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
