package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

/** Stand-in for Weibo's text share request. */
public class SendMessageToWeiboRequest extends BaseRequest {
    public WeiboMessage message;
}
