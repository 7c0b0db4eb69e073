/*
 * Sends a share request either to a platform-picker panel or straight to one platform, after first
 * writing a bitmap to a fixed PNG file on external storage. The string overload works out the
 * image from a local path or an async download, then calls the bitmap overload. The bitmap
 * overload saves the file, hands the content and image location to WebServices, and switches on
 * the platform type. The static _imgUrl is shared state: a local-path share sets it for one call,
 * and the bitmap overload sets it back to the written file afterwards.
 */
package com.belberio.yeahsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belberio.yeahsdk.handler.ShareAgencyCallbackHandler;
import com.belberio.yeahsdk.handler.downAsyncTaskHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Share代理
 */
public class ShareAgency {
    //Share消息回掉
    private static ShareAgencyCallbackHandler _shareAgencyCallHandler;
    //QQ分享图片Url
    public static String _imgUrl = Environment.getExternalStorageDirectory().getPath() + "/" + YeahSDK.getActivity().getPackageName() + "/qq_share_img.png";
    /**
     * _imgPath plus _imgName gives the same path as _imgUrl's default. These initializers call
     * YeahSDK.getActivity(), so an activity must be available when the class and the instance are
     * first created.
     */
    public final String _imgPath = Environment.getExternalStorageDirectory().getPath() + "/" + YeahSDK.getActivity().getPackageName();
    public final String _imgName = "/qq_share_img.png";
    private static ShareAgency _instance;
    private ShareAgency(){}
    /**
     * Synchronized, so two threads calling at once cannot both create an instance.
     */
    public synchronized static ShareAgency getInstance(){
        if(null==_instance){
            _instance = new ShareAgency();
        }
        return _instance;
    }

    //显示社交分享中心Dialog
    public void showShareCenterDialog(Bitmap shareBitmap, String shareTitle, String shareContent, String shareUrl, String shareType){
        // Writes the bitmap to _imgPath + _imgName before anything else runs. A null bitmap, from
        // a missing or undecodable image, is replaced by the bundled logo, as a cancelled download is.
        if (shareBitmap == null) {
            shareBitmap = BitmapFactory.decodeResource(YeahSDK.getActivity().getResources(), R.drawable.yw_logo);
            // Drops a local path whose file could not be decoded, so the saved logo file is what
            // gets shared instead.
            this._imgUrl = this._imgPath + this._imgName;
        }
        // The same file is overwritten on every call, so each share replaces the previous image.
        this.handleBitmapToPath(shareBitmap);
        // Passes _imgUrl: the local file of a local-path share, else the file just written. It then
        // goes back to the written file for the next share.
        WebServices.getInstance().saveShareContent(shareBitmap, shareTitle, shareContent, shareUrl, this._imgUrl);
        this._imgUrl = this._imgPath + this._imgName;
        // A missing callback handler is only logged, and the share carries on without it.
        if(null==_shareAgencyCallHandler){
            YeahSDK.Log("未设置分享回调",false);
        }
        // PlatformTypeAll opens the picker panel, and PlatformTypeNull is only logged. Every other
        // platform, including PlatformTypeWeiboLinkCard, skips the panel and goes straight to
        // selectShareType.
        switch (YeahSDK.getSharePlatformType(shareType)){
            case PlatformTypeAll: {
                Utils.dismissDialog();
                // The panel and each of its views are looked up by resource name through Utils, so
                // the layout must define every id used below.
                View view = Utils.pushView(Utils.getResLayout("yw_layout_share_center"));
                ImageView
                        //返回
                        imgShareClose = (ImageView) view.findViewById(Utils.getResId("imgShareClose")),
                        //微信好友
                        imgShareWechatFriend = (ImageView) view.findViewById(Utils.getResId("imgShareWechatFriend")),
                        //微信空间
                        imgShareWechatZone = (ImageView) view.findViewById(Utils.getResId("imgShareWechatZone")),
                        //QQ好友
                        imgShareQqFriend = (ImageView) view.findViewById(Utils.getResId("imgShareQqFriend")),
                        //QQ空间
                        imgShareQqZone = (ImageView) view.findViewById(Utils.getResId("imgShareQqZone")),
                        //微博好友
                        imgShareWeiboFriend = (ImageView) view.findViewById(Utils.getResId("imgShareWeiboFriend")),
                        //微博空间
                        imgShareWeiboZone = (ImageView) view.findViewById(Utils.getResId("imgShareWeiboZone"));
                //判断屏蔽显示
                RelativeLayout
                        wechatZoneLayout = (RelativeLayout) view.findViewById(Utils.getResId("wechatZoneLayout")),
                        qqZoneLayout = (RelativeLayout) view.findViewById(Utils.getResId("qqZoneLayout")),
                        weiboZoneLayout = (RelativeLayout) view.findViewById(Utils.getResId("weiboZoneLayout")),
                        wechatFriendLayout = (RelativeLayout) view.findViewById(Utils.getResId("wechatFriendLayout")),
                        qqFriendLayout = (RelativeLayout) view.findViewById(Utils.getResId("qqFriendLayout")),
                        weiboFriendLayout = (RelativeLayout) view.findViewById(Utils.getResId("weiboFriendLayout"));

                // A row is hidden when its type name, such as "qqZone", is missing from
                // WebServices' supported list. A null or empty list leaves every row visible.
                if(null!= WebServices.getInstance().getSupportShare() && WebServices.getInstance().getSupportShare().size()>0){
                    if(!WebServices.getInstance().getSupportShare().contains(SharePlatformType.PlatformTypeWeChatZone.getTypeName()))
                        wechatZoneLayout.setVisibility(View.GONE);
                    if(!WebServices.getInstance().getSupportShare().contains(SharePlatformType.PlatformTypeQqZone.getTypeName()))
                        qqZoneLayout.setVisibility(View.GONE);
                    if(!WebServices.getInstance().getSupportShare().contains(SharePlatformType.PlatformTypeWeiboZone.getTypeName()))
                        weiboZoneLayout.setVisibility(View.GONE);
                    if(!WebServices.getInstance().getSupportShare().contains(SharePlatformType.PlatformTypeWeChatFriend.getTypeName()))
                        wechatFriendLayout.setVisibility(View.GONE);
                    if(!WebServices.getInstance().getSupportShare().contains(SharePlatformType.PlatformTypeQqFriend.getTypeName()))
                        qqFriendLayout.setVisibility(View.GONE);
                    if(!WebServices.getInstance().getSupportShare().contains(SharePlatformType.PlatformTypeWeiboFriend.getTypeName()))
                        weiboFriendLayout.setVisibility(View.GONE);
                }
                //微博好友始终隐藏
                weiboFriendLayout.setVisibility(View.GONE);
                // Close pops the panel view without selecting any platform.
                imgShareClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.popView();
                    }
                });
                // Each icon passes its own platform to selectShareType; the content was already
                // given to saveShareContent before the panel opened.
                imgShareWechatFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebServices.getInstance().selectShareType(SharePlatformType.PlatformTypeWeChatFriend);
                    }
                });
                imgShareWechatZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebServices.getInstance().selectShareType(SharePlatformType.PlatformTypeWeChatZone);
                    }
                });
                imgShareQqFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebServices.getInstance().selectShareType(SharePlatformType.PlatformTypeQqFriend);
                    }
                });
                imgShareQqZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebServices.getInstance().selectShareType(SharePlatformType.PlatformTypeQqZone);
                    }
                });
                imgShareWeiboFriend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebServices.getInstance().selectShareType(SharePlatformType.PlatformTypeWeiboFriend);
                    }
                });
                imgShareWeiboZone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebServices.getInstance().selectShareType(SharePlatformType.PlatformTypeWeiboZone);
                    }
                });
            }break;
            // An unrecognised type string ends here: the image file is already written, but no
            // share starts.
            case PlatformTypeNull:{
                YeahSDK.Log("ShareAgency分享类型不存在", false);
            }break;
            default:{
                WebServices.getInstance().selectShareType(YeahSDK.getSharePlatformType(shareType));
            }
            break;
        }
    }

    /**
     * 显示社交分享中心Dialog
     * @param imgUrl 分享imgUrl
     * @param imgType 分享imgType
     * @param shareTitle 分享标题
     * @param shareContent 分享内容
     * @param shareUrl 分享url
     */
    public void showShareCenterDialog(String imgUrl, String imgType, final String shareTitle, final String shareContent, final String shareUrl, final String shareType){
        // Only the bitmap overload performs the share; each image type either feeds it a bitmap or
        // stops with a log.
        switch (YeahSDK.getShareImgType(imgType)){
            case ShareImgType_Null:{
                // With no image type nothing is shared, not even the logo.
                YeahSDK.Log("ShareAgency请输入分享图片类型", false);
            }break;
            case ShareImgType_LocalUrl:{
                //本地路径加载
                this._imgUrl = imgUrl;
                // BitmapFactory.decodeFile returns null for a missing or undecodable file, and
                // the bitmap overload then shares the bundled logo.
                this.showShareCenterDialog(BitmapFactory.decodeFile(imgUrl), shareTitle, shareContent, shareUrl, shareType);
            }
            break;
            case ShareImgType_WebUrl:{
                // A new task is made per share. This method returns at once, and the share resumes
                // only when the download calls finish or cancel.
                downAsyncTask task = new downAsyncTask();
                task._downHandler = new downAsyncTaskHandler() {
                    @Override
                    public void finish(Bitmap b) {
                        //执行分享
                        ShareAgency.this.showShareCenterDialog(b, shareTitle, shareContent, shareUrl, shareType);
                    }
                    @Override
                    public void cancel() {
                        //加载默认图
                        YeahSDK.Log("ShareAgency分享的图片下载失败，分享图片设置成默认",true);
                        // When the download is cancelled the bundled logo is shared, so the flow
                        // still completes. A failed download only shows downAsyncTask's toast.
                        ShareAgency.this.showShareCenterDialog(BitmapFactory.decodeResource(YeahSDK.getActivity().getResources(), R.drawable.yw_logo), shareTitle, shareContent, shareUrl, shareType);
                    }
                };
                // The URL is the task's only argument; title, content, url and type reach the
                // callbacks through the captured final parameters.
                task.execute(imgUrl);
            }
            break;
            default:{
                // Image types other than the three known ones are only logged.
                YeahSDK.Log("ShareAgency分享的图片类型不存在", false);
            }
        }
	}

    //保存图片到本地
    private void handleBitmapToPath(Bitmap b){
        // Creates the folder when it is missing. A failed mkdirs is only logged, and the stream
        // open below then fails into the null check.
        File file = new File(_imgPath);
        if (!file.exists()){
            boolean success = file.mkdirs();
            YeahSDK.Log(_imgPath+"|"+success, false);
        }
        FileOutputStream fOut = null;
        File pathFile = new File(_imgPath+_imgName);
        try {
            // A failure here is only printed, since FileOutputStream below creates or truncates
            // the file anyway.
            pathFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try
        {
            fOut = new FileOutputStream(pathFile);
            // b must be non-null; the only caller swaps a null for the logo first. PNG is
            // lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        //文件无法打开时不再写入
        if (fOut == null) return;
        try {
            // Flush and close each catch their own error, so a failed flush still lets the stream
            // close.
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //设置回调
    public void setCallbackHandler(ShareAgencyCallbackHandler handler){
        // Stored in a static field, so it is shared by every user of the singleton and stays set
        // until replaced.
        _shareAgencyCallHandler = handler;
    }

    //获取Share消息回掉
    public ShareAgencyCallbackHandler getCallbackHandler(){
        // Returns null when no handler has been set.
        return _shareAgencyCallHandler;
	}
}
