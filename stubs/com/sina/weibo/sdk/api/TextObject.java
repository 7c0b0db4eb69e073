package com.sina.weibo.sdk.api;

/** Stand-in for Weibo's text object. */
public class TextObject {
    public String text;
}
