/*
 * Request body that ConfigClient serialises to JSON: the calling process's name, IP, port and
 * profile list, plus config entries appended through the chaining add methods.
 */
package com.github.weltefen.dto;

import com.google.common.collect.Lists;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Builder
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class ConfigRequest {
    /**
     * Final and initialised, so Lombok's builder and all-args constructor leave it out; it always
     * starts empty and fills only through add or addForReport.
     */
    private final List<ConfigDTO> configs = Lists.newArrayList();
    @Setter
    private List<String> profiles;

    @Setter
    private String processName;
    @Setter
    private String processIp;
    @Setter
    private int    processPort;

    public ConfigRequest add(String name, String md5) {
        configs.add(ConfigDTO.builder().name(name).md5(md5).build());
        return this;
    }

    /**
     * Entries for the report call carry name and profile instead of an MD5.
     */
    public ConfigRequest addForReport(String name, String profile) {
        configs.add(ConfigDTO.builder().name(name).profile(profile).build());
        return this;
    }

    @Override
    public String toString() {
        return "ConfigRequest{configs=" + configs + ", profiles=" + profiles + ", processName='" + processName + '\''
                + ", processIp='" + processIp + '\'' + ", processPort=" + processPort + '}';
    }
}
