package com.xr.tencentCloud.config;

import com.qcloud.cos.COSClient;
import com.qcloud.cos.ClientConfig;
import com.qcloud.cos.auth.BasicCOSCredentials;
import com.qcloud.cos.auth.COSCredentials;
import com.qcloud.cos.endpoint.UserSpecifiedEndpointBuilder;
import com.qcloud.cos.http.HttpProtocol;
import com.qcloud.cos.region.Region;
import com.xr.tencentCloud.service.impl.TencentCloudFileServiceImpl;

import javax.annotation.Resource;

import lombok.Data;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@EnableConfigurationProperties(TencentCloudConfigProperties.class)
@ConditionalOnClass(TencentCloudFileServiceImpl.class)
public class TencentCloudConfig {
    @Resource
    private TencentCloudConfigProperties tencentCloudConfigProperties;

    @Bean
    public COSClient cosClient() {
        // 初始化用户身份信息(secretId, secretKey)
        COSCredentials cred = new BasicCOSCredentials(tencentCloudConfigProperties.getSecretId(), tencentCloudConfigProperties.getSecretKey());
        // 设置bucket的地域, bucket对应的地域
        Region region = new Region(tencentCloudConfigProperties.getRegionName());
        // The region name must be the bucket's region, since it selects the endpoint the client
        // talks to when no endpoint is set.
        ClientConfig clientConfig = new ClientConfig(region);
        // 使用 https 协议
        clientConfig.setHttpProtocol(HttpProtocol.https);
        // With an endpoint (host:port) set, the client talks plain http to it instead.
        String endpoint = tencentCloudConfigProperties.getEndpoint();
        if (endpoint != null) {
            clientConfig.setEndpointBuilder(new UserSpecifiedEndpointBuilder(endpoint, endpoint));
            clientConfig.setHttpProtocol(HttpProtocol.http);
        }
        // 生成 cos 客户端
        return new COSClient(cred, clientConfig);
    }

}
