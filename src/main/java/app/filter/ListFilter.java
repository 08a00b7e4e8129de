/*
 * A contract that takes a list of category view items and returns a filtered list.
 */
package app.filter;

import java.util.List;

import viewmodel.CategoryViewItem;

public interface ListFilter {

    List<CategoryViewItem> filter(List<CategoryViewItem> items);
}
