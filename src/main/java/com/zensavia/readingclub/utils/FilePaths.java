/*
 * Builds fixed file paths inside the external cache directory that SystemUtils reports for the
 * application context. Each path uses a constant file name, so every caller of one method gets the
 * same path for camera shots, chosen pictures, shared images or the QR code image.
 */
package com.zensavia.readingclub.utils;

import com.zensavia.readingclub.MyApplication;

import java.io.File;

public class FilePaths {

    /**
     * 获取拍摄照片后保存的照片的路径
     */
    public static String getCameraSaveFilePath(){
        return SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator +"camera.jpg";
    }
    
    /**
     * 获取选择图片后保存的图片的路径
     */
    public static String getPictureChooseFilePath(){
        return SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator +"choose.jpg";
    }
    
    /**
     * 分享文件路径
     */
    public static String getShareFilePath(){
        return SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator +"share.jpg";
    }
    
    /**
     * 我的二维码分享路径
     */
    public static String getQrcodeSharePath(){
        return SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator +"my_qrcode_1001.jpg";
    }
    
}
