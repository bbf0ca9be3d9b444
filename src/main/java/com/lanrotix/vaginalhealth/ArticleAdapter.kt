/*
 * Lists Articles records as rectangle cards showing titles, and on tap decides where to go. A tap
 * opens ArticleActivity, with the article's fields as extras, for subscribed users (per the
 * "VHSubscriptionStatus" preference) and for any article whose free field is exactly "yes". Every
 * other tap goes to AccessAllArticlesActivity. The list is replaced wholesale through update,
 * which redraws every row. The context must be an Activity, because each tap casts it to set the
 * transition animations.
 */
package com.lanrotix.vaginalhealth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView

class ArticleAdapter(
    private var list: List<Articles>,
    private val context: Context
) : RecyclerView.Adapter<ArticleAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * findViewById runs once per holder; card_rectangle must contain txtArticleTitle, or
         * assigning null to this non-null property throws.
         */
        val articleTitle: TextView = view.findViewById(R.id.txtArticleTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_rectangle, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val articleContent = list[position]

        holder.articleTitle.text = articleContent.articleTitle

        val mAvailability = articleContent.free

        holder.itemView.setOnClickListener {
            // The preference is read at tap time, not bind time, so a subscription change applies
            // to rows already on screen. It defaults to false when it has never been written.
            val isSubscribed = PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("VHSubscriptionStatus", false)

            if (isSubscribed) {
                val moveToArticle =
                    Intent(context, ArticleActivity::class.java)
                moveToArticle.putExtra(
                    "articleDescription",
                    articleContent.articleDescription
                )
                moveToArticle.putExtra("articleImage", articleContent.articleImage)
                moveToArticle.putExtra("articleTitle", articleContent.articleTitle)
                // Both branches put the same five extras, but ArticleActivity reads only the
                // image, title and description.
                moveToArticle.putExtra("articleTopic", articleContent.articleTopic)
                moveToArticle.putExtra("free", articleContent.free)
                context.startActivity(moveToArticle)
                val activity = context as Activity
                activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
            } else {
                // This is an exact, case-sensitive match: null, "Yes" or any other value routes to
                // the access screen.
                if (mAvailability == "yes") {
                    val moveToArticle =
                        Intent(context, ArticleActivity::class.java)
                    moveToArticle.putExtra(
                        "articleDescription",
                        articleContent.articleDescription
                    )
                    moveToArticle.putExtra("articleImage", articleContent.articleImage)
                    moveToArticle.putExtra("articleTitle", articleContent.articleTitle)
                    moveToArticle.putExtra("articleTopic", articleContent.articleTopic)
                    moveToArticle.putExtra("free", articleContent.free)
                    context.startActivity(moveToArticle)
                    val activity = context as Activity
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                } else {
                    val moveToAccessAllArticles =
                        Intent(context, AccessAllArticlesActivity::class.java)
                    context.startActivity(moveToAccessAllArticles)
                    val activity = context as Activity
                    activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.fade_to_dark)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun update(list: List<Articles>) {
        this.list = list
        // A whole-list refresh with no diffing, so every visible row rebinds even if it is
        // unchanged.
        notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "ActivitySearch"
    }
}
