/*
 * Drives the upload, delete and download endpoints through MockMvc, with the real service and COS
 * client aimed at a local stub server run as a child process. The port and properties are set
 * before the Spring context starts, so all tests share one server, stopped after the last test.
 * Stored objects are then checked by fetching the returned URLs directly.
 */
package com.xr.tencentCloud;

import com.jayway.jsonpath.JsonPath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.servlet.ServletException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

/**
 * The three jobs over HTTP, through the real service and COS client, against stubs/CosStandIn.java.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TencentCloudFileTest {
    private static Process standIn;
    private static String prefix;

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void pointAtStandIn(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS pick a free port, released on close so the child can bind it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the stub through this JVM's java launcher in source-file mode, with the port as its
        // argument.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CosStandIn.java", String.valueOf(port)).inheritIO().start();
        // Up to 301 connect attempts 100 ms apart, about 30 seconds, before the last error is
        // rethrown.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        prefix = "http://127.0.0.1:" + port;
        // The endpoint takes bare host:port; file-path takes the http prefix that returned URLs
        // must start with.
        registry.add("tencent.cloud.endpoint", () -> "127.0.0.1:" + port);
        registry.add("tencent.cloud.file-path", () -> prefix);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
    }

    /**
     * The part name file matches the controller's parameter; the URL comes from the data field of
     * the R body.
     */
    private String upload(String name, byte[] bytes) throws Exception {
        String body = mockMvc.perform(multipart("/tencentCloud/upload").file(new MockMultipartFile("file", name, null, bytes)))
                .andReturn().getResponse().getContentAsString();
        return JsonPath.read(body, "$.data");
    }

    @Test
    void uploadStoresFileUnderModuleWithDatedName() throws Exception {
        String url = upload("a.b.png", "png".getBytes());
        // a.b.png should become /img/a-YYYY-MM-DD-digits.png, keeping the name before the first
        // dot and the last extension; dots in the prefix are regex-escaped.
        assertTrue(url.matches(prefix.replace(".", "\\.") + "/img/a-\\d{4}-\\d{2}-\\d{2}-\\d+\\.png"), url);
        assertArrayEquals("png".getBytes(), new URL(url).openStream().readAllBytes());
        assertTrue(upload("readme", "text".getBytes()).matches(prefix.replace(".", "\\.") + "/img/readme-\\d{4}-\\d{2}-\\d{2}-\\d+"));
    }

    @Test
    void uploadFailsWhenFileCannotBeRead() {
        MockMultipartFile unreadable = new MockMultipartFile("file", "a.png", null, new byte[0]) {
            @Override
            public InputStream getInputStream() throws IOException {
                throw new IOException();
            }
        };
        // MockMvc rethrows the handler's IOException wrapped in a ServletException.
        assertThrows(ServletException.class, () -> mockMvc.perform(multipart("/tencentCloud/upload").file(unreadable)));
    }

    @Test
    void downloadWritesFileAsAttachment() throws Exception {
        String url = upload("my report.txt", "report".getBytes());
        MockHttpServletResponse response = mockMvc.perform(get("/tencentCloud/download").param("url", url)).andReturn().getResponse();
        assertArrayEquals("report".getBytes(), response.getContentAsByteArray());
        // The space in my report.txt appears as %20 in the filename.
        assertEquals("attachment;filename=" + url.substring(url.lastIndexOf("/") + 1).replace(" ", "%20"), response.getHeader("Content-Disposition"));
    }

    @Test
    void deleteRemovesFile() throws Exception {
        String url = upload("gone.txt", "gone".getBytes());
        mockMvc.perform(delete("/tencentCloud/delete").param("url", url));
        assertThrows(FileNotFoundException.class, () -> new URL(url).openStream());
    }

    @Test
    void deleteKeepsOnlyLastSegmentUnderModule() throws Exception {
        String url = upload("moved.txt", "moved".getBytes());
        // The host and folders differ from the upload, yet the object is removed, since only the
        // last segment picks the key.
        mockMvc.perform(delete("/tencentCloud/delete").param("url", "http://elsewhere/other/folder" + url.substring(url.lastIndexOf("/"))));
        assertThrows(FileNotFoundException.class, () -> new URL(url).openStream());
    }

    @Test
    void downloadOutsidePrefixWritesNothing() throws Exception {
        // Joined without a slash, the path names no stored object, so nothing should be written.
        MockHttpServletResponse response = mockMvc.perform(get("/tencentCloud/download").param("url", prefix + "other/x.png")).andReturn().getResponse();
        assertEquals(0, response.getContentLength());
        assertNull(response.getHeader("Content-Disposition"));
    }
}
