/*
 * Matches a CategoryViewItem whose id equals the category id of the given ItemScrollState; the
 * fragment passed to the constructor is not kept.
 */
package yo.host.ui.landscape;

import collectionutil.ListUtils;

import viewmodel.CategoryViewItem;
import organizer.ItemScrollState;

class CategoryMatcher extends ListUtils.Matcher {
    final ItemScrollState scrollState;

    CategoryMatcher(LandscapeOrganizerFragment fragment, ItemScrollState state) {
        super();
        this.scrollState = state;
    }

    @Override
    protected boolean matches() {
        return ((CategoryViewItem) this.item).id.equals(scrollState.categoryId);
    }
}
