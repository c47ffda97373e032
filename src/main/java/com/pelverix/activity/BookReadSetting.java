/*
 * The style arrives serialized under "style", or a default one is used when it is absent. It is
 * shown on three controls, and the listeners then change that one object in place. Every change to
 * any control sends the whole style in a new event addressed to BookReadingActivityNew's location.
 * The reader therefore always receives all the current settings, not just the field that changed.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.core.sdk.core.ActionBarMenu;
import com.core.sdk.core.BaseEvent;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.service.SettingService;

import roboguice.inject.InjectView;

/**
 * More reader settings: how long the screen stays lit, page turning with the volume keys and the
 * page-turn animation. Each change goes to the reader (EVENT_READER_STYLE_CHANGED with the style),
 * which applies and saves it.
 */
public class BookReadSetting extends SupperActivity implements RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    @InjectView(R.id.act_book_read_setting_lock_rg)
    RadioGroup lockGroup;
    @InjectView(R.id.act_book_read_setting_volume_cb)
    CheckBox volumeKeyBox;
    @InjectView(R.id.act_book_read_setting_anim_rg)
    RadioGroup animationGroup;

    private ReaderStyle style;

    public static Intent newIntent(Context context, ReaderStyle style) {
        Intent intent = new Intent(context, BookReadSetting.class);
        intent.putExtra("style", style);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_read_setting;
    }

    @Override
    protected ActionBarMenu onActionBarCreate() {
        return new ActionBarMenu("阅读设置");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        style = (ReaderStyle) getIntent().getSerializableExtra("style");
        if (style == null) {
            style = ReaderStyle.createDefault();
        }
        // Any minute count maps to one of three buttons: 2 or less picks the 2-minute button, 10
        // or more the 10-minute one, and anything between (for example 7) the 5-minute one.
        int minutes = style.getScreenLockMinutes();
        lockGroup.check(minutes <= 2 ? R.id.act_book_read_setting_lock_2 : minutes >= 10 ? R.id.act_book_read_setting_lock_10
                : R.id.act_book_read_setting_lock_5);
        // The volume-key flag is kept as an int, where 1 means on and any other value shows as
        // off.
        volumeKeyBox.setChecked(style.getVolumeKeyTurnPage() == 1);
        SimpleReaderView.AnimationType type = style.getAnimationType();
        // Any type other than NONE and SLIDE is shown on the curl button.
        animationGroup.check(type == SimpleReaderView.AnimationType.NONE ? R.id.act_book_read_setting_anim_none
                : type == SimpleReaderView.AnimationType.SLIDE ? R.id.act_book_read_setting_anim_slide
                : R.id.act_book_read_setting_anim_curl);
        // The listeners are attached only after the check() and setChecked calls above, so setting
        // up the controls sends no event.
        lockGroup.setOnCheckedChangeListener(this);
        animationGroup.setOnCheckedChangeListener(this);
        volumeKeyBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == lockGroup) {
            // This is the reverse of the mapping in onCreate; once the user picks a button, the
            // stored value is always 2, 5 or 10.
            style.setScreenLockMinutes(checkedId == R.id.act_book_read_setting_lock_2 ? 2
                    : checkedId == R.id.act_book_read_setting_lock_10 ? 10 : 5);
        } else if (group == animationGroup) {
            // The curl button maps to D3.
            style.setAnimationType(checkedId == R.id.act_book_read_setting_anim_none ? SimpleReaderView.AnimationType.NONE
                    : checkedId == R.id.act_book_read_setting_anim_slide ? SimpleReaderView.AnimationType.SLIDE
                    : SimpleReaderView.AnimationType.D3);
        }
        // Runs for both radio groups, so every choice is pushed to the reader at once.
        sendStyle();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Stored as 1 or 0, matching the == 1 test in onCreate.
        style.setVolumeKeyTurnPage(isChecked ? 1 : 0);
        sendStyle();
    }

    private void sendStyle() {
        // A new event is built on every change and carries the same, mutated style object.
        BaseEvent event = new BaseEvent(BookReadingActivityNew.ACTIVITY_LOCATION, SettingService.EVENT_READER_STYLE_CHANGED);
        event.setData(style);
        sendEvent(event);
    }
}
