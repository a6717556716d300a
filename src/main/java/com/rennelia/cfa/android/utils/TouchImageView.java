package com.rennelia.cfa.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.rennelia.cfa.android.model.Question;

/**
 * Image view for showing a stored question or tip image on its own, full screen.
 */
public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    /**
     * Builds a full-screen dialog showing the stored image of the given type for the question,
     * scaled to fit. The caller shows the dialog and dismisses it.
     */
    public static Dialog showImageAsFullScreenDialog(Activity activity, Question question,
                                                     QuestionDownloadManager.QuestionImageDownloadTask.Type type) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TouchImageView imageView = new TouchImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageDrawable(FileUtils.loadImageFromStorage(activity, question, type));
        dialog.setContentView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return dialog;
    }
}
