package com.sina.weibo.sdk.api;

/** Stand-in for Weibo's text and image message. */
public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
