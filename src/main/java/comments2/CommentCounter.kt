package comments2

/** How many root comments a landscape has and whether the signed-in commenter moderates them. */
class CommentCounter {
    var totalCount = 0
    var isModerator = false
}
