package com.tencent.mm.sdk.modelmsg;

/** Stand-in for WeChat's shared web page. */
public class WXWebpageObject {
    public String webpageUrl;
}
