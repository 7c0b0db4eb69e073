package com.sina.weibo.sdk.api;

/** Stand-in for Weibo's single message. */
public class WeiboMessage {
    public TextObject mediaObject;
}
