package com.lormevio.accounting.service;

import android.content.Context;

import io.reactivex.Single;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.util.Optional;

import java.io.File;
import java.util.Collection;

/**
 * 图片上传信息数据操作类
 */
public interface ImageUploadDao {

    /**
     * 更新已有的图片上传任务
     * @return 更新的行数，记录不存在时为 0
     */
    Single<Integer> saveUpload(Context context, ImageUpload upload);

    /**
     * 图片上传任务的引用计数加一
     * @param imageId 图片上传任务 ID
     * @return 影响表的行数
     */
    Single<Integer> addImageRef(Context context, String imageId);

    /**
     * 添加图片上传任务：相同的图片只增加引用计数，否则复制到上传目录并插入一条记录；之前的图片减少一个引用
     * @param filePath          图片文件路径
     * @param previousImageUrl  记录之前使用的图片 url
     * @param hasThumb          是否需要缩略图
     * @param type              图片类型
     * @return 图片的 url
     */
    Single<String> addImageUpload(Context context, String filePath, @android.support.annotation.Nullable String previousImageUrl,
                                 boolean hasThumb, int type);

    /**
     * 把老版本的图片复制到上传目录，并添加一条待上传记录
     * @return 找不到图片文件时为 false，否则为 true
     */
    Single<Boolean> addOldTypeImageToUpload(Context context, ChargeImage image);

    /**
     * 获取一个待上传的文件
     * @param excludedIds 不返回的图片 ID（本次已跳过的）
     * @return 返回一个待上传的可选文件
     */
    Single<Optional<ImageUpload>> findPendingUpload(Context context, Collection<String> excludedIds);

    /**
     * 根据图片 ID 查询图片文件
     * @param imageId 图片 ID
     * @return 图片文件
     */
    Single<Optional<File>> getImageFile(Context context, String imageId);

    /**
     * 图片上传任务的引用计数减一
     * @return 影响表的行数
     */
    Single<Integer> releaseImageRef(Context context, String imageId);
}
