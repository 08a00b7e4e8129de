package app.landscape;

/** A link to one comment: the comment's id and the landscape it is on. */
public class CommentLink {
    private String commentId;
    private String landscapeId;

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
    }
}
