/*
 * Stand-in for the Baidu map SDK's suggestion search result (com.baidu.mapapi.search.MKSuggestionResult).
 * The app makes no such search and reads nothing from it; the type is here for the listeners.
 */
package com.baidu.mapapi.search;

public class MKSuggestionResult {
}
