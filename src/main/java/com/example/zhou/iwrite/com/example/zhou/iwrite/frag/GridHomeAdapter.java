package com.example.zhou.iwrite.com.example.zhou.iwrite.frag;

import com.example.zhou.iwrite.R;

/**
 * The cells of the 文库 page (activity_main1) that FragArticleClass loops over: the 9 class cells
 * labelled from class_items and the 8 main-type cells labelled from search_items. Index i of every
 * array is the same cell, so the arrays of a group have one length.
 */
public class GridHomeAdapter {
    public static final int[] LLAY_CLASS_RES = {R.id.llay_class0, R.id.llay_class1, R.id.llay_class2,
            R.id.llay_class3, R.id.llay_class4, R.id.llay_class5, R.id.llay_class6, R.id.llay_class7,
            R.id.llay_class8};
    public static final int[] IBTN_CLASS_RES = {R.id.ibtn_class0, R.id.ibtn_class1, R.id.ibtn_class2,
            R.id.ibtn_class3, R.id.ibtn_class4, R.id.ibtn_class5, R.id.ibtn_class6, R.id.ibtn_class7,
            R.id.ibtn_class8};
    public static final int[] TV_CLASS_RES = {R.id.tv_class0, R.id.tv_class1, R.id.tv_class2,
            R.id.tv_class3, R.id.tv_class4, R.id.tv_class5, R.id.tv_class6, R.id.tv_class7,
            R.id.tv_class8};
    // 一年级..六年级 take the primary-school picture, 初一..初三 the middle-school one.
    public static final int[] IMG_CLASS_RES = {R.drawable.primtalk, R.drawable.primtalk, R.drawable.primtalk,
            R.drawable.primtalk, R.drawable.primtalk, R.drawable.primtalk, R.drawable.midltalk,
            R.drawable.midltalk, R.drawable.midltalk};

    public static final int[] LLAY_MAIN_RES = {R.id.llay_main0, R.id.llay_main1, R.id.llay_main2,
            R.id.llay_main3, R.id.llay_main4, R.id.llay_main5, R.id.llay_main6, R.id.llay_main7};
    public static final int[] IBTN_MAIN_RES = {R.id.ibtn_main0, R.id.ibtn_main1, R.id.ibtn_main2,
            R.id.ibtn_main3, R.id.ibtn_main4, R.id.ibtn_main5, R.id.ibtn_main6, R.id.ibtn_main7};
    public static final int[] TV_MAIN_RES = {R.id.tv_main0, R.id.tv_main1, R.id.tv_main2,
            R.id.tv_main3, R.id.tv_main4, R.id.tv_main5, R.id.tv_main6, R.id.tv_main7};
    public static final int[] IMG_MAIN_RES = {R.drawable.nav_wenku, R.drawable.nav_wenku, R.drawable.nav_wenku,
            R.drawable.nav_wenku, R.drawable.nav_wenku, R.drawable.nav_wenku, R.drawable.nav_wenku,
            R.drawable.nav_wenku};
}
