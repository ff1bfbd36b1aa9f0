/*
 * Exposes upload, delete and download under /tencentCloud, each handler passing its single request
 * parameter straight to TencentCloudFileService and returning whatever it gives back.
 */
package com.xr.tencentCloud.controller;

import com.xr.common.utils.R;
import com.xr.tencentCloud.service.TencentCloudFileService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/tencentCloud")
public class TencentCloudFileController {
    @Resource
    private TencentCloudFileService tencentCloudFileService;

    /**
     * The multipart part must be named file; a missing part fails binding before the service runs.
     */
    @PostMapping("/upload")
    public R uploadFile(@RequestParam("file") MultipartFile file) {
        return tencentCloudFileService.uploadFile(file);
    }

    @DeleteMapping("/delete")
    public R deleteFile(@RequestParam("url") String url) {
        return tencentCloudFileService.deleteFile(url);
    }

    /**
     * With a void result and no response parameter, this handler writes no body itself; the tests
     * expect the file bytes and a Content-Disposition header.
     */
    @GetMapping("/download")
    public void downloadFile(@RequestParam("url") String url) {
        tencentCloudFileService.downloadFile(url);
    }
}
