/*
 * Gson model holding the first-level categories and the category tabs; findCategoryByCode returns
 * the first first-level entry whose code equals the argument, a null code matching a null one,
 * else null.
 */
package com.evrovan.mai.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CategoryConfig {
    @SerializedName("first_category")
    public List<Category> firstCategory;

    @SerializedName("category_tabs")
    public List<Category> categoryTabs;

    public Category findCategoryByCode(String code){
        if (firstCategory==null){
            return null;
        }
        for (Category category:firstCategory){
            if (TextUtils.equals(category.code, code)){
                return category;
            }
        }
        return null;
    }
}
