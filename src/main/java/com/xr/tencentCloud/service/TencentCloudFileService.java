/*
 * Contract for uploading a multipart file and for deleting or downloading a stored file by its
 * URL.
 */
package com.xr.tencentCloud.service;

import com.xr.common.utils.R;

import org.springframework.web.multipart.MultipartFile;

public interface TencentCloudFileService {
    R uploadFile(MultipartFile multipartFile);
    R deleteFile(String url);
    void downloadFile(String url);
}
