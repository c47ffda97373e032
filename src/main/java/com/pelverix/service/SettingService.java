package com.pelverix.service;

/**
 * The app's event and message numbers, and the settings work that several screens share.
 */
public class SettingService {

    public static final int EVENT_BOOK_LIST_CHANGED = 1001;
    public static final int EVENT_BOOK_IMPORTED = 1002;
    public static final int EVENT_BOOK_LOADED = 1003;
    public static final int EVENT_BOOK_SCANNED = 1004;
    public static final int EVENT_READ_RECORD_CHANGED = 1005;
    public static final int EVENT_READER_STYLE_CHANGED = 1006;
    public static final int EVENT_WIFI_SERVICE_STARTED = 1007;

    public static final int EVENT_RESERVED_J = 1101;
    public static final int EVENT_RESERVED_K = 1102;
    public static final int EVENT_RESERVED_P = 1103;
    public static final int EVENT_RESERVED_Q = 1104;
    public static final int EVENT_RESERVED_R = 1105;
    public static final int EVENT_RESERVED_U = 1106;
    public static final int EVENT_RESERVED_X = 1107;

    public static final int MSG_PROGRESS_UPDATE = 2001;
    public static final int MSG_CLOSE_PROGRESS_DIALOG = 2002;
    public static final int MSG_UPDATE_TIME = 2003;
}
