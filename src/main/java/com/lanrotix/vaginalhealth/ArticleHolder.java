/*
 * Caches one article row's four child views, so a RecyclerView adapter can bind a topic, image,
 * title and description without repeating view lookups each time the row is reused.
 */
package com.lanrotix.vaginalhealth;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ArticleHolder extends RecyclerView.ViewHolder {

    TextView txtTopicTitle;
    ImageView imgArticleImage;
    TextView txtArticleTitle;
    TextView txtArticleDescription;

    public ArticleHolder(View itemView) {
        super(itemView);

        // Each lookup gives null if the inflated row layout lacks that id.
        txtTopicTitle = itemView.findViewById(R.id.txtTopicTitle);
        imgArticleImage = itemView.findViewById(R.id.imgArticleImage);
        txtArticleTitle = itemView.findViewById(R.id.txtArticleTitle);
        txtArticleDescription = itemView.findViewById(R.id.txtArticleDescription);
    }
}
