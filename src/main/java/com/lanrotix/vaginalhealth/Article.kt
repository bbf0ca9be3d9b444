/*
 * Holds one "topic" record; every field defaults to null, giving Firebase a no-arg constructor.
 */
package com.lanrotix.vaginalhealth

class Article (
    var topicTitle: String? = null,
    var articleImage: String? = null,
    var articleTitle: String? = null,
    var articleDescription: String? = null,
    var free: String? = null
)
