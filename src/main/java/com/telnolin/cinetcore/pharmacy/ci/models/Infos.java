/*
 * Immutable item record filled from JSON by Gson, with an id, a publication string, title, intro,
 * content and url. published_at is kept as a raw string, and no date parsing happens in this
 * class.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Infos {
    @SerializedName("id")
    public final int id;
    @SerializedName("published_at")
    public final String published_at;
    @SerializedName("title")
    public final String title;
    @SerializedName("intro")
    public final String intro;
    @SerializedName("content")
    public final String content;
    @SerializedName("url")
    public final String url;

    public Infos(int id, String published_at, String title, String intro, String content, String url) {
        this.id = id;
        this.published_at = published_at;
        this.title = title;
        this.intro = intro;
        this.content = content;
        this.url = url;
    }
}
