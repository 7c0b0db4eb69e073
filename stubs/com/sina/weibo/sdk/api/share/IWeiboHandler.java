package com.sina.weibo.sdk.api.share;

/** Stand-in for Weibo's answer handler interface. */
public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse baseResp);
    }
}
