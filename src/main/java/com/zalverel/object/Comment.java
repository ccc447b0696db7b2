/*
 * Immutable value of a post, its author and the text, fixed in the constructor and only read
 * afterwards.
 */
package com.zalverel.object;

/**
 * A comment to send to a post.
 */
public class Comment {

    private final Post post;
    private final User author;
    private final String content;

    public Comment(Post post, User author, String content) {
        this.post = post;
        this.author = author;
        this.content = content;
    }

    public Post getPost() {
        return post;
    }

    public User getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }
}
