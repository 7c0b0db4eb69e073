package com.sina.weibo.sdk.api.share;

/** Stand-in for Weibo's request base. */
public abstract class BaseRequest {
    public String transaction;
}
