package com.sina.weibo.sdk.exception;

/** Stand-in for Weibo's exception. */
public class WeiboException extends RuntimeException {
    public WeiboException(String message) {
        super(message);
    }
}
