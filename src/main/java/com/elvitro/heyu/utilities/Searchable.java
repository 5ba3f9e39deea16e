package com.elvitro.heyu.utilities;

/**
 * A list fragment that the contacts container can filter.
 */
public interface Searchable {

	public void refreshList(String constraint);

	public void performSearch(String constraint);
}
