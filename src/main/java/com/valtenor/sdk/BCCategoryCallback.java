/*
 * One success method per kind of category result, plus onDidFailWithError for failures.
 */
package com.valtenor.sdk;

/**
 * Results of BCCategoryApi requests.
 */
public interface BCCategoryCallback {
    void onDidUpdateCategory();
    void onDidLoadCategoryInsights(BCCategoryInsights categoryInsights);
    void onDidFailWithError(BCError error);
}
