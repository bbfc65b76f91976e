/*
 * Mutable pair of author and text with plain getters and setters. No validation happens, so either
 * value may read back null or empty.
 */
package com.ixrato.models;

/**
 * One comment on a news item or a thought: who wrote it and what it says.
 */
public class Comment {
    private String commentBy;
    private String commentText;

    public String getCommentBy() {
        return commentBy;
    }

    public void setCommentBy(String commentBy) {
        this.commentBy = commentBy;
    }

    public String getCommentText() {
        return commentText;
    }

    public void setCommentText(String commentText) {
        this.commentText = commentText;
    }
}
