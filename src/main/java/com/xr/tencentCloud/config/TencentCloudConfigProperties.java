package com.xr.tencentCloud.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "tencent.cloud")
public class TencentCloudConfigProperties {
    private String secretId;
    private String secretKey;
    private String regionName;
    private String bucketName;
    private String moduleName;
    private String filePath;
    // host:port of a server that the client then talks plain http to; unset, the region's endpoint
    private String endpoint;
}
