/*
 * Serializable holder for one screen record. Its string fields start as empty strings, and each
 * string setter throws on null through the Kotlin Intrinsics check, so the getters return non-null
 * values.
 */
package com.priletro.phonecolorcaller.model;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenModel implements Serializable {
    private String name = "";
    private String videoUrl = "";
    private String imageUrl = "";
    private String fileSize = "";
    /**
     * Has a setter but no getter here. getAllScreens sets it from the id column; models built from
     * Firestore keep 0.
     */
    private int screenId;

    public final void setScreenId(int value) {
        this.screenId = value;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String value) {
         Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        name = value;
    }

    public final String getVideoUrl() {
        return videoUrl;
    }

    public final void setVideoUrl(String value) {
         Intrinsics.checkParameterIsNotNull(value, "<set-?>");
         videoUrl = value;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final  void setImageUrl(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        imageUrl = value;
    }

    public final String getFileSize(){
        return fileSize;
    }

    public final void setFileSize(String value) {
        Intrinsics.checkParameterIsNotNull(value, "<set-?>");
        fileSize = value;
    }
}
