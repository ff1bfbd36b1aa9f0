/*
 * Uploads multipart files as objects in one bucket, deletes them and streams them back as
 * attachments, with bucket, module folder and URL prefix read from the properties bean. Upload and
 * delete build the key the same way, "/" plus an optional module plus a file name. The URL that
 * upload returns is the prefix plus that key, so delete can map it back to the same key. Download
 * accepts only URLs under the prefix and writes the bytes to the injected response.
 */
package com.xr.tencentCloud.service.impl;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.exception.CosClientException;
import com.qcloud.cos.model.PutObjectRequest;
import com.xr.common.utils.FileUtil;
import com.xr.common.utils.R;
import com.xr.tencentCloud.config.TencentCloudConfig;
import com.xr.tencentCloud.config.TencentCloudConfigProperties;
import com.xr.tencentCloud.service.TencentCloudFileService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TencentCloudFileServiceImpl implements TencentCloudFileService {
    private static final Logger log = LoggerFactory.getLogger(TencentCloudFileServiceImpl.class);

    @Resource
    private TencentCloudConfig tencentCloudConfig;
    @Resource
    private TencentCloudConfigProperties tencentCloudConfigProperties;
    @Resource
    private HttpServletResponse response;

    @Override
    public R uploadFile(MultipartFile file) {
        // Read only after the try completes, since the catch always throws.
        String url = null;
        try {
            // 桶名称
            String bucketName = tencentCloudConfigProperties.getBucketName();
            //模块名称
            String module = tencentCloudConfigProperties.getModuleName();
            //前缀路径
            String filePath = tencentCloudConfigProperties.getFilePath();

            //调用配置类中的方法
            COSClient cosClient = tencentCloudConfig.cosClient();
            String fileName = file.getOriginalFilename();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Checked only when assertions are enabled; otherwise a null name fails at the split
            // with NullPointerException.
            assert fileName != null;
            String[] fileNames = fileName.split("\\.");

            // For example, "a.b.png" becomes "a-yyyy-MM-dd-<millis>.png", keeping the text before
            // the first dot and the last extension. A name with no dot gets no extension.
            String name = fileNames[0] + "-" + sdf.format(new Date()) + "-" + System.currentTimeMillis() + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "");
            //key 拼接一个新的文件名
            String key;
            // With module "img" the key is "/img/<name>"; with no module it is "/<name>".
            if (module == null) {
                key = "/" + name;
            } else {
                key = "/" + module + "/" + name;
            }
            //防止文件同名，先删除可能已存在的同名文件
            cosClient.deleteObject(bucketName, key);

            PutObjectRequest putObjectRequest = new PutObjectRequest(bucketName, key, file.getInputStream(), null);

            cosClient.putObject(putObjectRequest);
            url = filePath + key;
        } catch (IOException e) {
            log.error("\u6587\u4ef6\u4e0a\u4f20\u5931\u8d25");
            e.printStackTrace();
            // Keeps the IOException from getInputStream as the cause while the method throws only
            // an unchecked exception.
            throw new UncheckedIOException(e);
        }
        return R.ok("\u6587\u4ef6\u4e0a\u4f20\u6210\u529f", url);
    }

    @Override
    public R deleteFile(String url) {
        try {
            String bucketName = tencentCloudConfigProperties.getBucketName();
            //调用配置类中的方法
            COSClient cosClient = tencentCloudConfig.cosClient();
            String module = tencentCloudConfigProperties.getModuleName();
            String name = url.substring(url.lastIndexOf("/") + 1);
            String key;
            if (module == null) {
                key = "/" + name;
            } else {
                key = "/" + module + "/" + name;
            }
            cosClient.deleteObject(bucketName, key);
        } catch (CosClientException e) {
            log.error("\u6587\u4ef6\u5220\u9664\u5931\u8d25");
            e.printStackTrace();
            // Rethrown after logging, so the caller gets the client failure and no success result.
            throw e;
        }
        return R.ok("\u6587\u4ef6\u5220\u9664\u6210\u529f");
    }

    @Override
    public void downloadFile(String url) {
        // A rejected URL, including null, gets only a log entry and leaves the response untouched.
        if (!isBucketUrl(url)) {
            log.error("\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25");
            return;
        }
        try {
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            ServletOutputStream sos = response.getOutputStream();
            // URLEncoder keeps non-ASCII names valid in the header; its '+' for a space becomes %20.
            response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
            // Both headers are set before the first write, while the response is not yet
            // committed.
            response.setContentType("application/octet-stream");
            // A null result from FileUtil.getFileStream throws NullPointerException here, which
            // the IOException handler does not catch.
            sos.write(Objects.requireNonNull(FileUtil.getFileStream(url)));
            sos.flush();
            sos.close();
        } catch (IOException e) {
            log.error("\u6587\u4ef6\u4e0b\u8f7d\u5931\u8d25");
            e.printStackTrace();
        }
    }

    private boolean isBucketUrl(String url) {
        String filePath = tencentCloudConfigProperties.getFilePath();
        return url != null && filePath != null && !filePath.isEmpty() && url.startsWith(filePath + "/");
    }
}
