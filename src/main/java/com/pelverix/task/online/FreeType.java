package com.pelverix.task.online;

// The rule a paid chapter is asked for under: a time-limited free book, VIP free reading, or none (free or bought chapters).
public enum FreeType {
    free_by_time,
    free_by_vip,
    free_by_normal
}
