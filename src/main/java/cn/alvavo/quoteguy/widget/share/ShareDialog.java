/*
 * Bottom-anchored share sheet that sends the configured URL, text, title and thumbnail to WeChat,
 * the clipboard or the system chooser. setShareContent stores the content and starts an
 * asynchronous thumbnail load into mBitmap. Each WeChat share builds a fresh API client in
 * initShareWeChat, which hands off to sendReq. sendReq sends either a webpage (timeline) or a
 * mini-program card (chat session). The available targets come from a bitmask; initVisibilityList
 * turns it into the ordered list that onShareItemClick indexes. Content fields are cleared when
 * the window detaches, so setShareContent must be called again before the dialog is reused.
 */
package cn.alvavo.quoteguy.widget.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import cn.alvavo.quoteguy.R;
import cn.alvavo.quoteguy.utils.AppUtils;
import cn.alvavo.quoteguy.utils.BitmapUtils;
import cn.alvavo.quoteguy.utils.ScreenExtUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ShareDialog extends Dialog {

    /**
     * The target constants are single bits so they can be OR-ed into one visibility mask.
     */
    public static final int      VISIBILITY_WEICHAT_FRIEND          = 0x01;              // 微信朋友圈
    public static final int      VISIBILITY_WEICHAT                 = 0x02;              // 微信
    public static final int      VISIBILITY_QQ                      = 0x04;              // QQ
    public static final int      VISIBILITY_WEIBO                   = 0x08;              // 微博
    public static final int      VISIBILITY_COPY_LINK               = 0x10;              // 复制链接
    public static final int      VISIBILITY_SNAPSHOT                = 0x20;              // 快照，未加入分享列表
    public static final int      VISIBILITY_MORE                    = 0x40;              // 更多
    /**
     * 0x03 is the friend bit 0x01 plus the chat bit 0x02, so "all" means only the two WeChat
     * targets.
     */
    public static final int      VISIBILITY_ALL                     = 0x03;              // VISIBILITY_WEICHAT_FRIEND + VISIBILITY_WEICHAT

    // 支持分享到朋友圈的最低微信版本
    private static final int     WEICHAT_FRIEND_TIMELINE_SUPPORTED_VERSION = 553779201;

    private Activity             mContext;
    private IWXAPI               mWxApi;
    /**
     * Set while initShareWeChat runs. A second share call made meanwhile only shows a toast that
     * uses tips.
     */
    private boolean              isSharing;
    private String               tips;

    private String               mShareUrl              = null;
    private String               mSharePicUrl           = null;
    private String               mShareText             = null;
    private String               mShareTitle            = "报价小哥";
    private int                  mShareVisibility;
    /**
     * Thumbnail filled asynchronously by getSharePicBitmap. It may still be null if a share starts
     * before loading finishes.
     */
    private Bitmap               mBitmap;
    /**
     * Set only by getSharePicUri. When non-null, shareForIntent attaches it as an image stream.
     */
    private Uri                  mUri;

    /**
     * Ordered targets derived from mShareVisibility. Positions passed to onShareItemClick index
     * into it.
     */
    private ArrayList<Integer>   mVisibilityList;

    private View                 mShareWxFriendLl;

    private String               mWxMiniProgramPath;

    public static final int      SHARE_PIC_SIZE       = 800;

    public static final String   WX_MINIPROGRAM_FRIEND_DEFAULT_WEB_PAGE_URL = "https://www.shop.example/mini";
    public static final String   WX_MINIPROGRAM_FRIEND_DEFAULT_TITLE_TEXT   = "获取汽车最新价格的正确方式 >>";
    public static final String   WX_MINIPROGRAM_FRIEND_DEFAULT_SHARE_TYPE   = "401";                      // 默认分享类型

    public ShareDialog(Activity context) {
        super(context, R.style.shareDialog);
        mContext = context;
        mShareVisibility = VISIBILITY_ALL;
    }

    /**
     * shareVisibility is a bitmask of the VISIBILITY_ constants, for example 0x01 | 0x10 for
     * timeline plus copy link.
     */
    public ShareDialog(Activity context, int shareVisibility) {
        super(context, R.style.shareDialog);
        mContext = context;
        mShareVisibility = shareVisibility;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_layout);

        // initView uses findViewById, so it must run after setContentView.
        initView();
        Window window = this.getWindow();
        // 底部显示，宽度铺满屏幕
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);
        // The width is set in pixels to the screen width so the sheet spans edge to edge at the
        // bottom.
        lp.width = ScreenExtUtils.getScreenWidthPx(mContext);
        window.setAttributes(lp);
    }

    /**
     * 根据visibility生成分享item列表
     */
    private void initVisibilityList() {
        // The list is reused across calls, so it is cleared first to avoid duplicate entries.
        if (mVisibilityList == null) {
            mVisibilityList = new ArrayList<>();
        } else {
            mVisibilityList.clear();
        }

        // Each bit is tested in a fixed order, and that order becomes the item order. For mask
        // 0x13 the list is [0x01, 0x02, 0x10].
        if (VISIBILITY_WEICHAT_FRIEND == (mShareVisibility & VISIBILITY_WEICHAT_FRIEND)) {
            mVisibilityList.add(VISIBILITY_WEICHAT_FRIEND);
        }
        if (VISIBILITY_WEICHAT == (mShareVisibility & VISIBILITY_WEICHAT)) {
            mVisibilityList.add(VISIBILITY_WEICHAT);
        }
        if (VISIBILITY_QQ == (mShareVisibility & VISIBILITY_QQ)) {
            mVisibilityList.add(VISIBILITY_QQ);
        }
        if (VISIBILITY_WEIBO == (mShareVisibility & VISIBILITY_WEIBO)) {
            mVisibilityList.add(VISIBILITY_WEIBO);
        }
        if (VISIBILITY_COPY_LINK == (mShareVisibility & VISIBILITY_COPY_LINK)) {
            mVisibilityList.add(VISIBILITY_COPY_LINK);
        }
        // The snapshot bit is tested, but no entry is added for it.
        if (VISIBILITY_SNAPSHOT == (mShareVisibility & VISIBILITY_SNAPSHOT)) {
        }
        if (VISIBILITY_MORE == (mShareVisibility & VISIBILITY_MORE)) {
            mVisibilityList.add(VISIBILITY_MORE);
        }
    }

    private void initView() {
        mShareWxFriendLl = findViewById(R.id.share_wx_friend_ll);
        // This is the only wired row, and it calls shareForWX, which sends a mini-program card to
        // a chat.
        mShareWxFriendLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareForWX();
            }
        });
    }

    private void onShareItemClick(int position) {
        // The position must be in range for mVisibilityList, which initVisibilityList must have
        // built. Unknown values fall through to default, and the dialog is still dismissed.
        switch (mVisibilityList.get(position)) {
            case VISIBILITY_WEICHAT_FRIEND:
                shareForWX_Friend();
                break;
            case VISIBILITY_WEICHAT:
                shareForWX();
                break;
            case VISIBILITY_QQ:
                shareForQQ();
                break;
            case VISIBILITY_WEIBO:
                shareForWeibo();
                break;
            case VISIBILITY_COPY_LINK:
                copyUrl();
                break;
            case VISIBILITY_MORE:
                shareForIntent();
                break;
            default:
                break;
        }
        dismiss();
    }

    public void setShareContent(@NonNull String shareUrl, String picUrl, String shareText) {
        mShareUrl = shareUrl;
        mSharePicUrl = picUrl;
        mShareText = shareText;
        // The load is asynchronous, so mBitmap is usually still the old value right after this
        // returns.
        getSharePicBitmap(mSharePicUrl);
    }

    public void setShareContent(@NonNull String shareUrl, String picUrl, String shareText, String shareTitle) {
        mShareUrl = shareUrl;
        mSharePicUrl = picUrl;
        mShareText = shareText;
        // A blank title keeps the previous mShareTitle rather than clearing it.
        if (StringUtils.isNotBlank(shareTitle)) {
            mShareTitle = shareTitle;
        }
        getSharePicBitmap(picUrl);
    }

    /**
     * 设置 小程序 页面路径
     * 
     * @param path 页面路径
     */
    public void setWxMiniProgramPath(String path) {
        mWxMiniProgramPath = path;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // mShareTitle and mWxMiniProgramPath are not reset here and carry over to the next use.
        mShareUrl = null;
        mSharePicUrl = null;
        mShareText = null;
        mBitmap = null;
        mUri = null;
        mWxApi = null;
    }

    /**
     * isFriends为true时以网页形式分享，否则以小程序形式分享到会话
     * 
     * @param url
     * @param bitmap
     * @param descrip
     * @param scene
     */
    private void sendReq(String url, Bitmap bitmap, String descrip, int scene, boolean isFriends) {
        // With isFriends true, a webpage is sent to the given scene with the app logo as
        // thumbnail. Otherwise a mini-program card is sent, and the scene argument is ignored.
        if (isFriends) {
            // 初始化一个WXWebpageObject，填写url
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = mShareTitle;// 微信文章的标题
            if (StringUtils.isBlank(descrip)) {
                descrip = "";
            }
            // Descriptions are cut to their first 128 characters. A 200-character text keeps
            // characters 0 to 127. A blank or null text becomes an empty string.
            msg.description = descrip.length() > 128 ? descrip.substring(0, 128) : descrip; // 文章简介，最多128字

            Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_share_logo);
            msg.setThumbImage(bmp);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = scene;
            mWxApi.sendReq(req);
        } else {
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            // Every mini-program share carries this fixed webpage URL together with the page path
            // set by setWxMiniProgramPath.
            miniProgramObj.webpageUrl = WX_MINIPROGRAM_FRIEND_DEFAULT_WEB_PAGE_URL;
            // 小程序新版的预览版和体验版,0为正式版，1为开发版，2为体验版
            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
            miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";// 小程序的原始id
            miniProgramObj.path = mWxMiniProgramPath;// 小程序页面的路径

            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            // 微信文章的标题
            msg.title = mShareTitle;
            // 文章简介
            if (StringUtils.isBlank(descrip)) {
                descrip = "";
            }
            msg.description = descrip.length() > 128 ? descrip.substring(0, 128) : descrip;
            // 图片

            if (bitmap != null) {
                // When width × height exceeds 640000, for example 1000×800 = 800000, the bitmap is
                // passed to compressBitmap with 640 * 1000. A 800×800 image (640000) is used as
                // is.
                msg.setThumbImage((bitmap.getWidth() * bitmap.getHeight() > 640000) ? BitmapUtils.compressBitmap(bitmap, 640 * 1000) : bitmap);
            } else {
                // With no loaded bitmap, the default mini-program image is decoded and given the
                // same size check.
                Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_share_miniprogram_default);
                if (bmp.getWidth() * bmp.getHeight() > 640000) {
                    bmp = BitmapUtils.compressBitmap(bmp, 640 * 1000);
                }
                msg.setThumbImage(bmp);
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("miniProgram");
            req.message = msg;
            // The mini-program card always goes to a chat session, whatever scene was requested.
            req.scene = SendMessageToWX.Req.WXSceneSession;// 目前支持会话
            mWxApi.sendReq(req);
        }

    }

    private void initShareWeChat(int scene, boolean isFriends) {
        // A new API client is created and registered on every share. onDetachedFromWindow drops
        // it.
        mWxApi = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID");
        mWxApi.registerApp("YOUR_WX_APP_ID");
        if (mWxApi.isWXAppInstalled()) {
            // 微信朋友圈支持判断
            if (scene == SendMessageToWX.Req.WXSceneTimeline && mWxApi.getWXAppSupportAPI() < WEICHAT_FRIEND_TIMELINE_SUPPORTED_VERSION) {
                Toast.makeText(mContext, "微信版本过低，不能分享到朋友圈", Toast.LENGTH_SHORT).show();
                return;
            }

            sendReq(mShareUrl, mBitmap, mShareText, scene, isFriends);
        } else {
            // If WeChat is not installed, the client is unregistered and the user is told to
            // install it.
            mWxApi.unregisterApp();
            Toast.makeText(mContext, "未安装微信客户端，请下载安装", Toast.LENGTH_SHORT).show();
        }
    }

    private void getSharePicBitmap(String url) {
        // A blank or null URL sets the default image at once. Otherwise Glide loads the URL into
        // mBitmap, and a failed load falls back to the same default resource.
        if (StringUtils.isNotBlank(url)) {
            Glide.with(mContext).load(url).asBitmap().fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    mBitmap = resource;
                }

                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                    super.onLoadFailed(e, errorDrawable);
                    mBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.img_share_miniprogram_default);
                }
            });
        } else {
            mBitmap = BitmapUtils.getBitmap(mContext, R.drawable.img_share_miniprogram_default);
        }
    }

    @SuppressWarnings("unused")
    private void getSharePicUri(String url) {
        if (StringUtils.isNotBlank(url)) {
            // The file is downloaded at the SHARE_PIC_SIZE target size. An empty or missing file
            // leaves mUri unchanged.
            Glide.with(mContext).load(url).downloadOnly(new SimpleTarget<File>(SHARE_PIC_SIZE, SHARE_PIC_SIZE) {
                @Override
                public void onResourceReady(File resource, GlideAnimation<? super File> glideAnimation) {
                    if (resource != null && resource.length() > 0) {
                        mUri = Uri.fromFile(resource);
                    }
                }
            });
        }
    }

    private String buildTransaction(final String type) {
        // The timestamp is appended to the type, so type "webpage" at 12345 ms gives
        // "webpage12345". A null type gives just "12345".
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * 分享到微信好友
     */
    public void shareForWX() {
        if (isSharing) {
            // tips still holds the target name from the share in progress.
            Toast.makeText(mContext, "正在启动" + tips + "客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        isSharing = true;

        tips = "微信";
        // Chat shares use the mini-program path (isFriends false), so mWxMiniProgramPath should be
        // set first.
        initShareWeChat(SendMessageToWX.Req.WXSceneSession, false);
        isSharing = false;
        // isSharing is reset before dismissing, because initShareWeChat returns after sending or
        // after showing a toast.
        dismiss();
    }

    /**
     * 分享到微信朋友圈
     */
    public void shareForWX_Friend() {
        if (isSharing) {
            Toast.makeText(mContext, "正在启动" + tips + "客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        isSharing = true;

        tips = "微信";
        // Timeline shares use the webpage path with mShareUrl. This method does not dismiss;
        // onShareItemClick dismisses afterwards.
        initShareWeChat(SendMessageToWX.Req.WXSceneTimeline, true);
        isSharing = false;
    }

    /**
     * 分享到QQ
     */
    public void shareForQQ() {

    }

    /**
     * 分享到微博
     */
    public void shareForWeibo() {

    }

    /**
     * 复制url
     */
    public void copyUrl() {
        // It copies mShareUrl as stored, which is null after the window has detached.
        AppUtils.copyTextToClipboard(mContext, mShareUrl);
    }

    public void shareForIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // FLAG_ACTIVITY_NEW_TASK is set on the inner send intent; the chooser is started from the
        // activity.
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (StringUtils.isNotBlank(mShareTitle)) {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, mShareTitle);
            shareIntent.putExtra(Intent.EXTRA_TITLE, mShareTitle);
        }

        if (StringUtils.isNotBlank(mShareText)) {
            // The text extra is added only when mShareText is not blank. For text "Price" and URL
            // "u" it is "Price\nu", so a URL without text is not sent.
            shareIntent.putExtra(Intent.EXTRA_TEXT, mShareText + "\n" + mShareUrl);
        }

        if (mUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
            shareIntent.setType("image/*");
        } else {
            shareIntent.setType("text/plain");
        }

        try {
            mContext.startActivity(Intent.createChooser(shareIntent, "分享至"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(mContext, "没有找到可以分享的应用", Toast.LENGTH_SHORT).show();
        }
    }

}
