package com.sina.weibo.sdk.api.share;

/** Stand-in for Weibo's share answer. */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
