/*
 * Builds the rating dialog described by RateDialogOptions. It inflates the layout, tints the
 * rating bar and wires the rate and close buttons. Each button updates RatePreferenceHelper state
 * and then dismisses the dialog. A rating above three opens the store listing chosen by the
 * options' store type and stops future prompts, while a lower rating or closing only resets the
 * remind date. The optional listener gets code 1 for rate, 3 for close and 4 for cancel.
 */
package com.fenvabex.rate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fenvabex.utils.max.R;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

final class RateDialogManager {

    private RateDialogManager() {
    }

    @SuppressLint("InflateParams")
    static Dialog create(final Activity context, final RateDialogOptions options){
        // The listener is read once here from a weak reference, so if it was already collected no
        // button callbacks happen for this dialog.
        final RateDialogOnClickButtonListener customListener = options.getListener();
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(LayoutInflater.from(context).inflate(R.layout.app_rate_layout, null));
        // Back presses and outside taps do not dismiss the dialog, so the user has to use one of
        // the two buttons.
        dialog.setCancelable(false);
        // The window can be null, hence the check; the transparent background leaves only the
        // inflated layout's own drawing visible.
        if(dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // 评分星星颜色
        final MaterialRatingBar ratingBar = dialog.findViewById(R.id.rating_bar);
        // Only the layer at index 2 of the bar's layered progress drawable gets the colour filter;
        // SRC_ATOP recolours just the pixels that layer already draws.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(Color.parseColor("#EBCD00"), PorterDuff.Mode.SRC_ATOP);
        // 评分高于三星打开商店评价界面，其余直接弹出toast提示
        Button btnRate = dialog.findViewById(R.id.button_rate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is strict, so a rating of exactly 3.0 takes the toast branch and
                // 4.0 or 5.0 opens the store.
                if (ratingBar.getRating()>3.0f){
                    Intent intent = options.getStoreType() == RateStoreType.GOOGLEPLAY ? RateIntentHelper.createIntentForGooglePlay(context) : RateIntentHelper.createIntentForAmazonAppStore(context);
                    context.startActivity(intent);
                    // Turning the agree flag off after sending the user to the store is what stops
                    // the dialog from being offered again.
                    RatePreferenceHelper.setAgreeShowDialog(context, false);

                    //按钮回调
                    if (null != customListener) customListener.onClickButton(1);
                }else {
                    // A low rating only moves the remind date and never calls the listener, unlike
                    // the high-rating and close paths.
                    RatePreferenceHelper.setRemindDate(context);
                    Toast.makeText(context, context.getString(R.string.new_rate_dialog_rate_toast), Toast.LENGTH_SHORT).show();
                }
                // Dismissal runs on both branches, so every tap on rate closes the dialog.
                dialog.dismiss();
            }

        });
        //关闭按钮 重置下次弹出时长
        Button btnClose = dialog.findViewById(R.id.button_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != customListener){
                    //按钮回调
                    customListener.onClickButton(3);
                }
                // Closing resets the remind date after the listener runs, so the listener sees the
                // old stored date.
                RatePreferenceHelper.setRemindDate(context);
                dialog.dismiss();
            }
        });

        //cancel 监听按钮事件
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (null != customListener) {
                    customListener.onClickButton(4);
                }
                // Cancel does the same as close but reports code 4 to the listener.
                RatePreferenceHelper.setRemindDate(context);
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
