/*
 * Lists how a share image is supplied: none, a local file path, or a web URL downloaded first.
 */
package com.belberio.yeahsdk;

//分享图片类型
public enum ShareImgType
{
    ShareImgType_Null(0,"null"),
    ShareImgType_LocalUrl(1,"local"),
    ShareImgType_WebUrl(2,"web");
    private int typeValue=0;
    private String typeName="";
    private ShareImgType(int val, String typeName){
        this.typeValue = val;
        this.typeName = typeName;
    }
    public String getTypeName(){
        return this.typeName;
    }
}
