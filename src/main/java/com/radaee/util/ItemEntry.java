package com.radaee.util;

/** One row of Entry_ListViewAdapter: an amount and its text. */
public class ItemEntry {
    private Integer amount;
    private String text;

    public ItemEntry(Integer amount, String text) {
	this.amount = amount;
	this.text = text;
    }

    public Integer getAmount() {
	return amount;
    }

    public String getText() {
	return text;
    }
}
