/*
 * Turns a comment link into a CommentLink. The comment id is the URI fragment with "commento-"
 * dropped. The landscape id is the link rebuilt from scheme, authority and path, which removes
 * query and fragment. If the last path segment is not an integer, a fixed prefix plus that segment
 * is used instead: "42" keeps the URL form, "forest" becomes the prefix plus "forest".
 */
package app.landscape;

import android.net.Uri;

import text.StringUtils;

abstract public class LinkParser {

    static public final CommentLink parse(String link) {
        return parseLink(link);
    }

    static private final CommentLink parseLink(String link) {
        Uri uri = Uri.parse(link);
        CommentLink res = new CommentLink();
        String fragment = uri.getFragment();
        String commentoId = fragment != null ? StringUtils.replace(fragment, "commento-", "", false, 4, null) : null;
        // A link without a fragment fails here, before any landscape id is set.
        if (commentoId == null) throw new IllegalStateException("Required value was null.".toString());
        res.setCommentId(commentoId);
        uri = new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority()).path(uri.getPath()).build();
        res.setLandscapeId(uri.toString());
        String landscapeId = uri.getLastPathSegment();
        // A rebuilt URI with no path segments, such as an empty path, also fails.
        if (landscapeId == null) throw new IllegalStateException("Required value was null.".toString());
        try {
            Integer.parseInt(landscapeId);
        }
        catch (NumberFormatException e) {
            String landscapeId2 = landscapeId;
            res.setLandscapeId("com.yowindow." + landscapeId2);
            return res;
        }
        return res;
    }
}
