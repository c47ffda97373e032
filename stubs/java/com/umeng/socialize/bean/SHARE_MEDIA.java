// Stand-in for the umeng social SDK's platform list: the platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, SINA, DOUBAN
}
