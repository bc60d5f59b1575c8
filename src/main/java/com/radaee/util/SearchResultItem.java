package com.radaee.util;

/**
 * One search hit: the page it is on (from 1), the text before the match, the match itself and the
 * text after it.
 */
public class SearchResultItem {
    private int page;
    private String textFramePre;
    private String textMain;
    private String textFramePost;

    public SearchResultItem(int page, String textFramePre, String textMain, String textFramePost) {
	this.page = page;
	this.textFramePre = textFramePre;
	this.textMain = textMain;
	this.textFramePost = textFramePost;
    }

    public int getPage() {
	return page;
    }

    public String getTextFramePre() {
	return textFramePre;
    }

    public String getTextMain() {
	return textMain;
    }

    public String getTextFramePost() {
	return textFramePost;
    }
}
