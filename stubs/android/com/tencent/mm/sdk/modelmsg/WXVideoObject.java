// Stand-in for the WeChat SDK's WXVideoObject: a video shared by its address.
package com.tencent.mm.sdk.modelmsg;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
}
