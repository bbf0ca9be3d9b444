/*
 * Immutable article record that ArticleAdapter binds and forwards as Intent extras.
 */
package com.lanrotix.vaginalhealth

class Articles(
    val articleDescription: String,
    val articleImage: String,
    val articleTitle: String,
    val articleTopic: String,
    val free: String
)
