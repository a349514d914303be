/*
 * Bmob record with one text field; NewContentActivity saves it empty and links its id to posts.
 */
package com.velbevan.ta;

import cn.bmob.v3.BmobObject;

public class Review extends BmobObject {
    public String review;

    public String getReview() {
        return review;
    }

    public void setReview(String review) {
        this.review = review;
    }
}
