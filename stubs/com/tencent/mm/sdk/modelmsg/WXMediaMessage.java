package com.tencent.mm.sdk.modelmsg;

/** Stand-in for WeChat's shared message. */
public class WXMediaMessage {
    public WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    /**
     * Accepts only a web page object, where WeChat's class takes any media object.
     */
    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
