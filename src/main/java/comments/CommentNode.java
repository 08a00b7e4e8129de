/*
 * A mutable tree node for a comment thread. Each pair of accessors, id/hex, parentId/parentHex,
 * level/depth and children/replies, reads and writes one field, so changing either name changes
 * both. addChild copies the list before appending rather than changing it in place. The author
 * name comes from the commenter object, while role, status, score and moderator are plain values
 * set by whoever builds the tree.
 */
package comments;

import java.util.ArrayList;
import java.util.List;

import commentmodel.Commenter;

/**
 * One comment of a landscape's thread and its replies. The id is the comment's hex, the level its
 * depth below the root comments, the children its replies.
 */
public class CommentNode {
    private String id;
    private String parentId;
    private int level;
    /**
     * Empty by default, so a leaf has zero replies and toString can call size.
     */
    private List<CommentNode> children = new ArrayList<>();
    /**
     * Text defaults to empty rather than null.
     */
    private String text = "";
    private long timestamp;
    private Commenter commenter;
    private String status;
    private String role;
    private int score;
    private boolean moderator;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHex() {
        return id;
    }

    public void setHex(String hex) {
        id = hex;
    }

    /** The hex of the comment this one replies to; null for a root comment. */
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentHex() {
        return parentId;
    }

    public void setParentHex(String parentHex) {
        parentId = parentHex;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDepth() {
        return level;
    }

    public void setDepth(int depth) {
        level = depth;
    }

    public List<CommentNode> getChildren() {
        return children;
    }

    public void setChildren(List<CommentNode> children) {
        this.children = children;
    }

    public List<CommentNode> getReplies() {
        return children;
    }

    public void addChild(CommentNode child) {
        // Copying first leaves unchanged any list handed out earlier by getChildren or passed to
        // setChildren, so setChildren may also be given an unmodifiable list.
        List<CommentNode> list = new ArrayList<>(children);
        list.add(child);
        children = list;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Commenter getCommenter() {
        return commenter;
    }

    public void setCommenter(Commenter commenter) {
        this.commenter = commenter;
    }

    /** The commenter's name. */
    public String getAuthor() {
        // Null when no commenter is set.
        return commenter == null ? null : commenter.getName();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    /** Whether the signed-in commenter moderates this thread. */
    public boolean isModerator() {
        return moderator;
    }

    public void setModerator(boolean moderator) {
        this.moderator = moderator;
    }

    @Override
    public String toString() {
        // Example: a node at level 2 with three replies prints CommentNode(abc, level=2,
        // replies=3).
        return "CommentNode(" + id + ", level=" + level + ", replies=" + children.size() + ")";
    }
}
