/*
 * Lists the share targets, plus PlatformTypeNull for unknown types and PlatformTypeAll, which
 * opens the picker panel.
 */
package com.belberio.yeahsdk;

/**
 * 分享平台类型
 */
public enum SharePlatformType
{
    PlatformTypeNull(-1,"null"),
    PlatformTypeAll(0,"all"),
    PlatformTypeWeChatFriend(1,"wechatFriend"),
    PlatformTypeWeChatZone(2,"wechatZone"),
    PlatformTypeQqFriend(3,"qqFriend"),
    PlatformTypeQqZone(4,"qqZone"),
    PlatformTypeWeiboFriend(5,"weiboFriend"),
    PlatformTypeWeiboZone(6,"weiboZone"),
    PlatformTypeWeiboLinkCard(7,"weiboLinkCard");
    private int typeValue=0;
    private String typeName="";
    private SharePlatformType(int val,String typeName){
        this.typeValue = val;
        this.typeName = typeName;
    }
    /**
     * ShareAgency matches this name against WebServices' supported-share list to decide which
     * picker rows stay visible.
     */
    public String getTypeName(){
        return this.typeName;
    }
}
