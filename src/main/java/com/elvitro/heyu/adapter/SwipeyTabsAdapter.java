/*
 * Declares an empty adapter class with no fields or methods.
 */
package com.elvitro.heyu.adapter;

public class SwipeyTabsAdapter {
}
