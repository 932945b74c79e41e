/*
 * Response body parsed from JSON: the config entries returned by the server plus its IP.
 */
package com.github.weltefen.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ConfigResponse {
    /**
     * Wrapped with Collections.synchronizedList, so each add locks the list.
     */
    private final List<ConfigDTO> configs = Collections.synchronizedList(new ArrayList<>());
    @Setter
    private String serverIp;

    public ConfigResponse add(ConfigDTO dto) {
        this.configs.add(dto);
        return this;
    }
}
