/*
 * Static client for the config server at ConfigConstants.CMS_URL: requests carry this process's
 * name, IP, port and profiles, are serialised with fastjson and posted as JSON. fetchOne asks
 * /reload for one config by name and MD5, fetchAll posts a caller-built request to /compensate,
 * and reportUpdateTime posts once to /report. Failures are logged and become null or are dropped,
 * never thrown.
 */
package com.github.weltefen.helper;

import com.alibaba.fastjson.JSON;
import com.fxiaoke.common.http.SimpleHttpClient;
import com.github.weltefen.base.ProcessInfo;
import com.github.weltefen.dto.ConfigDTO;
import com.github.weltefen.dto.ConfigRequest;
import com.github.weltefen.dto.ConfigResponse;
import com.github.weltefen.intern.ConfigConstants;
import com.github.weltefen.intern.InnerUtils;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ConfigClient {
    /**
     * With 2, each fetch posts at most twice.
     */
    private static final int RETRIES = 2;

    public static ConfigDTO fetchOne(String name, String md5) {
        ConfigRequest configRequest = createRequest().add(name, md5);
        String request = JSON.toJSONString(configRequest);

        String url = ConfigConstants.CMS_URL + "/reload";
        for (int i = 0; i < RETRIES; i++) {
            try {
                String json = SimpleHttpClient.postJson(url, request);
                ConfigResponse configResponse = JSON.parseObject(json, ConfigResponse.class);
                // A null or empty response uses up an attempt with no pause; only an IOException
                // triggers the 100 ms sleep.
                if (configResponse == null) {
                    continue;
                }

                List<ConfigDTO> configDTOS = configResponse.getConfigs();
                if (InnerUtils.isNullOrEmpty(configDTOS)) {
                    continue;
                }

                // Only the first entry is used, since the request names one config.
                return configDTOS.get(0);
            } catch (IOException e) {
                log.warn("fetchOne, url={}, req={}, msg: {}", url, request, e.getMessage());
                Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
            }
        }

        // Reached when both attempts failed or returned nothing.
        return null;
    }

    public static ConfigResponse fetchAll(ConfigRequest configRequest) {
        String request = JSON.toJSONString(configRequest);

        String url = ConfigConstants.CMS_URL + "/compensate";
        for (int i = 0; i < RETRIES; i++) {
            try {
                String json = SimpleHttpClient.postJson(url, request);
                // Unlike fetchOne, an empty parsed response is returned as is, not retried.
                return JSON.parseObject(json, ConfigResponse.class);
            } catch (IOException e) {
                log.warn("compensation, url={}, msg: {}", url, e.getMessage());
                Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
            }
        }

        return null;
    }

    public static void reportUpdateTime(ConfigDTO dto) {
        ConfigRequest configRequest = createRequest().addForReport(dto.getName(), dto.getProfile());
        String request = JSON.toJSONString(configRequest);

        String url = ConfigConstants.CMS_URL + "/report";
        try {
            // Single attempt; the response body is ignored.
            SimpleHttpClient.postJson(url, request);
        } catch (IOException e) {
            log.warn("reportUpdateTime, url={}, req={}, msg: {}", url, request, e.getMessage());
        }
    }

    public static ConfigRequest createRequest() {
        ProcessInfo info = ConfigHelper.getProcessInfo();

        // A missing port becomes 0; a non-numeric one makes Integer.parseInt throw
        // NumberFormatException.
        final int port = Strings.isNullOrEmpty(info.getPort()) ? 0 : Integer.parseInt(info.getPort());
        return ConfigRequest.builder().processName(info.getName()).processIp(info.getIp()).processPort(port)
                .profiles(info.profilePriority()).build();
    }

    private ConfigClient() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
